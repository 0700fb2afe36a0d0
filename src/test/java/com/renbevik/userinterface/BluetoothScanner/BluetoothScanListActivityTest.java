package com.renbevik.userinterface.BluetoothScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renbevik.smartviewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import app.history.BaseConnectActivity;
import app.settings.AppSettings;

/** Picking the Bluetooth device that the services then connect to. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanListActivityTest {
    private BluetoothAdapter adapter;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AppSettings.instance = null;
        AppSettings.getInstance().loadPreferences(app);
        prefs = AppSettings.getInstance().prefs;
    }

    @After
    public void tearDown() {
        BaseConnectActivity.protocolMode = 0;
        AppSettings.instance = null;
    }

    private BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    @Test
    public void classicListsBondedAndFoundDevicesRefreshesOnPullAndSavesThePick() {
        BaseConnectActivity.protocolMode = 33;
        BluetoothDevice bonded = device("00:11:22:33:44:55", "PLC-BT", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        BluetoothScanListActivity activity = Robolectric.buildActivity(BluetoothScanListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.adapters_list);
        assertEquals(3, list.getAdapter().getCount()); // paired header, PLC-BT, other header
        assertTrue(adapter.isDiscovering());

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("00:11:22:33:44:66", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getCount());

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        pull.onRefresh();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(refresh.isRefreshing());

        shadowOf(list).performItemClick(1);
        assertEquals("PLC-BT", prefs.getString("deviceNameKey", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("deviceAddressKey", null));
        assertEquals("00001101-0000-1000-8000-00805F9B34FB", prefs.getString("deviceUUIDKey", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leScanStopsAfterItsTimeoutAndSavesThePick() {
        BaseConnectActivity.protocolMode = 44;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BluetoothScanListActivity activity = Robolectric.buildActivity(BluetoothScanListActivity.class).setup().get();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        activity.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device("00:11:22:33:44:77", "PLC-LE", BluetoothDevice.DEVICE_TYPE_LE), null, -40, 0));
        ListView list = activity.findViewById(R.id.adapters_list);
        assertEquals(2, list.getAdapter().getCount()); // header, PLC-LE

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refresh_layout)).isRefreshing());

        shadowOf(list).performItemClick(1);
        assertEquals("PLC-LE", prefs.getString("deviceNameKey", null));
        assertEquals("00:11:22:33:44:77", prefs.getString("deviceAddressKey", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
