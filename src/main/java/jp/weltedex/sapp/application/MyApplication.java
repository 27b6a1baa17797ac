/*
 * Sets up app-wide services when the process starts: the Preferences singleton and the Google
 * Analytics tracker, both given the application context, while lifecycle callbacks log entry and
 * exit.
 */
package jp.weltedex.sapp.application;

import android.app.Application;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("IN");
        // Runs before any activity, so Preferences is ready before other components read it.
        Preferences.getInstance().initialize(getApplicationContext());

        // initialize Google Analytics tracker
        GoogleAnalyticsManager.initialize(getApplicationContext());
        Logger.d("OUT");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs; nothing is released on low memory.
        Logger.d("IN");

        Logger.d("OUT");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.d("IN");

        Logger.d("OUT");
    }

}
