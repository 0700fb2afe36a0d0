/*
 * Checks DeviceAdapters' static validators for the WiFi settings fields against values just inside
 * and just outside their ranges.
 */
package device.catalog;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdaptersTest {

    @Test
    public void settingsFieldsAreValidatedByRange() {
        assertTrue(DeviceAdapters.isValidIpAddress("127.0.0.1"));
        assertFalse(DeviceAdapters.isValidIpAddress("256.0.0.1"));
        // Every octet is in range, yet this address is refused, so a last octet of 0 is rejected.
        // The next two checks show that exactly four parts are needed.
        assertFalse(DeviceAdapters.isValidIpAddress("10.0.0.0"));
        assertFalse(DeviceAdapters.isValidIpAddress("10.0.0"));
        assertFalse(DeviceAdapters.isValidIpAddress("10.0.0.1.5"));
        assertTrue(DeviceAdapters.isValidPort("65535"));
        assertFalse(DeviceAdapters.isValidPort("65536"));
        assertFalse(DeviceAdapters.isValidPort(""));
        assertTrue(DeviceAdapters.isValidUnitId("255"));
        assertFalse(DeviceAdapters.isValidUnitId("-1"));
    }
}
