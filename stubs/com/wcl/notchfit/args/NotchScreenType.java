package com.wcl.notchfit.args;

/**
 * How NotchFit lays the window out.
 */
public enum NotchScreenType {
    FULL_SCREEN
}
