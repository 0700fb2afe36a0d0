// Stand-in for the outside chart library's XY series (scrambled name kept as called).
package e.a.f;

/** Points kept in the index map {@link #c}, with their bounds. Callers lock the series itself. */
public class e_2 {
    public final e.a.i.a_2 c = new e.a.i.a_2();
    private double minX, maxX, minY, maxY;

    public e_2() {
        l();
    }

    /** Point count. */
    public synchronized int b() {
        return c.b.size();
    }

    /** x of point i. */
    public synchronized double j(int i) {
        return c.b.get(i);
    }

    /** y of point i. */
    public synchronized double k(int i) {
        return c.get(c.b.get(i));
    }

    protected synchronized void add(double x, double y) {
        c.put(x, y);
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /** Recomputes the bounds after points were removed through {@link #c}. */
    public synchronized void l() {
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        for (Double x : c.b) {
            double y = c.get(x);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
    }

    /** {minX, maxX, minY, maxY}; inverted (MAX_VALUE, -MAX_VALUE) while empty. */
    public synchronized double[] bounds() {
        return new double[] {minX, maxX, minY, maxY};
    }
}
