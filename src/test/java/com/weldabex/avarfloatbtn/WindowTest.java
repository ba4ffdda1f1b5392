/*
 * Checks how AvarFbWindow shows its window and notification and how user input changes them. It
 * starts from a launch with the main app installed before each test. It covers notification clicks
 * that toggle the window, the notification's close and icon views, saved size, position and
 * expanded state, double taps that resize, long presses on play that collapse the sides, and
 * drags. Notification clicks are handed to onStartCommand by hand, because Robolectric only
 * records the started service. Sizes and positions are read after idles so posted changes have
 * run.
 */
package com.weldabex.avarfloatbtn;

import static com.weldabex.avarfloatbtn.Launch.idle;
import static com.weldabex.avarfloatbtn.Launch.installMainApp;
import static com.weldabex.avarfloatbtn.Launch.longPress;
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
    private AvarFbWindow service;
    private a.a.a.b.b window;

    @Before
    public void setUp() {
        speak = installMainApp();
    }

    private void startWindow() {
        service = start();
        idle(600);
        window = service.y(0);
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** What the system does when the user clicks the notification. */
    private void click() {
        // The content intent is the one b_2 posts: f(id) while shown, or g(id) while hidden unless
        // that is null; its saved intent goes to onStartCommand with startId 2.
        service.onStartCommand(shadowOf(notification().contentIntent).getSavedIntent(), 0, 2);
    }

    /** A click on a view of the notification, delivered to the service as the system does. */
    private void clickView(int viewId) {
        // Inflates the notification's RemoteViews so that clicking a view runs its pending intent.
        View view = notification().contentView.apply(RuntimeEnvironment.getApplication(), null);
        // Cleared first, so the click's intent is the next started service read below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        view.findViewById(viewId).performClick();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
    }

    @Test
    public void startShowsWindowPostsNotificationAndAsksVersion() {
        startWindow();
        assertTrue(window.isAttachedToWindow());
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_next).getVisibility());
        // At the start size the play button is 40 px wide; the size tests below compare with this.
        assertEquals(40, window.findViewById(R.id.btn_play).getWidth());
        assertEquals("Click to hide Float Buttons", notification().tickerText);
        assertNotNull(speak.client);
    }

    @Test
    public void notificationClickHidesAndShowsWindow() {
        startWindow();
        click();
        // The removal waits for the close animation, so 1000 ms passes before the window is
        // checked as detached.
        idle(1000);
        assertFalse(window.isAttachedToWindow());
        assertEquals("Click to show Float Buttons", notification().tickerText);
        click();
        idle(100);
        assertTrue(window.isAttachedToWindow());
        assertEquals("Click to hide Float Buttons", notification().tickerText);
    }

    @Test
    public void closeButtonSavesStateUnbindsAndStops() {
        startWindow();
        // Moves the window to 30, 40 through the editor, which updates it on the WindowManager;
        // these values must come back from the prefs after close.
        window.a().b(30, 40).a();
        clickView(R.id.close_btn);
        idle(1000);
        assertNull(service.y(0));
        assertFalse(window.isAttachedToWindow());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Exactly one unbound connection: closing also releases the bind to SpeakService.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        SharedPreferences prefs = FbApp.getPrefs();
        assertEquals(30, prefs.getInt("fbX", 0));
        assertEquals(40, prefs.getInt("fbY", 0));
        // The window had its start state, expanded, so true is saved.
        assertTrue(prefs.getBoolean("fbExpanded", false));
    }

    @Test
    public void iconShowsAboutWithVersionLinksAndTitle() {
        startWindow();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        clickView(R.id.icon);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
        TextView msg = about.findViewById(R.id.msg);
        assertTrue(msg.getText().toString().startsWith("Version 1.0\n"));
        // getUrls is non-empty only when the text carries link spans, so the about text must hold
        // at least one link.
        assertTrue(msg.getUrls().length > 0);
        assertEquals("Float Buttons Plugin", about.getTitle().toString());
    }

    @Test
    public void savedSizeExpandedStateAndPositionAreUsedAtStart() {
        // Written before start so they are there when the app builds the window.
        FbApp.getPrefs().edit().putInt("SIZE_TIMES", 2).putBoolean("fbExpanded", false)
                .putInt("fbX", 12).putInt("fbY", 34).commit();
        startWindow();
        // SIZE_TIMES 2 gives 80 px, twice the 40 px seen at a plain start; fbExpanded false hides
        // the side buttons; fbX and fbY come back unchanged.
        assertEquals(80, window.findViewById(R.id.btn_play).getWidth());
        assertEquals(View.GONE, window.findViewById(R.id.btn_next).getVisibility());
        assertEquals(12, window.getLayoutParams().x);
        assertEquals(34, window.getLayoutParams().y);
    }

    @Test
    public void doubleTapsOnPrevAndNextCycleTheSize() {
        startWindow();
        tap(window, R.id.btn_prev, 10_000);
        tap(window, R.id.btn_prev, 10_150);
        idle(300);
        // One prev double tap from the start size gives SIZE_TIMES 4 and a 160 px play button,
        // four times 40; sentence stays 0, so the taps were not taken as sentence moves.
        assertEquals(160, window.findViewById(R.id.btn_play).getWidth());
        assertEquals(128, window.findViewById(R.id.btn_prev).getHeight());
        assertEquals(4, FbApp.getPrefs().getInt("SIZE_TIMES", 0));
        assertEquals(0, speak.sentence);
        tap(window, R.id.btn_next, 11_000);
        tap(window, R.id.btn_next, 11_150);
        idle(300);
        // A next double tap from 4 gives SIZE_TIMES 1, with a 32 px next button.
        assertEquals(32, window.findViewById(R.id.btn_next).getWidth());
        assertEquals(1, FbApp.getPrefs().getInt("SIZE_TIMES", 0));
        assertEquals(0, speak.sentence);
    }

    @Test
    public void longPressOnPlayHidesSidesAndKeepsPlayInPlace() {
        startWindow();
        View play = window.findViewById(R.id.btn_play);
        // Play's left edge on screen: the window's x plus play's offset inside the window.
        int playOnScreen = window.getLayoutParams().x + play.getLeft();
        longPress(window, R.id.btn_play, 10_000);
        idle(300);
        assertEquals(View.GONE, window.findViewById(R.id.btn_prev).getVisibility());
        // Collapsed, the window is only as wide as the play button.
        assertEquals(40, window.getWidth());
        // Play must keep its screen x both ways, so the window's x has to move as the prev button
        // goes and comes back.
        assertEquals(playOnScreen, window.getLayoutParams().x + play.getLeft());
        longPress(window, R.id.btn_play, 12_000);
        idle(300);
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_next).getVisibility());
        assertEquals(playOnScreen, window.getLayoutParams().x + play.getLeft());
    }

    @Test
    public void moveWithinSlopKeepsLongPressAndDragPastItMovesWindowInsideScreen() {
        startWindow();
        int x = window.getLayoutParams().x, y = window.getLayoutParams().y;
        touch(window, R.id.btn_next, MotionEvent.ACTION_DOWN, 10_000, 0, 0);
        // A move of 5, -5 stays within touch slop, so the long press still counts (article 1) and
        // the window does not move.
        touch(window, R.id.btn_next, MotionEvent.ACTION_MOVE, 10_050, 5, -5);
        idle(1000);
        touch(window, R.id.btn_next, MotionEvent.ACTION_UP, 11_000, 5, -5);
        assertEquals(1, speak.article);
        assertEquals(x, window.getLayoutParams().x);
        touch(window, R.id.btn_next, MotionEvent.ACTION_DOWN, 12_000, 0, 0);
        // A move of 50, -30 is a drag: the window moves by exactly that, and after 1500 ms neither
        // article nor sentence has changed.
        touch(window, R.id.btn_next, MotionEvent.ACTION_MOVE, 12_100, 50, -30);
        touch(window, R.id.btn_next, MotionEvent.ACTION_UP, 12_150, 50, -30);
        idle(1500);
        assertEquals(x + 50, window.getLayoutParams().x);
        assertEquals(y - 30, window.getLayoutParams().y);
        assertEquals(1, speak.article);
        assertEquals(0, speak.sentence);
        touch(window, R.id.btn_next, MotionEvent.ACTION_DOWN, 20_000, 0, 0);
        // A drag far past the edge is held at the screen: x stops at screen width minus window
        // width, as b's editor does for a window that asks to stay inside the screen.
        touch(window, R.id.btn_next, MotionEvent.ACTION_MOVE, 20_050, 5000, 5000);
        int screenWidth = window.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth - window.getWidth(), window.getLayoutParams().x);
    }
}
