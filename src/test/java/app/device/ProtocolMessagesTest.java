/*
 * Checks that with connection type 33 both frame builders produce the same Modbus ASCII frame: a
 * colon, the payload bytes as hex, the LRC and CR LF.
 */
package app.device;

import static org.junit.Assert.*;

import app.command.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolMessagesTest {

    @Test
    public void asciiFramesCarryTheModbusLrcOfTheRawBytes() {
        // deviceType lives on the shared ConnectionManager singleton, so it is saved here and
        // restored in finally to keep later tests from inheriting 33.
        short previous = ConnectionManager.getInstance().deviceType;
        ConnectionManager.getInstance().deviceType = 33;   // Bluetooth classic: Modbus ASCII
        try {
            // LRC worked through: 1 + 3 + 0 + 0 + 0 + 1 = 5, and its 8-bit two's complement is
            // 0x100 - 5 = 0xFB.
            byte[] frame = ProtocolMessages.buildMessageBytes(new byte[] {1, 3, 0, 0, 0, 1}, 6);
            assertEquals(":010300000001FB\r\n", new String(frame));
            // The first six entries are left out of the frame: a length of 12 gives the same frame
            // as the six payload bytes alone. The result comes back as Object and is cast to
            // byte[].
            short[] buffer = {0, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 1};
            assertEquals(":010300000001FB\r\n", new String((byte[]) ProtocolMessages.buildWriteMessage(buffer, 12)));
        } finally {
            ConnectionManager.getInstance().deviceType = previous;
        }
    }
}
