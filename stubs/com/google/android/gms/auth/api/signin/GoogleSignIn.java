package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Google sign-in service; no Google account is reached. The sign-in result's
 * extras "id", "idToken", "displayName" and "email" name the account chosen; a result without
 * "id" fails with ApiException 12501 (cancelled). The account signed in last is remembered until
 * signOut.
 */
public class GoogleSignIn {
    static final String TAG = "GoogleSignIn";
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            Log.i(TAG, "sign-in cancelled");
            return new Task<>(null, new ApiException(12501));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("idToken"),
                data.getStringExtra("displayName"), data.getStringExtra("email"));
        Log.i(TAG, "signed in " + lastAccount.getId());
        return new Task<>(lastAccount, null);
    }
}
