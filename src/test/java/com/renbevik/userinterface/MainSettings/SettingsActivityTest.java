/*
 * Drives SettingsActivity against preferences seeded before each test. Each test picks a
 * connection type from the dialog behind the protocol field, fills in the form and presses OK,
 * Cancel or Back. It then reads the preference file directly to see what was saved, and checks
 * which activity was started or whether the screen is finishing. Setup rebuilds AppSettings from
 * the seeded file, so the screen shows those stored values. It also resets
 * AppState.protocolSettingsChanged, so only the current test can set it.
 */
package com.renbevik.userinterface.MainSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.MonitorGraphActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.device.AppState;
import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SharedPreferences prefs;
    private ActivityController<SettingsActivity> controller;

    @Before
    public void storedSettings() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        // commit rather than apply, so the seeded values are written before loadPreferences reads
        // them below.
        prefs.edit().clear().putBoolean("HasLaunch", true).putString("ip", "127.0.0.2").putInt("port", 502)
                .putInt("slaveID", 1).putInt("ProtocolModeShort", 11).commit();
        AppSettings.instance = null;
        AppSettings.getInstance().loadPreferences(app);
        AppState.protocolSettingsChanged = false;
    }

    private SettingsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("id", 7);
        // setup takes the activity through create, start and resume, so the form is on screen when
        // the test begins. The controller is kept so the WiFi test can pause the activity later.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return controller.get();
    }

    /** Picks an item of the connection type dialog, opened from the protocol field. */
    private void chooseConnection(SettingsActivity settings, int item) {
        settings.findViewById(R.id.textView_protocol).performClick();
        // Idling the main looper runs the pending work, so the connection type dialog is actually
        // shown before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 is WiFi, 1 shows the Bluetooth form and 2 is Bluetooth Low Energy, as the tests
        // below assert.
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(SettingsActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    @Test
    public void wifiSettingsAndModelAreSavedAndOkGoesToTheGraph() {
        SettingsActivity settings = open();
        chooseConnection(settings, 0);
        assertEquals(settings.getString(R.string.wifi_string),
                ((TextView) settings.findViewById(R.id.textView_protocol)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.view_wifi_settings).getVisibility());
        type(settings, R.id.editText_ip, "127.000.000.020");
        type(settings, R.id.editText_port, "1502");
        type(settings, R.id.editText_slaveID, "3");
        ((Spinner) settings.findViewById(R.id.serial_spinner)).setSelection(4); // Modbus Device
        // Idling lets the spinner's selection reach the activity before the next change.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) settings.findViewById(R.id.frequency_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.button_OK).performClick();

        assertEquals("127.0.0.20", prefs.getString("ip", null));
        assertEquals(1502, prefs.getInt("port", 0));
        assertEquals(3, prefs.getInt("slaveID", 0));
        // Choosing item 0 changes the stored ProtocolModeShort from the seeded 11 to 22.
        assertEquals(22, prefs.getInt("ProtocolModeShort", 0));
        // Serial spinner item 4 is stored as deviceType 40101, and frequency item 2 as
        // updateInterval 2.
        assertEquals(40101, prefs.getInt("deviceType", 0));
        assertEquals(2, prefs.getInt("updateInterval", 0));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MonitorGraphActivity.class.getName(), next.getComponent().getClassName());
        // AppState reports the protocol change (none stored before, WiFi now).
        controller.pause();
        assertTrue(AppState.protocolSettingsChanged);
    }

    @Test
    public void emptyOrInvalidFieldsAreRefusedWithTheirMessage() {
        SettingsActivity settings = open();
        chooseConnection(settings, 0);
        // Three faults at once: an IP part of 300, an empty port and a slave ID of 256. A single
        // OK press must show all three toasts, so validation does not stop at the first fault.
        type(settings, R.id.editText_ip, "300.1.1.1");
        type(settings, R.id.editText_port, "");
        type(settings, R.id.editText_slaveID, "256");
        settings.findViewById(R.id.button_OK).performClick();

        assertTrue(ShadowToast.showedToast(settings.getString(R.string.ip_addr_format_error)));
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.port_format_or_range_error)));
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.slave_id_format_or_range_error)));
        // Nothing is saved when any field is refused, so the seeded values remain.
        assertEquals("127.0.0.2", prefs.getString("ip", null));
        assertEquals(502, prefs.getInt("port", 0));
        assertEquals(1, prefs.getInt("slaveID", 0));
    }

    @Test
    public void bluetoothChoicesShowTheBluetoothFormAndBackAsksBeforeLeaving() {
        SettingsActivity settings = open();
        chooseConnection(settings, 1);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.view_bluetooth_settings).getVisibility());
        // Choosing Bluetooth also hides the WiFi form.
        assertEquals(View.GONE, settings.findViewById(R.id.view_wifi_settings).getVisibility());
        chooseConnection(settings, 2);
        assertEquals(settings.getString(R.string.bluetooth_low_energy_string),
                ((TextView) settings.findViewById(R.id.textView_protocol)).getText().toString());

        // Back with an unsaved change asks; "No" leaves without saving.
        settings.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still the seeded 11, because the protocol change was never saved.
        assertEquals(11, prefs.getInt("ProtocolModeShort", 0));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cancelLeavesWithoutSaving() {
        SettingsActivity settings = open();
        chooseConnection(settings, 0);
        type(settings, R.id.editText_port, "1502");
        settings.findViewById(R.id.button_Cancel).performClick();
        // Cancel discards the edited port, leaving the seeded 502.
        assertEquals(502, prefs.getInt("port", 0));
        assertTrue(settings.isFinishing());
    }
}
