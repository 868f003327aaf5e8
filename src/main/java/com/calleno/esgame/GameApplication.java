/*
 * Keeps the application instance in a static field at startup and passes it to
 * ESDataAnalyManager.initApplication, which does nothing.
 */
package com.calleno.esgame;

import android.app.Application;

public class GameApplication  extends Application {
    public  static Application app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        ESDataAnalyManager.getInstance().initApplication(this);
    }
}
