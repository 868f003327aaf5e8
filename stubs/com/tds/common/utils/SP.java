package com.tds.common.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the TapDB SDK's preference store: it only remembers that it was initialised.
 */
public class SP {
    private static boolean inited;

    public static void initialize(Context context) {
        Log.i("TapDB", "SP.initialize");
        inited = true;
    }

    public static boolean inited() {
        return inited;
    }
}
