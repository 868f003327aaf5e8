package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options: what the sign-in asks for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    boolean email;
    String serverClientId;

    public static class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.email = base.email;
            options.serverClientId = base.serverClientId;
        }

        public Builder requestEmail() {
            options.email = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        /**
         * build returns the builder's own object, not a new one as Google's does.
         */
        public GoogleSignInOptions build() {
            return options;
        }
    }
}
