/*
 * Lists nearby Bluetooth devices and lets the user pick one, saving the choice through AppSettings
 * and finishing with RESULT_OK; otherwise the result stays CANCELED.
 * BaseConnectActivity.protocolMode selects the path. In classic mode, startScan lists bonded
 * devices and starts discovery, and scanReceiver turns discovery broadcasts into list rows. In LE
 * mode, onCreate builds a service-UUID filter, scan settings and a callback, and startScan runs a
 * scan that stops itself after 10 seconds. startRefresh, called from onCreate and after a
 * permission grant, calls startScan only once the adapter is on, while deviceAdapter's paired,
 * other and header lists are the state shared by scanning, the receiver and both click listeners.
 */
package com.renbevik.userinterface.BluetoothScanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.DialogUtils;
import app.history.BaseConnectActivity;
import app.loadhistory.bluetooth.BluetoothDeviceInfo;
import app.loadhistory.bluetooth.DeviceListAdapter;
import app.loadhistory.bluetooth.LegacyScanCallback;
import app.loadhistory.bluetooth.ScanResultCallback;
import app.loadhistory.bluetooth.ScrollListener;
import app.loadhistory.bluetooth.SwipeRefreshListener;
import app.settings.AppSettings;

import com.renbevik.smartviewer.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Reports its outcome only through setResult, and the chosen device itself only through saved
 * preferences. Every pick path that succeeds finishes the activity.
 */
public class BluetoothScanListActivity extends Activity
{
    private final static String TAG = "BtScanListActivity";

    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult returns early for every other
     * code.
     */
    final static int REQUEST_CODE_ENABLE_BT = 56;

    /**
     * Request code for the location permission request; onRequestPermissionsResult also accepts 57
     * besides this one.
     */
    final static int REQUEST_CODE_LOCATION_PERMISSION = 786;

    /**
     * Counts denied permission answers; once it reaches 2, onResume stops asking for location.
     */
    public int permissionDenials;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Filled in onCreate only in LE mode on Lollipop and later, with a single service-UUID filter;
     * it stays empty otherwise.
     */
    public ArrayList<ScanFilter> scanFilters;
    public ScanSettings scanSettings;
    /**
     * Holds pairedDevices, otherDevices and headerPositions; created in onCreate, so startScan,
     * scanReceiver and the click listeners rely on onCreate having run.
     */
    public DeviceListAdapter deviceAdapter;
    /**
     * Actions are added in onCreate; the filter is registered with scanReceiver in onResume and
     * again after a permission grant.
     */
    public IntentFilter intentFilter;

    /**
     * Null until onCreate finds it; startRefresh, stopScan, onActivityResult and the
     * discovery-finished case check for null before use.
     */
    public SwipeRefreshLayout refreshLayout;
    /**
     * Holds the last builder set by buildResourceDialog, buildMessageDialog or the location branch
     * of startScan; showDialog creates its dialog from whatever is held here.
     */
    public AlertDialog.Builder dialogBuilder;

    /**
     * Set once startRefresh has shown the enable prompt, so later refreshes with Bluetooth off
     * don't prompt again; nothing here resets it.
     */
    public boolean enableRequested;

    /**
     * Used on Lollipop and later; onCreate sets it only in LE mode, so it stays null in classic
     * mode.
     */
    public ScanCallback scanCallback;
    /**
     * Used below Lollipop; onCreate sets it only in LE mode.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * onCreate attaches exactly one of these two listeners to the device list, chosen by protocol
     * mode.
     */
    public AdapterView.OnItemClickListener leItemClickListener;
    public AdapterView.OnItemClickListener classicItemClickListener;

    /** Runs the delayed stop of an LE scan. */
    public Handler scanStopHandler;


    /**
     * bluetoothAdapter can be null on hardware without Bluetooth. startRefresh, cancelDiscovery and
     * stopScan check for that; startScan runs only after startRefresh found the adapter on.
     */
    public BluetoothScanListActivity() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanFilters = new ArrayList<ScanFilter>();
        deviceAdapter = null;
        intentFilter = new IntentFilter();
        refreshLayout = null;
        enableRequested = false;
        scanCallback = null;
        leScanCallback = null;
        // Bound to the main looper, so the delayed stop runs on the UI thread, where stopScan also
        // touches refreshLayout.
        scanStopHandler = new Handler(Looper.getMainLooper());

        leItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BluetoothDeviceInfo deviceInfo = (BluetoothDeviceInfo) adapterView.getItemAtPosition(i);
                // A null item is ignored, so the click does nothing.
                if (deviceInfo == null)
                    return;
                BluetoothDevice device = deviceInfo.device;

                int sdk = android.os.Build.VERSION.SDK_INT;
                if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The scan is stopped before the type check, so even a click on a classic-only
                    // device ends the LE scan.
                    stopScanFromActivity(BluetoothScanListActivity.this);
                    int deviceType = device.getType();
                    // DEVICE_TYPE_CLASSIC and DEVICE_TYPE_UNKNOWN fall to the toast, and the
                    // activity stays open for another pick.
                    if(deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL){
                        AppSettings appSettings = AppSettings.getInstance();
                        String deviceName = device.getName();
                        String deviceAddress = device.getAddress();
                        // Name, address and type go under three keys in AppSettings' shared
                        // preferences; apply() writes to disk asynchronously but updates the
                        // in-memory values at once.
                        SharedPreferences.Editor editor = appSettings.prefs.edit();
                        editor.putString("deviceNameKey", deviceName);
                        editor.putString("deviceAddressKey", deviceAddress);
                        editor.putInt("deviceTYPEKey", deviceType);
                        editor.apply();
                        // The result Intent carries no extras; the chosen device is known only
                        // from the saved preferences.
                        Intent result = new Intent();
                        setResult(RESULT_OK, result);
                        finish();
                    } else
                        Toast.makeText(getApplicationContext(), R.string.select_le_adapter, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Classic pick depends on bond state. A bonded device is taken unless its known UUIDs lack
        // SPP. An unbonded device only starts pairing, and the BOND_STATE_CHANGED case in
        // scanReceiver completes the pick; until then the result stays CANCELED.
        classicItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BluetoothDeviceInfo deviceInfo = (BluetoothDeviceInfo)adapterView.getItemAtPosition(i);
                if(deviceInfo == null)
                    return;
                BluetoothDevice device = deviceInfo.device;
                // Reads the current bond state from the device, not from the list row, so a device
                // bonded after the list was built is treated as bonded.
                switch(device.getBondState()) {
                    case BluetoothDevice.BOND_BONDED:
                        if(!(deviceInfo.supportsSpp()) && !deviceInfo.uuids.isEmpty()) {
                            BluetoothScanListActivity.buildResourceDialog(BluetoothScanListActivity.this, R.string.no_spp_dialog_msg);
                            showDialog(BluetoothScanListActivity.this);
                        }
                        else
                        {
                            // Saves name, address, the fixed UUID string and device type through
                            // AppSettings.saveDevice, the same call the bond-state receiver makes
                            // after pairing completes.
                            AppSettings.getInstance().saveDevice(device.getName(), device.getAddress(), "00001101-0000-1000-8000-00805F9B34FB", device.getType());
                            Intent result = new Intent();
                            setResult(RESULT_OK, result);
                            finish();
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        try {
                            // createBond is looked up and called by reflection. Any failure,
                            // whether the lookup or the call, lands in the catch, which shows the
                            // exception message in a warning dialog.
                            Method createBondMethod = device.getClass().getMethod("createBond");
                            createBondMethod.invoke(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String message = e.getMessage();
                            BluetoothScanListActivity.buildMessageDialog(BluetoothScanListActivity.this, BluetoothScanListActivity.this.getString(R.string.exception_dialog_msg) + message);
                            showDialog(BluetoothScanListActivity.this);
                        }
                        break;
                    // A click while bonding is in progress only shows a warning; the later bond
                    // broadcast decides the outcome.
                    case BluetoothDevice.BOND_BONDING:
                        BluetoothScanListActivity.buildResourceDialog(BluetoothScanListActivity.this, R.string.warning_dialog_msg);
                        showDialog(BluetoothScanListActivity.this);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only stores the builder in dialogBuilder; showDialog must be called afterwards to display
     * it.
     */
    public static void buildResourceDialog(BluetoothScanListActivity activity, int stringID) {
        activity.dialogBuilder = DialogUtils.createDialogBuilderWithMessageRes(activity, R.string.warning_dialog_title, stringID);
    }

    /**
     * Same as buildResourceDialog but takes ready text, such as the exception message built in the
     * classic click listener.
     */
    public static void buildMessageDialog(BluetoothScanListActivity activity, String message) {
        activity.dialogBuilder = DialogUtils.createDialogBuilderWithMessageText(activity, R.string.warning_dialog_title, message);
    }

    /**
     * Styling is applied only after show(), once the dialog exists on screen.
     */
    public static void showDialog(BluetoothScanListActivity scanListActivity){
        AlertDialog dialog = scanListActivity.dialogBuilder.create();
        dialog.show();
        DialogUtils.beautifyButtons(dialog, scanListActivity.getApplicationContext());
    }

    /**
     * Rebuilds the list from scratch and starts the search for the current mode, so it needs
     * deviceAdapter from onCreate. In classic mode with, say, three bonded devices,
     * headerPositions ends up holding 0 and then the getCount() value read after those three rows
     * are added. With no bonded devices, or in LE mode, it holds only that second value.
     */
    public final void startScan() {
        deviceAdapter.pairedDevices.clear();
        deviceAdapter.otherDevices.clear();
        deviceAdapter.headerPositions.clear();
        // protocol mode 33: classic Bluetooth, 44: Bluetooth LE
        if(BaseConnectActivity.protocolMode == 33) {
            Set<BluetoothDevice> pairedDevs = bluetoothAdapter.getBondedDevices();
            Log.v(TAG, pairedDevs.toString());
            deviceAdapter.pairedDevices.clear();
            // With no bonded devices no top header is added, so headerPositions gets only the
            // single entry added below.
            if (pairedDevs.size() > 0) {
                deviceAdapter.headerPositions.add(0);
                deviceAdapter.notifyDataSetChanged();

                for (BluetoothDevice device : pairedDevs) {
                    deviceAdapter.pairedDevices.add(new BluetoothDeviceInfo(device));
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
        deviceAdapter.headerPositions.add(deviceAdapter.getCount());
        deviceAdapter.notifyDataSetChanged();

        if(BaseConnectActivity.protocolMode == 44) {
            boolean enabled = false;
            // LE scanning here is gated on the network location provider being enabled; if no
            // LocationManager is returned, the dialog branch is taken.
            LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
            if(locMgr != null)
                enabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Example: a refresh 4 s into a scan clears the old stop, so the new scan stops 10 s
            // after the refresh, not 6 s.
            if(enabled){
                // Each call posts its own 10 s stop and drops the one an earlier call posted, so a
                // refresh scans for the full 10 s.
                scanStopHandler.removeCallbacksAndMessages(null);
                scanStopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScanFromActivity(BluetoothScanListActivity.this);
                    }
                }, 10000);
                // The enable prompt opens without blocking; the user's answer arrives later in
                // onActivityResult.
                if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled() )
                {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_CODE_ENABLE_BT);
                }

                int sdk = android.os.Build.VERSION.SDK_INT;

                // Lollipop and later use BluetoothLeScanner with the filter and settings from
                // onCreate; older versions fall back to startLeScan with the legacy callback and
                // no filter.
                if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    if(scanner != null) {
                        // Pending batched results are flushed to the callback before the new scan
                        // starts; the report delay of 0 set in onCreate means results are not
                        // normally batched.
                        scanner.flushPendingScanResults(scanCallback);
                        // Only advertisers of the single filtered service UUID are reported, in
                        // low-latency mode.
                        scanner.startScan(scanFilters, scanSettings, scanCallback);
                    }
                }
                else
                    bluetoothAdapter.startLeScan(leScanCallback);
            }
            else{
                // Without the location provider no LE scan and no timed stop are started; the
                // dialog offers to open the system location settings instead.
                dialogBuilder = DialogUtils.createDialogBuilderWithMessageRes(this, R.string.warning_dialog_title, R.string.location_dialog_msg);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        Intent goToSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(goToSettings);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                DialogUtils.beautifyButtons(dialog, getApplicationContext());
            }
        }
        else {
            // Any ongoing discovery is cancelled first so a new inquiry starts; results arrive as
            // ACTION_FOUND and end with ACTION_DISCOVERY_FINISHED in scanReceiver.
            cancelDiscovery();
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode != REQUEST_CODE_ENABLE_BT){
            return;
        }

        if(resultCode == RESULT_CANCELED){
            if(refreshLayout != null && refreshLayout.isRefreshing()){
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate begin");
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS );
        this.setContentView(R.layout.scan_list);
        this.permissionDenials = 0;

        // Defaults the result to CANCELED, so leaving without a pick reports that nothing was
        // chosen.
        this.setResult(RESULT_CANCELED);
        Log.d(TAG, "prepareSwipeRefreshLayout");
        this.refreshLayout = findViewById(R.id.refresh_layout);
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshListener(this));
        Log.d(TAG, "prepareIntentFilter");
        // scanReceiver acts on found, UUID, bond-state, adapter-state and discovery-finished
        // actions; the scan-mode and ACL actions registered here get no handling there.
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

        // LE setup: Lollipop and later get the filter, the settings and a ScanResultCallback,
        // while older versions get only the legacy callback.
        if(BaseConnectActivity.protocolMode == 44){
            int sdk = android.os.Build.VERSION.SDK_INT;
            if(sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setServiceUuid(new ParcelUuid(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")));
                ScanFilter filter = builder.build();
                scanFilters.add(filter);

                ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
                // Sticky match mode exists only from Marshmallow, hence this extra version check.
                if (sdk >= android.os.Build.VERSION_CODES.M)
                    settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                // A report delay of 0 delivers each result as it is found instead of batching.
                settingsBuilder.setReportDelay(0);

                this.scanSettings = settingsBuilder.build();
                this.scanCallback = new ScanResultCallback(this);
            }
            else
                this.leScanCallback = new LegacyScanCallback(this);
        }

        Log.d(TAG, "onCreate end");
        // Created after the LE setup above and before startRefresh, since startScan clears its
        // lists right away.
        deviceAdapter = new DeviceListAdapter(this);
        ListView devList = findViewById(R.id.adapters_list);
        devList.setAdapter(this.deviceAdapter);
        devList.setOnItemClickListener((BaseConnectActivity.protocolMode == 44) ? leItemClickListener : classicItemClickListener);
        devList.setOnScrollListener(new ScrollListener(BluetoothScanListActivity.this));

        // The first scan starts here, before onResume registers scanReceiver, so discovery
        // broadcasts can only reach the list once that registration has happened.
        startRefresh();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Permission is requested only while fewer than two denials are counted; the count grows
        // only in onRequestPermissionsResult.
        if(permissionDenials < 2) {
            // Request runtime permissions for location access
            boolean fineGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if(fineGranted)
            {
                // With fine location already granted, background location is requested on its own.
                boolean backgroundGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if(!backgroundGranted)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
            }
        }
        // Registered on every resume, paired with unregisterReceiver in onPause.
        registerReceiver(scanReceiver, intentFilter);
    }

    public static void stopScanFromActivity(BluetoothScanListActivity scanActivity){
        // Static wrapper over stopScan, used by the LE click listener and the timed stop.
        scanActivity.stopScan();
    }

    public static void restartScanFromActivity(BluetoothScanListActivity scanActivity){
        // Static wrapper over startScan, used by scanReceiver to rebuild the list after a bond
        // change.
        scanActivity.startScan();
    }

    public final void startRefresh(){
        // Three outcomes: with no adapter nothing happens; with the adapter off the enable prompt
        // is shown at most once per activity; with it on, discovery is cancelled, the spinner
        // shown and startScan called.
        boolean adapterAvailable = false;
        // the device's bluetooth adapter
        if(bluetoothAdapter != null){
            if(bluetoothAdapter.isEnabled()){
                adapterAvailable = true;
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
            else if(!enableRequested){
                enableRequested = true;
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_CODE_ENABLE_BT);
            }
        }
        if(adapterAvailable && refreshLayout != null){
            // measure first so setRefreshing(true) shows the indicator before layout
            refreshLayout.measure(16777215, 16);
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(true);
        }
        if(adapterAvailable)
            startScan();
    }

    public final void cancelDiscovery(){
        // How do we know an operation is in progress? We can query BluetoothAdapter.isDiscovering().
        if(bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Stops LE scanning with the callback matching the API level and clears the spinner; classic
     * discovery is left to cancelDiscovery.
     */
    public final void stopScan(){
        if(bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null)
                    scanner.stopScan(scanCallback);
            }
            else
                bluetoothAdapter.stopLeScan(leScanCallback);
        }
        if(refreshLayout != null) {
            try {
                // Errors from setRefreshing are caught and logged, so a stop from the timer or the
                // click path does not crash the activity.
                refreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops both discovery and any LE scan so neither keeps running after the activity is
        // destroyed.
        cancelDiscovery();
        stopScan();
    }

    @Override
    public void onPause(){
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is logged and ignored.
            unregisterReceiver(scanReceiver);
        }
        catch(IllegalArgumentException exc){
            exc.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] neededPermissions, int[] permissionResults){
        if(requestCode != REQUEST_CODE_LOCATION_PERMISSION && requestCode != 57)
            return;

        // Only the first result is checked: for the two-permission request it is fine location,
        // and for the single request it is background location.
        if(permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
            // On a grant, the receiver is registered and the refresh started again.
            registerReceiver(scanReceiver, intentFilter);
            startRefresh();
        }
        else
            permissionDenials++;
    }

    /**
     * Maps each action string to a small code, then handles the codes in a second switch;
     * unregistered or unlisted actions get -1 and reach default.
     */
    public final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if(action == null)
                return;
            int actionCode = -1;
            switch (action){
                case BluetoothDevice.ACTION_FOUND:
                    actionCode = 0;
                    break;
                case BluetoothDevice.ACTION_UUID:
                    actionCode = 2;
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    actionCode = 3;
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    actionCode = 4;
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: // Scan complete
                    actionCode = 1;
                    break;
            }
            switch (actionCode) {
                case 0:
                {boolean done = false;
                    BluetoothDevice detected = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(detected != null) {
                        // A found device already in the paired list is skipped; addresses are
                        // compared ignoring case, so "aa:bb" matches "AA:BB".
                        if(!deviceAdapter.pairedDevices.isEmpty()){
                            for(BluetoothDeviceInfo info : deviceAdapter.pairedDevices)
                            if(info.address.equalsIgnoreCase(detected.getAddress()))
                                done = true;
                        }
                        // Duplicates in otherDevices are skipped as well, so repeated ACTION_FOUND
                        // broadcasts for one device add a single row.
                        if(!done) {
                            for (BluetoothDeviceInfo deviceInfo : deviceAdapter.otherDevices)
                                if (deviceInfo.address.equalsIgnoreCase(detected.getAddress())) {
                                    done = true;
                                    break;
                                }
                            if (!done) {
                                deviceAdapter.otherDevices.add(new BluetoothDeviceInfo(detected));
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;
                case 1: // discovery finished
                {if(refreshLayout != null)
                    try {
                        refreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After discovery, each new device with no known UUIDs gets an SDP fetch, and
                    // detecting marks the rows awaiting an ACTION_UUID reply.
                    for (BluetoothDeviceInfo deviceInfo : deviceAdapter.otherDevices) {
                        BluetoothDevice device = deviceInfo.device;
                        if (deviceInfo.uuids.isEmpty()) {
                            // When fetchUuidsWithSdp returns false, no fetch was started and the
                            // row is left unchanged.
                            if (device.fetchUuidsWithSdp()) {
                                deviceInfo.detecting = true;
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }}
                    break;
                case 2: // uuid fetched
                {BluetoothDevice detectedDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (detectedDevice == null)
                        return;
                    String devAddress = detectedDevice.getAddress();
                    if(devAddress.isEmpty())
                        return;
                    // Only the first row with an equal address is updated, its UUIDs loaded from
                    // the broadcast device and its detecting flag cleared.
                    if (deviceAdapter.otherDevices != null && !deviceAdapter.otherDevices.isEmpty()) {
                        for(BluetoothDeviceInfo deviceInfo : deviceAdapter.otherDevices) {
                            if (deviceInfo.address.equals(devAddress)) {
                                deviceInfo.loadUuids(detectedDevice);
                                deviceInfo.detecting = false;
                                deviceAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
                    break;
                case 4:
                {int newstate = data.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    int oldstate = data.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);

                    boolean prevON = (oldstate == BluetoothAdapter.STATE_ON), prevTurningOFF = (oldstate == BluetoothAdapter.STATE_TURNING_OFF);
                    boolean isOFF = (newstate == BluetoothAdapter.STATE_OFF), isTurningOFF = (newstate == BluetoothAdapter.STATE_TURNING_OFF);
                    String intentAction = null;
                    // Only two transitions are forwarded, ON to TURNING_OFF and TURNING_OFF to
                    // OFF, each as its own action string; every other change returns.
                    if (prevON) {
                        if (isTurningOFF)
                            intentAction = "com.delta.network.bluetooth.socket.turning.off";
                        else
                            return;
                    } else if (prevTurningOFF) {
                        if (isOFF)
                            intentAction = "com.delta.network.bluetooth.socket.switched.off";
                        else
                            return;
                    } else
                        return;

                    Intent stateIntent = new Intent();
                    stateIntent.setAction(intentAction);
                    // Sent through LocalBroadcastManager, so only receivers inside this app
                    // process get it.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stateIntent);
                }
                    break;
                case 3: // bond state changed
                {BluetoothDevice theDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Integer.MIN_VALUE stands in for a missing extra and matches no bond state.
                    int state = data.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    int oldstate = data.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                    if (theDevice == null)
                        return;

                    // Completes a pick begun by the classic click: only a BONDING to BONDED change
                    // saves the device and finishes, and the restart check below still runs in the
                    // same call.
                    if (state == BluetoothDevice.BOND_BONDED && oldstate == BluetoothDevice.BOND_BONDING) {
                        AppSettings.getInstance().saveDevice(theDevice.getName(), theDevice.getAddress(), "00001101-0000-1000-8000-00805F9B34FB", theDevice.getType());
                        BluetoothScanListActivity.this.setResult(RESULT_OK);
                        BluetoothScanListActivity.this.finish();
                    }
                    // This reads the device's live bond state rather than the extra; once it is
                    // bonded or unbonded, the list is rebuilt through startScan.
                    int bondState = theDevice.getBondState();
                    if(bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDED) {
                        Toast.makeText(BluetoothScanListActivity.this.getApplicationContext(), R.string.refreshing, Toast.LENGTH_LONG).show();
                        BluetoothScanListActivity.restartScanFromActivity(BluetoothScanListActivity.this);
                    }
                }
                // Case 3 has no break and falls through to here, which does nothing more.
                default:
                    break;
            }
        }
    };
}
