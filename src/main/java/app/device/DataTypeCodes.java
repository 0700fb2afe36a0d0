/*
 * Two fixed lookup tables map fourteen device code names, from a single space up to "F", onto the
 * codes 0x00 to 0x0D and back. Each table is filled by an instance-initializer block on an
 * anonymous HashMap subclass when the class loads.
 */
package app.device;

import java.util.HashMap;

/**
 * Maps device code names to their numeric codes and back.
 */
public final class DataTypeCodes {
    /**
     * get returns null for a name that is not listed, and unboxing that null into a short throws
     * NullPointerException.
     */
    public static final HashMap<String, Short> nameToCode = new HashMap<String, Short>() {
        {
            put(" ", (short) 0x00);
            put("M", (short) 0x01);
            put("D", (short) 0x02);
            put("L", (short) 0x03);
            put("X", (short) 0x04);
            put("Y", (short) 0x05);
            put("SM", (short) 0x06);
            put("SR", (short) 0x07);
            put("S", (short) 0x08);
            put("T", (short) 0x09);
            put("C", (short) 0x0A);
            put("HC", (short) 0x0B);
            put("E", (short) 0x0C);
            put("F", (short) 0x0D);
        }
    };

    /**
     * Holds the same fourteen pairs reversed, so any edit to one map needs the matching edit here
     * for each code to read back to its name.
     */
    public static final HashMap<Short, String> codeToName = new HashMap<Short, String>() {
        {
            put((short) 0x00, " ");
            put((short) 0x01, "M");
            put((short) 0x02, "D");
            put((short) 0x03, "L");
            put((short) 0x04, "X");
            put((short) 0x05, "Y");
            put((short) 0x06, "SM");
            put((short) 0x07, "SR");
            put((short) 0x08, "S");
            put((short) 0x09, "T");
            put((short) 0x0A, "C");
            put((short) 0x0B, "HC");
            put((short) 0x0C, "E");
            put((short) 0x0D, "F");
        }
    };
}
