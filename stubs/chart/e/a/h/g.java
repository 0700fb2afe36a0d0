// Stand-in for the outside chart library's zoom tool (scrambled name kept as called).
package e.a.h;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Zooms a chart view's range around its centre, resets it to the data, and tells its listeners. */
public class g {
    private final e.a.a_2 view;
    private final List<i> listeners = new CopyOnWriteArrayList<>();

    public g(e.a.a_2 view) {
        this.view = view;
    }

    /** Adds a zoom listener. */
    public void c(i listener) {
        listeners.add(listener);
    }

    /** Removes a zoom listener. */
    public void e(i listener) {
        listeners.remove(listener);
    }

    /** Divides the visible X (and Y) span by rate, keeping the centre, if zoom is enabled. */
    public void zoom(float rate) {
        e.a.g.c_2 r = view.chart.renderer;
        if (!r.C || !(rate > 0)) {
            return;
        }
        double[] range = view.chart.range();
        if (r.T) {
            double mid = (range[0] + range[1]) / 2, half = (range[1] - range[0]) / 2 / rate;
            r.W(mid - half, 0);
            r.V(mid + half, 0);
        }
        if (r.U) {
            double mid = (range[2] + range[3]) / 2, half = (range[3] - range[2]) / 2 / rate;
            r.Y(mid - half, 0);
            r.X(mid + half, 0);
        }
        h event = new h(rate);
        for (i listener : listeners) {
            listener.a(event);
        }
        view.a();
    }

    /** Fits the range to the data. */
    public void reset() {
        view.chart.fit();
        for (i listener : listeners) {
            listener.b();
        }
        view.a();
    }
}
