/*
 * Connects the game's login, payment and analytics calls to concrete providers. It restores a
 * saved login (guest, Google, Facebook or a server-issued persistent token) and registers each
 * non-guest login with the central API so that it can be resumed later. Login state lives in the
 * ESLOGIN preferences file: LOGIN_TYPE selects the branch in requestAutoLogin, and LOGIN_UID,
 * LOGIN_PREFIX and LOGIN_TOKEN hold what persistAutoLogin and cleanLocalData send back. requestPay
 * passes purchases to GooglePlayBilling, and requestServerForPay reports a finished Purchase to
 * the server. All network work goes through one OkHttp client whose callbacks run off the UI
 * thread, so dialogs from them are posted with runOnUiThread.
 */
package com.calleno.esgame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides loginSuccess, cleanLocalData and requestLogout so that each first updates the ESLOGIN
 * preferences or the server and then defers to the ESBaseActivity behaviour.
 */
public abstract class QuickUnityPlayerproxyActivity extends ESBaseActivity {

    /**
     * Created in doInit; requestPay and requestServerForPay use it, so both rely on doInit having
     * run first.
     */
    private GooglePlayBilling billingClient;
    /**
     * Shared by every request in this class; its enqueue callbacks run on OkHttp worker threads,
     * not the UI thread.
     */
    OkHttpClient httpClient = new OkHttpClient();
    /**
     * Maps a "type,amount" key, as built by getGoodsId, to the store product id passed to
     * billingClient.showGoods; the keys ending in ",19" also serve as each type's fallback.
     */
    HashMap<String, String> goodsMap = new HashMap<String, String>() {{
        put("2,2", "com.kuyougames.bahamut_mxzqy");
        put("4,3", "com.kuyougames.bahamut_qsqy");
        put("5,5", "com.kuyougames.bahamut_czjj");
        put("5,7", "com.kuyougames.bahamut_hjg");
        put("8,4", "com.kuyougames.bahamut_cszy");

        put("1,1", "com.kuyougames.bahamut_zs60");
        put("2,1", "com.kuyougames.bahamut_zs300");
        put("4,1", "com.kuyougames.bahamut_zs680");
        put("5,1", "com.kuyougames.bahamut_zs980");
        put("9,1", "com.kuyougames.bahamut_zs1980");
        put("10,1", "com.kuyougames.bahamut_zs3280");
        put("11,1", "com.kuyougames.bahamut_zs6480");

        put("1,19", "com.kuyougames.bahamut_czlb1");
        put("2,19", "com.kuyougames.bahamut_czlb2");
        put("3,19", "com.kuyougames.bahamut_czlb3");
        put("4,19", "com.kuyougames.bahamut_czlb4");
        put("5,19", "com.kuyougames.bahamut_czlb5");
        put("6,19", "com.kuyougames.bahamut_czlb6");
        put("10,19", "com.kuyougames.bahamut_czlb7");
        put("11,19", "com.kuyougames.bahamut_czlb8");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // doInit sets mActivity, which the dialogs and CurrentCenterAPI lookups below read, so it
        // has to run before any of them.
        doInit();
    }

    public void doInit() {
        mActivity = this;
        ESDataAnalyManager.getInstance().init();
        ESDataAnalyManager.getInstance().OnCreate();


        // The null check stops a second doInit call on the same instance from creating and
        // initialising another billing client.
        if (billingClient == null) {
            billingClient = new GooglePlayBilling();
            billingClient.Init(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ESDataAnalyManager.getInstance().onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ESDataAnalyManager.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ESDataAnalyManager.getInstance().onDestroy();
    }

    /**
     * Posts to the UI thread so callers on OkHttp threads can use it; if the themed dialog fails
     * to build or show, the error is only logged.
     */
    public void showDialogMsg(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, UIManager.getID(mActivity, "alertDialogTheme"));
                    builder.setMessage(msg);
                    builder.show();
                } catch (Exception e) {
                    Log.e("Dialog", "ESBase-拉起失败" + e);
                }
            }
        });
    }

    public void requestAutoLogin() {

        // LOGIN_TYPE is written by OnGuestLoginFinish and by a successful LoginToken reply in
        // loginSuccess, and removed by requestLogout; when it is absent, -1 is read and, unless a
        // LoginType constant equals -1, autoLoginFail runs.
        SharedPreferences pref = getSharedPreferences("ESLOGIN", MODE_PRIVATE);
        int savedLoginType = pref.getInt("LOGIN_TYPE", -1);

        switch (savedLoginType) {
            case LoginType.Guest:
                guestAutoLogin();
                break;
            case LoginType.Google:
                googleAutoLogin();
                break;
            case LoginType.Facebook:
                facebookAutoLogin();
                break;
            case LoginType.Persist:
                persistAutoLogin();
                break;
            default:
                autoLoginFail();
        }
    }

    /**
     * Resumes an unbound guest, reading the uuid and Binded flag from a separate preferences file
     * rather than ESLOGIN. A present uuid with Binded false prompts the player and returns; a
     * missing uuid or an already bound one falls through to autoLoginFail.
     */
    void guestAutoLogin() {
        {
            SharedPreferences settings = getSharedPreferences("DradevexGames", MODE_PRIVATE);
            if (settings.contains("uuid")) {
                final String uuid = settings.getString("uuid", null);
                final boolean bBinded = settings.getBoolean("Binded", false);
                if (uuid != null && !bBinded) {
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this, UIManager.getID(this, "alertDialogTheme"));
                        dialog.setTitle("賬號綁定").setCancelable(false).setNegativeButton("稍後再說", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the binding logs straight in as guest; choosing it
                                // opens BindActivity without calling loginSuccess.
                                loginSuccess(uuid, "", "", "GUEST");
                            }
                        }).setPositiveButton("前往綁定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(mActivity, BindActivity.class);
                                startActivity(intent);
                            }
                        }).setMessage("您現在使用的是遊客帳號登入，請使用綁定帳號避免角色遺失");
                        dialog.create().show();
                    } catch (Exception e) {
                        Log.e("Dialog", "guestAutoLogin-拉起失败" + e);
                        loginSuccess(uuid, "", "", "GUEST");
                    }
                    // Returning here skips the autoLoginFail call below, which would otherwise
                    // report a failure alongside the dialog.
                    return;
                }
            }
        }

        autoLoginFail();
    }

    /**
     * Passes the account id, ID token and display name to loginSuccess with platform "Google"; a
     * null account is only logged and no failure is reported.
     */
    public void doGoogleLogin(GoogleSignInAccount acct) {

        if (acct != null) {
            loginSuccess(acct.getId(), acct.getIdToken(), acct.getDisplayName(), "Google");
        } else {
            Log.i("unity.support", "mAccount is null!");
        }
    }

    private void googleAutoLogin() {
        // Takes the account cached by Google Sign-In, so no UI appears; it is null when nobody
        // signed in earlier.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        doGoogleLogin(account);
    }

    /**
     * Only a non-null token logs in, using the Facebook user id, the token and platform "FB"; null
     * does nothing.
     */
    public void doFacebookLogin(AccessToken accessToken) {
        if (accessToken != null) {
            loginSuccess(accessToken.getUserId(), accessToken.getToken(), "", "FB");
        }
    }

    private void facebookAutoLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An absent or expired token leaves the request unanswered: neither loginSuccess nor
        // autoLoginFail is called.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            doFacebookLogin(accessToken);
        }
    }

    public void requestLogin() {
        StartLoginActivity();
    }

    public void StartLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Stores Guest as the login type with commit, a synchronous write, before logging in, so a
     * later requestAutoLogin sees it. It then closes any open LoginActivity and records a
     * successful guest auth event.
     */
    public void OnGuestLoginFinish(String accountId) {
        SharedPreferences pref = getSharedPreferences("ESLOGIN", MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("LOGIN_TYPE", LoginType.Guest);
        ed.putInt("READ_TIP", 1);
        ed.commit();
        loginSuccess(accountId, "", "", "GUEST");
        if (LoginActivity.getInstance() != null)
            LoginActivity.getInstance().finish();

        ESDataAnalyManager.getInstance().customEvent("#sdk_auth", "{\"#type\":\"Guest\",\"#result\":true}");
    }

    private void autoLoginFail() {
        callUnityFunc("onLoginFailed", "{\"msg\":\"\"}");
    }

    /**
     * Replays the credentials saved by loginSuccess; any value that was never saved is sent as the
     * literal "Null".
     */
    private void persistAutoLogin() {

        SharedPreferences settings = getSharedPreferences("ESLOGIN", MODE_PRIVATE);
        final String UID = settings.getString("LOGIN_UID", "Null");
        final String PREFIX = settings.getString("LOGIN_PREFIX", "Null");
        final String TOKEN = settings.getString("LOGIN_TOKEN", "Null");

        HttpUrl httpUrl = HttpUrl.parse(mActivity.CurrentCenterAPI + "/Dradevex/PersistLogin").newBuilder()
                .addQueryParameter("token", TOKEN)
                .addQueryParameter("openid", UID)
                .addQueryParameter("prefix", PREFIX)
                .build();
        Request request = new Request.Builder()
                .url(httpUrl)
                .build();
        // A transport failure or a non-2xx response ends in autoLoginFail, which then runs on the
        // OkHttp thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                autoLoginFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Calls the base loginSuccess directly, because this class's override would
                    // request a fresh LoginToken and overwrite the saved token. The stored prefix
                    // becomes the platform, and "PERSIST_LOGIN" the auth type.
                    QuickUnityPlayerproxyActivity.super.loginSuccess(UID, TOKEN, "PERSIST_LOGIN", PREFIX);
                } else {
                    autoLoginFail();
                }
                response.close();
            }
        });
    }

    /**
     * Every non-guest login is also registered with the LoginToken endpoint; the base call at the
     * end runs at once and does not wait for that request. authPlatform must be non-null, because
     * equals is called on it.
     */
    @Override
    protected void loginSuccess(String openId, String accessToken, String authType, String authPlatform)
    {
        if(!authPlatform.equals("GUEST")) {
            // WX open ids carry their token inside; strip it before persisting
            final String persistId = authPlatform.equals("WX") ? openId.replaceFirst("\"Token\":\".*?\",", "") : openId;

            Log.d("unity.support", "persistId:" + persistId);
            HttpUrl httpUrl = HttpUrl.parse(mActivity.CurrentCenterAPI + "/Dradevex/LoginToken").newBuilder()
                    .addQueryParameter("token", accessToken)
                    .addQueryParameter("openid", persistId)
                    .addQueryParameter("prefix", authPlatform)
                    .build();
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                // A failed registration is ignored: the previously stored ESLOGIN values stay as
                // they were and the login still proceeds.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The response body is stored as the persistent token that
                        // persistAutoLogin later sends back, together with the platform as prefix
                        // and the stripped id.
                        String res = response.body().string();
                        SharedPreferences pref = getSharedPreferences("ESLOGIN", MODE_PRIVATE);
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putInt("LOGIN_TYPE", LoginType.Persist);
                        ed.putString("LOGIN_TOKEN", res);
                        ed.putString("LOGIN_PREFIX", authPlatform);// PREFIX
                        ed.putString("LOGIN_UID", persistId);
                        ed.commit();
                    }
                    response.close();
                }
            });
        }
        super.loginSuccess(openId, accessToken, authType, authPlatform);
    }

    /**
     * For a persistent login, asks the server to drop the token before clearing local data. The
     * base cleanup runs in both callbacks, so it happens whether or not the server is reached, but
     * on an OkHttp thread and only after the request ends.
     */
    @Override
    public void cleanLocalData() {
        SharedPreferences settings = getSharedPreferences("ESLOGIN", MODE_PRIVATE);

        int loginType = settings.getInt("LOGIN_TYPE", -1);
        if (loginType == LoginType.Persist) {
            final String UID = settings.getString("LOGIN_UID", "Null");
            final String PREFIX = settings.getString("LOGIN_PREFIX", "Null");
            HttpUrl httpUrl = HttpUrl.parse(mActivity.CurrentCenterAPI + "/Dradevex/ClearToken").newBuilder()
                    .addQueryParameter("openid", UID)
                    .addQueryParameter("prefix", PREFIX)
                    .build();
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    QuickUnityPlayerproxyActivity.super.cleanLocalData();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    QuickUnityPlayerproxyActivity.super.cleanLocalData();
                }
            });


        } else {
            // Any other login type is cleared at once, with no server call.
            super.cleanLocalData();
        }
    }

    /**
     * Builds a string of the given length from 62 letters and digits, each character drawn
     * independently; a length of zero or less gives an empty string.
     */
    private static String GetRandomStr(int length) {
        Random rand = new Random();

        // Use of StringBuilder for concatenation
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < length; i++) {
            // Random number between 0 and 61, both inclusive
            int r = rand.nextInt(chars.length());

            sb.append(chars.charAt(r));
        }

        return sb.toString();
    }

    @Override
    public void requestLogout() {
        SharedPreferences pref = getSharedPreferences("ESLOGIN", MODE_PRIVATE);//拿到偏好设置对象
        SharedPreferences.Editor editor = pref.edit();
        // Removing LOGIN_TYPE makes the next requestAutoLogin fall to its default branch; apply
        // writes in the background, unlike the commit calls elsewhere, and the other LOGIN_ keys
        // are kept.
        editor.remove("LOGIN_TYPE");
        editor.apply();
        super.requestLogout();
    }

    /**
     * Tries the exact key first, then the type's ",19" entry. For example, ("2","5") misses "2,5"
     * and returns the "2,19" id, while ("7","1") misses both "7,1" and "7,19" and returns null.
     */
    private String getGoodsId(String goods_type, String goods_amount) {
        String key = goods_type + "," + goods_amount;
        if (goodsMap.containsKey(key))
            return goodsMap.get(key);
        else
            return goodsMap.get(goods_type + "," + "19");
    }

    public void requestPay(String token, String info, String uid, String account, String order_id
            , String goods_type,
                           String currency, String amount, String get_currency, String get_amount
            , String reward, String package_id,
                           String quantity, String goods_number, String goods_name, String price, String product_id, String is_subscription, String cp_order_id) {

        // The lookup key is built from the token and currency arguments; of the other arguments,
        // only order_id, package_id, amount and goods_number reach the billing client.
        String goodsId = getGoodsId(token, currency);
        billingClient.showGoods(goodsId, order_id, package_id, amount, goods_number);
    }

    public void requestExit() {
        ESDataAnalyManager.getInstance().exit();
    }

    /**
     * Recognises five ids, 10001 to 10005, each answered by its own manager; any other id counts
     * as unsupported.
     */
    public boolean isFuncSupport(int funcId) {
        if (funcId == 10001)
            return ESADManager.isSupportAd();
        if (funcId == 10002)
            return ESDataAnalyManager.isSupportDataAnaly();
        if (funcId == 10003)
            return ESShareManager.isSupportShare();
        if (funcId == 10004)
            return ESNotificationManager.isSupportNotification();
        if (funcId == 10005)
            return ESHotUpdateManager.isSupportHotUpdate();
        return false;
    }

    /**
     * Reports a completed purchase to the server and consumes it only after a successful reply, so
     * a failed report leaves the purchase unconsumed and open to a retry from the dialog.
     */
    public void requestServerForPay(Purchase purchase, String cpOrderId, String price) {
        Log.i("unity.support", "Purchase Token received");
        // Only the first SKU is read; a purchase with an empty SKU list throws here.
        Log.i("unity.support", "Purchase purchase Id" + purchase.getSkus().get(0));
        Log.i("unity.support", "Purchase Signature" + purchase.getSignature());

        JSONObject jsonObject = new JSONObject();
        // A JSONException is only printed, and the request still goes out with whatever fields
        // were set before it.
        try {
            jsonObject.put("packageName", purchase.getPackageName());
            jsonObject.put("productId", purchase.getSkus().get(0));
            jsonObject.put("token", purchase.getPurchaseToken());
            jsonObject.put("cpOrderId", cpOrderId);
            jsonObject.put("transId", purchase.getOrderId());
            jsonObject.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The purchase JSON travels URL-encoded in the token query parameter; the POST form
        // carries only the package name.
        HttpUrl httpUrl = HttpUrl.parse(CurrentCenterAPI + "/TW/GooglePurchaseSuccess").newBuilder()
                .addQueryParameter("token", jsonObject.toString())
                .build();
        FormBody body = new FormBody.Builder()
                .add("packageName", purchase.getPackageName())
                .build();
        Request request = new Request.Builder()
                .post(body)
                .url(httpUrl)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This callback runs off the UI thread, so the builder is made here but shown
                // through runOnUiThread. Retry repeats the whole report with the same purchase,
                // order id and price; Cancel just closes the dialog.
                Log.d("unity.support", e.getMessage());
                final AlertDialog.Builder builder = new AlertDialog.Builder(ESBaseActivity.mActivity);
                builder.setMessage("伺服器通訊錯誤，請確認重新嘗試");
                builder.setPositiveButton("重試", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestServerForPay(purchase, cpOrderId, price);
                    }
                });
                builder.setNegativeButton("取消", null);
                runOnUiThread(new Runnable() {
                    public void run() {
                        builder.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                Log.d("unity.support", response.message());
                if (response.isSuccessful()) {
                    showDialogMsg("付款完成,商品即將送達");
                    // Consumption follows the server's acceptance, so a rejected or unreachable
                    // report never consumes the purchase.
                    billingClient.consume(purchase);
                } else {
                    // A non-2xx reply shows the HTTP status code and offers the same retry as a
                    // transport failure.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ESBaseActivity.mActivity);
                    builder.setMessage("伺服器通訊錯誤，請確認重新嘗試 ErrorCode:" + response.code());
                    builder.setPositiveButton("重試", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestServerForPay(purchase, cpOrderId, price);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.setTitle("購買成功，但伺服器通訊失敗");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            builder.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike showDialogMsg, uses the default dialog theme and does not catch a failure to show.
     */
    private void showMsg(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(msg);
                builder.show();
            }
        });
    }

    /**
     * Fixed channel values; neither this nor the getters and flags below read any state, and
     * requestUpdateGame returns true without using its url.
     */
    public int getChannelType() {
        return 500;
    }

    public String getChannelVersion() {
        return "1.0";
    }

    public String getSDKVersion() {
        return "1.0";
    }

    @Override
    public String getSupportedShares() {
        return "1,2,3,4,5";
    }

    @Override
    public boolean requestUpdateGame(String url) {
        return true;
    }

    public boolean isChannelHasExitDialog() {
        return false;
    }
}
