/*
 * Robolectric tests of choosing the Bluetooth device from Settings. The connection type dialog
 * picks classic or BLE, and the Scan button starts BluetoothScanListActivity for a result. The
 * scan list is fed bonded devices, discovery broadcasts or LE scan results through Robolectric
 * shadows. Its pick is handed back to Settings, whose OK writes the protocol mode, device name and
 * address that the tests read. The static BaseConnectActivity.protocolMode and
 * AppSettings.instance are cleared around every test, and the field pick carries the request
 * intent from scanFrom to pickAndSave.
 */
package com.renbevik.userinterface.BluetoothScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ListView;

import com.renbevik.Communication.Services.BluetoothLeService;
import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.GuildActivity;
import com.renbevik.userinterface.MainSettings.SettingsActivity;
import com.renbevik.userinterface.MonitorGraphActivity;
import com.renbevik.userinterface.MonitorTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.UUID;

import app.history.BaseConnectActivity;
import app.settings.AppSettings;

/** Picking the Bluetooth device in Settings: the scan list scans for the chosen transport and OK saves the pick. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private SharedPreferences prefs;
    /**
     * This is the intent Settings started the scan list with; receiveResult needs this same intent
     * to route the result back to Settings.
     */
    private Intent pick;

    @Before
    public void setUp() {
        // The user allowed location when the scan list asked for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // MonitorTestSupport.reset(502) returns the preferences that every assertion reads.
        prefs = MonitorTestSupport.reset(502);
        BaseConnectActivity.protocolMode = 0;
    }

    @After
    public void tearDown() {
        // The supported flag is set through a static shadow method, and one test turns it off, so
        // it is restored here before later tests run.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BaseConnectActivity.protocolMode = 0;
        // Dropping the singleton keeps the next test from seeing this test's AppSettings.
        AppSettings.instance = null;
    }

    private BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /** An LE advertisement naming one 128-bit service (AD type 7, UUID little-endian). */
    private static ScanResult advert(BluetoothDevice device, UUID service) {
        // The advertising data starts with a length byte of 17 (the type byte plus 16 UUID bytes)
        // and type 7. Then come the UUID's low 64 bits and its high 64 bits, each little-endian,
        // 18 bytes in all. The result carries RSSI -40 and timestamp 0.
        ByteBuffer ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -40, 0);
    }

    /** In Settings: picks item of the connection type dialog, taps Scan and opens the scan list Settings started. */
    private ActivityController<BluetoothScanListActivity> scanFrom(ActivityController<SettingsActivity> controller, int item) {
        SettingsActivity settings = controller.get();
        // Tapping the protocol text opens the connection type dialog, and idling the main looper
        // lets it show before the latest dialog is read.
        settings.findViewById(R.id.textView_protocol).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // item is a position in the dialog's list. The tests pass 1 for classic, which saves
        // protocol mode 33, and 2 for BLE, which saves 44.
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.button_scan).performClick();
        // Settings is paused before the scan list is built and stopped after it, the order in
        // which the platform covers one activity with another.
        controller.pause();
        pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<BluetoothScanListActivity> scan = Robolectric.buildActivity(BluetoothScanListActivity.class, pick).setup();
        controller.stop();
        return scan;
    }

    /** Settings on a first launch, opened from the guide. */
    private ActivityController<SettingsActivity> settingsOnAFirstLaunch() {
        // Clearing the preferences makes the guide and Settings run as on a first launch.
        prefs.edit().clear().commit();
        GuildActivity guide = Robolectric.buildActivity(GuildActivity.class).setup().get();
        guide.findViewById(R.id.ProgressBar01).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
    }

    /**
     * Opens the scan list from Settings (scanFrom), which must show rows rows; taps row 1, hands
     * the result back as the platform does for the manifest's target SDK 29 (the result, then
     * restart, start and resume) and taps OK.
     */
    private void pickAndSave(ActivityController<SettingsActivity> controller, int item, int rows) {
        SettingsActivity settings = controller.get();
        ActivityController<BluetoothScanListActivity> scan = scanFrom(controller, item);

        ListView list = scan.get().findViewById(R.id.adapters_list);
        // A wrong row count fails here, before the tap on row 1 could pick the wrong entry.
        assertEquals(rows, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        scan.pause();
        // The result code and intent the scan list set when row 1 was tapped go back to Settings
        // under the intent Settings sent.
        shadowOf(settings).receiveResult(pick, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        controller.restart().resume();
        scan.stop().destroy();
        settings.findViewById(R.id.button_OK).performClick();
    }

    @Test
    public void classicChosenOverWifiFromTheGraphsSettingsListsTheBondedSppDeviceAndOkSavesIt() {
        // WiFi is the saved mode before the test, so choosing classic must replace it.
        MonitorTestSupport.wifi(true);
        ActivityController<MonitorGraphActivity> graph = MonitorTestSupport.graphFromTheGuide();
        graph.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        graph.pause();
        BluetoothDevice plc = device("00:11:22:33:44:55", "PLC-BT", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The device is a bonded classic device offering the Serial Port Profile UUID; the three
        // expected rows place it in the paired section.
        shadowOf(plc).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(plc).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(plc));
        // The graph screen started Settings for a result, and that intent opens Settings here.
        Intent open = shadowOf(graph.get()).getNextStartedActivityForResult().intent;

        pickAndSave(Robolectric.buildActivity(SettingsActivity.class, open).setup(), 1, 3); // paired header, PLC-BT, other header
        assertEquals(33, prefs.getInt("ProtocolModeShort", 0));
        assertEquals("PLC-BT", prefs.getString("deviceNameKey", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("deviceAddressKey", null));
    }

    @Test
    public void bleChosenOnAFirstLaunchListsOnlyThePlcAdvertisingTheAppsServiceAndOkSavesIt() {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BluetoothDevice plc = device("00:11:22:33:44:77", "PLC-LE", BluetoothDevice.DEVICE_TYPE_LE);
        // Two advertisers are queued. Only the one naming BluetoothLeService.SERVICE_UUID may
        // appear, as the two-row count checks; the other names a different service.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(plc, BluetoothLeService.SERVICE_UUID));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(device("00:11:22:33:44:88", "Pulse",
                BluetoothDevice.DEVICE_TYPE_LE), UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")));

        pickAndSave(settingsOnAFirstLaunch(), 2, 2); // header, PLC-LE
        assertEquals(44, prefs.getInt("ProtocolModeShort", 0));
        assertEquals("PLC-LE", prefs.getString("deviceNameKey", null));
        assertEquals("00:11:22:33:44:77", prefs.getString("deviceAddressKey", null));
    }

    @Test
    public void classicTapOnAnUnpairedPlcHandsItBackOnlyOncePairingCompletes() {
        ActivityController<BluetoothScanListActivity> scan = scanFrom(settingsOnAFirstLaunch(), 1);
        BluetoothDevice plc = device("00:11:22:33:44:66", "PLC-BT", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Discovery is reported by broadcasting ACTION_FOUND, and idling the looper delivers it
        // before the list is tapped.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, plc));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) scan.get().findViewById(R.id.adapters_list)).performItemClick(1); // other header, PLC-BT
        // Backing out while it pairs hands no pick back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.get()).getResultCode());

        // The shadow's bond state is set before the broadcast, so reading the device agrees with
        // the BONDING to BONDED extras.
        shadowOf(plc).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, plc)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        // Settings never received a result in this test, so the saved address shows the pick is
        // stored without it.
        assertEquals("00:11:22:33:44:66", prefs.getString("deviceAddressKey", null));
    }

    @Test
    public void onAPhoneWithoutBluetoothTheScanListOpensAndClosesWithNoPick() {
        // With Bluetooth unsupported, Robolectric gives no default adapter; the scan list must
        // still open, go back and finish without a pick.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BluetoothScanListActivity> scan = scanFrom(settingsOnAFirstLaunch(), 1);
        scan.get().onBackPressed();
        scan.pause().stop().destroy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.get()).getResultCode());
    }
}
