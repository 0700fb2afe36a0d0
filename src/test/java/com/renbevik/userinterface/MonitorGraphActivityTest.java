/*
 * Runs MonitorGraphActivity against a PlcStandIn serving a PlcDevice on a local port, reached
 * through the WiFiService from MonitorTestSupport. This way the screen polls real register values.
 * Each test changes the device's registers or state, then uses waitFor until the screen or
 * ConnectionManager catches up, because polling runs on other threads. Dialogs are found through
 * latestDialog, which idles the main looper first, or through showing, which skips progress
 * dialogs. A test may call startPlc again to swap the device, and tearDown stops whichever device
 * is current and destroys the service.
 */
package com.renbevik.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renbevik.Communication.Services.BluetoothClassicService;
import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.command.ConnectionManager;
import app.history.MonitorActivity;
import app.model.ConnectionState;

import plc.PlcDevice;
import plc.PlcStandIn;

@RunWith(RobolectricTestRunner.class)
public class MonitorGraphActivityTest {
    /**
     * Replaced by startPlc; tearDown stops whichever one is current.
     */
    private PlcStandIn plc;
    private WiFiService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        service = MonitorTestSupport.wifi(true);
        startPlc(40101, 40101);
    }

    /** A PLC of plcCode on a free port, the settings naming settingsCode, one register tag at 0x10. */
    private void startPlc(int plcCode, int settingsCode) throws Exception {
        // Stops the device started by setUp before a test swaps it, so two never run at once.
        if (plc != null) {
            plc.stop();
        }
        plc = new PlcStandIn(new PlcDevice(plcCode));
        // start(0) returns the port the device listens on, which the settings then name. plcCode
        // and settingsCode differ only when a test wants a device type mismatch.
        prefs = MonitorTestSupport.reset(plc.start(0), settingsCode);
        MonitorTestSupport.putTag(prefs, 0, 0x10, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
    }

    @After
    public void tearDown() {
        plc.stop();
        service.onDestroy();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls `done` until it is true or the 30000 limit of MonitorTestSupport.waitFor runs out.
        // Tests still assert afterwards, so a timeout shows up as a failed assertion.
        MonitorTestSupport.waitFor(done, 30000);
    }

    private MonitorGraphActivity monitorShowing(String expected) throws InterruptedException {
        MonitorGraphActivity a = Robolectric.buildActivity(MonitorGraphActivity.class).setup().get();
        // The first device value appearing on screen shows that monitoring has started.
        waitFor(() -> expected.equals(text(a, R.id.current_value)));
        assertEquals(expected, text(a, R.id.current_value));
        return a;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        // Idling first runs pending main-thread work, such as a dialog being shown, before the
        // newest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The last dialog still on screen, progress dialogs aside. */
    static AlertDialog showing() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            // ProgressDialog extends AlertDialog, so it has to be excluded explicitly. Searching
            // newest first returns the most recent dialog still on screen.
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void graphFollowsThePlcMemoryAndStopsAndStarts() throws Exception {
        plc.device.setRegister(0x10, 42);
        MonitorGraphActivity a = monitorShowing("42");
        plc.device.setRegister(0x10, 7);
        waitFor(() -> "7".equals(text(a, R.id.current_value)));
        assertEquals("7", text(a, R.id.current_value));
        e.a.f.c_2 series = MonitorActivity.lineGraph.getSeriesList(0).getLast();
        assertTrue(series.b() >= 2);
        assertEquals(7.0, series.k(series.b() - 1), 0);

        // menu_network_connect toggles monitoring: the first press pauses it and the second
        // resumes it.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_network_connect));
        assertEquals(ConnectionState.Paused, ConnectionManager.getInstance().connectionState);
        plc.device.setRegister(0x10, 9);
        int[] polls = {0};
        waitFor(() -> ++polls[0] > 200); // 5 s with the monitor paused
        // Register 0x10 now holds 9, but while paused the screen keeps showing 7.
        assertEquals("7", text(a, R.id.current_value));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_network_connect));
        waitFor(() -> "9".equals(text(a, R.id.current_value)));
        assertEquals(ConnectionState.Monitoring, ConnectionManager.getInstance().connectionState);
        assertEquals("9", text(a, R.id.current_value));
    }

    @Test
    public void valueIsSetFromTheGraphMenu() throws Exception {
        plc.device.setRegister(0x10, 5);
        MonitorGraphActivity a = monitorShowing("5");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setvalue));
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.setvalue_input_num)).setText("40000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 40000 is refused, and the dialog stays open for another entry.
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.setvalue_input_num)).setText("123");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The accepted 123 is written to register 0x10 on the device, then read back onto the
        // screen.
        waitFor(() -> plc.device.getRegister(0x10) == 123);
        assertEquals(123, plc.device.getRegister(0x10));
        waitFor(() -> "123".equals(text(a, R.id.current_value)));
        assertEquals("123", text(a, R.id.current_value));
    }

    @Test
    public void plcInfoOfADvpComesFromTheMenu() throws Exception {
        // Swaps to a device whose code, 30501, matches the settings.
        startPlc(30501, 30501);
        // The three registers starting at SCAN_TIME are shown as current, minimum and maximum,
        // here 5, 2 and 9, each followed by the ms string.
        plc.device.setRegister(PlcDevice.SCAN_TIME, 5);
        plc.device.setRegister(PlcDevice.SCAN_TIME + 1, 2);
        plc.device.setRegister(PlcDevice.SCAN_TIME + 2, 9);
        // A locked device shows the locked string.
        plc.device.setLocked(true);
        MonitorGraphActivity a = monitorShowing("0");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
        waitFor(() -> showing() != null);
        AlertDialog info = showing();
        String ms = a.getString(R.string.ms);
        // DeviceSpec built from the device's typeCode gives the expected name.
        assertEquals(new app.device.DeviceSpec(plc.device.typeCode, true).deviceName, text2(info, R.id.textView_PLC_Type_V));
        assertEquals("1.3", text2(info, R.id.textView_Version_V));
        assertEquals("5 " + ms, text2(info, R.id.textView_Current_V));
        assertEquals("2 " + ms, text2(info, R.id.textView_Minimum_V));
        assertEquals("9 " + ms, text2(info, R.id.textView_Maximum_V));
        assertEquals(a.getString(R.string.locked), text2(info, R.id.textView_Locked_V));
    }

    static String text2(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void lostConnectionEndsInADialog() throws Exception {
        MonitorGraphActivity a = monitorShowing("0");
        // Stopping the device mid-monitoring ends in the first of netErrorDialogs and the Error
        // state.
        plc.stop();
        waitFor(() -> showing() != null);
        assertEquals(a.netErrorDialogs.getFirst().dialog, showing());
        assertEquals(ConnectionState.Error, ConnectionManager.getInstance().connectionState);
    }

    @Test
    public void wrongDeviceTypeAsksForTheSettings() throws Exception {
        // The device reports 30101 while the settings name 30501, so the type check cannot pass.
        startPlc(30101, 30501);
        MonitorGraphActivity a = Robolectric.buildActivity(MonitorGraphActivity.class).setup().get();
        waitFor(() -> showing() != null);
        AlertDialog d = showing();
        assertEquals(a.getString(R.string.device_type_msg), shadowOf(d).getMessage().toString());
        assertEquals(ConnectionState.Error, ConnectionManager.getInstance().connectionState);
        // OK on the type dialog opens SettingsActivity for a result, with id 5.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = null;
        // Drains every activity started for a result and keeps the last one with an explicit
        // component, which must be SettingsActivity.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r;
                (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getComponent() != null) {
                settings = r.intent;
            }
        }
        assertEquals(com.renbevik.userinterface.MainSettings.SettingsActivity.class.getName(),
                settings.getComponent().getClassName());
        assertEquals(5, settings.getIntExtra("id", 0));
    }

    @Test
    public void aBluetoothServiceThatCannotBeBoundLeavesNoBindingBehind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MonitorGraphActivity> c = Robolectric.buildActivity(MonitorGraphActivity.class).setup();
        waitFor(() -> "0".equals(text(c.get(), R.id.current_value)));
        c.pause().stop();
        // Changed while the screen is stopped, so the resume below picks up the new
        // ProtocolModeShort with the adapter enabled.
        prefs.edit().putInt("ProtocolModeShort", 33).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric then refuses the bind of BluetoothClassicService during the resume.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothClassicService.class));
        c.restart().resume();
        // After the refused bind, the activity's serviceHandler must not remain registered as a
        // bound connection.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(c.get().serviceHandler));
        // nothing is bound now, so another unbindService would throw, as it does on a device
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        c.pause().stop().destroy();
    }

    @Test
    public void oldDataIsTrimmedWithNoGraphicalRegister() throws Exception {
        MonitorGraphActivity a = monitorShowing("0");
        // A limit of 3 points, so trimming shows up within a few polls.
        a.dataLimit = 3;
        a.setGraphicalIndex(-1, false); // as the screen does when no register is left to graph
        double first = MonitorActivity.lineGraph.getFirstNode(0).x;
        // Waits until the oldest point is gone or replaced, which shows trimming ran with no
        // register selected for the graph.
        waitFor(() -> MonitorActivity.lineGraph.getFirstNode(0) == null || MonitorActivity.lineGraph.getFirstNode(0).x != first);
        assertTrue(MonitorActivity.lineGraph.pointCount <= 3);
    }

    @Test
    public void noWifiEndsInTheNoWifiDialog() throws Exception {
        // Reverses setUp's wifi(true) before the screen is built.
        MonitorTestSupport.wifi(false);
        MonitorGraphActivity a = Robolectric.buildActivity(MonitorGraphActivity.class).setup().get();
        AlertDialog d = latestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.no_wifi_msg), shadowOf(d).getMessage().toString());
        // The negative button declines, leaving the monitor Paused.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.Paused, ConnectionManager.getInstance().connectionState);
    }

    private void clickOk(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyIsSavedUnderItsName() throws Exception {
        plc.device.setRegister(0x10, 42);
        MonitorGraphActivity a = monitorShowing("42");
        // Registers block counts for the external storage directory, so the save finds stats for
        // it.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                100000, 100000, 100000);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        AlertDialog d = latestDialog();
        EditText name = d.findViewById(R.id.save_name_input);
        // A name containing a slash is refused, and the dialog stays open.
        name.setText("a/b");
        clickOk(d);
        assertTrue(d.isShowing());
        name.setText("run1");
        clickOk(d);
        assertFalse(d.isShowing());
        // The history file lands at History/<name>.xml in the external files directory.
        java.io.File file = new java.io.File(a.getExternalFilesDir(null), "History/run1.xml");
        String[] xml = {""};
        waitFor(() -> { // the file is written on another thread: until its root element closes
            try {
                xml[0] = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            } catch (java.io.IOException notYet) {
                return false;
            }
            return xml[0].contains("</SmartViewer>");
        });
        // The saved XML must name register 0x10 with its label and the value 42 read from the
        // device, written as y="42.0".
        assertTrue(xml[0], xml[0].contains("name=\"0x10\"") && xml[0].contains("label=\"level\"") && xml[0].contains("y=\"42.0\""));
    }

    @Test
    public void historyIsLoadedAndLeavingItMonitorsAgain() throws Exception {
        plc.device.setRegister(0x10, 42);
        MonitorGraphActivity a = monitorShowing("42");
        java.io.File dir = new java.io.File(a.getExternalFilesDir(null), "History");
        dir.mkdirs();
        // A history of one register, 0x20 labelled old, with points at x 1000 and 2000 holding 3
        // and 4.
        java.nio.file.Files.write(new java.io.File(dir, "old.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SmartViewer version=\"1.00.04\" plc_label=\"P\" ip=\"127.0.0.1\" port=\"502\" slaveID=\"1\""
                + " device=\"40101\" frequency=\"1000\"><Register name=\"0x20\" label=\"old\" dataType=\"2\">"
                + "<Series><Data x=\"1000.0\" y=\"3.0\"/><Data x=\"2000.0\" y=\"4.0\"/></Series></Register>"
                + "</SmartViewer>").getBytes("UTF-8"));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_load));
        // menu_load opens LoadHistoryActivity for a result. The same intent builds the list and
        // carries its result back.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoadHistoryActivity.class.getName(), pick.getComponent().getClassName());
        LoadHistoryActivity list = Robolectric.buildActivity(LoadHistoryActivity.class, pick).setup().get();
        assertEquals(java.util.Arrays.asList("old"), list.fileNames);
        list.getListView().performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // Loading replaces the register list, so register 0 becomes the file's old tag once the
        // file has been read.
        waitFor(() -> "old".equals(ConnectionManager.getInstance().getRegister(0).label));

        assertEquals(ConnectionState.LoadHistory, ConnectionManager.getInstance().connectionState);
        assertEquals("old.xml", text(a, R.id.history_file));
        // The graph ends at the file's last point, y = 4.
        assertEquals(4.0, MonitorActivity.lineGraph.getLastNode(0).y, 0);
        // Back from a loaded history asks before monitoring again. OK restores the stored level
        // tag and the live value 42.
        a.onBackPressed();
        AlertDialog confirm = latestDialog();
        assertEquals(a.getString(R.string.re_monitor_confirm), shadowOf(confirm).getMessage().toString());
        clickOk(confirm);
        waitFor(() -> "42".equals(text(a, R.id.current_value)));
        assertEquals(ConnectionState.Monitoring, ConnectionManager.getInstance().connectionState);
        assertEquals("level", ConnectionManager.getInstance().getRegister(0).label);
        assertEquals("42", text(a, R.id.current_value));
    }
}
