package com.weldabex.avarfloatbtn;

import static com.weldabex.avarfloatbtn.Launch.idle;
import static com.weldabex.avarfloatbtn.Launch.installMainApp;
import static com.weldabex.avarfloatbtn.Launch.start;
import static com.weldabex.avarfloatbtn.Launch.tap;
import static com.weldabex.avarfloatbtn.Launch.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weldabex.avar.SpeakService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The window, its notification and the gestures that change the window, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private SpeakService speak;

    @Before
    public void setUp() {
        speak = installMainApp();
    }

    private static Notification notification(AvarFbWindow service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** What the system does when the user clicks the PendingIntent. */
    private static void click(AvarFbWindow service, PendingIntent pendingIntent) {
        service.onStartCommand(shadowOf(pendingIntent).getSavedIntent(), 0, 2);
    }

    /** A click on a view of the notification, delivered to the service as the system does. */
    private static void clickView(AvarFbWindow service, int viewId) {
        View view = notification(service).contentView.apply(RuntimeEnvironment.getApplication(), null);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        view.findViewById(viewId).performClick();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
    }

    @Test
    public void startShowsWindowPostsNotificationAndAsksVersion() {
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        assertTrue(window.isAttachedToWindow());
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_next).getVisibility());
        assertEquals(40, window.findViewById(R.id.btn_play).getWidth());
        assertEquals("Click to hide Float Buttons", notification(service).tickerText);
        assertNotNull(speak.client);
    }

    @Test
    public void notificationClickHidesAndShowsWindow() {
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        click(service, notification(service).contentIntent);
        idle(1000);
        assertFalse(window.isAttachedToWindow());
        assertEquals("Click to show Float Buttons", notification(service).tickerText);
        click(service, notification(service).contentIntent);
        idle(100);
        assertTrue(window.isAttachedToWindow());
        assertEquals("Click to hide Float Buttons", notification(service).tickerText);
    }

    @Test
    public void closeButtonSavesStateUnbindsAndStops() {
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        window.a().b(30, 40).a();
        clickView(service, R.id.close_btn);
        idle(1000);
        assertNull(service.y(0));
        assertFalse(window.isAttachedToWindow());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        SharedPreferences prefs = FbApp.getPrefs();
        assertEquals(30, prefs.getInt("fbX", 0));
        assertEquals(40, prefs.getInt("fbY", 0));
        assertTrue(prefs.getBoolean("fbExpanded", false));
    }

    @Test
    public void iconShowsAboutWithVersionLinksAndTitle() {
        AvarFbWindow service = start();
        idle(600);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        clickView(service, R.id.icon);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
        TextView msg = about.findViewById(R.id.msg);
        assertTrue(msg.getText().toString().startsWith("Version 1.0\n"));
        assertTrue(msg.getUrls().length > 0);
        assertEquals("Float Buttons Plugin", about.getTitle().toString());
    }

    @Test
    public void savedSizeExpandedStateAndPositionAreUsedAtStart() {
        FbApp.getPrefs().edit().putInt("SIZE_TIMES", 2).putBoolean("fbExpanded", false)
                .putInt("fbX", 12).putInt("fbY", 34).commit();
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        assertEquals(80, window.findViewById(R.id.btn_play).getWidth());
        assertEquals(View.GONE, window.findViewById(R.id.btn_next).getVisibility());
        assertEquals(12, window.getLayoutParams().x);
        assertEquals(34, window.getLayoutParams().y);
    }

    @Test
    public void doubleTapsOnPrevAndNextCycleTheSize() {
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        tap(window, R.id.btn_prev, 10_000);
        tap(window, R.id.btn_prev, 10_150);
        idle(300);
        assertEquals(160, window.findViewById(R.id.btn_play).getWidth());
        assertEquals(128, window.findViewById(R.id.btn_prev).getHeight());
        assertEquals(4, FbApp.getPrefs().getInt("SIZE_TIMES", 0));
        assertEquals(0, speak.sentence);
        tap(window, R.id.btn_next, 11_000);
        tap(window, R.id.btn_next, 11_150);
        idle(300);
        assertEquals(32, window.findViewById(R.id.btn_next).getWidth());
        assertEquals(1, FbApp.getPrefs().getInt("SIZE_TIMES", 0));
        assertEquals(0, speak.sentence);
    }

    @Test
    public void longPressOnPlayHidesSidesAndKeepsPlayInPlace() {
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        View play = window.findViewById(R.id.btn_play);
        int playOnScreen = window.getLayoutParams().x + play.getLeft();
        touch(window, R.id.btn_play, MotionEvent.ACTION_DOWN, 10_000, 0, 0);
        idle(1000);
        touch(window, R.id.btn_play, MotionEvent.ACTION_UP, 11_000, 0, 0);
        idle(300);
        assertEquals(View.GONE, window.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(40, window.getWidth());
        assertEquals(playOnScreen, window.getLayoutParams().x + play.getLeft());
        touch(window, R.id.btn_play, MotionEvent.ACTION_DOWN, 12_000, 0, 0);
        idle(1000);
        touch(window, R.id.btn_play, MotionEvent.ACTION_UP, 13_000, 0, 0);
        idle(300);
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_next).getVisibility());
        assertEquals(playOnScreen, window.getLayoutParams().x + play.getLeft());
    }

    @Test
    public void dragPastSlopMovesWindowInsideScreen() {
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        int x = window.getLayoutParams().x, y = window.getLayoutParams().y;
        touch(window, R.id.btn_next, MotionEvent.ACTION_DOWN, 10_000, 0, 0);
        touch(window, R.id.btn_next, MotionEvent.ACTION_MOVE, 10_050, 4, -4);
        assertEquals(x, window.getLayoutParams().x);
        touch(window, R.id.btn_next, MotionEvent.ACTION_MOVE, 10_100, 50, -30);
        touch(window, R.id.btn_next, MotionEvent.ACTION_UP, 10_150, 50, -30);
        idle(1500);
        assertEquals(x + 50, window.getLayoutParams().x);
        assertEquals(y - 30, window.getLayoutParams().y);
        assertEquals(0, speak.article);
        assertEquals(0, speak.sentence);
        touch(window, R.id.btn_next, MotionEvent.ACTION_DOWN, 20_000, 0, 0);
        touch(window, R.id.btn_next, MotionEvent.ACTION_MOVE, 20_050, 5000, 5000);
        int screenWidth = window.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth - window.getWidth(), window.getLayoutParams().x);
    }

    @Test
    public void moveWithinSlopKeepsLongPress() {
        AvarFbWindow service = start();
        idle(600);
        a.a.a.b.b window = service.y(0);
        touch(window, R.id.btn_next, MotionEvent.ACTION_DOWN, 10_000, 0, 0);
        touch(window, R.id.btn_next, MotionEvent.ACTION_MOVE, 10_050, 5, 5);
        idle(1000);
        touch(window, R.id.btn_next, MotionEvent.ACTION_UP, 11_000, 5, 5);
        idle(300);
        assertEquals(1, speak.article);
        assertEquals(0, speak.sentence);
    }
}
