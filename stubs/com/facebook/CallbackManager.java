package com.facebook;

/**
 * Stand-in for the Facebook SDK's CallbackManager: the handle that a login's callback is
 * registered on (see login.LoginManager).
 */
public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
