// Stand-in for the outside chart library's chart view (scrambled name kept as called).
package e.a;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/** Shows a time chart; pans, zooms and resets it by touch. */
public class a_2 extends View {
    public final e.a.e.g chart;
    /** zoom-in and zoom-out buttons: this stand-in has none */
    public e.a.h.g k = null, l = null;
    public final e.a.h.TouchHandler o;

    public a_2(Context context, e.a.e.g chart) {
        super(context);
        this.chart = chart;
        this.o = new e.a.h.TouchHandler(this);
    }

    /** Repaints; may be called from any thread. */
    public void a() {
        postInvalidate();
    }

    /** Fits the range to the data and tells the zoom listeners (the flag is not used here). */
    public void b(boolean unused) {
        o.zoom.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return o.handle(event);
    }
}
