// Stand-in for the PLC device (not the real device): its memory and state, and the frames it answers.
package plc;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A PLC's register and coil memory and the replies it computes from them. A request or reply here
 * starts with the unit id, then the function code and its data (the MBAP header of Modbus TCP and
 * the ':' / LRC / CR LF of Modbus ASCII are added by handleTcp and handleAscii). Function codes:
 * 01/02 read coils, 03/04 read words, 05 write a coil, 16 write words, 0x11 report slave id,
 * 0x67 system words (device type), 0x64 0x01 vendor commands (lock query, batched reads) and, for
 * AH and AS device codes, 0x42 (reads, writes, label, system data, MAC). Any other request goes to
 * {@link DownloadResponder}.
 */
public class PlcDevice {
    /** Scan times in ms (current, minimum, maximum) are kept where a DVP keeps them: D1010..D1012. */
    public static final int SCAN_TIME = 0x13F2;
    /** The lock flag is kept where a DVP keeps it: M1069 (set = locked). */
    public static final int LOCK_COIL = 0x0C2D;
    public static final int ILLEGAL_FUNCTION = 1, ILLEGAL_ADDRESS = 2, ILLEGAL_VALUE = 3;

    // device code -> type code the PLC reports (the pairs the app's DeviceSpec knows)
    private static final int[] CODES = {30101, 0, 30102, 1, 30103, 3, 30201, 12, 30202, 13, 30301, 4,
            30302, 11, 30303, 10, 30304, 18, 30305, 17, 30401, 2, 30402, 6, 30403, 7, 30404, 8, 30405, 9,
            30501, 14, 30502, 19, 30503, 15, 30504, 16, 30505, 20, 30506, 21, 10101, 0xE006, 10102, 0xE007,
            10201, 0xE004, 10202, 0xE005, 10301, 0xE002, 10302, 0xE003, 10401, 0xE000, 10402, 0xE001,
            10501, 0xE008, 10502, 0xE00A, 10511, 0xE009, 10512, 0xE00B, 10521, 0xE00F, 10522, 0xE00C,
            10531, 0xE010, 10532, 0xE00D, 10560, 0xE00E, 10601, 0x60C4, 10602, 0x60C3, 10603, 0x60C5,
            23321, 0x3000, 23322, 0x3001, 23244, 0x3002, 23201, 0x3003, 23202, 0x3004, 23005, 0x3005,
            22281, 0x3010, 22282, 0x3011, 22283, 0x3012, 22181, 0x3013, 22182, 0x3014, 22183, 0x3015,
            40101, 0xFFFF};

    public final int deviceCode;
    /** Type code reported in the 0x67 and 0x42 0x29 replies. */
    public final int typeCode;
    /** 1 AH, 2 AS, 3 DVP, 4 generic Modbus (device code / 10000). */
    public final int series;
    public int firmwareMajor = 1, firmwareMinor = 0x3000;
    public String label = "PLC stand-in";
    public byte[] mac = {2, 0, 0, 0, 0, 1};
    /** Program memory in K steps (AH/AS system data). */
    public int memoryK = 64;
    /** Run state (RUN when true). */
    public volatile boolean running;
    /** PLC password and PLC id; null when not set. */
    public volatile String password, plcId;
    /** Program download requests; filled in by the download work. */
    public final DownloadResponder download = new DownloadResponder();

    private final Map<Long, Integer> registers = new HashMap<>();
    private final Set<Long> coils = new HashSet<>();

    public PlcDevice(int deviceCode) {
        int type = -1;
        for (int i = 0; i < CODES.length; i += 2) {
            if (CODES[i] == deviceCode) type = CODES[i + 1];
        }
        if (type < 0) throw new IllegalArgumentException("unknown device code " + deviceCode);
        this.deviceCode = deviceCode;
        this.typeCode = type;
        this.series = deviceCode / 10000;
        // The scan time words get these values once and then change only when something writes
        // them, whereas a PLC in RUN updates its scan times as it scans; running has no effect on
        // them here.
        setRegister(SCAN_TIME, 2);
        setRegister(SCAN_TIME + 1, 1);
        setRegister(SCAN_TIME + 2, 3);
    }

    public synchronized int getRegister(long address) { return registers.getOrDefault(address, 0); }

    public synchronized void setRegister(long address, int value) { registers.put(address, value & 0xFFFF); }

    public synchronized boolean getCoil(long address) { return coils.contains(address); }

    public synchronized void setCoil(long address, boolean on) {
        if (on) coils.add(address); else coils.remove(address);
    }

    public boolean isLocked() { return getCoil(LOCK_COIL); }

    public void setLocked(boolean locked) { setCoil(LOCK_COIL, locked); }

    /** Answers a Modbus TCP frame (MBAP + unit + PDU): TID and protocol echoed, length of the reply. */
    public byte[] handleTcp(byte[] adu) {
        if (adu.length < 8 || adu[2] != 0 || adu[3] != 0) return null;
        int len = Math.min(u16(adu, 4), adu.length - 6);
        byte[] request = new byte[len];
        System.arraycopy(adu, 6, request, 0, len);
        byte[] reply = handlePdu(request);
        byte[] out = new byte[6 + reply.length];
        out[0] = adu[0];
        out[1] = adu[1];
        out[4] = (byte) (reply.length >> 8);
        out[5] = (byte) reply.length;
        System.arraycopy(reply, 0, out, 6, reply.length);
        return out;
    }

    /**
     * Answers a Modbus ASCII frame (':' + hex + LRC + CR LF). The request's LRC is not checked.
     * Returns null for a frame that is not ASCII Modbus.
     */
    public String handleAscii(String frame) {
        String hex = frame.trim();
        if (!hex.startsWith(":") || hex.length() < 7 || hex.length() % 2 == 0) return null;
        byte[] request = new byte[(hex.length() - 3) / 2];
        try {
            for (int i = 0; i < request.length; i++) {
                request[i] = (byte) Integer.parseInt(hex.substring(1 + 2 * i, 3 + 2 * i), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        byte[] reply = handlePdu(request);
        StringBuilder sb = new StringBuilder(":");
        int sum = 0;
        for (byte b : reply) {
            sb.append(String.format("%02X", b & 0xFF));
            sum += b;
        }
        return sb.append(String.format("%02X", -sum & 0xFF)).append("\r\n").toString();
    }

    /** Answers one request (unit id, function code, data) with its reply in the same form. */
    public synchronized byte[] handlePdu(byte[] rq) {
        // No request is checked against a unit id, so this stub answers every unit, including unit
        // 0, which is the Modbus broadcast address that a serial device never replies to.
        if (rq.length < 2) return exception(new byte[]{0, 0}, ILLEGAL_FUNCTION);
        int fc = rq[1] & 0xFF;
        switch (fc) {
            case 0x01: case 0x02: case 0x03: case 0x04: case 0x05: case 0x10:
                return modbus(rq, fc);
            case 0x11:
                return reply(rq, 2, 2, rq[0] & 0xFF, running ? 0xFF : 0); // byte count, slave id, run indicator
            case 0x67: {
                if (rq.length < 6) return exception(rq, ILLEGAL_VALUE);
                int address = u16(rq, 2), count = u16(rq, 4);
                int[] words = {firmwareMajor, firmwareMinor, 1, typeCode, 0}; // at 0x0010..0x0014
                if (address < 0x10 || address - 0x10 + count > words.length) return exception(rq, ILLEGAL_ADDRESS);
                ByteArrayOutputStream out = header(rq, 2);
                out.write(count * 2);
                for (int i = 0; i < count; i++) word(out, words[address - 0x10 + i]);
                return out.toByteArray();
            }
            case 0x64:
                if (rq.length >= 5 && rq[2] == 1) {
                    int cmd = rq[3] & 0xFF;
                    if (cmd == 0x34 || cmd == 0x36) return batchRead(rq, cmd == 0x34);
                    if (cmd == 0x0C && rq.length >= 6 && rq[5] == 1) return reply(rq, 5, isLocked() ? 0 : 1);
                }
                break;
            case 0x42:
                if (series != 1 && series != 2) return exception(rq, ILLEGAL_FUNCTION);
                byte[] reply = rq.length >= 5 ? ah(rq) : exception(rq, ILLEGAL_VALUE);
                if (reply != null) return reply;
                break;
        }
        return download.respond(this, rq);
    }

    /** An exception reply: unit, function code | 0x80, code; for 0x42: unit, 0xC2, sub-function, code (2 bytes). */
    public static byte[] exception(byte[] rq, int code) {
        int fc = rq[1] & 0xFF;
        if (fc == 0x42) return new byte[]{rq[0], (byte) 0xC2, rq.length > 2 ? rq[2] : 0, (byte) (code >> 8), (byte) code};
        return new byte[]{rq[0], (byte) (fc | 0x80), (byte) code};
    }

    private byte[] modbus(byte[] rq, int fc) {
        if (rq.length < 6) return exception(rq, ILLEGAL_VALUE);
        int address = u16(rq, 2), count = u16(rq, 4);
        if (fc == 5) {
            if (count != 0xFF00 && count != 0) return exception(rq, ILLEGAL_VALUE);
            setCoil(address, count == 0xFF00);
            return reply(rq, 6);
        }
        boolean bits = fc <= 2;
        // The 125-word ceiling also covers function 16 here, so a write of 124 or 125 words is
        // stored and acknowledged, while Modbus limits one function 16 write to 123 words and
        // answers more with exception 3.
        if (count < 1 || count > (bits ? 2000 : 125)) return exception(rq, ILLEGAL_VALUE);
        if (address + count > 0x10000) return exception(rq, ILLEGAL_ADDRESS);
        if (fc == 0x10) {
            if (rq.length < 7 + count * 2 || (rq[6] & 0xFF) != count * 2) return exception(rq, ILLEGAL_VALUE);
            for (int i = 0; i < count; i++) setRegister(address + i, u16(rq, 7 + 2 * i));
            return reply(rq, 6);
        }
        ByteArrayOutputStream out = header(rq, 2);
        if (bits) {
            out.write((count + 7) / 8);
            bits(out, address, count);
        } else {
            out.write(count * 2);
            for (int i = 0; i < count; i++) word(out, getRegister(address + i));
        }
        return out.toByteArray();
    }

    /** 0x64 0x01 0x34 / 0x36: n addresses; words come back two per address (address, address + 1). */
    private byte[] batchRead(byte[] rq, boolean words) {
        int n = rq[4] & 0xFF;
        if (rq.length < 5 + 2 * n) return exception(rq, ILLEGAL_VALUE);
        ByteArrayOutputStream out = header(rq, 4);
        out.write(words ? 2 * n : (n + 7) / 8);
        int packed = 0;
        for (int i = 0; i < n; i++) {
            int address = u16(rq, 5 + 2 * i);
            if (words) {
                word(out, getRegister(address));
                word(out, getRegister(address + 1));
            } else {
                if (getCoil(address)) packed |= 1 << (i % 8);
                if (i % 8 == 7 || i == n - 1) {
                    out.write(packed);
                    packed = 0;
                }
            }
        }
        return out.toByteArray();
    }

    /** The 0x42 protocol of AH and AS: unit, 0x42, sub-function, length (2), parameters. Null: not handled here. */
    private byte[] ah(byte[] rq) {
        int sub = rq[2] & 0xFF, len = Math.min(u16(rq, 3), rq.length - 5);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        switch (sub) {
            case 0x01: case 0x02: // items of address (4) + quantity (2); reply per item: quantity, values
                for (int p = 5; p + 6 <= 5 + len; p += 6) {
                    long address = u32(rq, p);
                    int qty = u16(rq, p + 4);
                    word(data, qty);
                    if (sub == 1) bits(data, address, qty);
                    else for (int i = 0; i < qty; i++) word(data, getRegister(address + i));
                }
                break;
            case 0x03: case 0x04: { // address (4), quantity (2), size (2), values
                if (len < 9) return exception(rq, ILLEGAL_VALUE);
                long address = u32(rq, 5);
                if (sub == 3) {
                    for (int i = 0; i < u16(rq, 9) && 13 + i / 8 < 5 + len; i++) {
                        setCoil(address + i, (rq[13 + i / 8] >> (i % 8) & 1) != 0);
                    }
                } else {
                    for (int i = 0; 13 + 2 * i + 1 < 5 + len; i++) setRegister(address + i, u16(rq, 13 + 2 * i));
                }
                break;
            }
            case 0x21: { // label: 32 characters after item count and word count
                word(data, 1);
                word(data, 16);
                String text = String.format("%-32.32s", label);
                for (int i = 0; i < 32; i++) data.write(text.charAt(i));
                break;
            }
            case 0x29: { // system data (offsets below are of the reply, unit id at 0)
                byte[] s = new byte[88];
                s[0] = (byte) (typeCode >> 8);
                s[1] = (byte) typeCode;
                s[2] = (byte) (firmwareMajor << 4 | (firmwareMinor >> 12 & 0xF));
                s[3] = (byte) (firmwareMinor >> 4);
                s[5] = (byte) (running ? 1 : 0);                 // 9-10 run state
                int[] scan = {getRegister(SCAN_TIME), getRegister(SCAN_TIME + 2), getRegister(SCAN_TIME + 1)};
                for (int i = 0; i < 3; i++) {                   // 13-24 current, maximum, minimum "ms.0"
                    s[8 + 4 * i] = (byte) (scan[i] >> 8);
                    s[9 + 4 * i] = (byte) scan[i];
                }
                s[54] = (byte) (plcId != null ? 1 : 0);         // 59 id enabled
                s[55] = (byte) (isLocked() ? 1 : 0);            // 60 password option (lock)
                s[56] = (byte) (password != null ? 1 : 0);      // 61 password enabled
                s[57] = (byte) (password != null ? 1 : 0);      // 62 password mode
                s[76] = (byte) (memoryK >> 8);
                s[77] = (byte) memoryK;
                for (int i = 80; i < 88; i++) s[i] = (byte) 0xFF;
                data.write(s, 0, s.length);
                break;
            }
            case 0xE2: // MAC: parameters echoed (older AH types, 0xE000..0xE007, without the first word)
                boolean old = typeCode >= 0xE000 && typeCode <= 0xE007;
                data.write(rq, old ? 7 : 5, old ? len - 2 : len);
                data.write(mac, 0, 6);
                break;
            default:
                return null;
        }
        ByteArrayOutputStream out = header(rq, 3);
        word(out, data.size());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    /** A reply of the request's first {@code echo} bytes followed by the given bytes. */
    private static byte[] reply(byte[] rq, int echo, int... more) {
        ByteArrayOutputStream out = header(rq, echo);
        for (int b : more) out.write(b);
        return out.toByteArray();
    }

    private static ByteArrayOutputStream header(byte[] rq, int echo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rq, 0, echo);
        return out;
    }

    private void bits(ByteArrayOutputStream out, long address, int count) {
        for (int i = 0; i < count; i += 8) {
            int b = 0;
            for (int j = 0; j < 8 && i + j < count; j++) if (getCoil(address + i + j)) b |= 1 << j;
            out.write(b);
        }
    }

    private static void word(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

    private static long u32(byte[] b, int i) { return (long) u16(b, i) << 16 | u16(b, i + 2); }
}
