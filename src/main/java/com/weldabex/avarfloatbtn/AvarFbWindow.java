/*
 * Builds an overlay window with play, previous and next buttons that drive the main app's speech
 * through a VoiceConnector. a(int, FrameLayout) inflates the views and restores the expanded state
 * and size level from shared preferences. b(int, window) starts the connection, and c(int, window)
 * disconnects, saves position and state, and ends the process. Touches arrive in a(int, window,
 * View, MotionEvent), which tells single taps (run 210 ms later), double taps and 1 s long presses
 * apart and sends each to a sentence, article, size or layout action. Play state comes back from
 * the connector through updatePlayState, which either swaps the play icon or opens AlertActivity
 * with a message.
 */
package com.weldabex.avarfloatbtn;

import a.a.a.b_2;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

public class AvarFbWindow extends b_2 {
    /**
     * Stored by the view setup and used for the window lookups, the alert-dismiss action and
     * f(int), even when a different id is passed in.
     */
    private int windowId;
    private View rootView;
    private ImageView playButton;
    private ImageView prevButton;
    private ImageView nextButton;
    /**
     * Unscaled widths from the layout; applySize multiplies these rather than the current sizes,
     * so repeated size changes never compound.
     */
    private int prevBaseWidth;
    private int playBaseWidth;
    /**
     * Size multiplier, kept within 1..4 by the size methods and saved under SIZE_TIMES.
     */
    private int sizeTimes = 1;
    private VoiceConnector voiceConnection; // our interface to @Voice TTS
    /**
     * Handed to AlertActivity's static hook whenever this window shows an alert, so pressing OK
     * there calls u with this window's id.
     */
    private Runnable alertDismissedAction = new Runnable() {
        @Override
        public void run() {
            u(windowId);
        }
    };

    /**
     * Last state reported by the connector; -1 until the first report, which togglePlayPause
     * treats as not playing, so the first tap sends play.
     */
    private int playState = -1;
    /**
     * Action of the previous handled touch, or -1 after a double tap or long press so that the
     * next ACTION_UP is not taken as a single tap.
     */
    private int lastAction = -1;
    /**
     * Event time of the last ACTION_UP; every other event resets it to 0, so a double tap needs an
     * UP immediately followed by a DOWN.
     */
    private long lastTapTime = 0;
    /**
     * Main-looper handler that holds the delayed single-tap and long-press runnables, so
     * removeCallbacks on it can cancel them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Button under the last ACTION_DOWN, or 0; any other event clears it, which also turns a
     * still-pending long press into a no-op.
     */
    private int pressedButton = 0;
    private float downX = 0, downY = 0;
    /**
     * Starts true, so MOVE events that come before the first DOWN skip the slop test.
     */
    private boolean moved = true;
    /**
     * Pixels a finger may drift from the DOWN point and still count as holding still.
     */
    private static final float touchSlop;

    /**
     * Tests the event position against each button's hit rectangle in the order play, prev, next
     * and returns the first match's id, or 0 for none.
     */
    private int getTouchedButton(MotionEvent ev) {
        Rect r = new Rect();

        playButton.getHitRect(r);
        if (r.contains((int) ev.getX(), (int) ev.getY()))
            return R.id.btn_play;
        prevButton.getHitRect(r);
        if (r.contains((int) ev.getX(), (int) ev.getY()))
            return R.id.btn_prev;
        nextButton.getHitRect(r);
        if (r.contains((int) ev.getX(), (int) ev.getY()))
            return R.id.btn_next;
        return 0;
    }

    static {
        // Runs at class load, before any instance exists, so FbApp.getContext() must already
        // return a context by then.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) FbApp.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);

        // Example: densityDpi 480 gives 480 / 160 * 5 = 15 px; at 160 dpi the slop is 5 px.
        touchSlop = (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * 5;    // 5 dp
    }

    @Override
    public void a(int id, final FrameLayout frame) {
        windowId = id;

        // add our views
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.body, frame, true);

        playButton = rootView.findViewById(R.id.btn_play);
        prevButton = rootView.findViewById(R.id.btn_prev);
        nextButton = rootView.findViewById(R.id.btn_next);
        // Read before applySize below overwrites the layout params; otherwise the base would
        // already include the scaling.
        playBaseWidth = playButton.getLayoutParams().width;
        prevBaseWidth = prevButton.getLayoutParams().width;

        SharedPreferences pr = FbApp.getPrefs();
        // Defaults to expanded; only a stored false hides the side buttons.
        if (!pr.getBoolean("fbExpanded", true)) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        }

        sizeTimes = pr.getInt("SIZE_TIMES", 1);

        // Only created here; the connection itself starts later, in b(int, window).
        voiceConnection = new VoiceConnector(this);

        applySize();
    }

    /**
     * Any state other than STATE_PLAYING, including the initial -1, sends play.
     */
    private void togglePlayPause() {
        if (playState != PlaybackState.STATE_PLAYING) {
            voiceConnection.play();
        } else {
            voiceConnection.pause();
        }
    }

    private void prevSentence() {
        voiceConnection.prevSentence();
    }

    private void nextSentence() {
        voiceConnection.nextSentence();
    }

    /**
     * Keeps the play button in place: after layout the window shifts by half the width change,
     * rounded, e.g. 300 to 100 px moves x 100 px right and 100 to 300 px 100 px left.
     */
    private void toggleControls() {
        // Window, params and width are captured before the visibility change so the listener can
        // compare the old and new widths.
        final a.a.a.b.b window = y(windowId);
        final b_2.b params = window.getLayoutParams();
        final float startWidth = window.getWidth();
        if (nextButton.getVisibility() == View.VISIBLE) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
        }

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the offset is applied after this single layout pass and not on
                // every later one.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int dX = Math.round( (startWidth - window.getWidth())/2.0f );
                window.a().b(params.x + dX, params.y).a();
            }
        });
    }

    private void prevArticle() {
        voiceConnection.prevArticle();
    }

    private void nextArticle() {
        voiceConnection.nextArticle();
    }

    private void launchMainApp() {
        // Null when the main app is not installed, which leads to the alert instead of a launch.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.weldabex.avar");
        if (launchIntent != null) {
            FbApp.getContext().startActivity(launchIntent);
        } else {
            showNoMainAppAlert();
        }
    }


    /**
     * Cycles 4, 3, 2, 1 and wraps from 1 back to 4; the level is saved asynchronously with apply()
     * and takes effect at once.
     */
    private void decreaseSize() {
        if (sizeTimes > 1) {
            --sizeTimes;
        } else {
            sizeTimes = 4;
        }
        FbApp.getPrefs().edit().putInt("SIZE_TIMES", sizeTimes).apply();
        applySize();
    }

    /**
     * Mirror of decreaseSize: counts 1 up to 4, then wraps back to 1.
     */
    private void increaseSize() {
        if (sizeTimes < 4) {
            ++sizeTimes;
        } else {
            sizeTimes = 1;
        }
        FbApp.getPrefs().edit().putInt("SIZE_TIMES", sizeTimes).apply();
        applySize();
    }

    private void applySize() {
        // Example: a base width of 40 px at sizeTimes 3 gives 120 px; width and height both get
        // this value, so the buttons stay square.
        int playSize = playBaseWidth * sizeTimes;
        int buttonSize = sizeTimes * prevBaseWidth;

        playButton.getLayoutParams().width = playSize;
        playButton.getLayoutParams().height = playSize;
        prevButton.getLayoutParams().width = buttonSize;
        prevButton.getLayoutParams().height = buttonSize;
        nextButton.getLayoutParams().width = buttonSize;
        nextButton.getLayoutParams().height = buttonSize;
        playButton.requestLayout();
    }

    /**
     * A non-null message wins: it opens AlertActivity and returns without touching playState or
     * the icon, which the connector's too-old-version path relies on.
     */
    protected void updatePlayState(int playState, String message) {
        if (message != null) {
            Intent intent = new Intent(this, AlertActivity.class);
            // NEW_TASK is required because a service, not an activity, starts it; NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the alert out of the back stack and the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("msg", message);
            // Set before startActivity so the alert finds it when OK is pressed.
            AlertActivity.onDismissAction = alertDismissedAction;
            startActivity(intent);
            return;
        }
        this.playState = playState;
        playButton.setImageResource(playState == PlaybackState.STATE_PLAYING
                ? R.drawable.pause_translucent
                : R.drawable.play_translucent);
    }

    private void showNoMainAppAlert() {
        Intent intent = new Intent(this, AlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("msg", getString(R.string.no_main_app));
        AlertActivity.onDismissAction = alertDismissedAction;
        startActivity(intent);
    }

    @Override
    public b_2.b a(int id, a.a.a.b.b window) {
        SharedPreferences pr = FbApp.getPrefs();
        // Both dimensions wrap their content; each coordinate falls back to -2147483647 when
        // c(int, window) has not saved one yet.
        return new b_2.b(id, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                pr.getInt("fbX", -2147483647), pr.getInt("fbY", -2147483647));
    }

    @Override
    public int a(int id) {
        return a.a.a.a.a_2.f | a.a.a.a.a_2.g | a.a.a.a.a_2.j | a.a.a.a.a_2.m | a.a.a.a.a_2.n;
    }

    @Override
    public boolean b(int id, a.a.a.b.b window) {
        // Only warns; the connection attempt still goes ahead, and VoiceConnector keeps retrying
        // on its own.
        if (getPackageManager().getLaunchIntentForPackage("com.weldabex.avar") == null) {
            showNoMainAppAlert();
        }
        voiceConnection.connect();
        return false;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public boolean c(int id, a.a.a.b.b window) {
        voiceConnection.disconnect();
        // The commit() below writes synchronously, unlike apply(), so the saved state is on disk
        // before System.exit runs 1.5 s later.
        b_2.b params = window.getLayoutParams();
        // remember the expanded state and position for the next start
        FbApp.getPrefs().edit()
                .putBoolean("fbExpanded", nextButton.getVisibility() == View.VISIBLE)
                .putInt("fbX", params.x)
                .putInt("fbY", params.y)
                .commit();
        // terminate the process shortly after the window is closed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 1500);
        return false;
    }

    @Override
    public int b() {
        return R.drawable.play_transparent;
    }

    @Override
    public String a() {
        return getString(R.string.app_name);
    }

    @Override
    public String b(int id) {
        return a();
    }

    @Override
    public String c(int id) {
        return a();
    }

    @Override
    public String d(int id) {
        a.a.a.b.b window = y(id);
        // Gives the hide text when the window exists and its c_3 field is 1; otherwise, including
        // a missing window, it gives the show text.
        if (window != null && window.c_3 == 1) {
            return getString(R.string.click_hide) + " " + a();
        }
        return getString(R.string.click_show) + " " + a();
    }

    @Override
    public RemoteViews e(int id) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        remoteViews.setTextViewText(R.id.text, d(id));

        // If clicked, close overlay window.
        PendingIntent closePendingIntent = PendingIntent.getService(this, 1001, d(this, getClass(), id), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.close_btn, closePendingIntent);
        // If clicked, show the about info.
        PendingIntent infoPendingIntent = PendingIntent.getService(this, 1002, new Intent(this, getClass()).putExtra("id", id).setAction("INFO_ABOUT"), PendingIntent.FLAG_UPDATE_CURRENT);
        // The icon sends INFO_ABOUT to this same service, which onStartCommand turns into the
        // about screen; request codes 1001 and 1002 keep the two PendingIntents distinct under
        // FLAG_UPDATE_CURRENT.
        remoteViews.setOnClickPendingIntent(R.id.icon, infoPendingIntent);
        return remoteViews;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Only INFO_ABOUT is handled here; every intent, a null one included, still goes to
            // the base class afterwards.
            if ("INFO_ABOUT".equals(action)) {
                try {
                    sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS")); // first close the notification pane
                    Intent aboutIntent = new Intent(this, AlertActivity.class);
                    aboutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    aboutIntent.putExtra("msg", "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                            + "\nCopyright (C) 2017-2050 Vendor"
                            + "\nhttp://www.vendor.example\n"
                            + "\n" + getString(R.string.lpress_center)
                            + "\n" + getString(R.string.dtap_center)
                            + "\n" + getString(R.string.lpress_sides)
                            + "\n" + getString(R.string.dtap_sides)
                            + "\n" + "\n\nOpen source licenses used in @Voice:\n    http://vendor.example/atVoice/OpenSourceLic.html");
                    aboutIntent.putExtra("title", a() + " Plugin");
                    // Cleared so that OK on the about screen does not rerun the dismiss action
                    // left by an earlier alert.
                    AlertActivity.onDismissAction = null;
                    startActivity(aboutIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public Intent f(int id) {
        // Uses the stored windowId, not the id argument.
        return b_2.c(this, getClass(), windowId);
    }

    @Override
    public Intent g(int id) {
        return null;
    }

    @Override
    public Animation h(final int id) {
        if (x(id))
            return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        return super.h(id);
    }

    @Override
    public Animation i(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }


    /**
     * One reusable runnable for the delayed single tap; buttonId is overwritten on each tap, and
     * removeCallbacks on this instance cancels whichever tap is pending.
     */
    class DelayedButtonAction implements Runnable {
        public int buttonId;

        @Override
        public void run() {
            switch (buttonId) {

                case R.id.btn_play:
                    togglePlayPause();
                    break;

                case R.id.btn_prev:
                    prevSentence();
                    break;

                case R.id.btn_next:
                    nextSentence();
                    break;
            }
        }
    }
    private DelayedButtonAction pendingClick = new DelayedButtonAction();

    /**
     * Posted 1 s after a DOWN on a button; every later event except a small move removes it first,
     * so it fires only for a held, nearly still finger.
     */
    private Runnable longPressAction = new Runnable() {
        public void run() {
            // pressedButton is already 0 after a double tap, so a long press posted by that DOWN
            // does nothing.
            if (rootView == null || pressedButton == 0)
                return;
            Log.d("AvarFb", "Long press button: " + rootView.findViewById(pressedButton).getContentDescription());
            switch (pressedButton) {
                case R.id.btn_play:
                    toggleControls();
                    break;
                case R.id.btn_next:
                    nextArticle();
                    break;
                case R.id.btn_prev:
                    prevArticle();
                    break;
            }
            // Stops the UP that ends this press from counting as a single tap.
            lastAction = -1;
        }
    };

    /**
     * called when a button is double-tapped
     * @param button : id of the button, e.g. R.id.btn_play
     * @return true if the double tap was handled
     */
    private boolean handleButtonDoubleTap(int button) {
        // A touch outside every button returns false, so nothing is handled.
        boolean res = false;
        switch (button) {
            case R.id.btn_play:
                launchMainApp();
                res = true;
                break;
            case R.id.btn_next:
                increaseSize();
                res = true;
                break;
            case R.id.btn_prev:
                decreaseSize();
                res = true;
                break;
        }
        return res;
    }

    @Override
    public boolean a(int id, final a.a.a.b.b window, View v, MotionEvent ev) {
        int event = ev.getAction();
        // MOVE events within touchSlop of the DOWN point return here, before the long press is
        // cancelled, so a slightly shaky hold still becomes a long press; once moved is true,
        // later moves skip this test.
        if (event == MotionEvent.ACTION_MOVE && !moved) {
            moved = Math.abs(downX - ev.getX()) > touchSlop || Math.abs(downY - ev.getY()) > touchSlop;
            if (!moved)
                return true;  // still the long click
        }

        int currentButton = 0;
        boolean res = false;

        // Every other event cancels a pending long press; a DOWN reposts it below.
        handler.removeCallbacks(longPressAction);
        if (rootView == null)
            return false;
        currentButton = getTouchedButton(ev);

        if (currentButton != 0) {
            // A touch on a hidden side button is declined without updating any tap state.
            boolean isHidden = rootView.findViewById(currentButton).getVisibility() != View.VISIBLE;
            if (isHidden)
                return false;
        }

        if (event == MotionEvent.ACTION_DOWN) {
            pressedButton = currentButton;
            downX = ev.getX();
            downY = ev.getY();
            moved = false;
            // Only a DOWN on a button arms the long press; a DOWN on empty space can reach the
            // double-tap check but finds no handler.
            if (pressedButton != 0)
                handler.postDelayed(longPressAction, 1000);
        }
        // Example: an UP at 1000 ms leaves lastTapTime at 1000; a DOWN at 1150 ms gives 150 < 200,
        // a double tap, while a DOWN at 1250 ms does not.
        boolean isDoubleTap = (event == MotionEvent.ACTION_DOWN && ev.getEventTime() - lastTapTime < 200);
        // True only when no large move came between DOWN and UP, because small moves return early
        // and leave lastAction as DOWN.
        boolean isSingleTap = (lastAction == MotionEvent.ACTION_DOWN && event == MotionEvent.ACTION_UP);

        if (isDoubleTap) {
            // The first tap's single action was posted 210 ms after its UP, so within the 200 ms
            // window it is still pending and can be cancelled here.
            handler.removeCallbacks(pendingClick);
            // Acts on the button under this second DOWN, not on the first tap's.
            res = handleButtonDoubleTap(currentButton);
            // Setting -1 resets lastAction, pressedButton and lastTapTime below, so a third quick
            // tap starts a new sequence instead of another double tap.
            event = -1;
        } else if (isSingleTap) {
            res = true;
            if (pressedButton != 0) {
                // Uses the button from the DOWN, so a finger released off that button still
                // triggers it.
                pendingClick.buttonId = pressedButton;
                handler.postDelayed(pendingClick, 210); // disambiguate double and single clicks
            }
        }
        lastAction = event;
        if (event != MotionEvent.ACTION_DOWN)
            pressedButton = 0;
        if (event == MotionEvent.ACTION_UP)
            lastTapTime =  ev.getEventTime();
        else
            lastTapTime = 0;
        return res;
    }
}
