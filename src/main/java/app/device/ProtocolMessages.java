/*
 * Builds request frames for the current connection and picks one of three layouts from
 * ConnectionManager's deviceType and AppSettings. Type 22 gets a six-byte header: a random
 * two-byte id, two zero bytes and a big-endian payload length. Any type other than 33, when in RTU
 * mode, sends the payload bytes as they are. Every other case becomes ASCII text framed by ':', a
 * two-digit LRC and CR LF. buildWriteMessage takes a short buffer with six header slots reserved
 * at its front, while buildMessageBytes takes bare payload bytes. The size helpers at the end work
 * out how many coils or registers fit in one request from AppState's MTU and the protocol
 * overhead.
 */
package app.device;

import android.util.Log;

import app.command.ConnectionManager;
import app.settings.AppSettings;
import common.util.TextUtil;

import java.util.ArrayList;
import java.util.Random;

/**
 * Builds protocol frames for the connected device.
 */
public class ProtocolMessages {
    /**
     * Builds a frame from a buffer whose first six entries are reserved for the header.
     * @param pMsgBufs message buffer
     * @param pointer  number of used entries
     * @return short[] for ethernet and binary mode, byte[] for ascii mode
     */
    public static Object buildWriteMessage(final short[] pMsgBufs, int pointer) {
        // The result is a short[] for type 22 and for RTU mode, and a byte[] for ASCII, so callers
        // must check its runtime type.
        Object pCmdBytes = null;

        // protocol mode of current device
        short devProtocol = ConnectionManager.getInstance().deviceType;

        // Counts only the payload after the six reserved slots; for example, pointer 10 gives 4
        // entries. In the RTU and ASCII branches a pointer below 6 gives a negative size, and the
        // allocation throws NegativeArraySizeException.
        int dataSize = pointer - 6;

        TextUtil.logLabeledInt("", pointer, "pointer");

        // ETHERNET
        if (devProtocol == 22) {
            pCmdBytes = new short[pointer];

            // A new Random on each call makes the id independent of earlier frames.
            Random rand = new Random();
            byte[] byteArray = new byte[2];
            rand.nextBytes(byteArray);

            // The & 0xFF keeps each random byte in 0..255, so the slot holds an unsigned value.
            short tid_low = (short) (byteArray[0] & 0xFF);
            short tid_high = (short) (byteArray[1] & 0xFF);

            pMsgBufs[0] = tid_low;
            pMsgBufs[1] = tid_high;

            pMsgBufs[2] = 0x00;
            pMsgBufs[3] = 0x00;

            // longToHexBytes returns the most significant byte first, so a dataSize of 300 writes
            // 0x01 to slot 4 and 0x2C to slot 5.
            ArrayList<Short> lengthBytes = DataConverter.longToHexBytes(dataSize, 2);

            pMsgBufs[4] = lengthBytes.get(0);
            pMsgBufs[5] = lengthBytes.get(1);

            // copy to msgBytes
            System.arraycopy(pMsgBufs, 0, pCmdBytes, 0, pointer);
        } else if (devProtocol != 33 && AppSettings.getInstance().isRtuMode()) {
            // RTU mode drops the six reserved slots and keeps only the payload.
            short msgBufBIN[] = new short[dataSize];
            System.arraycopy(pMsgBufs, 6, msgBufBIN, 0, msgBufBIN.length);

            Log.e("dataSize","" + dataSize);

            int size = msgBufBIN.length;

            // Each entry is narrowed through byte in the loop below, so 0xFF comes out as -1 and
            // 0x100 as 0.
            pCmdBytes = new short[dataSize];

            // bin format device
            for (int count = 0, idx = 0; count < size; count++, idx++) {
                ((short[]) pCmdBytes)[idx] = (short) (byte) msgBufBIN[count];
            }
        } else {
            short msgBufASCII[] = new short[dataSize];
            System.arraycopy(pMsgBufs, 6, msgBufASCII, 0, msgBufASCII.length);

            // With 3 entries the frame is 11 bytes: ':' plus 6 hex digits plus 2 LRC digits plus
            // CR LF.
            int len_asc = 5 + msgBufASCII.length * 2;//5:":" + lrc(2) + cr + lf
            byte[] frame = new byte[len_asc];

            frame[0] = ':';

            // When the loop ends, idx is 1 plus the entry count, the index just past the raw
            // entries; both the hex conversion and the LRC placement below rely on it.
            int idx = 1;
            for(int i = 0; i < msgBufASCII.length; i++){
                // Each short is narrowed to a byte here, so only its low eight bits reach the
                // checksum and the hex text.
                frame[idx++] = (byte)(msgBufASCII[i]);
            }

            // [NOTE]
            // from after ':' to end.
            long lrc = getChecksumLRC(frame);

            // The checksum above is taken while frame still holds the raw entries. The hex text
            // written below overwrites them, so the two steps cannot swap.
            pCmdBytes = frame;
            // bytesToHexAscii reads positions 1 to idx-1 into a new array before anything is
            // overwritten, giving two upper-case hex digits per entry.
            byte[] asciiByte = DataConverter.bytesToHexAscii(frame, 1, idx);
            if(asciiByte.length != len_asc - 5)
                Log.e("l", "Error while making BCS message");

            System.arraycopy(asciiByte, 0, pCmdBytes, 1, asciiByte.length);
            // idx plus the entry count equals 1 + 2n, the slot right after the hex text. For
            // example, entries 0x01 and 0x03 sum to 4, lrcToHexChars gives "FC", and the frame
            // reads ":0103FC" followed by CR LF.
            System.arraycopy(lrcToHexChars(lrc), 0, pCmdBytes, idx+msgBufASCII.length, 2);
            idx += 2 + msgBufASCII.length;

            // CR and LF fill the last two bytes, so idx finishes equal to the frame length.
            frame[idx++] = 0x0D;
            frame[idx++] = 0x0A;
        }

        return pCmdBytes;
    }

    public static byte[] buildMessageBytes(final byte[] pMsgBytes, int pointer) {
        byte[] pCmdBytes = null;

        // protocol mode of current device
        short devProtocol = ConnectionManager.getInstance().deviceType;

        // ETHERNET
        if (devProtocol == 22) {
            // Uses the same header layout as buildWriteMessage, but the length field is pointer
            // itself, because this payload has no reserved slots.
            pCmdBytes = new byte[pointer + 6];

            Random rand = new Random();
            byte[] byteArray = new byte[2];
            rand.nextBytes(byteArray);

            short tid_low = (short) (byteArray[0] & 0xFF);
            short tid_high = (short) (byteArray[1] & 0xFF);

            pCmdBytes[0] = (byte) tid_low;
            pCmdBytes[1] = (byte) tid_high;

            pCmdBytes[2] = 0x00;
            pCmdBytes[3] = 0x00;

            ArrayList<Short> lengthBytes = DataConverter.longToHexBytes(pointer, 2);

            pCmdBytes[4] = lengthBytes.get(0).byteValue();
            pCmdBytes[5] = lengthBytes.get(1).byteValue();

            System.arraycopy(pMsgBytes, 0, pCmdBytes, 6, pointer);
        } else if (devProtocol != 33 && AppSettings.getInstance().isRtuMode()) {
            byte msgBufBIN[] = new byte[pointer];
            System.arraycopy(pMsgBytes, 0, msgBufBIN, 0, msgBufBIN.length);

            // RTU mode returns a plain copy of the first pointer bytes and adds nothing to them.
            pCmdBytes = new byte[pointer];
            System.arraycopy(msgBufBIN, 0, pCmdBytes, 0, msgBufBIN.length);
        } else {
            byte msgBufASCII[] = new byte[pointer];
            System.arraycopy(pMsgBytes, 0, msgBufASCII, 0, msgBufASCII.length);

            // The size is 5 + 2 * pointer: ':' plus two hex digits per byte, two LRC digits, CR
            // and LF.
            pCmdBytes = new byte[5 + pointer * 2];

            pCmdBytes[0] = ':';

            int idx = 1;
            // The LRC is taken over the raw bytes, as in buildWriteMessage; the hex text written
            // below overwrites them. The still-zero tail adds nothing.
            System.arraycopy(msgBufASCII, 0, pCmdBytes, 1, msgBufASCII.length);
            // [NOTE]
            // for now, it calculates all message
            // from after ':' to end.
            long lrc = getChecksumLRC(pCmdBytes);
            byte[] asciiByte = DataConverter.bytesToHexAscii(msgBufASCII, 0, msgBufASCII.length);
            for (int i = 0; i < asciiByte.length; i++, idx++) {
                pCmdBytes[idx] = asciiByte[i];
            }

            // After the hex loop, idx is 1 + 2 * pointer, so the LRC digits land right after the
            // text and CR LF close the frame.
            System.arraycopy(lrcToHexChars(lrc), 0, pCmdBytes, idx, 2);
            idx += 2;

            pCmdBytes[idx++] = 0x0D;
            pCmdBytes[idx++] = 0x0A;
        }

        return pCmdBytes;
    }

    public static byte[] lrcToHexChars(final long checkSum) {
        byte[] hexToByte = null;
        char lBCS = 0;
        char[] ch;

        // two's complement of the low byte
        lBCS = (char) (~(char) (checkSum & 0xFF) + 1);
        // Only the low byte of checkSum counts. A sum of 0x104 has low byte 0x04, whose complement
        // 0xFC gives "FC"; a low byte of 0 wraps back to 0 and gives "00", since byteToAsciiHex
        // reads only the low eight bits.
        ch = DataConverter.byteToAsciiHex(lBCS);
        hexToByte = new byte[ch.length];

        for (int i = 0; i < ch.length; i++) {
            hexToByte[i] = (byte) ch[i];
        }

        return hexToByte;
    }

    /**
     * Sums all bytes after the leading ':'.
     * @param msgBufs
     * @return
     */
    public static long getChecksumLRC(final byte[] msgBufs) {
        Log.d("l", "getChecksumLRC");
        long checkSum = 0;

        // Starts at 1 to skip ':'. The bytes are added as signed values, but callers keep only the
        // low byte, and that byte is the same as for an unsigned sum.
        for (int i = 1; i < msgBufs.length; i++) {
            checkSum += msgBufs[i];
        }

        return checkSum;
    }

    // maps series 1..4 to 11..14, other values stay
    public static int mapPlcSeriesCode(int series) {
        switch (series) {
            case 1:
                series = 11;
                break;
            case 2:
                series = 12;
                break;
            case 3:
                series = 13;
                break;
            case 4:
                series = 14;
                break;
        }
        return series;
    }
    /**
     * Checks whether the high bit (0x80) is set
     * @param value
     * @return
     */
    public static boolean isHighBitSetByte(final byte value) { return ((value & 0x80) == 0x80); }
    /**
     * Only bit 7 of the char is tested, so 0x0180 gives true while 0x0100 gives false.
     */
    public static boolean isHighBitSetChar(final char value) { return ((value & 0x80) == 0x80); }

    public static int maxCoilSize(int pDevType) {

        // The series is the ten-thousands part of the device type, so 40101 gives 4; an unlisted
        // series keeps a size of 1 per coil.
        int plcSeries = pDevType / 10000;
        int coilSize = 1;

        switch (plcSeries) {
            case 1:
            case 2:
                coilSize = 1 * 6;
                break;
            case 3:
            case 4:
                coilSize = 1 * 2;
                break;
        }

        // ASCII mode doubles each item's size because every byte is sent as two hex digits.
        if (AppSettings.getInstance().isAsciiMode())
            coilSize *= 2;

        // Integer division gives how many items fit in one MTU after the series' overhead; for
        // example, binary series 3 gives (MTU - 3) / 2.
        coilSize = (AppState.getMtu() - secondProtocolLength(plcSeries)) / coilSize;

        Log.d("l", "maxCoilSize, plcSeries: " + plcSeries + ", coilSize: " + coilSize);
        return coilSize;
    }

    /**
     * Calculate Max ComPort Size.
     * @param pDevType
     * @return
     */
    public static int maxRegisterSize(int pDevType) {
        int plcSeries = pDevType / 10000;
        int deviceSize = 4;

        // Bytes per register: 6 for series 1 and 2, 4 for series 3, 2 for series 4 and 1
        // otherwise, doubled below in ASCII mode.
        switch (plcSeries) {
            case 1:
            case 2:
                deviceSize = 1 * 6;
                break;
            case 3:
                deviceSize = 1 * 4;
                break;
            case 4:
                deviceSize = 1 * 2;
                break;
            default:
                deviceSize = 1 * 1;
        }

        if (AppSettings.getInstance().isAsciiMode())
            deviceSize *= 2;

        deviceSize = (AppState.getMtu() - secondProtocolLength(plcSeries)) / deviceSize;

        Log.d("l", "maxRegisterSize, plcType: " + plcSeries + ", deviceSize: " + deviceSize);
        return deviceSize;
    }

    /**
     * Prepare protocols header
     * @return bytes, for protocol total header length
     */
    public static int firstProtocolLength() {
        // Gives 22 in ASCII mode and 10 otherwise.
        int bytes = AppSettings.getInstance().isAsciiMode() ? 19 : 7;
        bytes += 3;

        TextUtil.logMessageInt("prepareFirstProtocolBytes, bytes: ", bytes, "l");
        return bytes;
    }

    /**
     * Prepare protocol header
     * @param plcSeries
     * @return
     */
    public static int secondProtocolLength(int plcSeries) {
        // The overhead in ASCII mode is 20 for series 1 and 2, 18 for series 3 and 6 otherwise; in
        // binary mode it is 5 for series 1, 2 and 4 and 3 otherwise.
        int bytes = 5;

        if (AppSettings.getInstance().isAsciiMode()) {
            int series = 0;
            switch (plcSeries) {
                case 1:
                case 2:
                    series = 17;
                    break;
                case 3:
                    series = 15;
                    break;
                case 4:
                    // Series 4 logs and then falls through into default, so in ASCII mode it gets
                    // 3 + 3 = 6 like any unlisted series.
                    Log.e("l", "plcSeries is MODBUS");
                default:
                    series = 1 * 3;
            }

            bytes = series + 3;
        } else {
            switch (plcSeries) {
                case 1:
                case 2:
                case 4:
                    break;
                default:
                    bytes = 3;
            }
        }

        Log.d("l", "prepareSecondProtocolBytes, plcSeries: " + plcSeries + ", protocolBytes: " + bytes);
        return bytes;
    }
}
