/*
 * Pins the static helpers of DataConverter with fixed inputs: how a register's data type code is
 * picked from series code, device, address, stored type and the last flag, how hex text, byte
 * pairs and 32-bit words convert, and the accepted range of each value type. Every call is
 * stateless, so the three tests run in any order.
 */
package app.device;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataConverterTest {

    @Test
    public void dataTypeFollowsSeriesDeviceAndAddress() {
        // DVP (30101): C below 200 is WORD, from 200 DWORD; T is WORD; D keeps the stored type.
        assertEquals(2, DataConverter.resolveDataType(30101, (short) 10, 199, (short) 12, (short) 1));
        assertEquals(3, DataConverter.resolveDataType(30101, (short) 10, 200, (short) 12, (short) 1));
        // Device 9 returns 2 although 12 is stored, while device 2 on the next line returns the
        // stored 12 unchanged.
        assertEquals(2, DataConverter.resolveDataType(30101, (short) 9, 5, (short) 12, (short) 1));
        assertEquals(12, DataConverter.resolveDataType(30101, (short) 2, 5, (short) 12, (short) 1));
        // AH (10402) and AS (23005): C, S, T are WORD, HC is DWORD, D keeps the stored type.
        assertEquals(2, DataConverter.resolveDataType(10402, (short) 8, 0, (short) 3, (short) 1));
        // Device 11 returns 3 although the stored type is 2, so it overrides the stored type
        // rather than keeping it.
        assertEquals(3, DataConverter.resolveDataType(23005, (short) 11, 0, (short) 2, (short) 1));
        assertEquals(3, DataConverter.resolveDataType(23005, (short) 2, 0, (short) 3, (short) 1));
        // Modbus registers keep the stored type; a coil is BOOL on every series.
        assertEquals(12, DataConverter.resolveDataType(40101, (short) 2, 0, (short) 12, (short) 1));
        // A last argument of 0 gives 0 on both series shown, whatever the device or stored type.
        assertEquals(0, DataConverter.resolveDataType(10402, (short) 2, 0, (short) 12, (short) 0));
        assertEquals(0, DataConverter.resolveDataType(30101, (short) 1, 0, (short) 2, (short) 0));
    }

    @Test
    public void hexAndWordConversions() {
        short[] word = {0x12, 0x34};
        // With true the first entry is the high byte, giving 0x1234; with false the order flips to
        // 0x3412.
        assertEquals(0x1234, DataConverter.hexBytesToLong(word, 0, 2, true));
        assertEquals(0x3412, DataConverter.hexBytesToLong(word, 0, 2, false));
        // Characters '1' and 'A' read as hex 1A, which is 16 + 10 = 26.
        assertEquals(26, DataConverter.hexToInt(new short[] {'1', 'A'}, 0, 2));
        // Asking for five characters from a one-element array gives -1 rather than an exception.
        assertEquals(-1, DataConverter.hexToInt(new short[] {'1'}, 0, 5));
        // With a count of 2 only the low 16 bits survive: 0x10102 keeps 0x0102, split high byte
        // first into 1 and 2.
        assertEquals(Arrays.asList((short) 1, (short) 2), DataConverter.longToHexBytes(0x10102, 2));
        // Each byte becomes two upper-case hex characters, 0x3F to "3F" and 0xAB to "AB"; the next
        // assertion decodes them back to the same bytes, including the negative 0xAB.
        byte[] ascii = DataConverter.bytesToHexAscii(new byte[] {0x3F, (byte) 0xAB}, 0, 2);
        assertEquals("3FAB", new String(ascii));
        assertArrayEquals(new byte[] {0x3F, (byte) 0xAB}, DataConverter.hexBytesToBytes(ascii));
        // The word is read as IEEE 754 single-precision bits, and 0x3F800000 is exactly 1.0.
        assertEquals(1.0f, DataConverter.doubleWordToFloat(0x3F800000L), 0f);
    }

    @Test
    public void valueRangesOfEachDataType() {
        // WORD is the signed 16-bit range: -32768 is in, and 32768 is one past 32767.
        assertTrue(DataConverter.isValidWordValue(-32768));
        assertFalse(DataConverter.isValidWordValue(32768));
        // DWORD is the signed 32-bit range checked on a double, so -2147483649, one below the
        // minimum, fails.
        assertTrue(DataConverter.isValidDWordValue(2147483647d));
        assertFalse(DataConverter.isValidDWordValue(-2147483649d));
        // Zero and ordinary negatives pass; 1e-40 lies below the smallest normal float (about
        // 1.18e-38) and is refused, as is 1e39, above the float maximum (about 3.4e38).
        assertTrue(DataConverter.isValidFloatValue(0));
        assertTrue(DataConverter.isValidFloatValue(-1.5));
        assertFalse(DataConverter.isValidFloatValue(1e-40));
        assertFalse(DataConverter.isValidFloatValue(1e39));
    }
}
