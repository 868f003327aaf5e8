package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine. UnitySendMessage is where the game's scripts would receive a
 * message; here it is logged under the tag "UnityPlayer" as "gameObject.method: param".
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i(TAG, gameObject + "." + method + ": " + param);
    }
}
