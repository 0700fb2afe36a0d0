package com.renbevik.userinterface;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renbevik.Communication.Services.WiFiService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.robolectric.RuntimeEnvironment;

import app.command.ConnectionManager;
import app.command.devicetype.MessengerHolder;
import app.device.AppState;
import app.history.MonitorActivity;
import app.settings.AppSettings;

/** Clean static state and the app's settings for the monitor screen tests. */
public final class MonitorTestSupport {
    private MonitorTestSupport() {
    }

    /** Settings of a Modbus PLC on WiFi at 127.0.0.1:port, past the first launch. */
    public static SharedPreferences reset(int port) {
        return reset(port, 40101);
    }

    /** Settings of a PLC of the given device code on WiFi at 127.0.0.1:port, past the first launch. */
    public static SharedPreferences reset(int port, int deviceCode) {
        ConnectionManager.instance = null;
        MessengerHolder.instance = null;
        AppSettings.instance = null;
        MonitorActivity.lineGraph = null;
        MonitorActivity.graphicalRegIndex = -1;
        MonitorActivity.hasTags = false;
        MonitorActivity.historyFilePath = null;
        MonitorActivity.settingsRequestCode = 2;
        MonitorActivity.skipPauseOnStop = false;
        MonitorActivity.pendingRemoveIds.clear();
        MonitorListActivity.initDone = false;
        com.renbevik.Communication.Services.WiFiService.communicating = false;
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppState.backFromDownload = false;
        AppState.downloadPending = false;
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        prefs.edit().clear().putBoolean("HasLaunch", true).putInt("ProtocolModeShort", 22)
                .putString("ip", "127.0.0.1").putInt("port", port).putInt("slaveID", 1)
                .putInt("deviceType", deviceCode).putInt("updateInterval", 0).commit();
        return prefs;
    }

    /** Sets the WiFi state and lets bindService hand out a running WiFiService. */
    public static WiFiService wifi(boolean connected) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        WiFiService service = Robolectric.setupService(WiFiService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WiFiService.class),
                service.onBind(new Intent(app, WiFiService.class)));
        return service;
    }

    /** Stores one WORD register tag at index i: a Modbus holding register, or a D register of other PLCs. */
    public static void putTag(SharedPreferences prefs, int i, int address, String label) {
        String p = "reg" + i + "_";
        int modbusRegType = prefs.getInt("deviceType", 0) == 40101 ? 1 : 0;
        prefs.edit().putInt(p + "dataClass", 1).putInt(p + "registerType", 2).putInt(p + "modbusRegType", modbusRegType)
                .putInt(p + "registerAddr1", address).putInt(p + "registerAddr2", 0).putInt(p + "dataType", 2)
                .putString(p + "label", label).putInt("maxIndex", i).putInt("registerAmount", i + 1).commit();
    }
}
