/*
 * Integer login kinds stored under LOGIN_TYPE and switched on in LoginActivity.doLogin.
 */
package com.calleno.esgame;

public class LoginType {

    public static final int Persist = 4;

    public static final int Guest = 0;
    public static final int Google = 1;
    public static final int Facebook = 2;
}
