// Stand-in for the outside chart library's time series (scrambled name kept as called).
package e.a.f;

import java.util.Date;

/** XY series whose x is a time in ms. */
public class c_2 extends e_2 {
    /** The title is not shown by this stand-in. */
    public c_2(String title) {
    }

    /** Adds a point at the given time. */
    public void n(Date x, double y) {
        add(x.getTime(), y);
    }
}
