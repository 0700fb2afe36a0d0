// Stand-in for the outside chart library's touch handler of the chart view (its class name is never called).
package e.a.h;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One finger pans, two fingers zoom, a double tap is reported to its listeners. */
public class TouchHandler {
    private final e.a.a_2 view;
    public final g zoom;
    private final List<f> panListeners = new CopyOnWriteArrayList<>();
    private final List<c_2> tapListeners = new CopyOnWriteArrayList<>();
    private float lastX, lastY, lastDistance;
    private long lastUp = Long.MIN_VALUE / 2;

    public TouchHandler(e.a.a_2 view) {
        this.view = view;
        this.zoom = new g(view);
    }

    /** Adds a double-tap listener. */
    public void a(c_2 listener) {
        tapListeners.add(listener);
    }

    /** Removes a double-tap listener. */
    public void f(c_2 listener) {
        tapListeners.remove(listener);
    }

    /** Adds a zoom listener. */
    public void c(i listener) {
        zoom.c(listener);
    }

    /** Removes a zoom listener. */
    public void b(i listener) {
        zoom.e(listener);
    }

    /** Adds a pan listener. */
    public void e(f listener) {
        panListeners.add(listener);
    }

    /** Removes a pan listener. */
    public void d(f listener) {
        panListeners.remove(listener);
    }

    public boolean handle(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (ev.getEventTime() - lastUp <= ViewConfiguration.getDoubleTapTimeout()) {
                    lastUp = Long.MIN_VALUE / 2;
                    for (c_2 listener : tapListeners) {
                        listener.a();
                    }
                }
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = distance(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() >= 2) {
                    float d = distance(ev);
                    if (lastDistance > 0 && d > 0) {
                        zoom.zoom(d / lastDistance);
                    }
                    lastDistance = d;
                } else {
                    pan(ev.getX() - lastX, ev.getY() - lastY);
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // go on panning from the finger that stays
                int stays = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(stays);
                lastY = ev.getY(stays);
                lastDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                lastUp = ev.getEventTime();
                break;
            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent ev) {
        return ev.getPointerCount() < 2 ? 0 : (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }

    /** Moves the range with the finger, kept inside the renderer's pan limits. */
    private void pan(float dxPx, float dyPx) {
        e.a.g.c_2 r = view.chart.renderer;
        if (!r.z || (dxPx == 0 && dyPx == 0)) {
            return;
        }
        RectF plot = view.chart.plot(view.getWidth(), view.getHeight());
        double[] range = view.chart.range();
        if (r.R && plot.width() > 0) {
            double dx = limit(-dxPx * (range[1] - range[0]) / plot.width(), range[0], range[1], r.W, 0);
            r.W(range[0] + dx, 0);
            r.V(range[1] + dx, 0);
        }
        if (r.S && plot.height() > 0) {
            double dy = limit(dyPx * (range[3] - range[2]) / plot.height(), range[2], range[3], r.W, 2);
            r.Y(range[2] + dy, 0);
            r.X(range[3] + dy, 0);
        }
        for (f listener : panListeners) {
            listener.a();
        }
        view.a();
    }

    private static double limit(double shift, double min, double max, double[] limits, int at) {
        if (limits == null) {
            return shift;
        }
        if (max - min >= limits[at + 1] - limits[at]) {
            return 0;
        }
        return Math.max(limits[at] - min, Math.min(limits[at + 1] - max, shift));
    }
}
