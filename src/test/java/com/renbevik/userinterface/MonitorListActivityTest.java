package com.renbevik.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;

import com.renbevik.smartviewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.command.ConnectionManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MonitorListActivityTest {
    private SharedPreferences prefs;
    /**
     * This field and plc are set only by the live tests, so tearDown checks each for null before
     * stopping or destroying it.
     */
    private com.renbevik.Communication.Services.WiFiService service;
    private plc.PlcStandIn plc;

    @Before
    public void setUp() {
        prefs = MonitorTestSupport.reset(502);
    }

    @After
    public void tearDown() {
        if (plc != null) plc.stop();
        if (service != null) service.onDestroy();
    }

    /**
     * Goes through the add flow as a user does and returns the dialog. If it is still showing, the
     * input was refused, as with "zz". If it has closed, the tag was stored.
     */
    private static AlertDialog addTag(MonitorListActivity a, String address, String label) {
        a.findViewById(R.id.monitor_reg_add).performClick();
        // Runs what the click posted to the main thread, so the dialog exists before
        // getLatestAlertDialog is read. The second idle does the same for work posted by the
        // positive button.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editText_AddressVal)).setText(address);
        ((EditText) d.findViewById(R.id.editText_LabelVal)).setText(label);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Builds a context-menu item whose getMenuInfo carries a list position, as a long press on
     * that row would; the view is null and the id 0. The tests pass position 1 for the tag at
     * items index 0.
     */
    private static RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void registersAreAddedEditedAndDeletedInSettings() {
        // Address "1A" is hex: 0x1A is stored as registerAddr1 26, and the row's reg text shows it
        // again as "0x1A: ". The closed dialog means the tag was accepted.
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class).setup().get();
        assertFalse(addTag(a, "1A", "temp").isShowing());
        assertEquals(1, ConnectionManager.getInstance().getRegisterCount());
        assertEquals(26, prefs.getInt("reg0_registerAddr1", -1));
        assertEquals("temp", prefs.getString("reg0_label", null));
        assertEquals("0x1A: ", a.items.get(0).get("reg"));

        // Position 1 is the row of tag 0 here. The edit dialog keeps the address field disabled,
        // so only the label can change.
        a.onContextItemSelected(contextItem(R.string.menu_edit_tag, 1));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(edit.findViewById(R.id.editText_AddressVal).isEnabled());
        ((EditText) edit.findViewById(R.id.editText_LabelVal)).setText("speed");
        // No idle follows this click: the asserts below show that the label is saved and the row
        // updated during the click itself.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("speed", prefs.getString("reg0_label", null));
        assertEquals("speed, ", a.items.get(0).get("reg_label"));

        a.onContextItemSelected(contextItem(R.string.delete_title, 1));
        assertEquals(0, ConnectionManager.getInstance().getRegisterCount());
        assertTrue(a.items.isEmpty());
        assertFalse(prefs.contains("reg0_label"));
    }

    @Test
    public void addingStopsAtTheLimitAndBadAddressesAreRefused() {
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class).setup().get();
        // "zz" is not hex, and "10000" is 0x10000 = 65536, one past 0xFFFF. Both leave the dialog
        // open and add nothing.
        assertTrue(addTag(a, "zz", "bad").isShowing());
        assertTrue(addTag(a, "10000", "too far").isShowing());
        assertEquals(0, ConnectionManager.getInstance().getRegisterCount());
        for (int i = 0; i < 10; i++) {
            addTag(a, Integer.toHexString(i), "t" + i);
        }
        assertEquals(10, prefs.getInt("registerAmount", 0));
        // After ten tags this click adds no register. The latest dialog is then one whose message
        // contains the max_register text.
        a.findViewById(R.id.monitor_reg_add).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(10, ConnectionManager.getInstance().getRegisterCount());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(a.getString(R.string.max_register)));
    }

    @Test
    public void aWifiFailureDuringTheSetupShowsTheNoWifiDialog() {
        // reset marked the app as past its first launch. Removing HasLaunch makes this activity
        // take the first-launch path, during which the failure arrives.
        prefs.edit().remove("HasLaunch").commit();
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class).setup().get();
        // the broadcast WiFiService sends when its socket cannot connect, as the screen's receiver gets it
        a.localReceiver.onReceive(a, new Intent("com.delta.network.wifi.socket.connection.fail"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(a.getString(R.string.no_wifi_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void listMonitorsAndSetsAValueFromARow() throws Exception {
        service = MonitorTestSupport.wifi(true);
        plc = new plc.PlcStandIn(new plc.PlcDevice(40101));
        prefs = MonitorTestSupport.reset(plc.start(0));
        MonitorTestSupport.putTag(prefs, 0, 0x10, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        plc.device.setRegister(0x10, 42);
        org.robolectric.android.controller.ActivityController<MonitorGraphActivity> graph =
                Robolectric.buildActivity(MonitorGraphActivity.class).setup();
        MonitorGraphActivityTest.waitFor(() -> "42".equals(MonitorGraphActivityTest.text(graph.get(), R.id.current_value)));
        graph.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_graph_list));
        android.content.Intent open = shadowOf(graph.get()).getNextStartedActivity();
        // Pause, build the list, then stop: this is the order Android uses when one activity
        // starts another, so the graph screen is not stopped until the list is up.
        graph.pause();
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class, open).setup().get();
        graph.stop();
        plc.device.setRegister(0x10, 43);
        MonitorGraphActivityTest.waitFor(() -> "43".equals(a.items.get(0).get("current_value")));
        assertEquals("43", a.items.get(0).get("current_value"));
        setFromRow(a, "77", "77");
        assertEquals(77, plc.device.getRegister(0x10));
    }

    /** Opens the graph and then the list screen on a stand-in PLC of code, its tag at 0x10 of dataType holding value. */
    private static MonitorListActivity listOf(plc.PlcStandIn plc, int code, int dataType, long value) throws Exception {
        SharedPreferences p = MonitorTestSupport.reset(plc.start(0), code);
        MonitorTestSupport.putTag(p, 0, 1, 2, 0x10, dataType, "level");
        p.edit().putInt("idxGraphicalReg", 0).commit();
        org.robolectric.android.controller.ActivityController<MonitorGraphActivity> graph = MonitorTestSupport.graphFromTheGuide();
        // Read after the graph screen is set up, from the register the app built for tag 0. The
        // writes then land on the address the app reads rather than assuming 0x10, and the DVP
        // test asserts on the same address.
        long address = ConnectionManager.getInstance().getRegister(0).machineAddr;
        // Writes the low word first, then the high word. For -70000, the low 16 bits are 0xEE90
        // and value >> 16 is -2; for -321 the high word is -1.
        plc.device.setRegister(address, (int) value);
        plc.device.setRegister(address + 1, (int) (value >> 16));
        graph.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_graph_list));
        android.content.Intent open = shadowOf(graph.get()).getNextStartedActivity();
        graph.pause();
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class, open).setup().get();
        graph.stop();
        return a;
    }

    /** Sets value from the row's edit icon and waits until the row shows shown. */
    private static void setFromRow(MonitorListActivity a, String value, String shown) throws Exception {
        ((android.widget.ListView) a.findViewById(R.id.monitor_reg_list)).getChildAt(1)
                .findViewById(R.id.monitor_listitem_setvalue).performClick();
        // Child 1 of the list view is the row of tag 0 in these tests, the same offset as the
        // context-menu position. Clicking its set-value icon opened the dialog taken here.
        AlertDialog d = MonitorGraphActivityTest.latestDialog();
        ((EditText) d.findViewById(R.id.setvalue_input_num)).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // The displayed value can differ from the typed one by digit grouping: "-2000" shows as
        // "-2,000".
        MonitorGraphActivityTest.waitFor(() -> shown.equals(a.items.get(0).get("current_value")));
        assertEquals(shown, a.items.get(0).get("current_value"));
    }

    @Test
    public void aNegativeWordOfADvpIsReadAndSetFromARow() throws Exception {
        service = MonitorTestSupport.wifi(true);
        plc = new plc.PlcStandIn(new plc.PlcDevice(30502));
        MonitorListActivity a = listOf(plc, 30502, 2, -321);
        MonitorGraphActivityTest.waitFor(() -> "-321".equals(a.items.get(0).get("current_value")));
        assertEquals("-321", a.items.get(0).get("current_value"));
        setFromRow(a, "-2000", "-2,000");
        // -2000 is stored as its 16-bit two's complement: 65536 - 2000 = 63536 = 0xF830, at the
        // register's machine address.
        assertEquals(0xF830, plc.device.getRegister(ConnectionManager.getInstance().getRegister(0).machineAddr));
    }

    @Test
    public void aModbusDwordIsMonitoredAndSetFromARow() throws Exception {
        service = MonitorTestSupport.wifi(true);
        plc = new plc.PlcStandIn(new plc.PlcDevice(40101));
        MonitorListActivity a = listOf(plc, 40101, 3, -70000);
        MonitorGraphActivityTest.waitFor(() -> "-70,000".equals(a.items.get(0).get("current_value")));
        assertEquals("-70,000", a.items.get(0).get("current_value"));
        // 2147483647 is 0x7FFFFFFF. The low word 0xFFFF goes to 0x10 and the high word 0x7FFF to
        // 0x11, so for this Modbus device code the tag address 0x10 is used as is.
        setFromRow(a, "2147483647", "2,147,483,647");
        assertEquals(0xFFFF, plc.device.getRegister(0x10));
        assertEquals(0x7FFF, plc.device.getRegister(0x11));
    }
}
