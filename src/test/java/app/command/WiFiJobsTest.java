/*
 * Runs the WiFi monitoring, set-value, PLC info and error paths end to end under Robolectric over
 * real local TCP sockets. Each test writes settings with MonitorTestSupport.reset and binds a
 * WiFiService. The other end is either a PlcStandIn over a PlcDevice or a hand-written server
 * whose reply function can answer, stay silent, close the connection or alter a reply. The Screen
 * subclass records every value and network error the handlers deliver; tests poll with await for
 * up to 30 s instead of sleeping, and tearDown closes everything so the server thread ends.
 */
package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Messenger;
import android.widget.TextView;

import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.DownloadActivity;
import com.renbevik.userinterface.MonitorListActivity;
import com.renbevik.userinterface.MonitorTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import app.command.devicetype.SetValueHandler;
import app.device.DeviceSpec;
import app.model.ConnectionState;
import app.model.RegisterValue;
import app.monitor.setting.ActionDialog;
import app.monitor.setting.SetValueDialog;
import plc.PlcDevice;
import plc.PlcStandIn;

/**
 * The WiFi jobs as the screens run them: the register list screen binds WiFiService, then
 * ConnectionManager, the service's sockets and the message handlers talk to the PLC stand-in (or,
 * for the error replies, to a server that answers wrongly), reached through the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiJobsTest {
    /** The register list screen, recording what the handlers hand it. */
    public static class Screen extends MonitorListActivity {
        /**
         * Latest value per register index, for checks on where each register ended up.
         */
        public final Map<Integer, Double> values = new HashMap<>();
        /**
         * Every update in arrival order, so a test can tell whether some value was ever delivered,
         * not just the last one.
         */
        public final List<Double> all = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();

        @Override
        public void updateValue(int index, double value) {
            values.put(index, value);
            all.add(value);
        }

        @Override
        public void showNetError(String errorMsg, boolean hasOK, ActionDialog.ActionType mode) {
            // super is not called, so no error dialog is built; the message is only recorded.
            errors.add(errorMsg);
        }
    }

    /**
     * plc and server are set only by the tests that use them, so tearDown checks them for null;
     * service is set in every test through settings.
     */
    private PlcStandIn plc;
    private ServerSocket server;
    private SharedPreferences prefs;
    private WiFiService service;

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        if (plc != null) plc.stop();
        // Closing the server socket makes the blocked accept throw, which ends the reply thread
        // through its catch.
        if (server != null) server.close();
    }

    /** Writes the settings the way the settings screen does and lets bindService reach WiFiService. */
    private void settings(int port, int deviceCode) {
        // The returned preferences are the ones putTag later adds registers to.
        prefs = MonitorTestSupport.reset(port, deviceCode);
        service = MonitorTestSupport.wifi(true);
    }

    private PlcDevice standIn(int plcCode, int settingsCode) throws Exception {
        plc = new PlcStandIn(new PlcDevice(plcCode));
        settings(plc.start(0), settingsCode);
        return plc.device;
    }

    /**
     * A server on 127.0.0.1 that answers the n-th request (from 0) with reply(request, n), not at all
     * for null, and by closing the connection for an empty reply.
     */
    private int server(BiFunction<byte[], Integer, byte[]> reply) throws Exception {
        server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // n counts requests over all connections, so reply can single out the first request of
            // the whole test even after a reconnect.
            int n = 0;
            try {
                while (true) {
                    // One connection is served at a time; the next accept runs only after the
                    // client closes or the reply closes the socket.
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[1024];
                    for (int len; (len = in.read(buf)) > 0; n++) {
                        // copyOf trims the buffer to the bytes actually read; each read is taken
                        // as one whole request.
                        byte[] answer = reply.apply(Arrays.copyOf(buf, len), n);
                        if (answer != null && answer.length == 0) {
                            s.close();
                            // The break skips the loop's own n++, so the closed request is counted
                            // here; when request 0 gets new byte[0], the request on the next
                            // connection arrives as n == 1.
                            n++;
                            break;
                        }
                        // A null reply writes nothing but still counts the request, and the loop
                        // keeps waiting on the same connection.
                        if (answer != null) out.write(answer);
                    }
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        // Daemon, so a thread still blocked in accept or read never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
        // ServerSocket(0) bound a free port chosen by the system; the settings are pointed at it.
        return server.getLocalPort();
    }

    /** A word, a double word and a coil. */
    private void threeTags() {
        // The tags take indices 0, 1 and 2, the same indices address() and screen.values use.
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        MonitorTestSupport.putTag(prefs, 1, 1, 2, 200, 3, "r1");
        MonitorTestSupport.putTag(prefs, 2, 0, 1, 10, 2, "r2");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        MonitorTestSupport.waitFor(done, 30000);
    }

    private static long address(int index) {
        // The address ConnectionManager computed for the listed register, so the test writes the
        // PLC exactly where the monitor reads.
        return ConnectionManager.getInstance().getRegister(index).machineAddr;
    }

    private static Screen open() {
        // setup runs create, start and resume, which binds the service and starts monitoring.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    /** Monitors a word, a double word and a coil, then sets each as the set-value dialog does. */
    private void monitorAndSet(int code) throws Exception {
        // The same code for the PLC and the settings, so the device type check passes.
        PlcDevice device = standIn(code, code);
        threeTags();
        Screen screen = open();
        device.setRegister(address(0), 42);
        // The low word goes at address(1) and the high word at the next address, so 0x2345 and 1
        // make the double word 0x12345 = 74565 the wait below expects.
        device.setRegister(address(1), 0x2345);
        device.setRegister(address(1) + 1, 1);
        device.setCoil(address(2), true);
        await(() -> Double.valueOf(42).equals(screen.values.get(0)) && Double.valueOf(0x12345).equals(screen.values.get(1))
                && Double.valueOf(1).equals(screen.values.get(2)));

        SetValueDialog dialog = new SetValueDialog();
        // index picks the listed register and registerType selects how setValue writes it.
        dialog.index = 0;
        dialog.registerType = 2;
        assertTrue(SetValueDialog.setValue(dialog, "1234"));
        dialog.index = 1;
        dialog.registerType = 3;
        // 70000 is 0x11170: the low word 0x1170 (4464) and the high word 1, which the asserts
        // below read back separately.
        assertTrue(SetValueDialog.setValue(dialog, "70000"));
        ConnectionManager manager = ConnectionManager.getInstance();
        RegisterValue coil = manager.getRegister(2);
        // prepareSetValue must succeed before getSetValueKey(2) names the job the coil write goes
        // out on; the SetValueHandler receives the reply for the coil's id.
        assertTrue(manager.prepareSetValue(2));
        manager.wiFiService.writeBitCoilData(manager.getSetValueKey(2), coil.machineAddr, coil.mode, false, coil.id,
                new Messenger(new SetValueHandler(coil.id)));
        // The new values reach the screen only through later monitor rounds, so this also proves
        // monitoring resumed after the writes.
        await(() -> Double.valueOf(1234).equals(screen.values.get(0)) && Double.valueOf(70000).equals(screen.values.get(1))
                && Double.valueOf(0).equals(screen.values.get(2)));
        assertEquals(1234, device.getRegister(address(0)));
        assertEquals(70000 & 0xFFFF, device.getRegister(address(1)));
        assertEquals(1, device.getRegister(address(1) + 1));
        assertFalse(device.getCoil(address(2)));
        // Neither the rounds nor the writes reported a network error.
        assertTrue(screen.errors.isEmpty());
    }

    @Test
    public void monitorsAndSetsTheRegistersOfADvp() throws Exception {
        monitorAndSet(30501);
        // a dialog left open on a register that is no longer listed sends nothing
        SetValueDialog dialog = new SetValueDialog();
        // Index 3 lies past the three listed tags.
        dialog.index = 3;
        dialog.registerType = 2;
        assertTrue(SetValueDialog.setValue(dialog, "5"));
        // Register 0 still holds the 1234 written in monitorAndSet, so nothing was sent.
        assertEquals(1234, plc.device.getRegister(address(0)));
    }

    @Test
    public void monitorsAndSetsTheRegistersOfAnAhAndReadsItsLabel() throws Exception {
        monitorAndSet(10402);
        assertEquals("PLC stand-in", ConnectionManager.getInstance().machineInfo.tag);
    }

    /** The info menu's request; returns the info dialog. */
    private AlertDialog plcInfo(int code) throws Exception {
        PlcDevice device = standIn(code, code);
        // Three consecutive registers from SCAN_TIME are filled before the query, and the device
        // is locked, so the info dialog has these to read.
        device.setRegister(PlcDevice.SCAN_TIME, 5);
        device.setRegister(PlcDevice.SCAN_TIME + 1, 2);
        device.setRegister(PlcDevice.SCAN_TIME + 2, 9);
        device.setLocked(true);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        // Sends the same request as the info menu.
        screen.queryPlcInfo();
        // The wait also requires the PLC type view, so an older dialog that is still the latest is
        // not taken for the info dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_PLC_Type_V) != null);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The expected name comes from DeviceSpec for the device's own type code rather than from
        // a literal.
        assertEquals(new DeviceSpec(device.typeCode, true).deviceName, text(info, R.id.textView_PLC_Type_V));
        return info;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void plcInfoOfAnAhShowsItsLabelAndMac() throws Exception {
        AlertDialog info = plcInfo(10402);
        // The label text is trimmed before comparing, so padding around it does not count.
        assertEquals("PLC stand-in", text(info, R.id.textView_Label_V).trim());
        assertEquals("02:00:00:00:00:01", text(info, R.id.textView_Mac_V));
    }

    @Test
    public void plcInfoOfAGenericModbusPlcSaysItIsNotOneOfTheSeries() throws Exception {
        standIn(40101, 40101);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        open().queryPlcInfo();
        // The expected text is read from the app's resources, so the test follows any change to
        // that string.
        String notDelta = RuntimeEnvironment.getApplication().getString(R.string.not_delta_plc_msg);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && notDelta.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** A PLC of another type than the settings name is reported and nothing is monitored. */
    private void mismatch(int plcCode, int settingsCode) throws Exception {
        standIn(plcCode, settingsCode);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        // Waits for the manager to give up on the connection before reading the dialog.
        await(() -> ConnectionManager.getInstance().connectionState == ConnectionState.Error);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_type_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No value was delivered for the listed register.
        assertTrue(screen.values.isEmpty());
    }

    @Test
    public void anAhOfAnotherTypeIsAMismatch() throws Exception {
        // The PLC reports 10401 while the settings name 10402.
        mismatch(10401, 10402);
    }

    @Test
    public void anExceptionReplyEndsInTheExceptionMessage() throws Exception {
        // the device type query (function 0x67) is answered with exception 0xE7, code 1
        settings(server((rq, n) -> new byte[]{rq[0], rq[1], 0, 0, 0, 3, rq[6], (byte) 0xE7, 1}), 30501);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        await(() -> !screen.errors.isEmpty());
        // The message ends with the request name, a number and the reply bytes from the function
        // code on, 0xE7 and 1 giving 0xE701; the full message is the assert's failure text.
        assertTrue(screen.errors.get(0), screen.errors.get(0).endsWith("DEVICE_TYPE, 2, 0xE701"));
        assertEquals(ConnectionState.Error, ConnectionManager.getInstance().connectionState);
    }

    @Test
    public void anAhExceptionReplyEndsInTheExceptionMessage() throws Exception {
        // an AH answers its 0x42 requests (the label comes first) with 0xC2, the sub-function and code 2
        PlcDevice device = new PlcDevice(10402);
        // rq[7] is the function code; every request other than 0x42 is answered by the PlcDevice
        // as usual.
        settings(server((rq, n) -> rq[7] != 0x42 ? device.handleTcp(rq)
                : new byte[]{rq[0], rq[1], 0, 0, 0, 5, rq[6], (byte) 0xC2, rq[8], 0, 2}), 10402);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        await(() -> !screen.errors.isEmpty());
        // The message ends with the four reply bytes from the function code on: 0xC2, the echoed
        // sub-function, 0 and 2.
        assertTrue(screen.errors.get(0), screen.errors.get(0).endsWith("PLC_LABEL, 2, 0xC2210002"));
    }

    @Test
    public void aReplyWithAnotherTransactionIdIsDropped() throws Exception {
        // a generic Modbus PLC is monitored without a device type query; the first reply carries
        // 99 under a wrong transaction id, the later ones 7 under the right one
        PlcDevice device = new PlcDevice(40101);
        settings(server((rq, n) -> {
            // The register is set before each reply is built, so only request 0 carries 99.
            device.setRegister(100, n == 0 ? 99 : 7);
            byte[] reply = device.handleTcp(rq);
            // Byte 1 is the low byte of the Modbus TCP transaction id, so this reply no longer
            // matches its request.
            if (n == 0) reply[1]++;
            return reply;
        }), 40101);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        await(() -> screen.all.size() >= 2);
        // The first two values shown are both 7, so the 99 was never delivered.
        assertEquals(Arrays.asList(7.0, 7.0), screen.all.subList(0, 2));
        assertTrue(screen.errors.isEmpty());
    }

    @Test
    public void aReadOnAConnectionThePlcClosedIsSentAgainOnANewOne() throws Exception {
        // a generic Modbus PLC closes the connection on its first read instead of answering
        PlcDevice device = new PlcDevice(40101);
        device.setRegister(100, 7);
        // Request 0 gets new byte[0], so the server closes the connection; the next request comes
        // on a new connection as n == 1.
        settings(server((rq, n) -> n == 0 ? new byte[0] : device.handleTcp(rq)), 40101);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        await(() -> !screen.all.isEmpty());
        assertEquals(7.0, screen.all.get(0), 0);
        assertTrue(screen.errors.isEmpty());
    }

    @Test
    public void aReadThatTimesOutIsSentAgainOnANewConnection() throws Exception {
        // the first read of a generic Modbus PLC gets no answer; after the 3 s read time-out the
        // monitor reconnects and reads again
        PlcDevice device = new PlcDevice(40101);
        device.setRegister(100, 7);
        // A null reply leaves request 0 unanswered on an open connection.
        settings(server((rq, n) -> n == 0 ? null : device.handleTcp(rq)), 40101);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        await(() -> !screen.all.isEmpty());
        assertEquals(7.0, screen.all.get(0), 0);
        assertTrue(screen.errors.isEmpty());
    }

    @Test
    public void anUnreachablePlcEndsInTheTimeoutMessage() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        // Binding and then closing leaves a port nothing listens on, so the connection is refused.
        closed.close();
        settings(port, 30501);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        Screen screen = open();
        await(() -> !screen.errors.isEmpty());
        String timeout = RuntimeEnvironment.getApplication().getString(R.string.wifi_timeout_msg);
        // The device type query is the first job, so its name ends the timeout message.
        assertEquals(timeout + "DEVICE_TYPE, 0", screen.errors.get(0));
    }

    @Test
    public void bluetoothGoingOffOnTheDownloadScreenKeepsTheWiFiMonitor() throws Exception {
        PlcDevice device = standIn(30501, 30501);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        // The controller is kept so the test can pause and later resume the same screen.
        ActivityController<Screen> list = Robolectric.buildActivity(Screen.class).setup();
        await(() -> !list.get().all.isEmpty());
        list.pause();
        ActivityController<DownloadActivity> download = Robolectric.buildActivity(DownloadActivity.class).setup();
        // Reports Bluetooth going from on to turning off while the download screen is open.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // Running the main looper delivers the broadcast before the download screen is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        download.pause().stop().destroy();
        // A new value that can only reach the screen if WiFi monitoring still runs after resume.
        device.setRegister(address(0), 8);
        list.resume();
        await(() -> Double.valueOf(8).equals(list.get().values.get(0)));
    }

    /** The live timer threads of the sessions. */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only live threads named MonitorTimer count as session timers.
            if (t.getName().equals("MonitorTimer") && t.isAlive()) timers.add(t);
        }
        return timers;
    }

    @Test
    public void aServiceDestroyedWhileMonitoringEndsItsTimersAndTheNextServiceMonitors() throws Exception {
        PlcDevice device = standIn(40101, 40101);
        device.setRegister(100, 7);
        MonitorTestSupport.putTag(prefs, 0, 100, "r0");
        // Timers already alive, from earlier tests in the same JVM, are recorded so they are not
        // blamed on this session.
        Set<Thread> before = timers();
        Screen first = open();
        await(() -> !first.all.isEmpty());
        // the system destroys the service amid its rounds
        service.onDestroy();
        // Holds once every live timer was already there before this test, meaning this session's
        // timers have ended.
        await(() -> before.containsAll(timers()));
        // a later start binds a new service
        ConnectionManager.instance = null;
        service = MonitorTestSupport.wifi(true);
        Screen second = open();
        await(() -> !second.all.isEmpty());
    }
}
