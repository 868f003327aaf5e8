package com.base.oaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the OAID (advertising id) service: the id is made once and kept in the app's
 * preferences.
 */
public class IdsManager {
    private final Context context;

    private IdsManager(Context context) {
        this.context = context;
    }

    public static IdsManager getInstance(Context context) {
        return new IdsManager(context.getApplicationContext());
    }

    public String getOAID() {
        SharedPreferences pref = context.getSharedPreferences("IdsManager", Context.MODE_PRIVATE);
        String oaid = pref.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            pref.edit().putString("oaid", oaid).apply();
        }
        return oaid;
    }
}
