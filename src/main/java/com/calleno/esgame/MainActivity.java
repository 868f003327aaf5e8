/*
 * Main game activity. It publishes itself in the static currentActivity before the proxy
 * activity's onCreate runs, then starts the notification manager and posts the ad manager's init
 * to the UI thread.
 */
package com.calleno.esgame;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

public class MainActivity extends QuickUnityPlayerproxyActivity {

    public static MainActivity currentActivity;
    private String listenerGameObject;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i("unity.support", "Spark Activity Starting...");
        // GooglePlayBilling.pay launches its purchase flow on this static, so it has to be set
        // early.
        currentActivity = this;
        super.onCreate(savedInstanceState);
        ESNotificationManager.getInstance().Init();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ESADManager.getInstance().init();
            }
        });
    }

    public void setUnityListener(String name){
        listenerGameObject = name;
    }

    public String getResValue(String name) {
        return getResString(name);
    }
}
