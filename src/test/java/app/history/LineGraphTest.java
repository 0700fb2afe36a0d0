/*
 * Drives the graph screen's LineGraph with no PLC reachable: setUp binds a WiFiService so the
 * activity can start, then takes the LineGraph from MonitorActivity's static lineGraph field
 * together with its chart view and that view's renderer. Values are fed with updateValue on
 * register 0, and touch builds raw MotionEvents that are dispatched to the chart view. The
 * assertions compare the renderer's bounds I[0], w(), H() and F() with the series points and with
 * LineGraph's zoomRatio, atEnd, panLimits and updatedInterval.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import app.model.Point;

import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.MonitorGraphActivity;
import com.renbevik.userinterface.MonitorTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live graph of the graph screen: values reach its chart view, and gestures on the view reach LineGraph. */
@RunWith(RobolectricTestRunner.class)
public class LineGraphTest {
    private MonitorGraphActivity screen;
    private LineGraph graph;
    private e.a.a_2 view;
    private e.a.g.c_2 range;

    /** The graph screen with one WORD register graphed (no PLC reachable). */
    @Before
    public void setUp() {
        // One register slot, with tag 0 at 5 named "level", and slot 0 chosen for the graph.
        SharedPreferences prefs = MonitorTestSupport.reset(1);
        MonitorTestSupport.putTag(prefs, 0, 5, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        Application app = RuntimeEnvironment.getApplication();
        WiFiService service = Robolectric.setupService(WiFiService.class);
        // Robolectric answers the activity's bindService with this service's binder, so the screen
        // binds without a real connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WiFiService.class),
                service.onBind(new Intent(app, WiFiService.class)));
        screen = Robolectric.buildActivity(MonitorGraphActivity.class).setup().get();
        // Runs what the activity posted to the main looper during setup before the graph and its
        // view are read.
        shadowOf(Looper.getMainLooper()).idle();
        graph = MonitorActivity.lineGraph;
        view = graph.chartView;
        range = view.chart.renderer;
    }

    private void value(double y) throws InterruptedException {
        // 5 ms leaves a margin over that millisecond even on a coarse clock.
        Thread.sleep(5); // values come at least a millisecond apart
        screen.updateValue(0, y);
    }

    @Test
    public void valuesOfTheGraphedRegisterReachTheChartViewAndItsRange() throws InterruptedException {
        // The chart view is placed inside this screen's monitor_chart layout.
        assertSame(screen.findViewById(R.id.monitor_chart), view.getParent());
        value(5);
        value(9);
        e.a.f.c_2 series = view.chart.dataset.b.get(0);
        // Two updates give two entries in the dataset's first series.
        assertEquals(2, series.b());
        for (int i = 0; i < 2; i++) {
            // Every point stays inside the renderer's x bounds I[0] to w() and y bounds H() to
            // F().
            assertTrue(series.j(i) >= range.I[0] && series.j(i) <= range.w());
            assertTrue(series.k(i) >= range.H() && series.k(i) <= range.F());
        }
    }

    @Test
    public void pinchPanAndDoubleTapOnTheViewReachTheGraph() throws InterruptedException {
        value(5);
        value(9);
        // The span before the pinch, kept to check the halving below.
        double xMin = range.I[0], xMax = range.w();
        // pinch to twice the finger distance: half the span, and the graph stops following
        touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
        // The second finger goes down at 150, so the fingers start 50 pixels apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 200, 150, 200);
        // Both move outward to 75 and 175, now 100 pixels apart: 100 / 50 gives the zoomRatio of 2
        // and halves the x span, checked to within 1.
        touch(MotionEvent.ACTION_MOVE, 20, 75, 200, 175, 200);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 75, 200, 175, 200);
        touch(MotionEvent.ACTION_UP, 40, 75, 200);
        assertEquals(2, graph.zoomRatio, 0);
        assertTrue(graph.atEnd);
        assertEquals((xMax - xMin) / 2, range.w() - range.I[0], 1);
        double zoomedMin = range.I[0];
        // With atEnd set, a new value leaves the left bound where the pinch put it.
        value(7);
        assertEquals(zoomedMin, range.I[0], 0);
        // a long drag down shows higher values, up to the graph's pan limit
        double yMax = range.F();
        // One finger dragged 1000 pixels down, far enough to reach the limit, so F() ends exactly
        // at panLimits[3].
        touch(MotionEvent.ACTION_DOWN, 1000, 100, 0);
        touch(MotionEvent.ACTION_MOVE, 1010, 100, 1000);
        touch(MotionEvent.ACTION_UP, 1020, 100, 1000);
        assertTrue(range.F() > yMax);
        assertEquals(graph.panLimits[3], range.F(), 1e-9);
        // a double tap fits the newest points again and the graph follows them
        for (int t = 2000; t < 2200; t += 100) {
            touch(MotionEvent.ACTION_DOWN, t, 100, 100);
            touch(MotionEvent.ACTION_UP, t + 50, 100, 100);
        }
        assertEquals(0, graph.zoomRatio, 0);
        assertFalse(graph.atEnd);
        Point last = graph.getLastNode(0);
        // After the fit the right bound sits one update interval past the newest point's x, and
        // its y falls strictly inside the y bounds.
        assertEquals(last.x + graph.updatedInterval, range.w(), 0);
        assertTrue(last.y > range.H() && last.y < range.F());
    }

    private void touch(int action, long time, float... xy) {
        // xy holds an x, y pair for each finger, so half its length is the pointer count, and
        // pointer ids are the indexes.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Dispatching through the view exercises its own touch handling rather than calling
        // LineGraph directly.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
