/*
 * Checks ConnectionSettings.load, which reads the preferences file and fills device.serialCode and
 * device.variantCode from the stored device code by table lookup, and compareSettings, which ranks
 * how far an edited copy differs from the saved one. The preferences file persists between loads,
 * so each put is read by the next load.
 */
package app.settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {

    /**
     * The same file name the app uses, so load reads what the test puts here.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
    }

    @Test
    public void loadDerivesTheSeriesAndModelFromTheStoredDeviceCode() {
        prefs().edit().putInt("deviceType", 30101).commit();
        ConnectionSettings cs = ConnectionSettings.load(prefs());
        // DVP ES
        assertEquals(3, cs.device.serialCode);
        assertEquals(301, cs.device.variantCode);
        // A code the table lacks (a newer model, say from a profile) is no known series, not DVP ES.
        prefs().edit().putInt("deviceType", 30599).commit();
        cs = ConnectionSettings.load(prefs());
        // An unknown device code sets both codes to 0 rather than to the nearest known series.
        assertEquals(0, cs.device.serialCode);
        assertEquals(0, cs.device.variantCode);
    }

    @Test
    public void compareRanksConnectionChangesOverInterval() {
        ConnectionSettings saved = new ConnectionSettings();
        ConnectionSettings edited = new ConnectionSettings();
        // Two fresh objects compare as 0.
        assertEquals(0, saved.compareSettings(edited));
        edited.update.interval = 3;
        // An interval change alone ranks 2.
        assertEquals(2, saved.compareSettings(edited));
        edited.connection.port = 1502;
        // With the port changed as well the result is 4, and a device type change alone also gives
        // 4, so connection and device changes outrank the interval.
        assertEquals(4, saved.compareSettings(edited));
        edited = new ConnectionSettings();
        edited.device.deviceType = 30101;
        assertEquals(4, saved.compareSettings(edited));
    }

}
