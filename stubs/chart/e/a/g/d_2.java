// Stand-in for the outside chart library's per-series renderer (scrambled name kept as called).
package e.a.g;

import android.graphics.Color;
import android.graphics.Paint;

/** How one series is drawn. */
public class d_2 {
    /** line colour */
    public int b = Color.BLUE;
    /** value text size (px) */
    public float e_4 = 10;
    /** point style, null for none */
    public e.a.e.d_2 k = null;
    /** fill the points */
    public boolean h = false;
    /** draw each point's value */
    public boolean c = false;
    /** distance (px) between a point and its value */
    public int g = 0;
    /** value text alignment */
    public Paint.Align f = Paint.Align.CENTER;
}
