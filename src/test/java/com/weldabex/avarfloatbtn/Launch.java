/*
 * Shared helpers for ConnectorTest and WindowTest, plus a test that prints the started window.
 * installMainApp makes the host package reachable for bindService and launcher lookups, and must
 * run before start when a test wants the main app. start drives MainActivity and hands its service
 * intent to a built AvarFbWindow. touch, tap and longPress feed MotionEvents with given times, and
 * idle moves the main looper's clock so posted and delayed tasks run.
 */
package com.weldabex.avarfloatbtn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weldabex.avar.SpeakService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Start run: does the host's part (the main app's SpeakService stand-in and launch entry), starts
 * the launcher activity as a user would and prints what shows. Run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The host's part: the main app's service and its launcher entry; returns the service. */
    static SpeakService installMainApp() {
        Application app = RuntimeEnvironment.getApplication();
        SpeakService speak = Robolectric.buildService(SpeakService.class).create().get();
        // After this, bindService to that ComponentName connects to speak's own Messenger binder,
        // so requests reach its handler.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.weldabex.avar", "com.weldabex.avar.SpeakService"), speak.onBind(null));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.weldabex.avar";
        info.activityInfo.name = "com.weldabex.avar.Main";
        // Makes the launcher query for package com.weldabex.avar resolve to
        // com.weldabex.avar.Main, so the app can find and open the main app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.weldabex.avar"), info);
        return speak;
    }

    /** Starts the launcher activity; the system then starts the service that it asks for. */
    static AvarFbWindow start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records startService instead of running the service, so the intent
        // MainActivity sent is taken here and given to a service built from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AvarFbWindow service = Robolectric.buildService(AvarFbWindow.class, intent).create().get();
        // startId 1 marks the first start; tests that deliver later intents use 2.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    static void idle(long millis) {
        // Runs every task posted to the main looper that falls due within the given time, such as
        // delayed removals after an animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch at the button's centre moved by dx, dy, with an explicit event time. */
    static void touch(a.a.a.b.b window, int button, int action, long time, int dx, int dy) {
        Rect r = new Rect();
        // b's drag code uses only differences of raw positions between events, so a MOVE offset by
        // dx, dy shifts the window by dx, dy.
        window.findViewById(button).getHitRect(r);
        // Event times come from the arguments, not the looper clock, so the caller sets the time
        // gaps the app sees between taps.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, action, r.exactCenterX() + dx, r.exactCenterY() + dy, 0));
    }

    /** DOWN, then UP after the main looper's clock has run 1 s. */
    static void longPress(a.a.a.b.b window, int button, long time) {
        touch(window, button, MotionEvent.ACTION_DOWN, time, 0, 0);
        // The clock runs between DOWN and UP so a delayed long-press task can fire; tap lets
        // nothing run between them.
        idle(1000);
        touch(window, button, MotionEvent.ACTION_UP, time + 1000, 0, 0);
    }

    /** DOWN and UP 50 ms apart. */
    static void tap(a.a.a.b.b window, int button, long time) {
        touch(window, button, MotionEvent.ACTION_DOWN, time, 0, 0);
        touch(window, button, MotionEvent.ACTION_UP, time + 50, 0, 0);
    }

    @Test
    public void run() {
        SpeakService speak = installMainApp();
        AvarFbWindow service = start();
        idle(3000);
        a.a.a.b.b window = service.y(0);
        // In b, c_3 == 1 is the shown state.
        System.out.println("window shown: " + (window.c_3 == 1) + ", on screen: " + window.isAttachedToWindow()
                + ", at x=" + window.getLayoutParams().x + " y=" + window.getLayoutParams().y
                + ", " + window.getWidth() + "x" + window.getHeight() + " px");
        // Child 0 is the body the service filled; its children are the buttons.
        ViewGroup row = (ViewGroup) window.getChildAt(0);
        for (int k = 0; k < row.getChildCount(); k++) {
            View button = row.getChildAt(k);
            System.out.println("  button " + button.getContentDescription() + ": " + button.getWidth() + "x"
                    + button.getHeight() + " px at x=" + button.getLeft());
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.tickerText);
        // SpeakService sets client only on request 200, so true means the version request arrived.
        System.out.println("main app asked for its version: " + (speak.client != null) + ", answered " + speak.version);
    }
}
