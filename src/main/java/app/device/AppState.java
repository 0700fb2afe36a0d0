package app.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Holds only static state and helpers, such as shared flags and the MTU.
 */
public abstract class AppState {

    /**
     * Checks whether the application is launched for the first time
     *
     * @return true if it's first launch, false if not
     */
    public static boolean isFirstLaunch(Context context) {
        Log.d("s", "firstAPLaunch");
        SharedPreferences preference = context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        String key = "HasLaunch";
        if (!preference.contains(key)) {
            Log.d("s", "!preference.contains(key)");
            return true;
        }
        Log.d("s", "preference.contains(key)");
        // A stored true means the app has launched before. A missing key also counts as a first
        // launch.
        return !preference.getBoolean(key, true);
    }

    /**
     * Get value of a bit in a int
     *
     * @param value the int value
     * @param position the position of the bit
     * @return true if the bit is set, false if not
     */
    public static boolean getBitValue(int value, int position) {
        Log.d("s", "getBooleanValue");
        // Value 6 at position 1 shifts to 3, which is odd, so the result is true. For negative
        // values % gives -1, which is still nonzero. Shift distances use only the low five bits,
        // so position 33 acts as position 1.
        return (value>>position)%2 != 0;
    }

    /**
     * Get device's maximum transmission unit
     *
     * @return the MTU
     */
    public static int getMtu() {
        Log.d("s", "getMtu: "+mtu);
        return mtu;
    }

    public static boolean isModbusSeries(int deviceCode) {
        Log.d("s", "isModbusSeries");
        // 40101 is the only device code treated as Modbus.
        if (deviceCode == 40101) return true;
        return false;
    }

    public static boolean isDvpSeries(int deviceCode) {
        Log.d("s", "isDVPSeries");
        if (new DeviceSpec(deviceCode, false).series == 3) return true;
        return false;
    }


    /**
     * Get the state if there's any tag registers.
     *
     * @param context The application context.
     *
     * @return true if there's any registers, false if not
     */
    public static boolean hasTags(final Context context) {
        Log.d("s", "hasTag");
        SharedPreferences preference = context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        String key = "registerAmount";
        if ((!preference.contains(key))) {
            Log.d("s", "!preference.contains(key)");
            return false;
        }

        int size = preference.getInt(key, -1);

        // A zero or negative count both give false.
        if (size > 0) {
            Log.d("s", "size > 0");
            return true;
        }
        Log.d("s", "size < 0");
        return false;
    }


    /**
     * Resets the modifiedState
     *
     * @param context The application context.
     * @param forceReset forcefully sets the value to 0
     *
     * @return true if succeed, false if not
     */
    public static boolean resetModifiedState(final Context context, boolean forceReset) {
        Log.d("s", "resetModifiedState");
        SharedPreferences preference = context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        String key = "modifiedState";

        // With forceReset, 0 is written even if the key was never stored.
        if (!preference.contains(key) && !forceReset) {
            Log.d("s", "!preference.contains(key) && !force");
            return false;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(key, 0);
        // apply writes asynchronously, so returning true does not confirm the value reached
        // storage.
        editor.apply();
        return true;
    }

    public static int getTimeInMs(int option) {
        Log.d("s", "timeInMS");
        if (option < 6) {
            // Options 0 to 5 give 500 to 3000 ms in 500 ms steps. From 6 on the step is 5000 ms,
            // so 6 gives 5000 and 7 gives 10000.
            return 500*(option+1);
        } else {
            return (option-5)*5000;

        }
    }

    public static boolean modeFlag = false;
    public static boolean optionFlag = false;
    public static boolean controlFlag = false;
    public static boolean stateFlag = false;
    public static boolean statusFlag = false;
    public static int mtu = 0;

    // One-shot flags shared by the screens, services and message handlers; each reader clears
    // the flag it consumes.
    public static boolean skipStartOnBind = false;
    public static boolean pauseStartOnBind = false;
    public static boolean backFromDownload = false;
    public static boolean downloadPending = false;
    public static boolean ignoreNextDisconnect = false;
    public static boolean disconnectPending = false;
    public static boolean refreshRequested = false;
    public static boolean networkSettingsChanged = false;
    public static boolean protocolSettingsChanged = false;

    /**
     * Tells the monitor screen that is started next not to start monitoring again when its
     * service binds.
     */
    public static void setSkipReload(Activity activity, boolean skip) {
        Log.d("s", "setSkipReload: " + skip);
        skipStartOnBind = skip;
    }

    /**
     * The monitor runs in graph mode unless the list screen opened this activity for a result.
     */
    public static boolean isGraphMode(Activity activity) {
        ComponentName caller = activity.getCallingActivity();
        return caller == null || !caller.getClassName().endsWith("MonitorListActivity");
    }
}
