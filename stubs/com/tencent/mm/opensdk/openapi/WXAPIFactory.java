package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

/**
 * Stand-in for the WeChat SDK; WeChat is not reached. The API logs the app id and each request's
 * fields under the tag "WeChat" and answers true.
 */
public class WXAPIFactory {
    private static final String TAG = "WeChat";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        Log.i(TAG, "createWXAPI " + appId + " checkSignature=" + checkSignature);
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i(TAG, "registerApp " + id);
                return true;
            }

            @Override
            public boolean sendReq(WXLaunchMiniProgram.Req req) {
                Log.i(TAG, "sendReq launchMiniProgram userName=" + req.userName + " path=" + req.path
                        + " miniprogramType=" + req.miniprogramType);
                return true;
            }
        };
    }
}
