package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Unity Ads service; no ad is fetched or shown. After initialize, load answers
 * onUnityAdsAdLoaded, before it onUnityAdsFailedToLoad. show of a loaded placement answers
 * onUnityAdsShowStart then onUnityAdsShowComplete(COMPLETED), else onUnityAdsShowFailure. Answers
 * are posted to the main thread.
 */
public class UnityAds {
    public enum UnityAdsLoadError { INITIALIZE_FAILED }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final String TAG = "UnityAds";
    private static String initializedGameId;
    private static final Set<String> loaded = new HashSet<>();

    public static void initialize(Context context, String gameId, boolean testMode) {
        Log.i(TAG, "initialize " + gameId + " testMode=" + testMode);
        initializedGameId = gameId;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        Log.i(TAG, "load " + placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (initializedGameId == null) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
            } else {
                // Any placement id loads once initialized; Unity Ads can also fail, with no fill
                // or an unknown placement.
                loaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /**
     * activity is ignored here, while Unity Ads shows the ad in it.
     */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        Log.i(TAG, "show " + placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loaded.remove(placementId)) {
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            } else {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
            }
        });
    }
}
