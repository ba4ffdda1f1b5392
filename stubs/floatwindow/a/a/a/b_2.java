/*
 * Stand-in for the floating-window library that the app was written against, under the shrunk
 * names its callers use: a Service that keeps floating windows by id, shows, hides and closes
 * them in the WindowManager, and keeps their notification. The app fills in the hooks.
 */
package a.a.a;

import a.a.a.a.a_2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

public abstract class b_2 extends Service {
    private static final String ACTION_SHOW_OR_HIDE = "a.a.a.SHOW_OR_HIDE";
    private static final String ACTION_CLOSE = "a.a.a.CLOSE";
    private final SparseArray<a.a.a.b.b> windows = new SparseArray<a.a.a.b.b>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** App name. */
    public abstract String a();

    /** App icon. */
    public abstract int b();

    /** Fills a new window. */
    public abstract void a(int id, FrameLayout frame);

    /** Layout params of a new window. */
    public abstract b a(int id, a.a.a.b.b window);

    /** Window flags, from a_2. */
    public abstract int a(int id);

    /** Called when the window shows; true cancels. */
    public abstract boolean b(int id, a.a.a.b.b window);

    /** Called when the window closes; true cancels. */
    public abstract boolean c(int id, a.a.a.b.b window);

    /** Notification title. */
    public abstract String b(int id);

    /** Notification text. */
    public abstract String c(int id);

    /** Notification ticker. */
    public abstract String d(int id);

    /** Custom notification view. */
    public abstract RemoteViews e(int id);

    /** The notification's click intent. */
    public abstract Intent f(int id);

    /** The notification's click intent while the window is hidden; null keeps f(id). */
    public abstract Intent g(int id);

    /** Show animation. */
    public Animation h(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    }

    /** Close animation. */
    public abstract Animation i(int id);

    /** Touch on the body; true consumes it. */
    public abstract boolean a(int id, a.a.a.b.b window, View view, MotionEvent event);

    /** An intent that shows the window, or hides it when it shows. */
    public static Intent c(Context context, Class<? extends b_2> service, int id) {
        return new Intent(context, service).setAction(ACTION_SHOW_OR_HIDE).putExtra("id", id);
    }

    /** An intent that closes the window. */
    public static Intent d(Context context, Class<? extends b_2> service, int id) {
        return new Intent(context, service).setAction(ACTION_CLOSE).putExtra("id", id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int id = intent.getIntExtra("id", 0);
            a.a.a.b.b window = y(id);
            if (ACTION_SHOW_OR_HIDE.equals(intent.getAction())) {
                if (window != null && window.c_3 == 1 && (a(id) & a_2.j) != 0)
                    hide(id, window);
                else
                    u(id);
            } else if (ACTION_CLOSE.equals(intent.getAction()) && window != null) {
                close(id, window);
            }
        }
        return START_NOT_STICKY;
    }

    /** The window, or null. */
    public final a.a.a.b.b y(int id) {
        return windows.get(id);
    }

    /** Whether a window with that id exists. */
    public final boolean x(int id) {
        return windows.get(id) != null;
    }

    /** Shows the window: creates it, or re-shows a hidden one. */
    public final void u(int id) {
        a.a.a.b.b window = y(id);
        if (window != null && window.c_3 == 1)
            return;
        // Asked before a new window is kept, so x(id) tells a re-show from a first show.
        Animation animation = h(id);
        if (window == null)
            window = new a.a.a.b.b(this, id);
        if (b(id, window))
            return;
        windows.put(id, window);
        window.c_3 = 1;
        if (window.getParent() == null)
            windowManager().addView(window, window.getLayoutParams());
        window.getChildAt(0).startAnimation(animation);
        notify(id, window);
    }

    /** Closes all windows. */
    public final void f() {
        for (int k = windows.size() - 1; k >= 0; k--)
            close(windows.keyAt(k), windows.valueAt(k));
    }

    private void hide(int id, a.a.a.b.b window) {
        window.c_3 = 2;
        remove(window, i(id));
        notify(id, window);
    }

    private void close(int id, a.a.a.b.b window) {
        if (c(id, window))
            return;
        window.c_3 = 0;
        windows.remove(id);
        remove(window, i(id));
        if ((a(id) & a_2.n) == 0)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id + 1);
        if (windows.size() == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    /** Takes the window off the screen once the animation has run, unless it shows again. */
    private void remove(final a.a.a.b.b window, Animation animation) {
        window.getChildAt(0).startAnimation(animation);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (window.c_3 != 1 && window.getParent() != null)
                    windowManager().removeView(window);
            }
        }, animation.getDuration());
    }

    /** Posts the notification anew, so its texts follow the window's state. */
    private void notify(int id, a.a.a.b.b window) {
        Intent click = window.c_3 == 1 ? null : g(id);
        if (click == null)
            click = f(id);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(b())
                .setContentTitle(b(id))
                .setContentText(c(id))
                .setTicker(d(id))
                .setContent(e(id))
                .setContentIntent(PendingIntent.getService(this, id, click, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
        if ((a(id) & a_2.n) != 0)
            startForeground(id + 1, notification);
        else
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id + 1, notification);
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    /** Layout params of an overlay window placed from the top left of the screen. */
    public static class b extends WindowManager.LayoutParams {
        /** An x or y of -2147483647, nothing saved yet, puts the window at a default place. */
        public b(int id, int width, int height, int x, int y) {
            super(width, height, TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            this.x = x == -2147483647 ? 0 : x;
            this.y = y == -2147483647 ? Resources.getSystem().getDisplayMetrics().heightPixels / 2 : y;
        }
    }
}
