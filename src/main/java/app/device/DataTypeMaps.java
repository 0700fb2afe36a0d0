/*
 * Inverse lookup tables between seven data type names and their short codes. The codes are not
 * contiguous (0, 2, 3, 12, 16, 18, 19), and an int key passed to dataTypeNameByCode finds nothing.
 */
package app.device;

import java.util.HashMap;

public final class DataTypeMaps {

	public static final HashMap<String, Short> dataTypeCodeByName = new HashMap<String, Short>() {{
		put("BOOL", (short) 0);
		put("WORD", (short) 2);
		put("DWORD", (short) 3);
		put("REAL", (short) 12);
		put("COUNTER", (short) 18);
		put("TIMER", (short) 19);
		put("STEP", (short) 16);
	}};
	
	public static final HashMap<Short, String> dataTypeNameByCode = new HashMap<Short, String>() {{
		put((short) 0, "BOOL");
		put((short) 2, "WORD");
		put((short) 3, "DWORD");
		put((short) 12, "REAL");
		put((short) 18, "COUNTER");
		put((short) 19, "TIMER");
		put((short) 16, "STEP");
	}};
}
