/*
 * Describes one register entry and derives its display text, machine address and resolved data
 * type for a given device type. refreshDisplay checks the address with RegisterUtils and, only
 * when it is valid, recomputes displayText, machineAddr and realDataType; the full constructor
 * runs it once. adjustMode re-derives these values for a substitute device type when mode and
 * device type disagree, then marks the value invalid.
 */
package app.model;

import android.util.Log;

import app.device.AddressConverter;
import app.device.AppState;
import app.device.DataConverter;
import app.device.DataTypeCodes;
import app.device.RegisterUtils;

import java.util.Locale;

public class RegisterValue {
    /**
     * Static counter shared by all instances; each construction takes the next id, starting at 1.
     */
    public static int nextId = 1;
    public int tagNumber = -1;
    public short realDataType;
    public byte subIndex = 0;
    public boolean enabled = true;
    public short mode = 0;
    public String label = "<NO LABEL>";
    public short displayType = 2;
    public int registerAddress = 0;
    public int id = -1;
    public int decimalPlaces = 0;
    public String displayText = null;
    public short format = 1;
    public short dataType = 2;
    public long machineAddr = 0;
    public boolean valid = true;

    public RegisterValue() {
        this.id = nextId++;
    }

    public RegisterValue(short format, short displayType, short mode, int registerAddress, byte subIndex, short dataType, String label, int tagNumber, int deviceType) {
        this();
        this.format = format;
        this.displayType = displayType;
        this.mode = mode;
        this.registerAddress = registerAddress;
        this.subIndex = subIndex;
        this.dataType = dataType;
        this.label = label;
        this.tagNumber = tagNumber;
        refreshDisplay(deviceType);
    }

    /**
     * A non-zero mode pairs with device type 40101, and mode 0 with any other type. On a mismatch
     * the entry is rendered for a substitute type and valid is forced to false even when the
     * substitute address is valid. For mode 0 the substitute is 30506 when the address is invalid
     * for 10402 but valid for 30506; otherwise it is 10402.
     */
    public void adjustMode(int deviceType) {
        if (mode != 0 && deviceType != 40101) {
            refreshDisplay(40101);
            this.valid = false;
        }
        if (mode == 0 && deviceType == 40101) {
            refreshDisplay(!RegisterUtils.isValidAddress(this, 10402) && RegisterUtils.isValidAddress(this, 30506) ? 30506 : 10402);
            this.valid = false;
        }
    }

    public void refreshDisplay(int deviceType) {
        this.valid = RegisterUtils.isValidAddress(this, deviceType);
        // When invalid, displayText, machineAddr and realDataType keep their previous values.
        if (this.valid) {
            String display;
            this.machineAddr = AddressConverter.getMachineAddr(deviceType, this.displayType, this.registerAddress, this.subIndex, this.format);
            // Works on a local copy so getDataFormat's result never overwrites the stored format.
            short format = this.format;
            String text;
            if (AppState.isModbusSeries(deviceType)) {
                // Locale.US keeps upper-casing locale-independent; registerAddress 255 shows as "0xFF".
                text = Integer.toString(registerAddress, 16).toUpperCase(Locale.US);
                display = "0x" + text;
            } else {
                // Other series show a DataTypeCodes prefix plus the address, in octal when the
                // resolved format is 3 and in decimal otherwise; format 2 appends ".subIndex".
                // Example with prefix P: address 10 in format 3 gives P12, and in format 2 with
                // subIndex 3 gives P10.3.
                format = RegisterUtils.getDataFormat(deviceType, displayType, format);
                text = DataTypeCodes.codeToName.get(displayType);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(text);
                if (format == 3) {
                    stringBuilder.append(Integer.toString(registerAddress, 8));
                } else {
                    stringBuilder.append(registerAddress);
                }
                display = stringBuilder.toString();
                if (format == 2) {
                    // subIndex prints as a signed byte, from -128 to 127.
                    text = new Byte(subIndex).toString();
                    display = display + "." + text;
                }
            }
            this.displayText = display;
            // The resolved type is stored even when it is outside 0, 2, 3 and 12; only those four
            // pass without an error log.
            short resolvedType = DataConverter.resolveDataType(deviceType, this.displayType, this.registerAddress, this.dataType, this.format);
            if (!(resolvedType == (short) 0 || resolvedType == (short) 2 || resolvedType == (short) 3 || resolvedType == (short) 12)) {
                Log.e("Acme", "setRealDataType Data Type Error!!!");
            }
            this.realDataType = resolvedType;
        }
    }
}
