package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

/**
 * Stand-in for the WeChat SDK's API handle.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(WXLaunchMiniProgram.Req req);
}
