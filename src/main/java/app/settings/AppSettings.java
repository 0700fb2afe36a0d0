/*
 * Process-wide singleton that holds preference-backed settings, with helpers that classify the
 * active link from ConnectionManager.deviceType. loadPreferences must run before prefs or
 * saveDevice is used; BaseConnectActivity calls it in onCreate. The mode checks read the
 * connection type on every call, while leEnabled is a plain field.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.command.ConnectionManager;
import app.device.DeviceSpec;

import common.util.TextUtil;

import com.renbevik.smartviewer.R;

public class AppSettings {

    public static AppSettings instance;

    public SharedPreferences prefs;
    public Context context;

    public boolean asSeries = false;
    public boolean leEnabled = false;
    public int deviceSeries = 0;
    public int deviceType = 10402;
    public short protocolMode;
    public String deviceName;


    public void loadPreferences(Context context) {
        this.prefs = context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        // A missing key gives 0, which replaces the default 10402 and leaves deviceSeries at 0.
        deviceType = prefs.getInt("deviceType", 0);
        // A stored type fills deviceSeries from DeviceSpec and is then replaced by its
        // getDeviceTypeCode mapping.
        if (this.deviceType != 0) {
            DeviceSpec spec = new DeviceSpec(deviceType, false);
            this.deviceSeries = spec.series;
            this.deviceType = DeviceSpec.getDeviceTypeCode(this.deviceType);
        }
        this.protocolMode = (short) prefs.getInt("ProtocolModeShort", 11);
        // Falls back to a string resource when no name was saved.
        this.deviceName = prefs.getString("deviceNameKey", context.getString(R.string.bluetooth_device_name));
    }

    /**
     * True for type 33 and false for 22. Any other type gives true unless LE mode is on, which
     * needs type 44 with leEnabled. Example: type 11 gives true, and type 44 without leEnabled
     * also gives true.
     */
    public boolean isAsciiMode() {
        boolean ascii;
        short type = ConnectionManager.getInstance().deviceType;
        ascii = type != 22 && (type == 33 || !AppSettings.getInstance().isLeMode());
        TextUtil.logFlag("isAsciiMode: ", ascii, "a");
        return ascii;
    }

    public boolean isLeMode() {
        return ConnectionManager.getInstance().deviceType == 44 && this.leEnabled;
    }

    /**
     * True for type 22, or for 44 with leEnabled, and false otherwise; for every type exactly one
     * of isAsciiMode and isRtuMode returns true.
     */
    public boolean isRtuMode() {
        boolean rtu;
        short type = ConnectionManager.getInstance().deviceType;
        rtu = type != 33 && (type == 22 || getInstance().isLeMode());
        TextUtil.logFlag("isRtuMode: ", rtu, "a");
        return rtu;
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public String getDeviceName() {
        // The literal is used only while deviceName is null, for example before loadPreferences
        // has run.
        return deviceName != null ? deviceName : "Bluetooth Adapter";
    }

    /**
     * Needs prefs from loadPreferences; apply() writes asynchronously, and the in-memory
     * deviceName field is not updated.
     */
    public void saveDevice(String name, String address, String uuid, int type) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("deviceNameKey", name);
        edit.putString("deviceAddressKey", address);
        edit.putString("deviceUUIDKey", uuid);
        edit.putInt("deviceTYPEKey", type);
        edit.apply();
    }
}
