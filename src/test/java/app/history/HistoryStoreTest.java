/*
 * Round-trips monitor history through HistoryStore.save and HistoryStore.load on files in the
 * History folder under the activity's external files. setUp gives every test a fresh
 * ConnectionManager with known machine info, and the register helper adds each register to that
 * manager while returning the series group that save receives, so registers and groups pair by
 * position. Loaded results are read from store.document, which stays null when load returns false.
 * The write helper puts hand-made XML in the same folder to test missing attributes, broken markup
 * and a DOCTYPE.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.command.ConnectionManager;
import app.model.RegisterValue;

import com.renbevik.userinterface.MonitorGraphActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** History files: what save writes, load reads back, and how load treats files it cannot use. */
@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
    /**
     * A root start tag with no port attribute and no closing bracket, so each test decides whether
     * to append a port.
     */
    private static final String ROOT = "<SmartViewer version=\"1.00.04\" plc_label=\"P\" ip=\"127.0.0.7\" slaveID=\"1\" device=\"10402\" frequency=\"500\"";

    private MonitorGraphActivity activity;
    private ConnectionManager manager;

    @Before
    public void setUp() {
        // The activity is only created, not set up; it serves as the Context for file paths and
        // dialogs.
        activity = Robolectric.buildActivity(MonitorGraphActivity.class).get();
        // save and load work in this folder, and write() depends on it existing.
        new File(activity.getExternalFilesDir(null), "History").mkdirs();
        // Clearing the singleton drops registers added by earlier tests, which would otherwise be
        // saved as well.
        ConnectionManager.instance = null;
        manager = ConnectionManager.getInstance();
        // The fifth argument comes back as graph.updatedInterval, and the tag's angle brackets
        // test escaping.
        manager.setMachineInfo(10402, "127.0.0.7", 502, (short) 3, 1000, "Line <1>");
    }

    @Test
    public void savedHistoryLoadsBackWithItsRegistersAndPoints() {
        LinkedList<LinkedList<e.a.f.c_2>> groups = new LinkedList<>();
        groups.add(register("D0", "speed & feed", (short) 3, true, new double[][] {{1000, 1.5, 2000, -2}, {3000, 7}}));
        groups.add(register("D9", "not monitored", (short) 2, false, new double[][] {{1000, 9}}));
        groups.add(register("M1", "stop", (short) 0, true, new double[][] {{1000, 1, 2000, 0}}));
        // save receives only series groups; names, labels, types and validity come from the
        // registers added to the manager.
        new HistoryStore().save(activity, "run", groups);

        HistoryStore store = new HistoryStore();
        assertTrue(store.load(activity, "run.xml"));
        HistoryStore.HistoryDocument doc = store.document;
        assertEquals("Line <1>", doc.settings.tag);
        assertEquals("127.0.0.7", doc.settings.address);
        assertEquals(502, doc.settings.port);
        assertEquals(3, doc.settings.slaveId);
        assertEquals(10402, doc.settings.deviceCode);
        assertEquals(1000, doc.graph.updatedInterval);
        // the invalid register is left out, the others keep their order
        assertEquals(2, doc.registers.size());
        assertEquals("D0", doc.registers.get(0).displayText);
        assertEquals("speed & feed", doc.registers.get(0).label);
        assertEquals(3, doc.registers.get(0).dataType);
        assertEquals("M1", doc.registers.get(1).displayText);
        // Five points: D0 has 2 + 1 across its two series and M1 has 2, while the single point of
        // the left-out D9 is not counted.
        assertEquals(5, doc.graph.pointCount);
        // Series lists are numbered over the kept registers, so index 0 is D0 and index 1 is M1,
        // not D9.
        LinkedList<e.a.f.c_2> d0 = doc.graph.getSeriesList(0);
        assertEquals(2, d0.size());
        // The pair written as 2000, -2 comes back at index 1 of the first D0 series.
        assertEquals(2000, d0.get(0).j(1), 0);
        assertEquals(-2, d0.get(0).k(1), 0);
        assertEquals(7, d0.get(1).k(0), 0);
        assertEquals(0, doc.graph.getSeriesList(1).get(0).k(1), 0);
    }

    @Test
    public void aNameWithMarkupCharactersLoadsBack() {
        LinkedList<LinkedList<e.a.f.c_2>> groups = new LinkedList<>();
        // Angle brackets, double and single quotes and an ampersand in one name: save has to
        // escape all of them in the attribute for load to return the name unchanged.
        groups.add(register("D<1> \"a\" & 'b'", "x", (short) 2, true, new double[][] {{1000, 1}}));
        new HistoryStore().save(activity, "marks", groups);
        HistoryStore store = new HistoryStore();
        assertTrue(store.load(activity, "marks.xml"));
        assertEquals("D<1> \"a\" & 'b'", store.document.registers.get(0).displayText);
    }

    @Test
    public void missingAttributes() throws IOException {
        // a missing label reads as empty and x is cut to whole milliseconds
        write("ok.xml", ROOT + " port=\"502\"><Register name=\"D0\" dataType=\"2\"><Series>"
                + "<Data x=\"1500000000000.7\" y=\"3\"/></Series></Register></SmartViewer>");
        HistoryStore store = new HistoryStore();
        assertTrue(store.load(activity, "ok.xml"));
        assertEquals("", store.document.registers.get(0).label);
        assertEquals(1500000000000d, store.document.graph.getSeriesList(0).get(0).j(0), 0);
        // a missing number is not caught by load
        write("noport.xml", ROOT + "></SmartViewer>");
        assertThrows(NumberFormatException.class, () -> new HistoryStore().load(activity, "noport.xml"));
    }

    @Test
    public void unreadableFilesLoadNothing() throws IOException {
        HistoryStore store = new HistoryStore();
        // A missing file gives false and leaves no document.
        assertFalse(store.load(activity, "absent.xml"));
        assertNull(store.document);

        // Markup cut off mid-tag: load returns false and shows a dialog whose message ends in "
        // (3)".
        write("broken.xml", ROOT + " port=\"502\"><Register");
        assertFalse(store.load(activity, "broken.xml"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" (3)"));

        // The document is otherwise well formed, so the false result comes from the DOCTYPE with
        // its internal entity declaration alone.
        write("doctype.xml", "<!DOCTYPE SmartViewer [<!ENTITY x \"1\">]>" + ROOT + " port=\"502\"></SmartViewer>");
        assertFalse(new HistoryStore().load(activity, "doctype.xml"));
    }

    /**
     * Each double[] row holds x, y pairs: even indexes are milliseconds made into a Date, odd ones
     * the value, and each row feeds one c_2 of the group.
     */
    private LinkedList<e.a.f.c_2> register(String name, String label, short type, boolean valid, double[][] series) {
        RegisterValue reg = new RegisterValue();
        reg.displayText = name;
        reg.label = label;
        reg.dataType = type;
        reg.valid = valid;
        manager.addRegister(reg);
        LinkedList<e.a.f.c_2> group = new LinkedList<>();
        for (double[] points : series) {
            e.a.f.c_2 s = new e.a.f.c_2("t");
            for (int i = 0; i < points.length; i += 2) {
                s.n(new Date((long) points[i]), points[i + 1]);
            }
            group.add(s);
        }
        return group;
    }

    private void write(String name, String text) throws IOException {
        // Writes UTF-8 bytes straight into History, so the text reaches load exactly as given,
        // with no save step.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "History/" + name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
