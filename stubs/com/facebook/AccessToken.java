package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken: a user id and its token. The current token is the
 * one that the last successful login gave, until LoginManager.logOut.
 */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** Tokens here do not expire. */
    public boolean isExpired() {
        return false;
    }
}
