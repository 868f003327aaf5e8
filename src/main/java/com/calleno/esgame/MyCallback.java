/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.calleno.esgame;

public interface MyCallback {
    public void execute();
}
