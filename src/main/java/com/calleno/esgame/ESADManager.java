/*
 * Shows a Unity rewarded ad on request and tells the Unity side when one has been watched to the
 * end. prepare starts loading the BuildConfig placement and puts up a modal wait panel; the load
 * callback removes the panel and shows the ad, and the completion callback sends onRewardAdLoaded
 * to Unity. A single shared instance is the listener for both loading and showing. init must run
 * before prepare so the SDK is initialised with the BuildConfig game id, and failures are reported
 * as short toasts.
 */
package com.calleno.esgame;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.dradevex.endless.BuildConfig;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * One object serves as both the load listener and the show listener, so every ad callback lands in
 * this class.
 */
public class ESADManager implements IUnityAdsShowListener,IUnityAdsLoadListener {
    private static ESADManager _instance;
    private static String TAG = "ESADManager";

    /**
     * Created on first use; every caller gets the same listener object.
     */
    public static ESADManager getInstance() {
        if (_instance == null) {
            _instance = new ESADManager();
        }
        return _instance;
    }

    /**
     * Holds at most one wait panel, shared by all callers through these static methods.
     */
    static ProgressDialog mProgressDialog = null;

    static void showWaitPanel() {
        // The panel cannot be cancelled by the user, so it stays until a load callback hides it.
        mProgressDialog = ProgressDialog.show(MainActivity.currentActivity, "準備中...", "請稍候...");
        mProgressDialog.setCancelable(false);
    }

    static void hideWaitPanel() {
        // The null check lets both load callbacks call this even when no panel is showing, and
        // clearing the field lets a later prepare create a new panel.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    public void init() {
        // The third argument turns Unity test mode off.
        UnityAds.initialize(ESBaseActivity.mActivity, BuildConfig.UNITYAD_APPID, false);
    }

    public static void prepare(String arg0, int arg1) {
        // Loading reports back through onUnityAdsAdLoaded or onUnityAdsFailedToLoad on the shared
        // instance.
        UnityAds.load(BuildConfig.UNITYAD_UNITID, ESADManager.getInstance());
        showWaitPanel();
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        hideWaitPanel();
        // The ad is shown as soon as it has loaded, with this object receiving the show callbacks.
        UnityAds.show(ESBaseActivity.mActivity, BuildConfig.UNITYAD_UNITID, this);
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        hideWaitPanel();
        showDialogMsg("Ads not ready. Please try again later.");
    }

    @Override
    public void onUnityAdsShowFailure (String placementId, UnityAds.UnityAdsShowError error, String message) {
        showDialogMsg("Ads show failed："+error.name());
    }

    @Override
    public void onUnityAdsShowStart (String placementId) {}

    @Override
    public void onUnityAdsShowClick (String placementId) {}

    @Override
    public void onUnityAdsShowComplete (String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // Only a completed ad rewards; a skipped one sends Unity nothing.
        if (state != UnityAds.UnityAdsShowCompletionState.COMPLETED) return;
        showDialogMsg("Reward is ready");
        ESBaseActivity.mActivity.callUnityFunc("onRewardAdLoaded", "");
    }

    /**
     * Returns true unconditionally, whatever the SDK's initialisation state.
     */
    public static boolean isSupportAd() {
        return true;
    }

    public static void showDialogMsg(String message){
        try {
            // Toasts are posted to the UI thread because the ad callbacks are not guaranteed to
            // run on it.
            ESBaseActivity.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ESBaseActivity.mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (Exception e)
        {
            Log.e( "Dialog","ESBase-拉起失败" + e);
        }
    }

    /**
     * getIdentifier returns 0 when no id resource with that name exists in the app package.
     */
    private static int getID(Context context, String id) {
        return context.getResources().getIdentifier(id , "id", context.getPackageName());
    }
}
