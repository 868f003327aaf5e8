/*
 * Binds the device's stored guest account to a Google or Facebook account. A button click goes
 * through loginClicked, which guards with _isLogin, to doLogin, which signs out of the chosen
 * provider and starts its sign-in flow. Google's result arrives in onActivityResult and Facebook's
 * in the callback registered in InitFB. Either success saves the login type in the ESLOGIN
 * preferences and calls startBind, which sends the provider id and token with the guest id to the
 * GuestBind endpoint. A bind reply with a success key hands the login to the game activity and
 * finishes this one; onCreate must run first because it builds the Google client and Facebook
 * callback manager.
 */
package com.calleno.esgame;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import cn.dradevex.endless.R;

import com.facebook.AccessToken;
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

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BindActivity extends FragmentActivity {
    /**
     * One HTTP client per activity instance, used only for the bind request.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private CallbackManager callbackManager;
    /**
     * Set in onCreate and cleared in finish, so getInstance returns null before the first onCreate
     * and after finish.
     */
    private static BindActivity _instance;
    private static String TAG = "es_login";
    /**
     * Request code passed with the Google sign-in intent and matched in onActivityResult to pick
     * out its result.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;

    private GoogleSignInAccount mAccount;
    private boolean _isLogin;

    public static BindActivity getInstance() { return _instance; }

    /**
     * Lets code outside this activity set or clear the same guard that loginClicked checks.
     */
    public void SetLogin(boolean value) {
        _isLogin = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static instance and the guard are reset before the layout is built, so a re-created
        // activity starts with no login in progress.
        _instance = this;
        _isLogin = false;

        super.onCreate(savedInstanceState);
        // The layout is looked up by resource name through UIManager rather than by a generated
        // id.
        setContentView(UIManager.getLayout(this,"es_bind_activity"));

        // Both providers are set up here, so a click that arrives before onCreate has finished
        // would find a null client or callback manager.
        InitGoogle();
        InitFB();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google sign-in request code is handled here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled; the catch clears
            // _isLogin so the buttons can start a new attempt.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.i(TAG, "account: " + account.getEmail());

            // The login type is stored before the bind request, so it is recorded even if binding
            // then fails.
            EditPreferences(LoginType.Google);

            // The ID token can be null; startBind sends an empty token value in that case.
            startBind(account.getId(), account.getIdToken(),"Google" , LoginType.Google);
        } catch (ApiException e) {
            _isLogin = false;
            Log.w(TAG, "signInResult: failed code=" + e.getStatusCode());
        }
    }

    public void onGoogleClicked(View view) {
        loginClicked(LoginType.Google);
    }

    public void onFBClicked(View view) {
        loginClicked(LoginType.Facebook);
    }

    /**
     * _isLogin blocks a second click from starting another login while one is in progress. It is
     * cleared when the sign-in is cancelled or fails, when the bind request finishes or fails, when
     * no guest id exists, or in finish.
     */
    private void loginClicked(int loginType){
        if(_isLogin) return;

        _isLogin = true;

        doLogin(loginType);
    }

    /**
     * LoginType.Google or LoginType.Facebook. The same codes go to startBind and into LOGIN_TYPE,
     * and any other value throws.
     */
    private void doLogin(int loginType){
        switch (loginType){
            case LoginType.Google:{
                doGoogleLogin();
                break;
            }
            case LoginType.Facebook:{
                doFacebookLogin();
                break;
            }
            default:
                throw new IllegalStateException("Unexpected value: " + loginType);
        }
    }

    private void EditPreferences(int loginType){
        SharedPreferences pref = getSharedPreferences("ESLOGIN", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("LOGIN_TYPE", loginType);
        editor.commit();
    }

    private void doGoogleLogin() {
        // Signing out first clears the cached account, so the sign-in intent asks which account to
        // use; the intent is only started once sign-out completes.
        mGoogleSignInClient.signOut().addOnCompleteListener(this,task -> {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        });
    }

    private void doGoogleLogout(){
        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
            Log.i(TAG,"Google Sign Out Completed");
        });
    }

    private void doFacebookLogin(){
        // Logging out first keeps a previous Facebook session from being reused for this bind.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, callbackManager, Arrays.asList("public_profile", "email"));
    }

    private void doFacebookLogout(){
        LoginManager.getInstance().logOut();
    }


    private void InitGoogle(){
        // Requesting an ID token for the server client id gives the account a token that startBind
        // forwards to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.server_client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void InitFB(){
        // This callbackManager is the one passed to logInWithReadPermissions, so login results
        // reach the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "Facebook Login Success");

                        AccessToken accessToken = loginResult.getAccessToken();
                        String userId = accessToken.getUserId();
                        String token = accessToken.getToken();
                        EditPreferences(LoginType.Facebook);

                        startBind(userId, token,"FB" , LoginType.Facebook);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Facebook Login Cancel");
                        _isLogin = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "Facebook Login Error"+exception);
                        _isLogin = false;

                    }
                });
    }

    @Override
    public void finish() {
        // Clearing the guard and the static instance here covers every path that closes the
        // activity, including dialog buttons and a successful bind.
        _isLogin = false;
        _instance = null;
        super.finish();
    }

    /**
     * Needs a guest id already stored under "uuid" in the DradevexGames preferences, which
     * DeviceIdHelper writes. Without one, no request is sent and confirming the dialog closes the
     * activity.
     */
    private void startBind(String openId, String token, String accountPrefix, int loginType){
        // The guest id is read from the same preferences file and key that DeviceIdHelper writes.
        SharedPreferences pref = getSharedPreferences("DradevexGames", MODE_PRIVATE);
        if (pref.contains("uuid")) {
            String uniqueId = pref.getString("uuid", null);

            if(uniqueId != null) {
                // The base address comes from ESBaseActivity.mActivity.CurrentCenterAPI; for a
                // Google login the final URL has the form
                // base/Dradevex/GuestBind?openid=…&token=…&guestid=…&prefix=Google, with each
                // value encoded by addQueryParameter.
                String url = ESBaseActivity.mActivity.CurrentCenterAPI+"/Dradevex/GuestBind";
                HttpUrl parsedUrl = HttpUrl.parse(url);

                HttpUrl newUrl = parsedUrl.newBuilder()
                        .addQueryParameter("openid", openId)
                        .addQueryParameter("token", token == null ?"":token)
                        .addQueryParameter("guestid", uniqueId)
                        .addQueryParameter("prefix", accountPrefix).build();

                Request request = new Request.Builder().url(newUrl).build();
                // enqueue runs the callbacks on an OkHttp background thread, which is why every
                // dialog below is posted with runOnUiThread.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        BindActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialogMsg("网络错误，请重试", false);
                            }
                        });
                        _isLogin = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The guard is cleared as soon as any reply arrives, before the body is
                        // parsed.
                        _isLogin = false;
                        if (response.isSuccessful()) {
                            try {
                                String body = response.body().string();
                                JSONObject jsonObject = new JSONObject(body);
                                // Only the presence of a Success or success key is tested, in
                                // either capitalisation.
                                if (jsonObject.has("Success") || jsonObject.has("success")) {
                                    Log.i(TAG, "绑定成功");
                                    BindActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialogMsg("绑定成功", true);
                                        }
                                    });
                                    // The Guest case does nothing; the Google and Facebook cases
                                    // pass openId and token to the game activity with the prefix
                                    // Google or FB, then close this activity.
                                    switch (loginType){
                                        case LoginType.Guest:{
                                            break;
                                        }
                                        case LoginType.Google:{
                                            ((QuickUnityPlayerproxyActivity)QuickUnityPlayerproxyActivity.mActivity).loginSuccess(openId, token,"" , "Google");
                                            BindActivity.this.finish();
                                            break;
                                        }
                                        case LoginType.Facebook:{
                                            ((QuickUnityPlayerproxyActivity)QuickUnityPlayerproxyActivity.mActivity).loginSuccess(openId, token,"" , "FB");
                                            BindActivity.this.finish();
                                            break;
                                        }
                                    }
                                } else {
                                    // The server message is read from Message or else message; if
                                    // neither key exists getString throws JSONException, which the
                                    // catch below turns into the generic bind-failed dialog.
                                    String msg = "";
                                    if(jsonObject.has("Message")){
                                        msg = jsonObject.getString("Message");
                                    }else{
                                        msg = jsonObject.getString("message");
                                    }
                                    String finalMsg = msg;
                                    BindActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialogMsg(finalMsg, false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any parse or JSON error ends here, with the error logged and a
                                // failure dialog that leaves the activity open.
                                Log.e(TAG, e.toString());

                                BindActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialogMsg("绑定请求失败", false);
                                    }
                                });
                            }
                        } else {
                            // A reply without a 2xx status is only logged and closed; no dialog is
                            // shown and the activity stays open for another try.
                            Log.d(TAG, "bind response error:" + response.code() + " | " + response.message());
                            response.close();
                        }
                    }
                });
            }else{
                // The key exists but holds no string, so this is treated the same as a missing
                // guest account.
                showDialogMsg("未建立游客账号", true);
                _isLogin = false;
            }
        }
        else{
            showDialogMsg("未建立游客账号", true);
            _isLogin = false;
        }
    }

    /**
     * The finish flag decides whether the single confirm button also closes the activity; if the
     * dialog cannot be built or shown, the exception is only logged.
     */
    public void showDialogMsg(String msg, boolean finish){
        Log.d(TAG, msg);
        try {
            new AlertDialog.Builder(this, UIManager.getID(this, "alertDialogTheme"))
                    .setMessage(msg)
                    .setNeutralButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(finish){
                                BindActivity.this.finish();
                            }
                        }
                    })
                    .show();
        }
        catch (Exception e)
        {
            Log.e( "Dialog","BindActivity-拉起失败" + e);
        }
    }
}
