/*
 * Keeps the application context in a static field when the process starts, so code without a
 * context of its own can reach it and the default shared preferences.
 */
package com.weldabex.avarfloatbtn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: gives the app-wide context and preferences to code that has no context of its
 * own, such as the static block of AvarFbWindow.
 */
public class FbApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getContext returns null until onCreate has run.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
