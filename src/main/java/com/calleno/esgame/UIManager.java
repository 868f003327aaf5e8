package com.calleno.esgame;

import android.content.Context;

/**
 * Looks the app's resources up by name, so the screens need no compile-time resource ids. A name
 * that does not exist gives 0.
 */
public class UIManager {

    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getID(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }
}
