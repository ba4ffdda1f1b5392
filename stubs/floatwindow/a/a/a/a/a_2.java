/*
 * Stand-in for the floating-window library that the app was written against, under the shrunk
 * names its callers use: the window flags that b_2.a(id) returns, one bit each.
 */
package a.a.a.a;

public class a_2 {
    /** Dragging the body moves the window when the touch hook doesn't consume the event. */
    public static final int f = 1;
    /** The window stays inside the screen. */
    public static final int g = 1 << 1;
    /** The toggle intent may hide the window. */
    public static final int j = 1 << 2;
    /** The window takes no key focus. */
    public static final int m = 1 << 3;
    /** The service runs in the foreground with the notification while a window is open. */
    public static final int n = 1 << 4;
}
