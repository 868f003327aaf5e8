/*
 * Shows the login screen with guest, Google and Facebook sign-in and hands the result to the
 * running QuickUnityPlayerproxyActivity. Each button goes through loginClicked, which uses
 * _isLogin as a one-at-a-time guard and asks for agreement to the terms before doLogin dispatches
 * on the LoginType value. Google results return through onActivityResult, Facebook results through
 * the callbackManager registered in InitFB, and guest login resolves a device id asynchronously.
 * The chosen type is stored under LOGIN_TYPE in the ESLOGIN preferences, and finish reports
 * onLoginFailed to Unity unless an attempt is active or has succeeded.
 */
package com.calleno.esgame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.dradevex.endless.R;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class LoginActivity extends FragmentActivity {

    /**
     * Set in onCreate and cleared in finish, so getInstance returns null once the screen has
     * finished.
     */
    private static LoginActivity _instance;
    private CheckBox mCheckBox;

    public static LoginActivity getInstance() {
        return _instance;
    }

    private static String TAG = "es_login";
    /**
     * Request code that onActivityResult uses to recognise the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    private CallbackManager callbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mAccount;

    /**
     * True while a login attempt runs: it blocks repeat clicks and tells finish whether to report
     * a failure.
     */
    private boolean _isLogin;
    public void SetLogin(boolean is) {
        _isLogin = is;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        _instance = this;
        _isLogin = false;
        super.onCreate(savedInstanceState);
        // The layout and view ids are resolved by name through UIManager, not through R constants.
        setContentView(UIManager.getLayout(this, "es_login_activity"));
        InitGoogle();
        InitFB();
        InitViews();
    }

    private void InitGoogle() {
        // Asks for the email and an ID token issued for the server_client_id string resource.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.server_client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void InitFB() {
        callbackManager = CallbackManager.Factory.create();
        // On success the type is stored, the access token goes to the player activity, and the
        // screen closes with _isLogin still true, so finish reports no failure. Cancel and error
        // only clear the guard and leave the screen open.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "Facebook Login Success");
                        EditPreferences(LoginType.Facebook);
                        ((QuickUnityPlayerproxyActivity)QuickUnityPlayerproxyActivity.mActivity).doFacebookLogin(loginResult.getAccessToken());
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Facebook Login Cancel");
                        SetLogin(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "Facebook Login Error" + exception);
                        SetLogin(false);
                    }
                });
    }

    private void InitViews() {
        TextView txt = findViewById(UIManager.getID(this, "readtip"));
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txt.setText(Html.fromHtml(
                    "我已仔細閱讀並同意<a href='https://www.publisher.example/privacy_tw.htm'>《隱私條款》</a>和<a href='https://www.publisher.example/user_tw.htm'>《用戶協議》</a>",
                    Html.FROM_HTML_MODE_COMPACT));
        }else{
            txt.setText(Html.fromHtml(
                    "我已仔細閱讀並同意<a href='https://www.publisher.example/privacy_tw.htm'>《隱私條款》</a>和<a href='https://www.publisher.example/user_tw.htm'>《用戶協議》</a>"));
        }
        txt.setLinksClickable(true);
        txt.setLinkTextColor(Color.BLUE);

        mCheckBox = findViewById(UIManager.getID(this, "checkBox"));
        SharedPreferences sp = getSharedPreferences("ESLOGIN", Context.MODE_PRIVATE);
        // A missing key reads as -1, so the box starts unticked unless READ_TIP is exactly 1.
        boolean isAgree = sp.getInt("READ_TIP", -1) == 1;
        mCheckBox.setClickable(true);
        mCheckBox.setOnCheckedChangeListener((v, b)->mCheckBox.setChecked(b));
        mCheckBox.setChecked(isAgree);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled; the catch clears
            // the guard and leaves the screen open.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.i(TAG, "account: " + account.getEmail());
            EditPreferences(LoginType.Google);
            ((QuickUnityPlayerproxyActivity)QuickUnityPlayerproxyActivity.mActivity).doGoogleLogin(account);
            finish();
        } catch (ApiException e) {
            SetLogin(false);
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult: failed code=" + e.getStatusCode());
        }
    }

    public void onGoogleClicked(View v) {
        loginClicked(LoginType.Google);
    }

    public void onFBClicked(View v) {
        loginClicked(LoginType.Facebook);
    }

    public void onGuestClicked(View v) {
        loginClicked(LoginType.Guest);
    }

    private void loginClicked(int type) {
        // Clicks are ignored while an attempt is pending, including while the agreement dialog is
        // on screen.
        if (_isLogin) return;
        _isLogin = true;
        // With the box unticked, a dialog asks for agreement first. Agree runs doLogin, and the
        // negative button clears the guard. Dismissing the dialog by back or outside touch ticks
        // the box and clears the guard too.
        if (!mCheckBox.isChecked()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setPositiveButton("同意", (v, value)->{
                doLogin(type);
            });
            alertDialogBuilder.setNegativeButton("取消", (v, value)->{
                _isLogin = false;
            });
            alertDialogBuilder.setTitle("提示");
            alertDialogBuilder.setMessage("您是否已仔細閱讀並同意《隱私政策》和《用戶協議》？");
            alertDialogBuilder
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mCheckBox.setChecked(true);
                            _isLogin = false;
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // Sizes the dialog to 90% of the screen width, with a height of three quarters of
            // that; a 1080-pixel-wide screen gives 972 by 729.
            int width = getResources().getDisplayMetrics().widthPixels*9/10;
            alertDialog.getWindow().setLayout(width, width*3/4);
        }else
            doLogin(type);
    }

    private void doLogin(int type) {
        // Reaching doLogin means the player agreed, either by a ticked box or through the dialog,
        // so the box is shown ticked.
        mCheckBox.setChecked(true);
        switch (type) {
            case LoginType.Guest:
                doGuestLogin();
                break;
            case LoginType.Google:
                doGoogleLogin();
                break;
            case LoginType.Facebook:
                doFacebookLogin();
                break;
            default:
                // Only Guest, Google and Facebook are dispatched; Persist or any other value
                // throws.
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    private void doGuestLogin() {
        SharedPreferences sp = getSharedPreferences("ESLOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("LOGIN_TYPE", LoginType.Guest);
        // commit writes synchronously, so LOGIN_TYPE is stored before the device-id lookup starts.
        editor.commit();

        // Guest login does not call finish here; the callback only passes the resolved device id
        // to the player activity.
        DeviceIdHelper.getDeviceId(this, new DeviceIdHelper.DeviceIdCallback() {
            @Override
            public void onDeviceId(String deviceId) {
                Log.d("GUESTLOGIN", "final: " + deviceId);
                ((QuickUnityPlayerproxyActivity)QuickUnityPlayerproxyActivity.mActivity).OnGuestLoginFinish(deviceId);
            }
        });
    }

    private void doGoogleLogin() {
        // Signing out first clears the cached account so the account chooser appears each time,
        // and the sign-in intent starts only after sign-out completes.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, task -> {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                });
    }

    private void doGoogleLogout() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, task -> {
                    Log.i(TAG, "Google Sign Out Completed");
                });
    }

    private void doFacebookLogin() {
        // Dropping any stored Facebook session first makes the login dialog ask again instead of
        // reusing the session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this,
                callbackManager, Arrays.asList("public_profile", "email"));
    }

    private void doFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void finish() {
        // Closing while no attempt is active counts as a failure, and Unity receives onLoginFailed
        // with an empty msg field.
        if(!_isLogin)
            QuickUnityPlayerproxyActivity.mActivity.callUnityFunc("onLoginFailed", "{\"msg\":\"\"}");
        // Clears both the guard and the static instance; a new onCreate sets them again.
        _isLogin = false;
        _instance = null;
        super.finish();
    }

    /**
     * Writes the same key as doGuestLogin, here for Google and Facebook after they succeed.
     */
    private void EditPreferences(int loginType) {
        SharedPreferences sp = this.getSharedPreferences("ESLOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("LOGIN_TYPE", loginType);
        editor.commit();
    }
}
