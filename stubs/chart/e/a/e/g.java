// Stand-in for the outside chart library's time chart (scrambled name kept as called).
package e.a.e;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Draws a dataset's series over time with plain axes, in the renderer's range. */
public class g {
    public final e.a.f.d_2 dataset;
    public final e.a.g.c_2 renderer;
    /** date format of the X labels */
    public String k = "HH:mm:ss";

    public g(e.a.f.d_2 dataset, e.a.g.c_2 renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Bounds of all points {xMin, xMax, yMin, yMax}; inverted while there are none. */
    public double[] dataBounds() {
        double[] all = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (e.a.f.c_2 series : seriesCopy()) {
            double[] b = series.bounds();
            all[0] = Math.min(all[0], b[0]);
            all[1] = Math.max(all[1], b[1]);
            all[2] = Math.min(all[2], b[2]);
            all[3] = Math.max(all[3], b[3]);
        }
        return all;
    }

    /** Sets the renderer's range to the data, if there is any. */
    public void fit() {
        double[] b = dataBounds();
        if (b[0] <= b[1]) {
            renderer.U(b, 0);
        }
    }

    /** The visible range {xMin, xMax, yMin, yMax}: the renderer's, unset bounds taken from the data. */
    public double[] range() {
        double[] b = dataBounds();
        double[] r = {renderer.I[0], renderer.w(), renderer.H(), renderer.F()};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(r[i]) == Double.MAX_VALUE) {
                r[i] = Math.abs(b[i]) == Double.MAX_VALUE ? 0 : b[i];
            }
        }
        for (int i = 0; i < 4; i += 2) {
            if (!(r[i + 1] > r[i])) {
                double mid = (r[i] + r[i + 1]) / 2;
                r[i] = mid - 0.5;
                r[i + 1] = mid + 0.5;
            }
        }
        return r;
    }

    /** The plot area inside the renderer's margins (top, left, bottom, right). */
    public RectF plot(int width, int height) {
        int[] v = renderer.v;
        return new RectF(v[1], v[0], width - v[3], height - v[2]);
    }

    public void draw(Canvas canvas, int width, int height) {
        RectF p = plot(width, height);
        double[] r = range();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(renderer.h);
        canvas.drawLine(p.left, p.top, p.left, p.bottom, paint);
        canvas.drawLine(p.left, p.bottom, p.right, p.bottom, paint);

        paint.setTextSize(renderer.g0);
        paint.setColor(renderer.e0);
        paint.setTextAlign(Paint.Align.CENTER);
        // The X labels always use the pattern in k, which defaults to hours, minutes and seconds;
        // the library's time chart, when no date format is set, picks one from the visible time
        // span instead.
        SimpleDateFormat format = new SimpleDateFormat(k, Locale.getDefault());
        for (int i = 0; i <= renderer.M; i++) {
            double x = r[0] + (r[1] - r[0]) * i / Math.max(1, renderer.M);
            canvas.drawText(format.format(new Date((long) x)), p.left + p.width() * i / Math.max(1, renderer.M),
                    p.bottom + renderer.g0 * 1.2f, paint);
        }
        paint.setColor(renderer.f0[0]);
        paint.setTextAlign(renderer.c0[0]);
        for (int i = 0; i <= renderer.N; i++) {
            double y = r[2] + (r[3] - r[2]) * i / Math.max(1, renderer.N);
            canvas.drawText(number(y), p.left - renderer.g0 / 3, p.bottom - p.height() * i / Math.max(1, renderer.N), paint);
        }

        canvas.save();
        canvas.clipRect(p);
        List<e.a.f.c_2> all = seriesCopy();
        for (int s = 0; s < all.size() && s < renderer.s.size(); s++) {
            drawSeries(canvas, p, r, all.get(s), renderer.s.get(s));
        }
        canvas.restore();
    }

    private void drawSeries(Canvas canvas, RectF p, double[] r, e.a.f.c_2 series, e.a.g.d_2 style) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(style.b);
        line.setStyle(Paint.Style.STROKE);
        Paint points = new Paint(line);
        points.setStyle(style.h ? Paint.Style.FILL : Paint.Style.STROKE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(style.b);
        text.setTextSize(style.e_4);
        text.setTextAlign(style.f);
        Path path = new Path();
        synchronized (series) {
            for (int i = 0; i < series.b(); i++) {
                float x = (float) (p.left + (series.j(i) - r[0]) / (r[1] - r[0]) * p.width());
                float y = (float) (p.bottom - (series.k(i) - r[2]) / (r[3] - r[2]) * p.height());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                if (style.k == d_2.CIRCLE) {
                    canvas.drawCircle(x, y, renderer.l / 2, points);
                }
                if (style.c) {
                    canvas.drawText(number(series.k(i)), x, y - style.g, text);
                }
            }
        }
        canvas.drawPath(path, line);
    }

    private List<e.a.f.c_2> seriesCopy() {
        synchronized (dataset) {
            return new ArrayList<>(dataset.b);
        }
    }

    private static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value)
                : String.format(Locale.US, "%.2f", value);
    }
}
