/*
 * Checks AddressConverter.getMachineAddr for several device codes, RegisterValue's display name,
 * machine address and data type, and RegisterUtils.formatValue. A machine address of 0 is what the
 * converter returns for an element, index or bit it rejects. Robolectric runs the class because
 * formatValue and its true and false texts need an Android Context.
 */
package app.device;

import static org.junit.Assert.*;

import app.model.RegisterValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressConverterTest {

    private static long addr(int device, int type, int index, int bit, int regType) {
        // Narrows the int arguments to the short and byte types getMachineAddr takes; the order is
        // device code, element type, index, bit, register type.
        return AddressConverter.getMachineAddr(device, (short) type, index, (byte) bit, (short) regType);
    }

    @Test
    public void ahAddresses() {
        assertEquals(100, addr(10402, 1, 100, 0, 0));                       // M100 coil
        // Bit access packs index and bit as index * 16 + bit, so D10.3 adds 163 to the base.
        assertEquals(0x10000000L + 10 * 16 + 3, addr(10402, 2, 10, 3, 0));   // D10.3 bit
        assertEquals(0x6000 + 5 * 16 + 1, addr(10402, 4, 5, 1, 0));          // X5.1 bit
        assertEquals(100, addr(10402, 2, 100, 0, 1));                       // D100 register
        assertEquals(0x20000000L + 40000, addr(10402, 2, 40000, 0, 1));     // D40000 register
        assertEquals(0xFC00 + 63, addr(10402, 11, 63, 0, 1));              // HC63 register
        // Register type 11 accepts indices up to 63 here, so 64 yields 0.
        assertEquals(0, addr(10402, 11, 64, 0, 1));                         // HC64 does not exist
        // 16 is past the last bit of a 16-bit word, so the address is rejected.
        assertEquals(0, addr(10402, 2, 10, 16, 0));                         // bit out of range
    }

    @Test
    public void asAddresses() {
        assertEquals(0x10000000L + 2 * 16 + 15, addr(23005, 2, 2, 15, 0));  // D2.15 bit
        // The same index 29999 is accepted as a register below, but 30000 is rejected for bit
        // access.
        assertEquals(0, addr(23005, 2, 30000, 0, 0));                       // beyond D29999
        assertEquals(29999, addr(23005, 2, 29999, 0, 1));                   // D29999 register
        assertEquals(0xFE00 + 14, addr(23005, 12, 14, 0, 1));              // E14 register
        assertEquals(0, addr(23005, 12, 15, 0, 1));
    }

    @Test
    public void dvpAndModbusAddresses() {
        assertEquals(0x800 + 100, addr(30101, 1, 100, 0, 0));               // M100
        // Indices from 1536 up map from another base: 2000 - 1536 = 464, giving 0xB000 + 464.
        assertEquals(0xB000 + 2000 - 1536, addr(30101, 1, 2000, 0, 0));     // M2000 upper range
        assertEquals(0x1000 + 10, addr(30101, 2, 10, 0, 1));                // D10
        // The same split for D: 5000 - 4096 = 904, giving 0x9000 + 904.
        assertEquals(0x9000 + 5000 - 4096, addr(30101, 2, 5000, 0, 1));     // D5000 upper range
        // X is numbered in octal, so index 8 is written X10 and maps to 0x400 + 8.
        assertEquals(0x400 + 8, addr(30101, 4, 8, 0, 0));                   // X10 (octal)
        assertEquals(0x1000 + 1028, addr(30101, 12, 0, 0, 1));              // E0 = D1028
        assertEquals(0x1000 + 1182 + 4, addr(30101, 12, 3, 0, 1));          // E3 = D1186
        assertEquals(0x1000 + 1029, addr(30101, 13, 0, 0, 1));              // F0 = D1029
        // D12000 falls in neither range, so 0 comes back.
        assertEquals(0, addr(30101, 2, 12000, 0, 1));
        // For 40101 the index passes through unchanged.
        assertEquals(1234, addr(40101, 2, 1234, 0, 1));                     // Modbus: unchanged
    }

    @Test
    public void registerShowsItsNameAndMachineAddressForTheDevice() {
        // format 1 register / 0 coil, displayType (DataTypeCodes), mode, register address, bit, data type
        RegisterValue dvpX = new RegisterValue((short) 0, (short) 4, (short) 0, 8, (byte) 0, (short) 0, "x", 0, 30101);
        // The display name shows X's index in octal, matching the X10 above.
        assertEquals("X10", dvpX.displayText);
        assertEquals(0x408, dvpX.machineAddr);
        RegisterValue ahBit = new RegisterValue((short) 0, (short) 2, (short) 0, 10, (byte) 3, (short) 0, "d", 1, 10402);
        assertEquals("D10.3", ahBit.displayText);
        assertEquals(0, ahBit.realDataType);
        RegisterValue dvpC = new RegisterValue((short) 1, (short) 10, (short) 0, 235, (byte) 0, (short) 2, "c", 2, 30101);
        assertEquals("C235", dvpC.displayText);
        assertEquals(3, dvpC.realDataType);
        RegisterValue modbus = new RegisterValue((short) 1, (short) 2, (short) 3, 255, (byte) 0, (short) 2, "m", 3, 40101);
        // For 40101 the display name is the address in hex, 255 giving 0xFF.
        assertEquals("0xFF", modbus.displayText);
        assertEquals(255, modbus.machineAddr);
    }

    @Test
    public void valuesAreFormattedByDataClassAndFormat() {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // Format 0 renders 1.0 and 0.0 as the true and false texts instead of numbers.
        assertEquals(c.getString(com.renbevik.smartviewer.R.string.bool_true), RegisterUtils.formatValue(c, 1.0, (short) 0, (short) 0));
        assertEquals(c.getString(com.renbevik.smartviewer.R.string.bool_false), RegisterUtils.formatValue(c, 0.0, (short) 0, (short) 0));
        // Format 1 with 3 rounds to three decimals and groups thousands: 1234.5678 becomes
        // 1,234.568.
        assertEquals("1,234.568", RegisterUtils.formatValue(c, 1234.5678, (short) 1, (short) 3));
        // With 1, 12345 is shown as 12345.0, without grouping.
        assertEquals("12345.0", RegisterUtils.formatValue(c, 12345, (short) 1, (short) 1));
        // Format 7 yields the current_value text whatever the number.
        assertEquals(c.getString(com.renbevik.smartviewer.R.string.current_value), RegisterUtils.formatValue(c, 5, (short) 7, (short) 1));
    }
}
