package com.wcl.notchfit;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.args.NotchScreenType;
import com.wcl.notchfit.core.OnNotchCallBack;

/**
 * Working replacement for NotchFit on the platform's DisplayCutout (API 28+). FULL_SCREEN lays the
 * window out full screen, into the cutout; once the decor view is attached, the cutout of its
 * display (API 29+) or of its window insets (API 28) is read and handed to the callback: whether
 * there is one, and its safe inset at the top.
 */
public class NotchFit {

    public static void fit(Activity activity, NotchScreenType screenType, OnNotchCallBack callBack) {
        Window window = activity.getWindow();
        if (screenType == NotchScreenType.FULL_SCREEN) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        }
        View decorView = window.getDecorView();
        // post runs once the view is attached, when its display and window insets are known.
        decorView.post(() -> callBack.onNotchReady(readNotch(decorView)));
    }

    private static NotchProperty readNotch(View decorView) {
        DisplayCutout cutout = null;
        if (Build.VERSION.SDK_INT >= 29 && decorView.getDisplay() != null) {
            cutout = decorView.getDisplay().getCutout();
        } else if (Build.VERSION.SDK_INT >= 28 && decorView.getRootWindowInsets() != null) {
            cutout = decorView.getRootWindowInsets().getDisplayCutout();
        }
        return new NotchProperty(cutout != null, cutout == null ? 0 : cutout.getSafeInsetTop());
    }
}
