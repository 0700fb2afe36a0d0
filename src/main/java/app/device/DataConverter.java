package app.device;

import android.util.Log;

import common.util.TextUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Deal with data type processing.
 */
public class DataConverter {

    /**
     * fun: getDataType
     *
     * @param pCtrlType device type id
     * @param dvpType   sr.dvpDataClass
     * @param machAddr  sr.machineAddr
     * @param defaultType value returned when no rule applies
     * @param dataClass sr.dataClass (1: register)
     * @return short
     */
    public static final short resolveDataType(final int pCtrlType, short dvpType, int machAddr, short defaultType,
                                              short dataClass) {
        Log.d("h", "getRealDataType");
        short rtnValue = defaultType; // real data type
        Log.d("h", "getDataType");

        // Only registers (dataClass 1) get a non-zero type; every other dataClass is coil type 0.
        // For series 3, dvpType 10 gives 2 below machine address 200 and 3 from 200 up, and
        // dvpType 9 gives 2. For series 1 and 2, dvpTypes 8, 9 and 10 give 2 and 11 gives 3.
        // Register dvpTypes without a rule keep defaultType. Series 4 (Modbus) registers keep
        // defaultType too; any other series always gives 2 for registers.
        DeviceSpec plcCtrl = new DeviceSpec(pCtrlType, false);
        boolean isRegister = dataClass == 1;
        switch (plcCtrl.series) {
            case 3:
                Log.d("h", "DVP_SERIES");
                if (isRegister) {
                    Log.d("h", "isRegister");
                    if (dvpType == 10) { // code name: C
                        if (machAddr < 200) // dvp machine address less than 200
                            rtnValue = 2; // data type 2
                        else
                            rtnValue = 3; // data type 3
                    } else if (dvpType == 9) { // code name: T
                        rtnValue = 2; // data type 2
                    }
                } else { // not register
                    Log.d("h", "coil");
                    rtnValue = 0; // data type 0, coil type
                }
                break;
            case 1:
            case 2:
                TextUtil.logBuilderInt(TextUtil.messageBuilder("Series: "), plcCtrl.series, "h");
                if (isRegister) {
                    Log.d("h", "isRegister");
                    if ((dvpType == 10) ||  // C
                            (dvpType == 8) ||  // S
                            (dvpType == 9) // T
                            )
                        rtnValue = 2; // data type 2
                    else if (dvpType == 11) // HC
                        rtnValue = 3; // data type 3
                } else { // not register
                    Log.d("h", "coil");
                    rtnValue = 0; // data type 0
                }
                break;
            default:
                Log.d("h", "MODBUS_DEVICE");
                if (isRegister) {
                    Log.d("h", "isRegister");
                    if (plcCtrl.series != 4)
                        rtnValue = 2; // data type 2
                } else {
                    Log.d("h", "coil");
                    rtnValue = 0; // data type 0

                }
                break;
        }

        // Only 0, 2, 3 and 12 are expected. Any other value is logged but still returned, which
        // can happen when defaultType passes through unchanged.
        if ((rtnValue != 0) && (rtnValue != 2) && (rtnValue != 3) && (rtnValue != 12)) {
            Log.e("h", "getDataType Data Type Error!!!");
        }
        return rtnValue;
    }

    /**
     * fun: int:converts hexadecimal to int value
     *
     * @param hexByte: byte array data
     * @param offset:  byte number to start
     * @param len:     number of hex digits
     * @return long
     */
    public static long hexToInt(short[] hexByte, int offset, int len) {
        int value = 0;
        int num = 0;

        // Reads uppercase ASCII hex digits; any other character counts as 0. Example: {'1','A'},
        // len 2 gives 1*16 + 10 = 26. A null array or a len outside 0..4 returns -1, and len 0
        // returns 0. Four digits reach at most 65535, so the int cannot overflow.
        if ((len >= 0) && (len <= 4) && (hexByte != null)) {
            for (int idx = 0; idx < len; idx++) {
                if ((hexByte[offset + idx] >= 0x30) && (hexByte[offset + idx] <= 0x39)) {
                    num = hexByte[offset + idx] - 0x30;
                } else if ((hexByte[offset + idx] >= 0x41) && (hexByte[offset + idx] <= 0x46)) {
                    num = hexByte[offset + idx] - 0x37;
                } else {
                    num = 0;
                }
                value += num * Math.pow(16, len - (idx + 1));
            }
        } else {
            Log.e("h", "invalid input");
            value = -1;
        }
        return value;
    }

    /**
     * Ascii hex to hex
     * @param filterByte
     * @return byte[]
     */
    public static byte[] hexBytesToBytes(final byte[] filterByte) {
        // Each pair of ASCII hex characters becomes one byte, so "3F" gives 0x3F. An odd trailing
        // character is ignored. Any character from 'A' upward is treated as a letter digit.
        final int actualSize = filterByte.length / 2;
        final byte[] actualByte = new byte[actualSize];

        byte previous;
        byte next;
        byte tmp;

        for (int byteIdx = 0; byteIdx < actualSize; byteIdx++) {
            tmp = 0;

            previous = filterByte[byteIdx * 2];
            next = filterByte[byteIdx * 2 + 1];

            if (previous >= 'A') {
                tmp = (byte) (previous - 'A' + 10);
            } else {
                tmp = (byte) (previous - '0');
            }

            tmp *= 16;

            if (next >= 'A') {
                tmp += (byte) (next - 'A' + 10);
            } else {
                tmp += (byte) (next - '0');
            }

            actualByte[byteIdx] = tmp;
        }

        return actualByte;
    }

    /**
     * Hex to ascii hex
     * @param filterByte
     * @return byte[]
     */
    public static byte[] bytesToHexAscii(final byte[] filterByte, int begin, int end) {
        Log.d("h", "convertHexToAscii");
        // Writes two ASCII hex characters for each byte in [begin, end), so 0x3F gives '3','F'. A
        // negative byte sign-extends when cast to char, but byteToAsciiHex keeps only the low 8
        // bits.
        byte[] asciiByte = new byte[(end - begin) * 2];

        char fb;
        char[] tmp;
        int idx = 0;

        for (int byteIdx = begin; byteIdx < end; byteIdx++) {
            fb = (char) filterByte[byteIdx];
            tmp = byteToAsciiHex(fb);

            asciiByte[idx] = (byte)tmp[0];
            asciiByte[++idx] = (byte)tmp[1];
            ++idx;
        }

        return asciiByte;
    }

    /**
     * fun: converts doublewordvalue to float value
     *
     * @param doubleWordValue:the data is a doubleword
     * @return float
     */
    public static float doubleWordToFloat(Long doubleWordValue) {
        Log.d("h", "doubleWordToFloat");
        // Reinterprets the low 32 bits as an IEEE 754 float in big-endian order: 0x3F800000 gives
        // 1.0f. A null Long throws on unboxing.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{
                (byte) (doubleWordValue >>> 24),
                (byte) (doubleWordValue >>> 16),
                (byte) (doubleWordValue >>> 8),
                (byte) (doubleWordValue >>> 0)});
        return byteBuffer.getFloat();
    }

    /**
     * fun: hexByteToLong
     *
     * @param hexByte:  byte array data
     * @param len:      the array size
     * @param swap : value of data in device
     * @return long
     */
    public static long hexBytesToLong(short[] hexByte, int offset, int len, boolean swap) {
        Log.d("h", "hexByteToLong");
        long value = 0;
        long num;

        if (len > 4) {
            // attention
            Log.e("h", "HexByteToLong Exception");
        }

        // With swap, the first entry is the most significant; without it, the first entry is the
        // least significant. Example: {0x12, 0x34} gives 0x1234 with swap and 0x3412 without. A
        // len over 4 is only logged.
        for (int idx = 0; idx < len; idx++) {
            if (swap) {
                num = (long) Math.pow(256, len - (idx + 1));
            } else {
                num = (long) Math.pow(256, idx);
            }

            value += hexByte[offset + idx] * num;
        }
        return value;
    }

    /**
     * fun: convertHexToAscii
     *
     * @param inChar:hex char
     * @return char[]
     */
    public static char[] byteToAsciiHex(char inChar) {
        Log.d("h", "hexToAscii");
        char hitChar = 0;
        char[] asciiChar = new char[2];

        // Only the low byte of inChar is used, and letters come out uppercase: 0xAB gives 'A','B'.
        hitChar = (char) (inChar & 0x00F0);
        hitChar = (char) (hitChar >> 4);
        if (hitChar <= 0x09) {
            asciiChar[0] = (char) (hitChar + 0x30);
        } else {
            hitChar -= 0x0A;
            asciiChar[0] = (char) (hitChar + 0x41);
        }

        hitChar = (char) (inChar & 0x000F);
        if (hitChar <= 0x09) {
            asciiChar[1] = (char) (hitChar + 0x30);
        } else {
            hitChar -= 0x0A;
            asciiChar[1] = (char) (hitChar + 0x41);
        }

        return asciiChar;
    }

    /**
     * fun: isValidDWordValue
     *
     * @param value: double data
     * @return boolean
     */
    public static boolean isValidDWordValue(double value) {
        Log.d("h", "isValidDWordValue");
        boolean flag;
        double DECIMAL;
        DECIMAL = Integer.MAX_VALUE;
        // Inclusive signed 32-bit range, -2147483648..2147483647.
        flag = value >= -DECIMAL - 1 && value <= DECIMAL;
        return flag;
    }

    /**
     * fun: isValidFloatValue
     *
     * @param value: double data
     * @return boolean
     */
    public static boolean isValidFloatValue(double value) {
        Log.d("h", "isValidFloatValue");
        boolean flag = false;
        double DECIMAL;
        // Accepts zero, and magnitudes from the FloatLimits normal minimum to the maximum on
        // either side. Smaller magnitudes are rejected. NaN fails every comparison and returns
        // false.
        if (value > 0) {
            Log.d("h", "num > 0");
            DECIMAL = FloatLimits.MIN_NORMAL_FLOAT;
            if (value >= DECIMAL && value <= FloatLimits.MAX_FLOAT) {
                flag = true;
            }
        } else if (value == 0) {
            Log.d("h", "num = 0");
            flag = true;
        } else {
            Log.d("h", "num < 0");
            DECIMAL = FloatLimits.NEG_MAX_FLOAT;
            if (value >= DECIMAL && value <= FloatLimits.NEG_MIN_NORMAL_FLOAT) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * fun: isValidWordValue
     * @param value: integer data
     * @return boolean
     */
    public static boolean isValidWordValue(Integer value) {
        Log.d("h", "isValidWordValue");
        boolean flag;
        double DECIMAL;
        DECIMAL = Short.MAX_VALUE;
        // Inclusive signed 16-bit range, -32768..32767. A null Integer throws on unboxing.
        flag = value >= -DECIMAL - 1 && value <= DECIMAL;
        return flag;
    }

    /**
     * fun:convert from long to hex bytes
     *
     * @param intValue intValue
     * @return list of bytes, most significant first
     */
    public static ArrayList<Short> longToHexBytes(long intValue, int size) {
        Log.d("h", "longToHexByte");
        long div = 0;

        if (intValue < 0) {
            intValue += (Long.MAX_VALUE + 1);
        }

        ArrayList<Short> shortList = new ArrayList<Short>();
        for (int len = 0; len < size; ++len) {
            // Big-endian; bytes above size are dropped. Example: 0x0102 with size 2 gives [1, 2],
            // and 0x10203 with size 2 gives [2, 3].
            div = (intValue / (int) (Math.pow(256, size - len - 1)) % 256);
            shortList.add((short) div);
        }

        return shortList;
    }
}
