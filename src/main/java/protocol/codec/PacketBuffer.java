/*
 * Groups fixed-size working arrays and public mutable fields with helpers that convert between
 * byte arrays and little-endian integers and undo a position-dependent byte scramble.
 */
package protocol.codec;

import android.util.Log;

public class PacketBuffer {
    public byte[] buffer = new byte[20];
    public short[] registers = new short[6000*2];
    public short[] inputs = new short[200];
    public short[] table = new short[256];
    public int[] offsets = new int[14*4];
    public byte[] password = new byte[4];

    // Reverses the byte-wise scrambling of the first dataLength bytes in place
    public static byte[] unscramble(byte[] locBuf, int dataLength) {
        Log.d("a", "UnEncrypt");

        for (int i=0; i<dataLength; i++) {
            // Each byte at index i becomes the bitwise NOT of its value minus i+1; for example a
            // stored 0xFE at index 0 gives ~(-2-1) = 2. A dataLength beyond the array length
            // throws.
            locBuf[i] = (byte)(~(locBuf[i]-i-1));
        }
        return locBuf;
    }

    /**
     * Reads bytes 0 to 3 as a little-endian int, e.g. {0x01,0x02,0,0} gives 513; masking with 0xFF
     * stops sign extension of negative bytes.
     */
    public static int bytesToInt(byte[] bytes){
        return ((bytes[0] & 0xFF))+
                ((bytes[1] & 0xFF)<<8)+
                ((bytes[2] & 0xFF)<<16)+
                ((bytes[3] & 0xFF)<<24);
    }

    public static short bytesToShort(byte[] bytes){
        // Two little-endian bytes narrowed to short, so {0xFF,0xFF} wraps to -1; bytesToChar does
        // the same sum but keeps it unsigned, 65535.
        return (short) ((bytes[0] & 0xFF) + ((bytes[1] & 0xFF)<<8));
    }

    public final char bytesToChar(byte[] bytes){
        return (char) ((char) (bytes[0] & 0xFF) + (char) ((bytes[1] & 0xFF)<<8));
    }

    public String path = "";
    public int unlockTime;
    public int variant = 0xffff;

    public String subPassword = "";
    public boolean hasSubPassword = false;
    public boolean hasProgramId = false;
    public boolean uploadDisabled = false;

    public int registerCount, downloadTimes;

    public int dataSize = 0, total = 0, inputCount = 0;
    public int offsetCount = 0;
    public int tableCount;
    public boolean passwordPresent = false;
    public byte[] dataBytes;

    public String programId = "";
    /**
     * Inverse of bytesToInt: 513 becomes {1,2,0,0}.
     */
    public byte[] intToBytes(int value){
        Log.d("a", "intToBytes");
        byte[] bytes = new byte[4];
        bytes[0]= (byte) (value & 0xFF);            // 1st byte
        bytes[1]= (byte) ((value>>8) & 0xFF);       // 2nd byte
        bytes[2]= (byte) ((value>>16) & 0xFF);      // 3rd byte
        bytes[3]= (byte) ((value>>24) & 0xFF);      // 4th byte
        return bytes;
    }
}
