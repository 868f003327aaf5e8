package com.wcl.notchfit.core;

import com.wcl.notchfit.args.NotchProperty;

/**
 * Called once NotchFit has read the screen's cutout.
 */
public interface OnNotchCallBack {
    void onNotchReady(NotchProperty notchProperty);
}
