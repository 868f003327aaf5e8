package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for TapDB analytics; nothing is sent anywhere. Each call is logged with its values
 * under the tag "TapDB".
 */
public class TapDB {
    private static final String TAG = "TapDB";

    public static void init(Context context, String clientId, String channel, String gameVersion, boolean isCN) {
        Log.i(TAG, "init " + clientId + " channel=" + channel + " version=" + gameVersion + " isCN=" + isCN);
    }

    public static void setUser(String userId) {
        Log.i(TAG, "setUser " + userId);
    }

    public static void setName(String name) {
        Log.i(TAG, "setName " + name);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        Log.i(TAG, "trackEvent " + eventName + " " + properties);
    }
}
