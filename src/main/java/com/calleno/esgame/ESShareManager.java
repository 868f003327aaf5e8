/*
 * Stands in for sharing behind a lazily created singleton. isSupportShare returns false, and init,
 * requestShare, requestSavePng and onActivityResult have empty bodies, so the results that
 * ESBaseActivity forwards here have no effect.
 */
package com.calleno.esgame;

import android.content.Intent;

public class ESShareManager {
	private static ESShareManager _instance;
    public static ESShareManager getInstance() {
        if (_instance == null) {
            _instance = new ESShareManager();
        }
        return _instance;
    }

    public static boolean isSupportShare() {
        return false;
    }

    public ESShareManager() {}

    public void init() {}
    public void requestShare(String title, String value, String img) {}
    public void requestSavePng(String base64, String filename) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

}
