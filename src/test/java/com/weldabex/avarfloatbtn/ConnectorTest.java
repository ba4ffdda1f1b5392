/*
 * Drives AvarFbWindow through Launch's helpers and checks its exchange with com.weldabex.avar: the
 * start command activity, the bind to SpeakService, the version check, the requests that taps and
 * long presses cause, and the replies 102, 104 and 106. Every test starts the launcher activity
 * and lets the main looper run so delayed work happens. It then fetches window 0 and touches its
 * buttons with explicit event times. Started activities are read from the shadow application, and
 * SpeakService's counters and client field show which requests arrived.
 */
package com.weldabex.avarfloatbtn;

import static com.weldabex.avarfloatbtn.Launch.idle;
import static com.weldabex.avarfloatbtn.Launch.installMainApp;
import static com.weldabex.avarfloatbtn.Launch.longPress;
import static com.weldabex.avarfloatbtn.Launch.start;
import static com.weldabex.avarfloatbtn.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldabex.avar.SpeakService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Commands to the main app and its answers, from the app's start with the user's gestures. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private AvarFbWindow service;
    /**
     * Window 0, the id that MainActivity's intent asks for.
     */
    private a.a.a.b.b window;

    /**
     * The 600 ms idle runs work the service posts after its start, such as the bind, which
     * connectAsksStartThenBinds sees only after this wait.
     */
    private void startWindow() {
        service = start();
        idle(600);
        window = service.y(0);
    }

    /**
     * Each call removes the intent it returns, so a second call gives another recorded start, or
     * null once none is left.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Gives the R.drawable id the play button's current image was loaded from, so icons can be
     * compared with R.drawable values.
     */
    private int playIcon() {
        ImageView play = window.findViewById(R.id.btn_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectAsksStartThenBinds() {
        SpeakService speak = installMainApp();
        service = start();
        Intent cmd = nextActivity();
        assertEquals("com.weldabex.avar.CMD", cmd.getAction());
        assertEquals("StartSpeakService", cmd.getStringExtra("COMMAND"));
        // Right after start no connection is bound yet; the bind follows the start command.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        idle(600);
        // SpeakService sets client only on request 200, so within 600 ms the app has bound and
        // asked for the version.
        assertNotNull(speak.client);
    }

    @Test
    public void missingCmdActivityShowsUpdateAlert() {
        installMainApp();
        // From here, starting an activity that no intent resolves to throws; only the launcher
        // entry of com.weldabex.avar is registered, so the CMD start fails and the update alert
        // shows instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        service = start();
        assertTrue(nextActivity().getStringExtra("msg").startsWith("Please update"));
    }

    @Test
    public void oldVersionShowsUpdateAlertWhoseOkShowsWindowAgain() {
        // One below the 10130400 named in the log; SpeakService sends version back as arg1 of its
        // reply to request 200.
        installMainApp().version = 10130399;
        startWindow();
        Activity alert = Robolectric.buildActivity(AlertActivity.class, nextActivity()).setup().get();
        TextView msg = alert.findViewById(R.id.msg);
        assertTrue(msg.getText().toString().startsWith("Please update"));
        assertEquals("@Voice version is too old, expecting min. 10130400, found: 10130399",
                ShadowLog.getLogsForTag("avarAuto").get(0).msg);
        // As the checks after the OK click show, this toggle takes the shown window off the
        // screen; the 1000 ms idle lets its delayed removal run first.
        service.onStartCommand(a.a.a.b_2.c(service, AvarFbWindow.class, 0), 0, 2);
        idle(1000);
        ((ViewGroup) msg.getParent()).getChildAt(1).performClick();
        assertTrue(alert.isFinishing());
        // The window returns between 499 and 509 ms after OK: still detached at 499 ms, attached
        // 10 ms later.
        idle(499);
        assertFalse(window.isAttachedToWindow());
        idle(10);
        assertTrue(window.isAttachedToWindow());
    }

    @Test
    public void tapOnPlayPlaysOrPausesByState() {
        SpeakService speak = installMainApp();
        startWindow();
        // Taps 1000 ms apart count as single taps; each 300 ms idle gives the app time to act and
        // SpeakService time to answer, 104 to request 300 and 105 to 301.
        tap(window, R.id.btn_play, 10_000);
        idle(300);
        assertEquals(R.drawable.pause_translucent, playIcon());
        tap(window, R.id.btn_play, 11_000);
        idle(300);
        assertEquals(R.drawable.play_translucent, playIcon());
        // Replies sent by hand: a 104 followed by a 102 must end on the play icon.
        speak.reply(Message.obtain(null, 104));
        idle(10);
        speak.reply(Message.obtain(null, 102));
        idle(10);
        assertEquals(R.drawable.play_translucent, playIcon());
    }

    @Test
    public void tapsMoveSentencesAndLongPressesArticles() {
        SpeakService speak = installMainApp();
        startWindow();
        tap(window, R.id.btn_next, 10_000);
        idle(300);
        tap(window, R.id.btn_next, 11_000);
        idle(300);
        tap(window, R.id.btn_prev, 12_000);
        idle(300);
        // SpeakService counts 303 up and 304 down, so two next taps and one prev tap leave
        // sentence at 2 - 1 = 1.
        assertEquals(1, speak.sentence);
        longPress(window, R.id.btn_next, 13_000);
        longPress(window, R.id.btn_next, 15_000);
        longPress(window, R.id.btn_prev, 17_000);
        idle(300);
        // Long presses change article by arg1 of request 305 or 306 and leave sentence alone: two
        // next and one prev give article 1.
        assertEquals(1, speak.article);
        assertEquals(1, speak.sentence);
    }

    @Test
    public void doubleTapOnPlayOpensMainAppWithoutPlaying() {
        installMainApp();
        startWindow();
        tap(window, R.id.btn_play, 10_000);
        // The second DOWN 150 ms after the first makes a double tap, which opens the main app's
        // launcher activity; after 300 ms the icon still shows play, so the first tap was not
        // taken as play.
        tap(window, R.id.btn_play, 10_150);
        assertEquals("com.weldabex.avar", nextActivity().getPackage());
        idle(300);
        assertEquals(R.drawable.play_translucent, playIcon());
    }

    @Test
    public void withoutMainAppNoMainAppAlertShows() {
        startWindow();
        String noMainApp = service.getString(R.string.no_main_app);
        // Skips the first recorded start; the next one is the no-main-app alert, and the double
        // tap below shows the same alert again.
        nextActivity();
        assertEquals(noMainApp, nextActivity().getStringExtra("msg"));
        tap(window, R.id.btn_play, 10_000);
        tap(window, R.id.btn_play, 10_150);
        assertEquals(noMainApp, nextActivity().getStringExtra("msg"));
    }

    @Test
    public void mainAppSaying106ClosesWindow() {
        SpeakService speak = installMainApp();
        startWindow();
        speak.reply(Message.obtain(null, 106));
        idle(10);
        assertNull(service.y(0));
    }

    @Test
    public void serviceDisconnectClosesWindow() {
        installMainApp();
        startWindow();
        // Calls the disconnect callback of the app's only binding directly; the window must close
        // and the binding be released.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertNull(service.y(0));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void commandBeforeBindIsLoggedAndAppGoesOn() {
        installMainApp();
        // From here bindService to this component fails, so later commands meet a null, as the
        // logged NullPointerException below shows.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("com.weldabex.avar", "com.weldabex.avar.SpeakService"));
        startWindow();
        tap(window, R.id.btn_prev, 10_000);
        idle(300);
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("avarAuto").get(0);
        assertEquals(Log.ERROR, log.type);
        assertTrue(log.msg.startsWith("Exception in prevSnt(): \njava.lang.NullPointerException"));
        tap(window, R.id.btn_next, 11_000);
        tap(window, R.id.btn_next, 11_150);
        idle(300);
        // The app keeps working after the logged failure: a next double tap still changes
        // SIZE_TIMES, to 2 from the start value.
        assertEquals(2, FbApp.getPrefs().getInt("SIZE_TIMES", 0));
    }
}
