/*
 * Stand-in for the floating-window library that the app was written against, under the shrunk
 * names its callers use: one window, a FrameLayout holding the body that b_2.a(id, FrameLayout)
 * fills. Touches reach the service's touch hook first; an editor moves the window.
 */
package a.a.a.b;

import a.a.a.a.a_2;
import a.a.a.b_2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class b extends FrameLayout {
    /** 0 closed, 1 shown, 2 hidden. */
    public int c_3;
    private final b_2 service;
    private final int id;
    private final b_2.b params;
    private float lastX, lastY;

    public b(b_2 service, int id) {
        super(service);
        this.service = service;
        this.id = id;
        service.a(id, (FrameLayout) this);
        params = service.a(id, this);
        if ((service.a(id) & a_2.m) != 0)
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    @Override
    public b_2.b getLayoutParams() {
        return params;
    }

    public Editor a() {
        return new Editor();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getRawX();
            lastY = event.getRawY();
        }
        if (service.a(id, this, this, event))
            return true;
        if ((service.a(id) & a_2.f) != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            a().b(params.x + (int) (event.getRawX() - lastX), params.y + (int) (event.getRawY() - lastY)).a();
            lastX = event.getRawX();
            lastY = event.getRawY();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public class Editor {
        /** Sets the position, kept inside the screen when the window asks for it. */
        public Editor b(int x, int y) {
            if ((service.a(id) & a_2.g) != 0) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                x = Math.max(0, Math.min(x, metrics.widthPixels - getWidth()));
                y = Math.max(0, Math.min(y, metrics.heightPixels - getHeight()));
            }
            params.x = x;
            params.y = y;
            return this;
        }

        /** Applies the position to a window on the screen. */
        public void a() {
            if (getParent() != null)
                ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(b.this, params);
        }
    }
}
