/*
 * Starts AvarFbWindow with the intent b_2.c builds for window 0, then finishes, so no activity
 * stays on screen.
 */
package com.weldabex.avarfloatbtn;

import a.a.a.b_2;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher entry: shows the floating window (id 0) and leaves.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(b_2.c(this, AvarFbWindow.class, 0));
        finish();
    }
}
