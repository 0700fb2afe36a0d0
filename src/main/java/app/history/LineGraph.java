/*
 * Keeps one entry of chart series and renderer settings per register that ConnectionManager
 * reports, and drives one chart view for the entry picked by selectedRegion. init builds the
 * entries, styles them and enables gestures, then creates the view and its pan, zoom and
 * double-tap listeners. The pan and zoom callbacks update the shared atEnd flag, zoomRatio, the
 * margin and the pan limits, then ask the owning activity to refresh its label. updateViewPort,
 * fitToScreen, deleteData and reset act on the same entries. Most of these methods work on the
 * entry at selectedRegion, so seriesList, selectedRegion and context are shared state that must be
 * set up first.
 */
package app.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.command.ConnectionManager;
import app.device.DialogUtils;
import app.model.Point;
import app.model.SessionData;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.MonitorGraphActivity;

import e.a.h.h;

import java.util.Iterator;
import java.util.LinkedList;

public class LineGraph {
    private static final String TAG = "Acme.LineGraph";
    /**
     * Holds one entry per register index, filled by initSeries. It stays null after the
     * no-argument constructor until init or initSeries runs, and isValidIndex dereferences it.
     */
    public LinkedList<SessionData> seriesList = null;
    /**
     * Index into seriesList that the view, listeners and viewport methods work on. It is -1 until
     * init or setSelectedRegion sets it.
     */
    public int selectedRegion = -1;
    /**
     * resetSeries and deleteData lower this by the number of points they drop, and reset sets it
     * to zero.
     */
    public int pointCount = 0;
    public Context context = null;
    /**
     * Built by setChartView; repaint does nothing while it is null.
     */
    public e.a.a_2 chartView = null;
    /**
     * Four values in the order x1, x2, y1, y2. It is null until the first updatePanLimit that
     * finds points, and reset sets it back to null so the next call starts over.
     */
    public double[] panLimits = null;
    /**
     * Zero means unzoomed: updateViewPort and updatePanLimit branch on it, resetViewport and
     * zoomReset restore it, and ZoomListener stores any other value.
     */
    public float zoomRatio = 0;
    /**
     * Step used to size the x window. fitToScreen and unzoomed updateViewPort span ten steps
     * before the newest x and one after it, and updatePanLimit pads by one step on each side.
     */
    public int updatedInterval = 0;
    public PanListener panListener = null;
    public ZoomListener zoomListener = null;
    public DoubleTapListener doubleTapListener = null;
    /**
     * True while the newest point lies outside the range, as judged by the pan and zoom listeners.
     * updateViewPort leaves the viewport alone while it is set.
     */
    public boolean atEnd = false;
    /**
     * Optional view whose layout margin updateMargin moves along with the chart margin.
     */
    public View forbiddenView = null;

    /**
     * Leaves seriesList and context null, so init must be called before any other method.
     */
    public LineGraph() {
        Log.d(TAG, "LineGraph.LineGraph");
    }

    public LineGraph(Context context, int idxReg) {
        Log.d(TAG, "LineGraph.LineGraph index: " + idxReg);
        init(context, idxReg);
    }

    public void init(Context context, int idxReg) {
        Log.d(TAG, "LineGraph.init index: " + idxReg);

        this.selectedRegion = idxReg;

        // init
        int size = ConnectionManager.getInstance().getRegisterCount();
        Log.d(TAG, "LineGraph.initRegDataSet (all) size: " + size);
        if (seriesList == null) {
            seriesList = new LinkedList<>();
        }
        // seriesList is created only when absent, so on a later call the new entries are appended
        // after those already there.
        for (int idxChart=0; idxChart<size; idxChart++) {
            initSeries(idxChart);
        }

        // series
        Log.d(TAG, "initGraph");
        // context must be assigned before addAllSeries, because setSeriesStyle converts dp sizes
        // through it.
        this.context = context;
        addAllSeries();

        // seriesRenderer.style
        size = ConnectionManager.getInstance().getRegisterCount();
        Log.d(TAG, "LineGraph.setSeriesSetStyle (all) size: " + size);
        // Styling is applied per register only after all entries exist, since it reads seriesList
        // by index.
        for (int idxChart=0; idxChart<size; idxChart++) {
            setSeriesSetStyle(idxChart);
        }

        // seriesRenderer.setGesture
        size = ConnectionManager.getInstance().getRegisterCount();
        Log.d(TAG, "LineGraph.setGesture (all) size: " + size);
        // All six gesture flags are turned on for every register before setChartView runs last;
        // setChartView needs the entries built above and a valid selectedRegion.
        for (int idxChart=0; idxChart<size; idxChart++) {
            setGesture(idxChart, true);
        }

        // view
        setChartView();
    }

    /**
     * init
     */
    public void initSeries(int index) {
        Log.d(TAG, "LineGraph.initRegDataSet["+index+"]");

        // Each entry starts with empty series and renderer lists plus new dataset and renderer
        // objects; addSeries then fills the lists in step.
        SessionData state = new SessionData();
        state.series = new LinkedList<>();
        state.seriesRenderers = new LinkedList<>();
        state.dataset = new e.a.f.d_2();
        state.renderer = new e.a.g.c_2();
        if (seriesList == null) {
            seriesList = new LinkedList<>();
        }
        // Appending makes an entry's index equal its call order, which is the register index when
        // init makes the calls.
        this.seriesList.addLast(state);
    }

    public void addAllSeries() {
        int size = ConnectionManager.getInstance().getRegisterCount();
        Log.d(TAG, "LineGraph.addSeries (all) size: " + size);
        for (int idxLine=0; idxLine<size; idxLine++) {
            addSeries(idxLine, false);
        }
    }

    public void addSeries(int index, boolean useDefaultStyle) {
        // seriesList
        Log.d(TAG, "LineGraph.addSeries["+index+"]");
        // An index outside seriesList is logged and ignored, leaving every entry unchanged.
        if (!isValidIndex(index)) {
            Log.e(TAG, "LineGraph.addSeries INVALID index: " + index);
            return;
        }
        SessionData state = seriesList.get(index);

        // Series
        state.series.add(new e.a.f.c_2("Acme Viewer"));
        // Each call adds one entry to dataset.b and one to renderer.s. resetSeries removes them in
        // pairs, which keeps the counts equal for the check in setChartView.
        e.a.f.d_2 dataset = state.dataset;
        e.a.f.c_2 series = state.series.getLast();
        // The dataset object is locked while its list changes, the same lock that resetSeries and
        // deleteData take.
        synchronized (dataset) {
            dataset.b.add(series);
        }

        // SeriesRenderer
        state.seriesRenderers.add(new e.a.g.d_2());
        state.renderer.s.add(state.seriesRenderers.getLast());

        // Both branches pass the flag through. The new renderer is the last one in
        // seriesRenderers; true gives it black, and false gives it the other colour constant.
        if (useDefaultStyle) {
            setSeriesStyle(index, state.seriesRenderers.size()-1, true);
        }
        else {
            setSeriesStyle(index, state.seriesRenderers.size()-1, false);
        }
    }

    public final void resetSeries(int index) {
        Log.d(TAG, "LineGraph.resetSeries["+index+"]");
        if (!isValidIndex(index)) {
            Log.e(TAG, "LineGraph.resetSeries Invalid index: " + index);
            return;
        }

        SessionData state = seriesList.get(index);

        int size = state.series.size();
        // This removes every series of the region from the newest back, along with its renderer,
        // and subtracts its points from pointCount. Both lists end up empty.
        for (int idxAdd=0; idxAdd<size; ++idxAdd) {
            e.a.f.d_2 dataset = state.dataset;
            e.a.f.c_2 series = state.series.getLast();
            synchronized (dataset) {
                dataset.b.remove(series);
            }

            // The point count is read after the series has left the dataset but before it leaves
            // the list, so getLast still refers to that same series.
            int numData = state.series.getLast().b();
            state.series.removeLast();
            pointCount -= numData;

            // Renderers are also removed from the newest back, so series and renderers stay
            // matched by position.
            state.renderer.s.remove(state.seriesRenderers.getLast());
            state.seriesRenderers.removeLast();
        }
    }

    /**
     * style
     */
    public final void setSeriesStyle(int seriesIdx, int styleId, boolean useDefaultStyle) {
        Log.d(TAG, "LineGraph.setSeriesStyle["+seriesIdx+"] #"+styleId);
        // There is no index check here: an invalid seriesIdx or styleId makes LinkedList.get throw
        // IndexOutOfBoundsException. context must already be set for the dp conversions.
        e.a.g.d_2 renderer = seriesList.get(seriesIdx).seriesRenderers.get(styleId);

        if (useDefaultStyle) {
            renderer.b = Color.BLACK;
        }
        else {
            renderer.b = 0xFF008FD7;
        }
        renderer.e_4 = DialogUtils.dpToPx(context, 13);
        renderer.k = e.a.e.d_2.CIRCLE;
        renderer.h = true;
        renderer.c = true;
        renderer.g = 10;
        renderer.f = Paint.Align.CENTER;
    }

    public void setSeriesSetStyle(int index) {
        Log.d(TAG, "LineGraph.setSeriesSetStyle["+index+"]");

        // Unlike addSeries, this makes no index check; an invalid index throws from
        // LinkedList.get.
        SessionData line = seriesList.get(index);
        e.a.g.c_2 setting = line.renderer;

        setting.h = Color.BLACK;
        setting.V = 0;
        setting.f = false;
        setting.c0[0] = Paint.Align.CENTER;
        setting.M = 10;
        setting.N = 10;
        setting.c0[0] = Paint.Align.RIGHT;
        setting.e0 = Color.BLACK;
        setting.f0[0] = Color.BLACK;
        setting.g0 = DialogUtils.dpToPx(context, 10);
        line.renderer.l = DialogUtils.dpToPx(context, 6);
        // The margins in dp are 15, 30, 20 and 20. updateMargin later toggles the second entry
        // between 30 and 45 dp in this same array.
        int[] margins = new int[] { DialogUtils.dpToPx(context,15), DialogUtils.dpToPx(context,30), DialogUtils.dpToPx(context,20), DialogUtils.dpToPx(context,20) };
        line.renderer.v = margins;

        line.renderer.m = false;
    }

    public void setGesture(int index, boolean enable) {
        Log.d(TAG, "LineGraph.setGesture["+index+"]");
        if (!isValidIndex(index)) {
            Log.e(TAG, "LineGraph.setGesture INVALID index: " + index);
            return;
        }
        // All six flags take the same value, so this method cannot enable only some of them.
        seriesList.get(index).renderer.R = enable;
        seriesList.get(index).renderer.S = enable;
        seriesList.get(index).renderer.T = enable;
        seriesList.get(index).renderer.U = enable;
        seriesList.get(index).renderer.z = enable;
        seriesList.get(index).renderer.C = enable;
    }

    public final void updateMargin(boolean hard) {
        Log.d(TAG, "LineGraph.updateMargin");
        // Uses selectedRegion without a check, so it must point at an existing entry.
        e.a.g.c_2 setting = seriesList.get(selectedRegion).renderer;
        double min=setting.H(); // Y min
        double max=setting.F(); // Y max

        boolean big = false;
        // The range counts as big when either value from H() or F() is above 99999 or below -9999.
        // For example, H() = -12000 and F() = 50 give big = true.
        if ((min > 99999) || (min < -9999) || (max > 99999) || (max < -9999) ) {
            big = true;
        }

        int[] margins = setting.v;
        // The current second margin is read back in dp. When hard is false it then changes only
        // from 30 to 45 or from 45 to 30, and repeated calls in the same state do nothing.
        int dpRight = DialogUtils.pxToDp(context, margins[1]);
        if (big) {
            // With hard set, as fitToScreen passes it, the margin and the forbidden view are
            // rewritten whatever the current value is.
            if (hard || (!hard && (dpRight == 30))) {
                margins[1] = DialogUtils.dpToPx(context, 45); // enlarge
                setting.v = margins;
                if (forbiddenView != null) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The forbidden view moves to a left margin of 50 dp, against 35 dp in the
                    // small case, with 5 dp from the top in both.
                    layoutParams.setMargins(DialogUtils.dpToPx(context, 50), DialogUtils.dpToPx(context, 5), 0, 0);
                    forbiddenView.setLayoutParams(layoutParams);
                }
                else {
                    Log.e(TAG, "LineGraph.updateMargin forbiddenView: null");
                }
            }
        }

        if (!big) {
            // Only one of the two blocks can run, since big alone decides between them.
            if (hard || (!hard && (dpRight == 45))) {
                margins[1] = DialogUtils.dpToPx(context, 30); // shrink
                setting.v = margins;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DialogUtils.dpToPx(context, 35), DialogUtils.dpToPx(context, 5), 0, 0);
                if (forbiddenView != null) {
                    forbiddenView.setLayoutParams(layoutParams);
                }
                else {
                    Log.e(TAG, "LineGraph.updateMargin forbiddenView: null");
                }
            }
        }
    }

    /**
     * Layout
     */
    public void setChartView() {
        Log.d(TAG, "LineGraph.setChartView");

        // An out-of-range selectedRegion only logs and returns, leaving chartView and the
        // listeners as they were.
        if ((selectedRegion < 0) || (selectedRegion >= seriesList.size())) {
            Log.e(TAG, "LineGraph.setChartView selectedReg: " + selectedRegion + ", size: " + seriesList.size());
            return;
        }

        SessionData item = seriesList.get(selectedRegion);
        e.a.f.d_2 dataset = item.dataset;
        e.a.g.c_2 setting = item.renderer;

        // The two counts must match; otherwise the method throws IllegalArgumentException instead
        // of building a view.
        if (dataset != null && setting != null && dataset.b()==setting.h()) {
            e.a.e.g origin = new e.a.e.g(dataset, setting);
            origin.k = "mm:ss";
            // Each call builds a new chart view and new listener objects, replacing the references
            // held in the fields.
            chartView = new e.a.a_2(context, origin);

            panListener = new PanListener();
            chartView.o.e(panListener);

            // zoom
            zoomListener = new ZoomListener();

            e.a.a_2 chart = chartView;
            e.a.h.g zoom = chart.k;
            // The zoom listener goes on k and l only when k is non-null, and on o in every case,
            // so one listener may be called from up to three sources.
            if(zoom != null) {
                zoom.c(zoomListener);
                chart.l.c(zoomListener);
            }
            chart.o.c(zoomListener);

            doubleTapListener = new DoubleTapListener();
            chartView.o.a(doubleTapListener);
        }
        else {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
    }

    public class DoubleTapListener implements e.a.h.c_2 {
        @Override
        public void a() {
            Log.d(TAG, "LineGraph.doubleTapApplied");
            // Reads chartView when called, so it acts on whatever view the field holds at that
            // moment.
            chartView.b(false);
        }
    }

    public class PanListener implements e.a.h.f {
        @Override
        public void a() {
            Log.d(TAG, "LineGraph.PanGraph.panApplied");

            // With no points in the selected region, the handler returns before touching atEnd,
            // the margin or the activity.
            Point last = getLastNode(selectedRegion);
            if (last == null) {
                Log.e(TAG, "LineGraph.panApplied last node: null");
                return;
            }

            e.a.g.c_2 setting = seriesList.get(selectedRegion).renderer;
            double prevRight = setting.w();
            double prevMin = setting.H();
            double prevMax = setting.F();
            // The net effect of the two blocks is that atEnd ends up true exactly when the newest
            // point lies outside the range from w(), H() and F(). For example, w() = 61000 and
            // last.x = 62000 set it, and a later pan that brings the point inside clears it.
            if ((last.x > prevRight) || (last.y > prevMax) || (last.y < prevMin)) {
                if (!atEnd) {
                    atEnd = true;
                }
            }
            if (atEnd) {
                if ((last.x <= prevRight) && (last.y <= prevMax) && (last.y >= prevMin)) {
                    atEnd = false;
                }
            }
            // hard is false, so the margin changes only when it crosses between the 30 and 45 dp
            // states.
            updateMargin(false);
            refreshActivity(LineGraph.this);
        }
    }

    public class ZoomListener implements e.a.h.i {
        @Override
        public void a(h event) {
            // Any nonzero value makes updateViewPort and updatePanLimit take their zoomed paths
            // until zoomReset or resetViewport sets it back to 0.
            zoomRatio = event.a;
            Log.d(TAG, "LineGraph.zoomApplied ratio: " + zoomRatio);

            Point last = getLastNode(selectedRegion);
            if (last == null) {
                Log.e(TAG, "LineGraph.zoomApplied: empty seriesList");
                return;
            }

            double prevRight = seriesList.get(selectedRegion).renderer.w();
            // Only x is checked here: atEnd becomes true when last.x is at or past w(), and false
            // otherwise.
            if (last.x >= prevRight) {
                if (!atEnd) {
                    atEnd = true;
                }
            }
            if (last.x < prevRight) {
                if (atEnd) {
                    atEnd = false;
                }
            }

            updateMargin(false);
            // Pan limits are recomputed after each zoom, so that while zoomed the upper x limit
            // can grow to w().
            updatePanLimit();
            refreshActivity(LineGraph.this);
        }

        @Override
        public void b() {
            Log.d(TAG, "LineGraph.zoomReset");
            zoomRatio = 0;
            atEnd = false;
            // fitToScreen runs before updatePanLimit, so the pan limits read H(), F() and w()
            // after the fitted values have gone to the same object.
            fitToScreen();
            updatePanLimit();
            refreshActivity(LineGraph.this);
        }
    }

    public final double getReservedSpace() {
        Log.d(TAG, "LineGraph.getReservedSpace");
        double reservedSpace = 0;
        // This requires context to be a MonitorActivity. It returns 0 when monitored_info is absent.
        RelativeLayout monitoredInfo = (RelativeLayout) ((MonitorActivity) context).findViewById(R.id.monitored_info);
        if (monitoredInfo == null) {
            Log.e(TAG, "LineGraph.getReservedSpace can NOT find monitored_info");
            return reservedSpace;
        }
        else {
            RelativeLayout monitorChart = (RelativeLayout) ((MonitorActivity) context).findViewById(R.id.monitor_chart);
            // Example: heights of 200 and 1000 px give 0.2, and a range of 10 from H() and F()
            // then gives 10 * 0.2 * 1.3 = 2.6. monitor_chart is not checked for null, and a chart
            // height of 0 makes the float division give Infinity or NaN.
            float ratio = (float)(monitoredInfo.getMeasuredHeight()) / (float)(monitorChart.getMeasuredHeight());
            e.a.g.c_2 setting = seriesList.get(selectedRegion).renderer;
            double min = setting.H();
            double max = setting.F();
            reservedSpace = (max - min) * ratio * 1.3f;
            return reservedSpace;
        }
    }

    public void setForbiddenView(View view) {
        Log.d(TAG, "LineGraph.setForbidden");
        // A null view, or a context not yet set by init or setOwner, leaves forbiddenView
        // unchanged.
        if (view == null) {
            Log.e(TAG, "LineGraph.setForbidden view: null");
            return;
        }
        if (context == null) {
            Log.e(TAG, "LineGraph.setForbidden context: null");
            return;
        }
        forbiddenView = view;
    }

    /**
     * update
     */
    public void updateViewPort(long xMax, double yMax, boolean update) {
        Log.d(TAG, "LineGraph.updateViewPort");
        e.a.g.c_2 setting = seriesList.get(selectedRegion).renderer;
        double xMin, right, min, max;

        // While atEnd is true nothing changes, not even the margin, and no repaint happens.
        if (!atEnd) {
            xMin = setting.I[0];
            right = setting.w();
            min = setting.H();
            max = setting.F();

            // Unzoomed example: updatedInterval 1000 and xMax 60000 pass 50000 to W and 61000 to
            // V.
            if (zoomRatio == 0) {
                setting.W(xMax - 10 * updatedInterval, 0);
                setting.V(xMax + updatedInterval, 0);
            }
            else {
                // When zoomed, the window keeps its width (right - xMin) and slides only once xMax
                // reaches the right edge.
                if (xMax >= right) {
                    // Example: xMin 40000, right 61000 and xMax 62000 give 41000 and 62000, so the
                    // difference of 21000 is kept.
                    setting.W(xMax - right + xMin, 0);
                    setting.V(xMax, 0);
                }
            }

            // When R(0) is true, X gets the new value only if yMax plus the reserved space reaches
            // the current F(), so this branch only raises the top and never lowers it. When R(0)
            // is false, X gets yMax itself.
            if (setting.R(0)) {
                double above = getReservedSpace() + yMax;
                if (above >= max) {
                    setting.X(above, 0);
                }
            }
            else {
                setting.X(yMax, 0);
            }

            // T(0) plays the same part for the lower side. Y gets yMax minus the reserved space
            // only if that falls below H(); otherwise Y gets yMax itself.
            if (setting.T(0)) {
                double below = yMax - getReservedSpace();
                if (below < min) {
                    setting.Y(below, 0);
                }
            }
            else {
                setting.Y(yMax, 0);
            }

            updateMargin(false);
            // When update is false, the caller must call repaint for the change to be drawn.
            if (update) {
                repaint();
            }
        }
    }

    public void fitToScreen() {
        Log.d(TAG, "LineGraph.fitToScreen");
        // get last sub-series
        LinkedList<Point> subSeries = getSubSeries(selectedRegion, 10);
        // The list holds up to the ten newest points of the selected region, oldest first. If it
        // has none, nothing is changed.
        if (subSeries == null || subSeries.isEmpty()) {
            Log.e(TAG, "LineGraph.zoomReset: empty seriesList");
            return;
        }

        // fit x axis
        double xMax = subSeries.getLast().x;
        e.a.g.c_2 setting = seriesList.get(selectedRegion).renderer;
        // This is the same x window as unzoomed updateViewPort: ten steps of updatedInterval
        // before the newest x and one step after.
        setting.W(xMax - 10 * updatedInterval, 0);
        setting.V(xMax + updatedInterval, 0);

        // fit y axis
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        for (Point pt: subSeries) {
            if (pt.y >yMax) {
                yMax = pt.y;
            }
            if (pt.y <yMin) {
                yMin = pt.y;
            }
        }
        // flat sub-series: widen the range with the latest differing value
        if (yMax==yMin) {
            // Scans series and points from the newest back for the first value that differs from
            // the flat one, and widens only that side. For example, ten values of 5.0 and an older
            // 3.0 give yMin 3 and yMax 5; if no value differs, the range stays flat.
            int size = seriesList.get(selectedRegion).series.size();
            boolean widened = false;
            for (int idxSeries=size-1; idxSeries>=0; --idxSeries) {
                e.a.f.c_2 series = seriesList.get(selectedRegion).series.get(idxSeries);

                int len = series.b();
                for (int idxNode=len-1; idxNode>=0; idxNode--) {
                    double value = series.k(idxNode);
                    if (value==yMax) {
                        continue;
                    }
                    else if(value>yMax){
                        yMax=value;
                    }
                    if(value<yMin){
                        yMin=value;
                    }
                    widened = true;
                    break;
                }
                if (widened) {
                    break;
                }
            }
        }
        // The bare range is passed first because getReservedSpace reads H() and F() from this
        // object; the padded values then replace it. With H() = 3, F() = 5 and a ratio of 0.2, the
        // padding is 0.52, giving 2.48 and 5.52.
        setting.X(yMax, 0);
        setting.Y(yMin, 0);
        double rangeY = getReservedSpace();
        yMax += rangeY;
        yMin -= rangeY;
        setting.X(yMax, 0);
        setting.Y(yMin, 0);

        // update view
        updateMargin(true); // update margin for graph
    }

    public void updatePanLimit() {
        Log.d(TAG, "LineGraph.updatePanLimit");

        Point first = getFirstNode(selectedRegion);
        Point last = getLastNode(selectedRegion);
        Log.d(TAG, "LineGraph.updatePanLimit node*2");
        // getFirstNode and getLastNode return null only together, when the region has no points,
        // so the branches below get both points or neither.
        if (first==null && last==null) {
            Log.e(TAG, "LineGraph.updatePanLimit first = last = null");
            return;
        }
        else if (panLimits==null) {
            // The first call records the raw bounds of all points without padding and does not
            // hand them to the renderer; only later calls do.
            double[] boundY = getRangeY(selectedRegion);
            panLimits = new double[] { first.x, last.x, boundY[0], boundY[1] }; // [0]:x1 [1]:x2 [2]:y1 [3]:y2
        }
        else {
            e.a.g.c_2 setting = seriesList.get(selectedRegion).renderer;

            // X
            panLimits[0] = first.x - updatedInterval;
            // The x limits are padded by one updatedInterval on each side. When zoomed, the upper
            // one is raised to w() if the view reaches further.
            panLimits[1] = last.x + updatedInterval ;
            if (zoomRatio!=0) {
                if (setting.w() > panLimits[1]) {
                    panLimits[1] = setting.w();
                }
            }

            // Y
            double height = getReservedSpace();
            double prevBelow = setting.H();
            // The lower y candidate drops by the reserved space when H() is not below the newest
            // y, and panLimits[2] only ever moves down.
            if (!(prevBelow < last.y)) {
                prevBelow -= height;
            }
            if (prevBelow < panLimits[2]) {
                panLimits[2] = prevBelow;
            }
            double prevAbove = setting.F();
            // Likewise, the upper candidate becomes last.y plus 1.5 times the reserved space when
            // F() is not above the newest y, and panLimits[3] only ever moves up.
            if (!(prevAbove > last.y)) {
                prevAbove = height*1.5 + last.y;
            }
            if (prevAbove > panLimits[3]) {
                panLimits[3] = prevAbove;
            }

            // The renderer now holds the same array as panLimits, so later changes to panLimits
            // reach it without another assignment.
            setting.W = panLimits;
        }

    }

    public Point getFirstNode(int index) {
        if (!isValidIndex(index)) {
            Log.e(TAG, "LineGraph.getFirstNode Invalid index: " + index);
            return null;
        }

        SessionData state = seriesList.get(index);

        Point node = new Point();
        // Returns the first point of the first non-empty series, walking from the oldest series.
        // It returns null for a bad index or when every series is empty.
        Iterator<e.a.f.c_2> it = state.series.iterator();
        while (it.hasNext()) {
            e.a.f.c_2 series = it.next();
            int length = series.b();
            if (length > 0) {
                node.x = series.j(0);
                node.y = series.k(0);
                return node;
            }
        }
        return null;
    }

    public final Point getLastNode(int index) {
        if (!isValidIndex(index)) {
            Log.e(TAG, "LineGraph.getLastNode Invalid index: " + index);
            return null;
        }

        SessionData state = seriesList.get(index);

        Point node = new Point();
        int tail = state.series.size();
        // Walks from the newest series back and returns the last point of the first non-empty one.
        while (--tail>=0) {
            e.a.f.c_2 series = state.series.get(tail);
            int length = series.b();
            if (length>0) {
                node.x = series.j(length - 1);
                node.y = series.k(length - 1);
                return node;
            }
        }
        return null;
    }

    /**
     * Scans every point of every series in the entry; with no points it returns {Double.MAX_VALUE,
     * -Double.MAX_VALUE}. There is no index check, so a bad index throws from LinkedList.get.
     */
    private double[] getRangeY(int index) {
        Log.d(TAG, "LineGraph.getRangeY["+index+"]");

        SessionData state = seriesList.get(index);

        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        Iterator<e.a.f.c_2> it = state.series.iterator();
        while (it.hasNext()) {
            e.a.f.c_2 series = it.next();
            int length = series.b();
            for (int idxNode = 0; idxNode < length; idxNode++) {
                double y = series.k(idxNode);
                if (y > yMax) {
                    yMax = y;
                }
                if (y < yMin) {
                    yMin = y;
                }
            }
        }
        return new double[] { yMin, yMax };
    }

    private LinkedList<Point> getSubSeries(int index, int size) {
        Log.d(TAG, "LineGraph.getSubSeries["+index+"] count: " + size);
        if (!isValidIndex(index)) {
            Log.e(TAG, "LineGraph.getSubSeries INVALID index: " + index);
            return null;
        }

        SessionData state = seriesList.get(index);
        LinkedList<Point> subList = new LinkedList<>();

        int tail = state.series.size();
        while (--tail>=0) {
            e.a.f.c_2 series = state.series.get(tail);
            int itemCount = series.b();
            // Points are taken newest first and added at the front, so the list comes out oldest
            // first. It holds fewer than size points when the region has fewer.
            for (int idxNode=itemCount-1; idxNode>=0; --idxNode) {
                Point node = new Point(series.j(idxNode), series.k(idxNode));
                subList.addFirst(node);
                if (subList.size()==size) {
                    break;
                }
            }
            if (subList.size()==size) {
                break;
            }
        }
        return subList;
    }

    public static void refreshActivity(LineGraph line) {
        // This requires context to be a MonitorActivity. For screen id 7 it must also be a
        // MonitorGraphActivity.
        if (((MonitorActivity)line.context).getMode() ==7) {
            ((MonitorGraphActivity)line.context).updateDateLabel();
        }
    }

    public void reset(boolean update) {
        Log.d(TAG, "LineGraph.reset repaint: " + update);
        // Each region is emptied, given one new empty series and renderer, and then has its range
        // settings reset.
        for (int idxSeries=0; idxSeries<seriesList.size(); idxSeries++) {
            resetSeries(idxSeries);
            addSeries(idxSeries, false);
            resetViewport(idxSeries);
        }
        // pointCount is cleared outright rather than left to the subtractions done in resetSeries.
        pointCount = 0;
        // Clearing panLimits makes the next updatePanLimit start again from the raw bounds.
        panLimits = null;
        atEnd = false;
        if (update) {
            repaint();
        }
    }

    private void resetViewport(int index) {
        Log.d(TAG, "LineGraph.resetViewport["+index+"]");
        if (!isValidIndex(index)) {
            Log.e(TAG, "LineGraph.resetViewport Invalid index: " + index);
            return;
        }

        // zoomRatio is shared by all regions, so resetting any one of them returns the graph to
        // unzoomed.
        zoomRatio = 0.0f;
        double[] initialRange = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        seriesList.get(index).renderer.U(initialRange, 0);
    }

    public void deleteData(int seriesIdx, int count) {
        if (!isValidIndex(seriesIdx)) {
            Log.e(TAG, "LineGraph.deleteData INVALID index: " + seriesIdx);
            return;
        }
        SessionData state = seriesList.get(seriesIdx);

        // Locks the dataset and then each series in turn. addSeries and resetSeries hold the same
        // dataset lock while they change its list.
        synchronized (state.dataset) {
            for (int idxSerie = 0; idxSerie < state.series.size(); idxSerie++) {
                if (count <= 0) {
                    return;
                }

                e.a.f.c_2 curItem = state.series.get(idxSerie);
                int tail = curItem.b()-1;
                // num is the highest index to remove. For example, count 5 with series of 3 and 4
                // points removes indices 2 down to 0 from the first, leaving count 2, then indices
                // 1 down to 0 from the second. An empty series gives num -1, so nothing is removed
                // and count is unchanged.
                int num = Math.min(tail + 1, count) - 1;
                synchronized (curItem) {
                    // remove the oldest points of this series
                    for (int idxNode = num; idxNode >= 0; idxNode--) {
                        e.a.i.a_2 xyMap = curItem.c;
                        // Removing from the highest index down keeps the lower indices valid. Each
                        // step takes the entry out of b and then removes what that call returned
                        // from c itself.
                        xyMap.remove(xyMap.b.remove(idxNode));
                    }
                    // l() is called once per series visited, even when nothing was removed from
                    // it.
                    curItem.l();
                    count -= num + 1;
                    pointCount -= num + 1;
                }
            }
        }
    }

    public double[] getViewPort() {
        // Returns null for an invalid selectedRegion; otherwise it returns four values in the
        // order I[0], w(), H(), F().
        if (!isValidIndex(selectedRegion)) {
            Log.e(TAG, "LineGraph.getViewPort INVALID selectedReg: " + selectedRegion);
            return null;
        }
        e.a.g.c_2 setting = seriesList.get(selectedRegion).renderer;
        double xMin, yMin, yMax, xMax;
        xMin = setting.I[0];
        xMax = setting.w();
        yMin = setting.H();
        yMax = setting.F();

        return new double[] {xMin, xMax, yMin, yMax};
    }

    public void repaint() {
        // Does nothing until setChartView has built a view.
        if (chartView == null) {
            Log.w(TAG, "LineGraph.paint chartView: null");
            return;
        }
        chartView.a();
    }

    // misc
    public LinkedList<e.a.f.c_2> getSeriesList(int index) {
        if (!isValidIndex(index)) {
            return null;
        }
        // Returns the entry's own list, so changes the caller makes affect the graph directly.
        return seriesList.get(index).series;
    }

    public void setOwner(Context context) {
        // The log line casts context to MonitorActivity, so any other context throws
        // ClassCastException before it is stored.
        Log.d(TAG, "LineGraph.setOwner activity: " + ((MonitorActivity)context).getMode() + ", " + ((MonitorActivity)context).getScreenTitle());
        this.context = context;
    }

    public void setSelectedRegion(int index) {
        Log.d(TAG, "LineGraph.setRegIdx idxReg: " + index);
        // There is no range check here. updateMargin, updateViewPort and getReservedSpace use this
        // index directly, while setChartView and getViewPort check it.
        this.selectedRegion = index;
    }

    public void setUpdatedInterval(int interval) {
        Log.d(TAG, "LineGraph.setUpdatedInterval ms: " + interval);
        this.updatedInterval = interval;
    }

    public final boolean isValidIndex(int index) {
        // Throws NullPointerException if seriesList has not been created yet.
        return (index>=0) && (index < seriesList.size());
    }
}
