package com.renbevik.userinterface.MainSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.command.ConnectionManager;
import app.ui.dialog.DismissDialogListener;
import app.ui.dialog.ConnectionTypeDialog;
import app.ui.dialog.SettingsDiscardListener;
import app.ui.dialog.SettingsExitListener;
import app.settings.AppSettings;
import app.settings.ConnectionSettings;
import app.device.ActivityLauncher;
import app.device.AppState;
import app.history.BaseConnectActivity;
import app.device.DeviceSpec;
import app.device.DeviceModelMaps;
import app.device.DialogUtils;
import app.device.DeviceSeriesMaps;
import device.catalog.DeviceAdapters;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.BluetoothScanner.BluetoothScanListActivity;

/**
 * The Main settings activity for the application
 * It consists of a main activity which is composed of :-
 * <ul>
 * <p><li>1) Protocol selector which opens a dialog for choosing between Wi-Fi, Bluetooth Classic and Bluetooth LE</li>
 * <p><li>2) Serial spinner for selecting a PLC series</li>
 * <p><li>3) Sub serial spinner for selecting a PLC variant</li>
 * <p><li>4) Device type spinner for selecting a device type</li>
 * <p><li>5) Monitoring interval spinner for selecting desired polling interval</li>
 * </ul>
 * <p>Changes are written to the preferences when the user confirms them.
 */
public class SettingsActivity extends Activity implements ConnectionTypeDialog.ConnectionTypeListener {

    public final String TAG = SettingsActivity.class.getSimpleName();
    /** Settings layout currently shown (Wi-Fi or Bluetooth). */
    public LinearLayout currentSettingsLayout = null;
    /** TextView showing the selected protocol, opens the protocol dialog when clicked. */
    public TextView protocolTextView = null;
    /** Wi-Fi IP address field. */
    public EditText ipEditText = null;
    /** Wi-Fi port field. */
    public EditText portEditText = null;
    /** Wi-Fi slave ID field. */
    public EditText slaveIdEditText = null;
    /** Bluetooth slave ID field. */
    public EditText bluetoothSlaveIdEditText = null;

    /* Bluetooth device stored in the preferences */
    public String deviceName = null;
    public String deviceAddress = null;
    /**
     * Overwritten in onCreate from AppSettings. 11 is none of the modes updateProtocolLayout
     * handles.
     */
    public short originalProtocolMode = 11; // Default setting
    public short protocolMode = 11;
    public boolean networkSettingChanged = false;
    public boolean protocolChanged = false;
    public boolean frequencyChanged = false;
    /**
     * Set in onActivityResult and consumed by the next onStart.
     */
    public boolean backFromScan = false;
    /**
     * Set only by saveProtocol and read by onPause and onBackPressed.
     */
    public boolean settingsSaved = false;
    public boolean userCancelledSaving = false;
    public boolean firstLaunch = true;
    /**
     * True when AppState is not in graph mode; refreshed in onStart.
     */
    public boolean listMode = true;
    public ConnectionSettings originalSettings;
    public ConnectionSettings currentSettings;
    /**
     * Replaced by the "id" intent extra in onCreate.
     */
    public int triggeredId = 7;
    /**
     * Saves the settings and launches the next activity.
     */
    public View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Field text that never lost focus has not reached currentSettings yet, so the fields
            // are read first. isAnySettingChanged latches protocolChanged, as Back does, for
            // onPause. saveProtocol then writes currentSettings to the preferences, and only
            // after that is the next activity started.
            commitWifiSettings(SettingsActivity.this);
            isAnySettingChanged();
            saveProtocol(SettingsActivity.this);
            launchNextActivity();
        }
    };
    /**
     * Launches the next activity without saving the changes
     * which have been done to the settings.
     */
    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is saved; the skip-reload flag is set before the next activity starts.
            AppState.setSkipReload(SettingsActivity.this, true);
            leaveSettings(SettingsActivity.this);
        }
    };
    /**
     * Handling serial selection.
     */
    public AdapterView.OnItemSelectedListener serialSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // serialCode still holds the previous serial here and is overwritten only after the
            // comparison. The sub serial list is therefore rebuilt only on a real change, not when
            // the selection matches the stored serial.
            if (position != currentSettings.device.serialCode) {
                Log.d(TAG, "SERIAL: onNewItemSelected");

                // Update sub serial spinner
                updateSubSerialSpinner((short) position, DeviceSeriesMaps.seriesNameByCode.get(currentSettings.device.variantCode));
            }
            currentSettings.device.serialCode = (short) position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "SERIAL: onNothingSelected");

            // Default serial value
            currentSettings.device.serialCode = 0;
        }

        // Rebuilds the sub serial list for the given serial and keeps defaultItem selected when
        // the new list contains it.
        private void updateSubSerialSpinner(short serial, String defaultItem) {
            Log.d(TAG, "updateSubSerialSpinner: " + serial);
            int select = 0;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.spinner_item);
            DeviceAdapters.fillSubSerialAdapter(serial, adapter);
            Spinner subSpinner = (Spinner) findViewById(R.id.sub_serial_spinner);
            // getPosition returns -1 when the current variant name is not in the new serial's
            // list. The first variant is then selected.
            select = adapter.getPosition(defaultItem);
            if (select == -1) {
                select = 0;
            }
            subSpinner.setAdapter(adapter);
            subSpinner.setSelection(select);
        }
    };
    /**
     * Handling subserial variant selection.
     */
    public AdapterView.OnItemSelectedListener subSerialSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Log.d(TAG, "SUB SERIAL: onItemSelected");

            if (v != null) {
                String target = ((TextView) v).getText().toString();
                try {
                    // An unknown name makes get() return null, and unboxing it throws
                    // NullPointerException. The catch below then leaves variantCode and the device
                    // type list unchanged.
                    short variant = DeviceSeriesMaps.seriesCodeByName.get(target);
                    // The device type list is rebuilt from the new variant passed in, before
                    // variantCode itself is updated.
                    updateDeviceTypeSpinner(SettingsActivity.this, variant);
                    currentSettings.device.variantCode = variant;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "SUB SERIAL: onNothingSelected");
            // Default sub variant value
            currentSettings.device.variantCode = 1;
        }
    };
    /**
     * Handling device type selection.
     */
    public AdapterView.OnItemSelectedListener deviceTypeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Log.d(TAG, "DEVICE TYPE: onItemSelected");
            if (v != null) {
                try {
                    String target = ((TextView) v).getText().toString();
                    // This uses the same unboxing as the sub serial lookup. A name missing from
                    // DeviceModelMaps throws, and deviceType keeps its value.
                    currentSettings.device.deviceType = DeviceModelMaps.modelCodeByName.get(target);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "DEVICE TYPE: onNothingSelected");
            // Set default value
            currentSettings.device.deviceType = 40101;
        }
    };
    /**
     * Handling updating frequency selection.
     */
    public AdapterView.OnItemSelectedListener frequencySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Log.d(TAG, "onItemSelected");
            // The interval is stored as the spinner position, the same index
            // prepareFrequencySpinner selects from.
            if (position != currentSettings.update.interval) {

                setFrequencyChanged(true);
                // Update value
                currentSettings.update.interval = (short) position;
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "onNothingSelected");
            currentSettings.setUpdateInterval(1);
        }
    };
    /**
     * Launching dialog for user to select between Wi-Fi and Bluetooth.
     */
    public View.OnClickListener protocolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The choice returns through onWifiSelected, onBluetoothClassicSelected or
            // onBluetoothLowEnergySelected.
            new ConnectionTypeDialog().
                    show(getFragmentManager(), "ConnectionTypeDialog");
        }
    };
    /**
     * Get updated Ip address once it perceives a focus change.
     */
    public View.OnFocusChangeListener ipFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.d(TAG, "IP has Focus");
            } else {
                Log.d(TAG, "IP Focus lost");
                Log.d(TAG, "updateIpAddress");
                String ipText = ipEditText.getText().toString();
                // The comparison is with the stored text, so re-entering the address exactly as
                // stored returns before validation.
                if (ipText.equals(currentSettings.connection.address)) {
                    return;
                }
                if (DeviceAdapters.isValidIpAddress(ipText)) {
                    String[] tokens = ipText.split("\\.");
                    StringBuilder stb = new StringBuilder();
                    for (int index = 0; index < tokens.length; index++) {
                        // Strip leading zeros
                        if (tokens[index].length() != 1) {
                            for (int i = 0; i < tokens[index].length(); i++) {
                                int zeroIndex = tokens[index].indexOf("0");
                                if (zeroIndex == -1) {
                                    break;
                                }
                                if (zeroIndex == 0) {
                                    tokens[index] = tokens[index].replaceFirst("0", "");
                                }
                            }
                        } // eo invalid leading handling
                        stb.append(".");
                        stb.append(tokens[index]);
                    }
                    // Every octet was prefixed with ".", so dropping the first character leaves
                    // "a.b.c.d".
                    String newStr = stb.toString().substring(1);    // remove leading "."
                    currentSettings.connection.address = newStr;
                    Log.d(TAG, "IP is updated");
                } else {
                    // Set back the old IP
                    ipEditText.setText(currentSettings.connection.address);
                    Context context = getApplicationContext();
                    Toast toast = Toast.makeText(context, getResources().getString(R.string.ip_addr_format_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    };
    /**
     * Get updated port address once it perceives a focus change.
     */
    public View.OnFocusChangeListener portFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.d(TAG, "Port has Focus");
            } else {
                Log.d(TAG, "Port Focus lost");
                String portCode = portEditText.getText().toString();
                if (portCode.equals(String.valueOf(currentSettings.connection.port))) {
                    return;
                }
                if (DeviceAdapters.isValidPort(portCode)) {
                    currentSettings.connection.port = Integer.valueOf(portCode);
                    Log.d(TAG, "Port is updated");
                } else {
                    // Set back the old port
                    portEditText.setText(String.valueOf(currentSettings.connection.port));
                    Context context = getApplicationContext();
                    Toast toast = Toast.makeText(context, getResources().getString(R.string.port_format_or_range_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    };
    /**
     * Updates the slave ID whenever focus changed.
     */
    public View.OnFocusChangeListener slaveIdFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.d(TAG, "Slave ID has Focus");
            } else {
                Log.d(TAG, "Slave ID Focus lost");
                String slaveCode = slaveIdEditText.getText().toString();
                if (slaveCode.equals(String.valueOf(currentSettings.connection.slaveId))) {
                    return;
                }

                if (DeviceAdapters.isValidUnitId(slaveCode)) {
                    currentSettings.connection.slaveId = Short.valueOf(slaveCode);
                    Log.d(TAG, "Slave ID is updated");
                } else {
                    // Set back the old slave ID
                    slaveIdEditText.setText(String.valueOf(currentSettings.connection.slaveId));
                    Context context = getApplicationContext();
                    Toast toast = Toast.makeText(context, getResources().getString(R.string.slave_id_format_or_range_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    };
    public View.OnFocusChangeListener bluetoothSlaveIdFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.d(TAG, "Bluetooth Slave ID has Focus");
            } else {
                Log.d(TAG, "Bluetooth Slave ID Focus lost");
                // protocolMode is set by updateProtocolLayout, and this field edits the
                // Classic or the LE slave ID depending on it. With Wi-Fi chosen, the text is not
                // stored here.
                switch (protocolMode) {
                    case 33: // Bluetooth Classic
                        updateClassicSlaveId();
                        break;
                    case 44: // Bluetooth LE
                        updateLeSlaveId();
                        break;
                    default:
                        break;
                }
                // Hide the popped up keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Losing focus is treated as the end of the edit, so the keyboard is closed.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    };
    public View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Scan Clicked");
            // Intent to go to Scan Activity
            Intent launchScan = new Intent(SettingsActivity.this, BluetoothScanListActivity.class);
            // Request code 0 is the only one onActivityResult handles.
            startActivityForResult(launchScan, 0);
        }
    };

    /**
     * Sets up the layout, loads the settings from the preferences and prepares the views.
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        if (AppState.isFirstLaunch(this)) {
            firstLaunch = true;
            setContentView(R.layout.activity_setting_first_launch);
        } else {
            firstLaunch = false;
            setContentView(R.layout.activity_setting);
        }

        listMode = !AppState.isGraphMode(this);

        // Selects where launchNextActivity goes. The value 2 also opens the protocol dialog at the
        // end of onCreate.
        triggeredId = getIntent().getExtras().getInt("id");

        // Get settings from the SharedPreferences
        SharedPreferences prefs = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        // Keep track of both original state and target state
        originalSettings = ConnectionSettings.load(prefs);
        // Loaded a second time rather than copied, so edits to currentSettings can be compared
        // against originalSettings.
        currentSettings = ConnectionSettings.load(prefs);

        // Perform initial populating the spinner (and cascade)
        prepareTargetSettingSpinners();

        protocolTextView = (TextView) findViewById(R.id.textView_protocol);
        protocolTextView.setOnClickListener(protocolClickListener);
        // IP address
        ipEditText = (EditText) findViewById(R.id.editText_ip);
        // Port
        portEditText = (EditText) findViewById(R.id.editText_port);
        // Slave ID
        slaveIdEditText = (EditText) findViewById(R.id.editText_slaveID);
        // Focus change listeners
        ipEditText.setOnFocusChangeListener(ipFocusListener);
        portEditText.setOnFocusChangeListener(portFocusListener);
        slaveIdEditText.setOnFocusChangeListener(slaveIdFocusListener);

        // Open the scan activity to choose Bluetooth devices
        Button button_adapter = (Button) findViewById(R.id.textview_bluetooth_adapter);
        button_adapter.setOnClickListener(scanClickListener);
        // Scan button for choosing Bluetooth Devices
        Button button_scan = (Button) findViewById(R.id.button_scan);
        button_scan.setOnClickListener(scanClickListener);

        Button button = (Button) findViewById(R.id.button_OK);
        button.setOnClickListener(okClickListener);
        button = (Button) findViewById(R.id.button_Cancel);
        // findViewById returns null when the current layout has no Cancel button, and the listener
        // is then skipped.
        if (button != null) {
            button.setOnClickListener(cancelClickListener);
        }

        // Both start from the stored mode. protocolMode then follows the dialog, while
        // originalProtocolMode stays fixed for isAnySettingChanged.
        originalProtocolMode = protocolMode = AppSettings.getInstance().protocolMode;

        // Bluetooth Slave ID
        bluetoothSlaveIdEditText = (EditText) findViewById(R.id.editText_bluetooth_slaveID);
        bluetoothSlaveIdEditText.setOnFocusChangeListener(bluetoothSlaveIdFocusListener);

        // Display home as "Up" when not launched for the first time
        boolean hasNav = !AppState.isFirstLaunch(this);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(hasNav);
        }

        // Triggered with id 2: open the protocol dialog straight away
        if (triggeredId == 2) {
            // The choice comes back through onWifiSelected or one of the Bluetooth callbacks.
            // onStart still applies the layout for the stored protocol.
            protocolTextView.performClick();
        }
    }

    /**
     * Override onPause() to signal any changes that have been saved this session.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // The flags go to AppState only after saveProtocol has run. Leaving without saving does
        // not touch AppState.
        if (settingsSaved) {
            // Signal to be reloaded by the monitoring activities
            AppState.networkSettingsChanged = isNetworkSettingChanged();
            AppState.protocolSettingsChanged = isProtocolChanged();

            // Reset for any changes
            networkSettingChanged = false;
            setProtocolChanged(false);
            setFrequencyChanged(false);
        }

        super.onPause();
    }

    /**
     * Override onStart() to switch the layout when the first launch state changed
     * and to show the settings layout of the original protocol.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        boolean isFirst = AppState.isFirstLaunch(this);
        // The layout is swapped only when the first-launch state differs from the one this
        // activity last used. onCreate picks that layout and wires its views, so the activity is
        // built again.
        if (isFirst != firstLaunch) {
            recreate();
        }
        firstLaunch = isFirst;
        listMode = !AppState.isGraphMode(this);
        // Keep the current layout when returning from the scan
        if (backFromScan) {
            // backFromScan is set in onActivityResult. Consuming it here keeps the protocol the
            // user picked before scanning.
            backFromScan = false;
        } else {
            // Every other start reverts the shown protocol, protocolMode and
            // BaseConnectActivity.protocolMode to the mode loaded in onCreate.
            updateProtocolLayout(originalProtocolMode);
        }
        super.onStart();
    }

    /**
     * Determines whether or not the network settings have changed.
     *
     * @return true if the network settings have changed,
     * false if there are no changes to the network settings
     */
    public final boolean isNetworkSettingChanged() {
        // The flag only latches. Once set here or in saveWifiSettings, it stays true until onPause
        // clears it after a save, even if the values are changed back.
        if (originalSettings.compareSettings(currentSettings) != 0) {
            networkSettingChanged = true;
        }
        Log.d(TAG, "getNetworkSettingChanged: " + networkSettingChanged);
        return networkSettingChanged;
    }

    /**
     * Used for identifying any changes to the network
     * or protocol settings within Settings.
     *
     * @return Either true if any one of the settings has changed,</br> false if
     * none of the settings have been changed.
     */
    public final boolean isAnySettingChanged() {
        // This also latches; protocolChanged is cleared only in onPause after a save.
        if (protocolMode != originalProtocolMode) {
            setProtocolChanged(true);
        }
        boolean ret = isNetworkSettingChanged() || isProtocolChanged();
        Log.d(TAG, "getAnySettingChanged: " + ret);
        return ret;
    }

    /**
     * Get the value in which user has chosen between
     * either Wi-Fi or Bluetooth mode.
     *
     * @return true if user changed protocol
     */
    public final boolean isProtocolChanged() {
        // Only reports the flag. It is set by isAnySettingChanged and cleared in onPause.
        Log.d(TAG, "getProtocolChanged: " + protocolChanged);
        return protocolChanged;
    }

    /**
     * Sets the updating frequency flag
     * @param flag true if user changes frequency
     */
    public final void setFrequencyChanged(boolean flag) {
        Log.d(TAG, "setFrequencyChanged: " + flag);

        frequencyChanged = flag;
    }

    /**
     * Set protocol reference
     * @param flag The claim by caller whether protocol was changed
     */
    public final void setProtocolChanged(boolean flag) {
        Log.d(TAG, "setProtocolChanged: " + flag);

        protocolChanged = flag;
    }

    /**
     * Obtains the list of values available for each of the spinner
     * and prepares it accordingly (populating the spinner)
     */
    private void prepareTargetSettingSpinners() {
        Log.d(TAG, "prepareTargetSettingSpinners");

        // Each spinner is filled from currentSettings directly, so this order does not depend on
        // the selection listeners.
        prepareDeviceTypeSpinner();
        prepareSubSerialSpinner();
        prepareSerialSpinner();
        prepareFrequencySpinner();
    }

    private void prepareFrequencySpinner() {
        Log.d(TAG, "prepareFrequencySpinner");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        DeviceAdapters.fillTimeoutOptions(getApplicationContext(), adapter);
        Spinner frequencySpinner = (Spinner) findViewById(R.id.frequency_spinner);
        // Updating frequency spinner based on its current value
        frequencySpinner.setAdapter(adapter);
        // interval is a spinner index, matching the position frequencySelectedListener stores.
        frequencySpinner.setSelection(currentSettings.update.interval);
        frequencySpinner.setOnItemSelectedListener(frequencySelectedListener);
    }

    private void prepareSerialSpinner() {
        Log.d(TAG, "prepareSerialSpinner");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        adapter.addAll(getResources().getStringArray(R.array.plc_series));
        Spinner serialSpinner = (Spinner) findViewById(R.id.serial_spinner);

        serialSpinner.setAdapter(adapter);
        // serialCode doubles as the index into plc_series.
        serialSpinner.setSelection(currentSettings.device.serialCode);
        serialSpinner.setOnItemSelectedListener(serialSelectedListener);
    }

    private void prepareSubSerialSpinner() {
        Log.d(TAG, "prepareSubSerialSpinner");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        DeviceAdapters.fillSubSerialAdapter(currentSettings.device.serialCode, adapter);
        Spinner subSerialSpinner = (Spinner) findViewById(R.id.sub_serial_spinner);
        subSerialSpinner.setAdapter(adapter);
        subSerialSpinner.setSelection(adapter.getPosition(DeviceSeriesMaps.seriesNameByCode.get(currentSettings.device.variantCode)));
        subSerialSpinner.setOnItemSelectedListener(subSerialSelectedListener);
    }

    private void prepareDeviceTypeSpinner() {
        Log.d(TAG, "prepareDeviceTypeSpinner");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        DeviceAdapters.fillTypeAdapter(currentSettings.device.serialCode, currentSettings.device.variantCode, adapter);
        Spinner deviceTypeSpinner = (Spinner) findViewById(R.id.device_type_spinner);
        deviceTypeSpinner.setAdapter(adapter);
        deviceTypeSpinner.setSelection(adapter.getPosition(DeviceModelMaps.modelNameByCode.get(currentSettings.device.deviceType)));
        deviceTypeSpinner.setOnItemSelectedListener(deviceTypeSelectedListener);
    }

    // Update the device type spinner when changing sub series
    // assumes serial and sub serial has been correctly loaded from preferences
    public static void updateDeviceTypeSpinner(SettingsActivity activity, short subSerial) {
        Log.d(activity.TAG, "updateDeviceTypeSpinner");
        // The current device type name is kept when the new list contains it; otherwise the first
        // entry is selected. deviceType is written only by deviceTypeSelectedListener, not here.
        String device = DeviceModelMaps.modelNameByCode.get(activity.currentSettings.device.deviceType);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item);

        // The serial comes from currentSettings, while the sub serial is the caller's and may not
        // be stored in currentSettings yet.
        DeviceAdapters.fillTypeAdapter(activity.currentSettings.device.serialCode, subSerial, adapter);
        int select = adapter.getPosition(device);
        if (select == -1) {
            select = 0;
        }
        Spinner deviceSpinner = (Spinner) activity.findViewById(R.id.device_type_spinner);
        deviceSpinner.setAdapter(adapter);
        deviceSpinner.setSelection(select);
    }

    /**
     * This is called when a child activity started from the settings returns.
     * Only the Bluetooth scan (request code 0) is supported.
     *
     * @param requestCode Used to differentiate between different calling activities
     * @param resultCode  Used to determine success of the child activity
     * @param data        Any returned value from the appropriate application
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode - " + requestCode + ", resultCode - " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                Log.d(TAG, "Back from Scan");
                // Keep the current layout in onStart()
                backFromScan = true;
                // Any other result still sets backFromScan but keeps the button text and the
                // device name.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "onActivityResult result ok");
                    updateBluetoothButton();

                    // Make sure the selected device name is kept in the app settings
                    if (deviceName != null) {
                        // deviceName has just been refreshed from the preferences by
                        // updateBluetoothButton.
                        AppSettings.getInstance().deviceName = deviceName;
                    }
                }
                break;
        }
    }

    /**
     * Fetching Bluetooth Adapter name from the Preference to label the scan button accordingly
     */
    public final void updateBluetoothButton() {
        // The defaults mark a missing entry. The button shows the name if one is stored, otherwise
        // the address, and otherwise the scan label.
        deviceName = AppSettings.getInstance().prefs.getString("deviceNameKey", "Device_Name");
        deviceAddress = AppSettings.getInstance().prefs.getString("deviceAddressKey", "Device_Address");
        Button bluetooth_adapter_button = (Button) findViewById(R.id.textview_bluetooth_adapter);
        if (!deviceName.equals("Device_Name")) {
            bluetooth_adapter_button.setText(deviceName);
        } else if (!deviceAddress.equals("Device_Address")) {
            bluetooth_adapter_button.setText(deviceAddress);
        } else {
            bluetooth_adapter_button.setText(R.string.bluetooth_scan);
        }
    }

    /**
     * Updates the Bluetooth Classic slave ID from its field.
     */
    public final void updateClassicSlaveId() {
        Log.d(TAG, "updateClassicSlaveId");
        // Update Slave ID
        String slaveCode = bluetoothSlaveIdEditText.getText().toString();
        // Validation runs only when the text differs from the stored Classic slave ID. An
        // invalid entry puts the stored value back and shows a toast.
        if (!slaveCode.equals(String.valueOf(currentSettings.connection.classicSlaveId))) {
            if (DeviceAdapters.isValidUnitId(slaveCode)) {
                currentSettings.connection.classicSlaveId = Short.valueOf(slaveCode);
                Log.d(TAG, "Slave ID is updated");
            } else {
                // Set back the old slave ID
                bluetoothSlaveIdEditText.setText(String.valueOf(currentSettings.connection.classicSlaveId));
                Context context = getApplicationContext();
                CharSequence text = getResources().getString(R.string.slave_id_format_or_range_error);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }
    }

    public final void updateLeSlaveId() {
        Log.d(TAG, "updateLeSlaveId");
        // Update Slave ID
        String slaveCode = bluetoothSlaveIdEditText.getText().toString();
        // Same as updateClassicSlaveId, but for the LE slave ID. It is stored apart from the
        // Classic one even though both are edited in the same field.
        if (!slaveCode.equals(String.valueOf(currentSettings.connection.leSlaveId))) {
            if (DeviceAdapters.isValidUnitId(slaveCode)) {
                currentSettings.connection.leSlaveId = Short.valueOf(slaveCode);
                Log.d(TAG, "Slave ID is updated");
            } else {
                // Set back the old slave ID
                bluetoothSlaveIdEditText.setText(String.valueOf(currentSettings.connection.leSlaveId));
                Context context = getApplicationContext();
                CharSequence text = getResources().getString(R.string.slave_id_format_or_range_error);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }
    }

    public final void saveWifiSettings() {
        boolean changed = false;
        // The Wi-Fi fields are read only while Wi-Fi is the chosen protocol. The Bluetooth slave
        // ID below is handled in every mode.
        if (protocolMode == 22) { // Wi-Fi
            Log.d(TAG, "updateWiFiSettings");

            String ipCode = ipEditText.getText().toString();
            if (ipCode.equals(currentSettings.connection.address)) {
                // Do nothing for the IP address
            } else {
                if (DeviceAdapters.isValidIpAddress(ipCode)) {
                    // Same normalization as in ipFocusListener: "010" becomes "10".
                    String[] tokens = ipCode.split("\\.");
                    StringBuilder stb = new StringBuilder();
                    for (int index = 0; index < tokens.length; index++) {
                        // Strip leading zeros
                        if (tokens[index].length() != 1) {
                            for (int i = 0; i < tokens[index].length(); i++) {
                                int zeroIndex = tokens[index].indexOf("0");
                                if (zeroIndex == -1) {
                                    break;
                                }
                                if (zeroIndex == 0) {
                                    tokens[index] = tokens[index].replaceFirst("0", "");
                                }
                            }
                        } // eo invalid leading handling
                        stb.append(".");
                        stb.append(tokens[index]);
                    }
                    String newStr = stb.toString().substring(1);    // remove leading "."
                    currentSettings.connection.address = newStr;
                    Log.d(TAG, "IP is updated");
                } else {
                    // Set back the old IP
                    ipEditText.setText(currentSettings.connection.address);
                    Context context = getApplicationContext();
                    CharSequence text = getResources().getString(R.string.ip_addr_format_error);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }

            // Update Port
            String portCode = portEditText.getText().toString();
            if (!portCode.equals(String.valueOf(currentSettings.connection.port))) {
                if (DeviceAdapters.isValidPort(portCode)) {
                    currentSettings.connection.port = Integer.valueOf(portCode);
                    Log.d(TAG, "Port is updated");
                } else {
                    // Set back the old port
                    portEditText.setText(String.valueOf(currentSettings.connection.port));
                    Context context = getApplicationContext();
                    CharSequence text = getResources().getString(R.string.port_format_or_range_error);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }

            // Update Slave ID
            String slaveCode = slaveIdEditText.getText().toString();
            if (!slaveCode.equals(String.valueOf(currentSettings.connection.slaveId))) {
                if (DeviceAdapters.isValidUnitId(slaveCode)) {
                    currentSettings.connection.slaveId = Short.valueOf(slaveCode);
                    Log.d(TAG, "Slave ID is updated");
                } else {
                    // Set back the old slave ID
                    slaveIdEditText.setText(String.valueOf(currentSettings.connection.slaveId));
                    Context context = getApplicationContext();
                    CharSequence text = getResources().getString(R.string.slave_id_format_or_range_error);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }

            // Compared against originalSettings, not the previous currentSettings, so a value
            // typed and then changed back counts as unchanged here.
            boolean ipChanged = !originalSettings.connection.address.equals(currentSettings.connection.address);
            boolean portChanged = originalSettings.connection.port != currentSettings.connection.port;
            boolean slaveIdChanged = originalSettings.connection.slaveId != currentSettings.connection.slaveId;
            changed = ipChanged || portChanged || slaveIdChanged;

            // networkSettingChanged is only set here, never cleared.
            if (changed) {
                networkSettingChanged = true;
            }
        }
        Log.d(TAG, "saveChangesInWiFiNetwork, changed: " + changed);

        // Also update Bluetooth Slave ID
        switch (protocolMode) {
            case 33: // Bluetooth Classic
                updateClassicSlaveId();
                break;
            case 44: // Bluetooth LE
                updateLeSlaveId();
                break;
            default:
                break;
        }
    }

    /**
     * Helper method to change the layout used to represent the
     * protocol settings user choice in accordance to the selected
     * item from the dialog.
     *
     * @param value the mode value to select the appropriate settings layout
     */
    public final void updateProtocolLayout(short value) {
        Log.d(TAG, "updateProtocolLayout: " + value);

        // Remember the selected mode
        BaseConnectActivity.protocolMode = value;
        // For revert menu selection
        if (protocolMode != value) {
            protocolMode = value;
        }

        LinearLayout settingsLayout = null;
        int titleId = R.string.select_connection_type;
        String defaultProtoStr = getString(R.string.select_connection_type);
        // Read before the branch, so the new title is written to the preferences only when it
        // differs from the stored one.
        String currentProtoStr = AppSettings.getInstance().prefs.getString("ProtocolModeString", defaultProtoStr);

        // Any value other than 22, 33 or 44 leaves settingsLayout null and the title at
        // select_connection_type. That title is then stored as ProtocolModeString.
        if (value == 22) { // Wi-Fi
            titleId = R.string.wifi_string;
            settingsLayout = (LinearLayout) findViewById(R.id.view_wifi_settings);
        } else if (value == 33) { // Bluetooth Classic
            titleId = R.string.bluetooth_classic_string;
            settingsLayout = (LinearLayout) findViewById(R.id.view_bluetooth_settings);
        } else if (value == 44) { // Bluetooth LE
            titleId = R.string.bluetooth_low_energy_string;
            settingsLayout = (LinearLayout) findViewById(R.id.view_bluetooth_settings);
        }

        // Change the title
        protocolTextView.setText(titleId);

        if (settingsLayout != null) {
            // Classic and LE share view_bluetooth_settings. Switching between them takes the else
            // branch and leaves the slave ID field and the button text as they were.
            if (currentSettingsLayout != settingsLayout) {
                Log.d(TAG, "show new layout");

                if (currentSettingsLayout != null) {
                    currentSettingsLayout.setVisibility(View.GONE);
                }
                currentSettingsLayout = settingsLayout;
                settingsLayout.setVisibility(View.VISIBLE);

                if (value == 22) {
                    Log.d(TAG, "Show Wi-Fi Settings");
                    ipEditText.setText(currentSettings.connection.address);    // IP Address
                    portEditText.setText(String.valueOf(currentSettings.connection.port));
                    slaveIdEditText.setText(String.valueOf(currentSettings.connection.slaveId));
                } else if (value == 33) {
                    Log.d(TAG, "Show Classic Settings");
                    bluetoothSlaveIdEditText.setText(String.valueOf(currentSettings.connection.classicSlaveId));
                    updateBluetoothButton();
                } else {
                    Log.d(TAG, "Show Le Settings");
                    bluetoothSlaveIdEditText.setText(String.valueOf(currentSettings.connection.leSlaveId));
                    updateBluetoothButton();
                }
            } else {
                Log.d(TAG, "update old layout");
            }
        } else {
            Log.d(TAG, "settingsLayout was null");
        }

        // Persist the name of the selected protocol
        String selected = getString(titleId);

        // Stored with apply() as soon as a protocol is chosen, whether or not the user later
        // confirms with OK.
        if (!currentProtoStr.equals(selected)) {
            SharedPreferences.Editor editor = AppSettings.getInstance().prefs.edit();
            editor.putString("ProtocolModeString", selected);
            editor.apply();
        }
    }

    /**
     * Writes the changed settings to the preferences, to be invoked once
     * the user confirmed the changes.
     */
    public static void saveProtocol(SettingsActivity activity) {
        Log.d(activity.TAG, "saveChangedSettingsToPreferences");
        AppSettings.getInstance().protocolMode = activity.protocolMode;
        AppSettings settings = AppSettings.getInstance();
        ConnectionSettings target = activity.currentSettings;
        // The serial and device model reach AppSettings before the preferences are written.
        settings.deviceSeries = target.device.serialCode;
        settings.deviceType = DeviceSpec.getDeviceTypeCode(target.device.deviceType);

        // The protocol mode, serial and model are already in AppSettings before apply() below
        // stores the preferences.
        SharedPreferences prefs = settings.prefs;
        SharedPreferences.Editor editor = prefs.edit();
        // This is computed before any put. The stored settings are compared with target, so
        // modifiedState records how the new values differ from what was saved last, not from
        // originalSettings.
        short modifiedState = ConnectionSettings.load(prefs).compareSettings(target);
        editor.putString("ip", target.connection.address);
        editor.putInt("port", target.connection.port);
        editor.putInt("slaveID", target.connection.slaveId);
        editor.putInt("classicSlaveID", target.connection.classicSlaveId);
        editor.putInt("leSlaveID", target.connection.leSlaveId);
        editor.putInt("serial", target.device.serialCode);
        editor.putInt("subSerial", target.device.variantCode);
        editor.putInt("deviceType", target.device.deviceType);
        editor.putInt("updateInterval", target.update.interval);
        editor.putInt("modifiedState", modifiedState);
        editor.putInt("ProtocolModeShort", settings.protocolMode);
        editor.apply();
        // settingsSaved, set next, lets onPause publish the change flags and keeps onBackPressed
        // from asking to save again.
        Log.d(activity.TAG, "saveProtocol: " + activity.protocolMode);

        // Signalling settings saved
        activity.settingsSaved = true;
    }

    public static void commitWifiSettings(SettingsActivity activity) {
        activity.saveWifiSettings();
    }

    public static void leaveSettings(SettingsActivity activity) {
        activity.launchNextActivity();
    }

    /**
     * Override onBackPressed to handle user prompt when back buttons is pressed.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // In both cases the user is sent to the home screen rather than back through the task,
        // except for the graph launch below.
        if (firstLaunch || listMode) {
            String action;
            if (listMode) {
                action = Intent.ACTION_MAIN;
            } else {
                // Leaving the first launch outside list mode removes all monitored registers and
                // clears all preferences.
                SharedPreferences preference = AppSettings.getInstance().prefs;
                // Read before editor.clear() below, which removes this key along with every other
                // preference.
                boolean enableHelpHint = preference.getBoolean("launchSettingFromImage", true);

                // Remove all monitored registers
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                int count = connectionManager.getRegisterCount();
                Log.d("c", "removeReg (all) size: " + count);
                // Removing from the highest index down keeps the lower indices valid while the
                // list shrinks. With 3 registers the calls are removeRegister(2), (1), (0).
                while (--count >= 0) {
                    connectionManager.removeRegister(count);
                }

                // Clear all stored preferences
                SharedPreferences.Editor editor = AppSettings.getInstance().prefs.edit();
                editor.clear();

                editor.apply();
                // With the hint turned off, the graph monitor opens instead of the home screen.
                if (!enableHelpHint) {
                    ActivityLauncher.launchMonitorGraph(this, false);
                    return;
                }

                action = Intent.ACTION_MAIN;
            }
            Intent startMain = new Intent(action);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            // Check again after saving any network changes done within this session
            saveWifiSettings();

            // saveWifiSettings() above has already pushed any edited field into currentSettings.
            // isAnySettingChanged() runs here and again in the condition below; it only latches
            // flags to true, so both calls return the same value.
            Log.d(TAG, "getAnySettingsChanged(): " + isAnySettingChanged() + ", Settings saved: " + settingsSaved + ", User cancelled saving dialog: " + userCancelledSaving);
            if (isAnySettingChanged() && !settingsSaved && !userCancelledSaving) {
                Log.d(TAG, "showConfirmDialog");

                AlertDialog.Builder confirmBox = DialogUtils.createDialogBuilderWithMessageRes(this, R.string.title_attention, R.string.message_confirm_settings);
                confirmBox.setPositiveButton(R.string.yes, new SettingsExitListener(this));
                confirmBox.setNegativeButton(R.string.no, new SettingsDiscardListener(this));
                confirmBox.setNeutralButton(R.string.cancel, new DismissDialogListener(this));

                AlertDialog ad = confirmBox.create();
                ad.show();    // Must be called before calling assisting methods

                // Style the dialog buttons
                DialogUtils.beautifyButtons(ad, this);
            } else {
                AppState.setSkipReload(this, true);

                // If no changes, just start the next activity without prompt
                launchNextActivity();

                // The next activity has been started, so the default Back handling now finishes
                // this one.
                super.onBackPressed();
            }
        }
    }

    /**
     * When clicking the up button (aka the Home Icon), launch the next activity
     * without reloading its state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // During the first launch or in list mode the default handling applies.
                if (firstLaunch || listMode) {
                    return super.onOptionsItemSelected(item);
                } else {
                    // Leaves without saving, and the next activity is told to skip its reload.
                    AppState.setSkipReload(this, true);

                    launchNextActivity();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Logic for launching the next activity when the user either
     * taps on the up button from the Settings Activity or when pressing OK.
     */
    public final void launchNextActivity() {
        Log.d(TAG, "launchNextActivity");

        // During the first launch the list monitor always opens.
        if (!AppState.isFirstLaunch(this)) {
            // 7 is also the field's default value. 7 and 4 open the graph monitor in graph mode
            // and fall through to the list monitor otherwise. 6 always opens the list, and any
            // other id, 2 included, finishes this activity like Back.
            switch (triggeredId) {
                case 7:
                case 4:
                    if (AppState.isGraphMode(this)) {
                        ActivityLauncher.launchMonitorGraph(this, false);
                        return;
                    }
                    break;
                case 6:
                    ActivityLauncher.launchMonitorList(this, false);
                    return;
                default:
                    super.onBackPressed();
                    Log.d(TAG, "Settings.launchNextActivity triggeredId: " + triggeredId);
                    return;
            }
        }
        ActivityLauncher.launchMonitorList(this, false);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
    }

    /**
     * Called from the protocol dialog when Wi-Fi was selected.
     *
     * @param dialog The Dialog fragment that will be starting this method.
     */
    @Override
    public void onWifiSelected(DialogFragment dialog) {
        // Only the layout, protocolMode, BaseConnectActivity.protocolMode and the stored protocol
        // title change here. Everything else waits for OK.
        Log.d(TAG, "WiFi was selected");

        // Update string selection
        updateProtocolLayout((short) 22);
    }

    /**
     * Called from the protocol dialog when Bluetooth Classic was selected.
     *
     * @param dialog The Dialog fragment that will be starting this method.
     */
    @Override
    public void onBluetoothClassicSelected(DialogFragment dialog) {
        // Update string selection
        updateProtocolLayout((short) 33);
    }

    /**
     * Called from the protocol dialog when Bluetooth LE was selected.
     *
     * @param dialog The Dialog fragment that will be starting this method.
     */
    @Override
    public void onBluetoothLowEnergySelected(DialogFragment dialog) {
        // Update string selection
        updateProtocolLayout((short) 44);
    }

}
