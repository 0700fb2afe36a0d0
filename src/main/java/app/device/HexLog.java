/*
 * Thin static helpers that send debug text to the Android log and turn a whole byte array into hex
 * text through DataConverter.bytesToHexAscii.
 */
package app.device;

import android.util.Log;

/**
 * Logs raw frames as hex text (toHex and format are the same function under the two names its
 * callers use).
 */
public final class HexLog {

    private static final String TAG = "HexLog";

    private HexLog() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static String toHex(byte[] bytes) {
        return new String(DataConverter.bytesToHexAscii(bytes, 0, bytes.length));
    }

    public static String format(byte[] bytes) {
        return toHex(bytes);
    }
}
