/*
 * Checks AppSettings.loadPreferences: defaults from an empty preferences file, then a stored
 * device code turned into deviceType and deviceSeries, alongside the stored protocol mode and
 * device name.
 */
package app.settings;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void loadTurnsTheStoredDeviceCodeIntoTypeCodeAndSeries() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings();
        settings.loadPreferences(context);
        // Nothing stored yet gives deviceType 0 and protocolMode 11.
        assertEquals(0, settings.deviceType);
        assertEquals(11, settings.protocolMode);

        context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit()
                .putInt("deviceType", 10101).putInt("ProtocolModeShort", 22).putString("deviceNameKey", "IFD9506").commit();
        // Loading again into the same object replaces the earlier values: code 10101 becomes
        // deviceType 0xE006 and series 1, not the raw code.
        settings.loadPreferences(context);
        assertEquals(0xE006, settings.deviceType);
        assertEquals(1, settings.deviceSeries);
        assertEquals(22, settings.protocolMode);
        assertEquals("IFD9506", settings.getDeviceName());
    }
}
