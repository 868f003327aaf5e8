package com.kochava.tracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Kochava tracker; nothing is sent anywhere. Calls are logged under the tag
 * "Kochava".
 */
public class Tracker {
    private static final Tracker instance = new Tracker();

    public static Tracker getInstance() {
        return instance;
    }

    public void startWithAppGuid(Context context, String appGuid) {
        Log.i("Kochava", "startWithAppGuid " + appGuid);
    }
}
