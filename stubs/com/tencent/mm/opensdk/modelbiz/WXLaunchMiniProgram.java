package com.tencent.mm.opensdk.modelbiz;

/**
 * Stand-in for the WeChat SDK's request to open a mini program.
 */
public class WXLaunchMiniProgram {
    public static class Req {
        public static final int MINIPROGRAM_TYPE_RELEASE = 0;

        public String userName;
        public String path;
        public int miniprogramType;
    }
}
