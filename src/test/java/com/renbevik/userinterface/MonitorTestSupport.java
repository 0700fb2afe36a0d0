/*
 * Shared fixtures for the monitor screen tests, meant to be called in order. Call reset first,
 * since it clears the settings file and nulls the singletons. Then call wifi or bluetooth so that
 * bindService hands out a running service, then putTag to write tags in the layout the app reads.
 * Only then build activities, either directly or through graphFromTheGuide. bluetooth changes the
 * settings that reset wrote rather than replacing them, and waitFor is the polling loop for
 * results that arrive from other threads.
 */
package com.renbevik.userinterface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renbevik.Communication.Services.WiFiService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        // Static fields keep their values from one test to the next. The singletons, the monitor
        // screens' flags and the service's communicating flag are therefore put back to start
        // values here, so that a tag or connection from an earlier test cannot carry over.
        ConnectionManager.instance = null;
        MessengerHolder.instance = null;
        AppSettings.instance = null;
        MonitorActivity.lineGraph = null;
        MonitorActivity.graphicalRegIndex = -1;
        MonitorActivity.hasTags = false;
        MonitorActivity.historyFilePath = null;
        MonitorActivity.topScreenId = 2;
        MonitorActivity.skipPauseOnStop = false;
        MonitorActivity.pendingStartIds.clear();
        MonitorListActivity.initDone = false;
        com.renbevik.Communication.Services.WiFiService.communicating = false;
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppState.backFromDownload = false;
        AppState.downloadPending = false;
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        // clear() is applied before the puts in the same edit, whatever the chain order, so tags
        // and registerAmount from an earlier test are gone. commit writes at once, before the next
        // activity reads the file. 22 is the WiFi mode this method is documented for.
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
        // setupService runs onCreate. bindService for this component then hands out the binder
        // from this instance's own onBind, so the app binds to the same service the caller later
        // destroys.
        WiFiService service = Robolectric.setupService(WiFiService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WiFiService.class),
                service.onBind(new Intent(app, WiFiService.class)));
        return service;
    }

    /**
     * Turns the settings that reset wrote to Bluetooth classic (mode 33) or BLE (44), on the device
     * saved as the scan list saves it; the adapter is on and bindService hands out the service.
     */
    public static <T extends Service> T bluetooth(Class<T> type, int mode, String address) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit().putInt("ProtocolModeShort", mode)
                .putInt("classicSlaveID", 1).putInt("leSlaveID", 1).commit();
        // loadPreferences makes the AppSettings singleton take in the new mode before saveDevice
        // records the device, with type 1 for classic (33) and 2 otherwise.
        AppSettings.getInstance().loadPreferences(app);
        AppSettings.getInstance().saveDevice("PLC", address, "00001101-0000-1000-8000-00805F9B34FB", mode == 33 ? 1 : 2);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        T service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** A later launch: the guide starts the graph screen, built from the intent it started. */
    public static ActivityController<MonitorGraphActivity> graphFromTheGuide() {
        GuildActivity guide = Robolectric.buildActivity(GuildActivity.class).setup().get();
        // getNextStartedActivity takes the intent the guide started during setup, and the graph
        // screen is built from it as the system would build it.
        return Robolectric.buildActivity(MonitorGraphActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
    }

    /**
     * Runs the main looper, its clock moving on with real time so that delayed posts and cycle
     * timers come due, until done holds; fails after millis.
     */
    public static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // Checks once before waiting, so a condition that already holds costs nothing. Each round
        // advances the looper clock by 25 ms and sleeps 25 ms of real time, which lets other
        // threads, such as socket reads, move on. With millis 100, rounds start at 0, 25, 50 and
        // 75 before the assertion fails.
        boolean held = done.getAsBoolean();
        for (long waited = 0; waited < millis && !held; waited += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
            held = done.getAsBoolean();
        }
        assertTrue("timed out after " + millis + " ms", held);
    }

    /** Stores one WORD register tag at index i: a Modbus holding register, or a D register of other PLCs. */
    public static void putTag(SharedPreferences prefs, int i, int address, String label) {
        putTag(prefs, i, 1, 2, address, 2, label);
    }

    /** Stores one tag at index i as the register dialog does (a Modbus PLC reads holding registers and coils). */
    public static void putTag(SharedPreferences prefs, int i, int dataClass, int registerType, int address, int dataType, String label) {
        // Keys are prefixed per index; for example, i = 3 gives "reg3_dataClass".
        String p = "reg" + i + "_";
        // modbusRegType is 1 only for device code 40101 and 0 for any other code.
        int modbusRegType = prefs.getInt("deviceType", 0) == 40101 ? 1 : 0;
        // maxIndex and registerAmount are set from i alone, so tags must be written in order from
        // 0. Putting only index 2 makes registerAmount 3.
        prefs.edit().putInt(p + "dataClass", dataClass).putInt(p + "registerType", registerType).putInt(p + "modbusRegType", modbusRegType)
                .putInt(p + "registerAddr1", address).putInt(p + "registerAddr2", 0).putInt(p + "dataType", dataType)
                .putString(p + "label", label).putInt("maxIndex", i).putInt("registerAmount", i + 1).commit();
    }
}
