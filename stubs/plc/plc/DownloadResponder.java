// Stand-in for the PLC device (not the real device): its answers to program-download requests.
package plc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The hook for the requests PlcDevice does not answer itself (the download steps: 0x64 password and
 * id commands, 0x75 blocks, 0x42 access code / program areas / run state, ...). Each PlcDevice owns
 * one, so download state kept here is per device. A request and its reply start with the unit id.
 * DVP program blocks (FC16 and 0x75) land in the device's registers from {@link #PROGRAM_AREA} on;
 * AS program areas (0x42 0x12) are kept in {@link #areas} by area id (0 execution code, 1 source
 * code, 0x500 position planning) at the offsets the requests name.
 */
public class DownloadResponder {
    /** Word address where a DVP keeps its program (FC16 blocks go to 0x2000 + byte offset / 2). */
    public static final int PROGRAM_AREA = 0x2000;
    /** AS error codes the app tells apart: wrong password (0x42 0x74), PLC id differs (0x42 0x77). */
    public static final int WRONG_PASSWORD = 0x757E, ID_MISMATCH = 0x8701;

    public final Map<Integer, byte[]> areas = new HashMap<>();
    /** AS download access code while one is granted, else -1. */
    public int accessCode = -1;
    private final Map<Integer, Integer> written = new HashMap<>();
    private int lastArea;

    /** Returns the reply to {@code request}. */
    public synchronized byte[] respond(PlcDevice device, byte[] rq) {
        int fc = rq[1] & 0xFF;
        if (fc == 0x64 && rq.length >= 5 && rq[2] == 1) return vendor(device, rq);
        if (fc == 0x75 && rq.length >= 7) { // address (words from the program start), quantity, byte count, data
            int address = u16(rq, 2), qty = u16(rq, 4);
            if (rq.length < 7 + qty * 2) return PlcDevice.exception(rq, PlcDevice.ILLEGAL_VALUE);
            for (int i = 0; i < qty; i++) device.setRegister(PROGRAM_AREA + address + i, u16(rq, 7 + 2 * i));
            return copy(rq, 6);
        }
        if (fc == 0x42 && device.series == 2 && rq.length >= 5) return as(device, rq);
        return PlcDevice.exception(rq, PlcDevice.ILLEGAL_FUNCTION);
    }

    /** DVP "second protocol": unit, 0x64, 0x01, command, length, data; the status is reply byte 5. */
    private byte[] vendor(PlcDevice device, byte[] rq) {
        int cmd = rq[3] & 0xFF, len = Math.min(rq[4] & 0xFF, rq.length - 5);
        String data = new String(rq, 5, len, StandardCharsets.ISO_8859_1);
        switch (cmd) {
            case 0x2A: // PLC id: a single 0 asks whether one is set, anything else asks for it to compare
                if (len == 1 && rq[5] == 0) return status(rq, device.plcId != null ? 0xFF : 0);
                String id = device.plcId == null ? "" : device.plcId;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(rq, 0, 4);
                out.write(id.length());
                out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
                return out.toByteArray();
            case 0x29: // program id becomes the PLC id
                device.plcId = data;
                return status(rq, 1);
            case 0x0D: // password: a match unlocks and is echoed, a wrong one comes back as zeros
                if (device.password == null || device.password.equals(data)) {
                    device.setLocked(false);
                    return copy(rq, rq.length);
                }
                byte[] wrong = copy(rq, 5 + len);
                for (int i = 5; i < wrong.length; i++) wrong[i] = 0;
                return wrong;
            case 0x0B: // the password to lock with
                device.password = data;
                return copy(rq, rq.length);
            case 0x0C: // 0 starts the password lock, 0x5A disables upload (1, the query, PlcDevice answers)
                if (len == 1 && rq[5] == 0) device.setLocked(device.password != null);
                return copy(rq, rq.length);
            default: // unlock time, sub-passwords, FR device words: taken as sent
                return copy(rq, rq.length);
        }
    }

    /** AS 0x42: unit, 0x42, sub-function, length (2), data; errors are 0xC2 replies. */
    private byte[] as(PlcDevice device, byte[] rq) {
        int sub = rq[2] & 0xFF, len = Math.min(u16(rq, 3), rq.length - 5);
        String text = new String(rq, 5, len, StandardCharsets.ISO_8859_1).replace("\0", "");
        switch (sub) {
            case 0x24: // run state: 00 01 run, 00 02 stop
                if (len >= 2) device.running = rq[6] == 1;
                return empty(rq);
            case 0x28: // access code: 00 00 asks for one (reply bytes 5-6), 00 01 code releases it
                if (len >= 2 && rq[6] == 0) {
                    if (accessCode >= 0) return PlcDevice.exception(rq, PlcDevice.ILLEGAL_VALUE);
                    accessCode = 0x5A01;
                    return withData(rq, accessCode >> 8, accessCode);
                }
                accessCode = -1;
                return empty(rq);
            case 0x74: // compare password
                if (device.password != null && !device.password.equals(text)) {
                    return PlcDevice.exception(rq, WRONG_PASSWORD);
                }
                device.setLocked(false);
                return empty(rq);
            case 0x77: // compare PLC id
                if (device.plcId != null && !device.plcId.equals(text)) return PlcDevice.exception(rq, ID_MISMATCH);
                return empty(rq);
            case 0x71: // password setting: enabled, mode, 0, option, 16 characters
                if (len >= 20) device.password = rq[5] != 0 ? new String(rq, 9, 16, StandardCharsets.ISO_8859_1).replace("\0", "") : null;
                return empty(rq);
            case 0x12:
                return programArea(rq, len);
            case 0x22: case 0x57: // PLC setup, I-Link and module data
                if (len >= 2 && u16(rq, 5) != accessCode && sub == 0x22) return PlcDevice.exception(rq, PlcDevice.ILLEGAL_VALUE);
                return empty(rq);
            default:
                return PlcDevice.exception(rq, PlcDevice.ILLEGAL_FUNCTION);
        }
    }

    /** 0x42 0x12: access code, area, then offset (4), size (2) and data, or a checksum, or 00 02 (confirm). */
    private byte[] programArea(byte[] rq, int len) {
        if (len < 4 || u16(rq, 5) != accessCode) return PlcDevice.exception(rq, PlcDevice.ILLEGAL_VALUE);
        int area = u16(rq, 7);
        if (area == 2) { // confirm: words written to the last area
            int words = written.getOrDefault(lastArea, 0) / 2;
            return withData(rq, words >> 24, words >> 16, words >> 8, words);
        }
        if (area == 3 || area == 5) return empty(rq);
        int offset = u16(rq, 9) << 16 | u16(rq, 11), size = u16(rq, 13);
        if (len < 10 + size) return PlcDevice.exception(rq, PlcDevice.ILLEGAL_VALUE);
        byte[] stored = areas.getOrDefault(area, new byte[0]);
        if (stored.length < offset + size) {
            byte[] grown = new byte[offset + size];
            System.arraycopy(stored, 0, grown, 0, stored.length);
            stored = grown;
        }
        System.arraycopy(rq, 15, stored, offset, size);
        areas.put(area, stored);
        written.put(area, Math.max(written.getOrDefault(area, 0), offset + size));
        lastArea = area;
        return empty(rq);
    }

    private static byte[] status(byte[] rq, int value) {
        return new byte[]{rq[0], rq[1], rq[2], rq[3], 1, (byte) value};
    }

    private static byte[] empty(byte[] rq) {
        return withData(rq);
    }

    private static byte[] withData(byte[] rq, int... data) {
        byte[] out = new byte[5 + data.length];
        System.arraycopy(rq, 0, out, 0, 3);
        out[3] = (byte) (data.length >> 8);
        out[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) out[5 + i] = (byte) data[i];
        return out;
    }

    private static byte[] copy(byte[] rq, int n) {
        byte[] out = new byte[n];
        System.arraycopy(rq, 0, out, 0, n);
        return out;
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }
}
