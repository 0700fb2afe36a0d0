// Stand-in for the outside chart library's multiple-series renderer (scrambled name kept as called).
package e.a.g;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart settings: one series renderer per series, axes and labels, margins, pan/zoom switches and
 * the visible range per scale. A bound holding MAX_VALUE (minimum) or -MAX_VALUE (maximum) is unset.
 */
public class c_2 {
    public final List<d_2> s = new ArrayList<>();
    /** axes colour */
    public int h = Color.GRAY;
    /** held for callers; not drawn */
    public int V = 0;
    /** held for callers (legend); no legend is drawn */
    public boolean f = false;
    /** Y label alignment per scale */
    public Paint.Align[] c0 = {Paint.Align.RIGHT};
    /** X and Y label counts */
    public int M = 5, N = 5;
    /** X label colour; Y label colour per scale */
    public int e0 = Color.GRAY;
    public int[] f0 = {Color.GRAY};
    /** label text size (px) */
    public float g0 = 10;
    /** point size (px) */
    public float l = 3;
    /** margins (px): top, left, bottom, right */
    public int[] v = {20, 30, 10, 20};
    /** held for callers; not drawn */
    public boolean m = true;
    /** pan X, pan Y, zoom X, zoom Y, pan, zoom */
    public boolean R = true, S = true, T = true, U = true, z = true, C = true;
    /** pan limits {xMin, xMax, yMin, yMax}, null for none */
    public double[] W = null;
    /** X minimum per scale */
    public double[] I = {Double.MAX_VALUE};
    private final double[] xMax = {-Double.MAX_VALUE};
    private final double[] yMin = {Double.MAX_VALUE};
    private final double[] yMax = {-Double.MAX_VALUE};

    /** Series renderer count. */
    public int h() {
        return s.size();
    }

    /** Y minimum (scale 0). */
    public double H() {
        return yMin[0];
    }

    /** Y maximum (scale 0). */
    public double F() {
        return yMax[0];
    }

    /** X maximum (scale 0). */
    public double w() {
        return xMax[0];
    }

    /** Sets the X minimum. */
    public void W(double value, int scale) {
        I[scale] = value;
    }

    /** Sets the X maximum. */
    public void V(double value, int scale) {
        xMax[scale] = value;
    }

    /** Sets the Y maximum. */
    public void X(double value, int scale) {
        yMax[scale] = value;
    }

    /** Sets the Y minimum. */
    public void Y(double value, int scale) {
        yMin[scale] = value;
    }

    /** Whether the Y maximum is set. */
    public boolean R(int scale) {
        return yMax[scale] != -Double.MAX_VALUE;
    }

    /** Whether the Y minimum is set. */
    public boolean T(int scale) {
        return yMin[scale] != Double.MAX_VALUE;
    }

    /** Sets the whole range {xMin, xMax, yMin, yMax}. */
    public void U(double[] range, int scale) {
        W(range[0], scale);
        V(range[1], scale);
        Y(range[2], scale);
        X(range[3], scale);
    }
}
