package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Facebook login service; no Facebook account is reached. A login launches an
 * Intent (ACTION_LOGIN) through the activity's ActivityResultRegistry; a RESULT_OK result whose
 * extras hold "userId" and "token" calls the callback registered on that CallbackManager with
 * onSuccess and makes the token current, any other result calls onCancel.
 */
public class LoginManager {
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final String TAG = "FacebookLogin";
    private static final LoginManager instance = new LoginManager();
    private static int logins;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logOut() {
        Log.i(TAG, "logOut");
        // Only the current AccessToken is cleared here. The Facebook SDK's logOut also clears the
        // current Profile and AuthenticationToken.
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(ComponentActivity activity, CallbackManager callbackManager,
                                         Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions " + permissions);
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("facebook_login_" + (++logins),
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher[0].unregister();
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && data != null
                            && data.getStringExtra("userId") != null && data.getStringExtra("token") != null) {
                        AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"));
                        AccessToken.setCurrentAccessToken(token);
                        Log.i(TAG, "logged in " + token.getUserId());
                        callback.onSuccess(new LoginResult(token));
                    } else {
                        Log.i(TAG, "login cancelled");
                        callback.onCancel();
                    }
                });
        launcher[0].launch(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)));
    }
}
