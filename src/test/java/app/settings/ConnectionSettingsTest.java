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

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
    }

    @Test
    public void loadKeepsDefaultsForMissingKeysAndReadsStoredOnes() {
        ConnectionSettings empty = ConnectionSettings.load(prefs());
        assertEquals("192.168.1.1", empty.connection.address);
        assertEquals(502, empty.connection.port);
        assertEquals(10402, empty.device.deviceType);
        assertEquals(1, empty.update.interval);

        prefs().edit().putString("ip", "127.0.0.1").putInt("port", 1502).putInt("slaveID", 7)
                .putInt("leSlaveID", 3).putInt("deviceType", 30101).putInt("updateInterval", 4)
                .putInt("modifiedState", 2).commit();
        ConnectionSettings cs = ConnectionSettings.load(prefs());
        assertEquals("127.0.0.1", cs.connection.address);
        assertEquals(1502, cs.connection.port);
        assertEquals(7, cs.connection.slaveId);
        assertEquals(3, cs.connection.leSlaveId);
        assertEquals(30101, cs.device.deviceType);
        // The series and model code are derived from the stored device code (DVP ES).
        assertEquals(3, cs.device.protocolCode);
        assertEquals(301, cs.device.variantCode);
        assertEquals(4, cs.update.interval);
        assertEquals(2, cs.modified.state);
    }

    @Test
    public void compareRanksConnectionChangesOverInterval() {
        ConnectionSettings saved = new ConnectionSettings();
        ConnectionSettings edited = new ConnectionSettings();
        assertEquals(0, saved.compareSettings(edited));
        edited.update.interval = 3;
        assertEquals(2, saved.compareSettings(edited));
        edited.connection.port = 1502;
        assertEquals(4, saved.compareSettings(edited));
        edited = new ConnectionSettings();
        edited.device.deviceType = 30101;
        assertEquals(4, saved.compareSettings(edited));
    }

    @Test
    public void plcSettingsArePersistedUnderTheKeysTheDownloadScreenReads() {
        new PlcSettings().savePlcSettings(true, false, true, true, "1234", RuntimeEnvironment.getApplication());
        assertTrue(prefs().getBoolean("checkStopPLC", false));
        assertFalse(prefs().getBoolean("checkRecoverPLCState", true));
        assertTrue(prefs().getBoolean("checkboxSetPLCID", false));
        assertTrue(prefs().getBoolean("checkboxPLCPassword", false));
        assertEquals("1234", prefs().getString("editTextPassword", null));
    }
}
