package com.renbevik.userinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import app.command.ConnectionManager;
import app.core.PlcTransfer;
import app.plc.program.PlcDownloader;
import app.settings.AppSettings;
import app.settings.PlcSettings;
import com.renbevik.Communication.Services.BluetoothClassicService;
import com.renbevik.Communication.Services.BluetoothLeService;
import com.renbevik.Communication.Services.PlcRadio;
import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import plc.DownloadResponder;
import plc.PlcDevice;
import plc.PlcStandIn;

/** Program download from the download screen over WiFi to the PLC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private static final int DVP = 30501, DVP_MODEL = 5, AS = 23321, AS_TYPE = 0x3000;

    private Application app;
    private PlcStandIn standIn;
    private PlcRadio radio;
    private ActivityController<DownloadActivity> controller;
    private DownloadActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetSingletons();
        AppSettings.getInstance().context = app; // as the start screen does
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WiFiService service = Robolectric.setupService(WiFiService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WiFiService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        WiFiService.commandLoopRunning = false;
        if (controller != null) controller.pause().stop().destroy();
        if (standIn != null) standIn.stop();
        if (radio != null) radio.close();
        resetSingletons();
    }

    private static void resetSingletons() {
        ConnectionManager.instance = null;
        PlcTransfer.instance = null;
        PlcDownloader.instance = null;
        PlcSettings.instance = null;
        AppSettings.instance = null;
        WiFiService.commandLoopRunning = false;
        DownloadActivity.downloading = false;
    }

    @Test
    public void downloadsDvpProgramOverWifi() throws Exception {
        byte[] code = program(96);
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, code, 0x3C));
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertEquals(app.getString(R.string.download_complete), shadowOf(activity.downloadTask.progressDialog).getMessage());
        byte[] stored = new byte[code.length];
        for (int i = 0; i < code.length / 2; i++) {
            int word = plc.getRegister(DownloadResponder.PROGRAM_AREA + i);
            stored[2 * i] = (byte) (word >> 8);
            stored[2 * i + 1] = (byte) word;
        }
        assertArrayEquals(code, stored);
    }

    @Test
    public void downloadsAsProgramOverWifi() throws Exception {
        byte[] exec = program(300);
        PlcDevice plc = start(AS, dup(AS_TYPE, exec, program(200)));
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertArrayEquals(exec, plc.download.areas.get(0));
        assertEquals(200, plc.download.areas.get(1).length);
    }

    @Test
    public void refusesFileForAnotherModel() throws Exception {
        start(DVP, dvz(DVP_MODEL + 2, program(32), 0));
        download(false, null);
        assertEquals(app.getString(R.string.machine_type_no_match_msg), waitForDialog());
    }

    @Test
    public void refusesRunningPlcWithoutStop() throws Exception {
        start(AS, dup(AS_TYPE, program(300), program(200))).running = true;
        download(false, null);
        assertEquals(app.getString(R.string.check_allow_stop_msg), waitForDialog());
    }

    @Test
    public void stopsRunningPlcWhenChosen() throws Exception {
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, program(32), 0));
        plc.running = true;
        download(true, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertTrue(plc.getCoil(0x0C30)); // M1072: run again after the download
    }

    @Test
    public void refusesWrongPassword() throws Exception {
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, program(32), 0));
        plc.password = "1234";
        plc.setLocked(true);
        download(false, "9999");
        assertEquals(app.getString(R.string.pass_not_match_msg), waitForDialog());
    }

    @Test
    public void refusesWrongPasswordOfAsPlc() throws Exception {
        start(AS, dup(AS_TYPE, program(300), program(200))).password = "abcd";
        download(false, "wxyz");
        assertEquals(app.getString(R.string.wrong_file_pass_msg), waitForDialog());
    }

    @Test
    public void reportsFileWithoutSourceAndExecutionCode() throws Exception {
        start(AS, dup(AS_TYPE, new byte[0], new byte[0]));
        download(false, null);
        waitFor(() -> shownMessages().contains(app.getString(R.string.message_no_execution_code)));
        assertTrue(shownMessages().contains(app.getString(R.string.message_no_source_code)));
    }

    @Test
    public void reportsLostConnection() throws Exception {
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, program(96), 0));
        download(false, null);
        waitFor(() -> plc.getRegister(DownloadResponder.PROGRAM_AREA + 47) != 0); // the last block is in
        standIn.stop(); // the PLC goes away before the app sends its next request
        assertEquals(app.getString(R.string.communication_error_msg), waitForDialog());
    }

    @Test
    public void downloadsDvpProgramOverBluetooth() throws Exception {
        byte[] code = program(32);
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, code, 0));
        overBluetooth();
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertEquals((code[0] & 0xFF) << 8 | (code[1] & 0xFF), plc.getRegister(DownloadResponder.PROGRAM_AREA));
        assertEquals((code[30] & 0xFF) << 8 | (code[31] & 0xFF), plc.getRegister(DownloadResponder.PROGRAM_AREA + 15));
    }

    @Test
    public void downloadsAsProgramOverBluetooth() throws Exception {
        byte[] exec = program(100);
        PlcDevice plc = start(AS, dup(AS_TYPE, exec, program(200)));
        overBluetooth();
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertArrayEquals(exec, plc.download.areas.get(0));
    }

    /** Switches the app to Bluetooth classic (adapter on, device chosen) and links its socket to the stand-in. */
    private void overBluetooth() {
        BluetoothClassicService bt = Robolectric.setupService(BluetoothClassicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothClassicService.class), bt.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit().putInt("ProtocolModeShort", 33)
                .putString("deviceNameKey", "PLC").putString("deviceAddressKey", "00:11:22:33:44:55")
                .putString("deviceUUIDKey", "00001101-0000-1000-8000-00805F9B34FB").putInt("classicSlaveID", 1).commit();
        radio = new PlcRadio(standIn.device);
        radio.serve(bt);
    }

    @Test
    public void downloadsDvpProgramOverBle() throws Exception {
        byte[] code = program(32);
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, code, 0));
        BluetoothLeService le = overBle();
        download(false, null);
        answerOverBle(le);
        assertEquals((code[30] & 0xFF) << 8 | (code[31] & 0xFF), plc.getRegister(DownloadResponder.PROGRAM_AREA + 15));
    }

    @Test
    public void downloadsAsProgramOverBle() throws Exception {
        byte[] exec = program(300);
        PlcDevice plc = start(AS, dup(AS_TYPE, exec, program(200)));
        BluetoothLeService le = overBle();
        download(false, null);
        answerOverBle(le);
        assertArrayEquals(exec, plc.download.areas.get(0));
    }

    /** Switches the app to BLE (adapter on, an LE adapter chosen). */
    private BluetoothLeService overBle() {
        BluetoothLeService le = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), le.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit().putInt("ProtocolModeShort", 44)
                .putString("deviceAddressKey", "00:11:22:33:44:66").putInt("deviceTYPEKey", 2).putInt("leSlaveID", 1).commit();
        return le;
    }

    /** Plays the LE adapter: its UART service, the connection, and a notification answering each request. */
    private void answerOverBle(BluetoothLeService le) {
        BluetoothGattService uart = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.READ_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(write);
        uart.addCharacteristic(notify);
        BluetoothGatt gatt = le.gatt;
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).setGattCallback(later(le.gattCallback)); // a device answers later, not within the call
        shadowOf(gatt).notifyConnection("00:11:22:33:44:66");
        byte[] answered = null;
        for (int i = 0; i < 200 && activity.downloadTask.progress < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (write.getValue() != null && write.getValue() != answered) {
                answered = write.getValue();
                String reply = standIn.device.handleAscii(new String(answered, StandardCharsets.ISO_8859_1));
                notify.setValue(reply.getBytes(StandardCharsets.ISO_8859_1));
                le.gattCallback.onCharacteristicChanged(gatt, notify);
            }
        }
        assertEquals(100, activity.downloadTask.progress);
    }

    /** Delivers the GATT callbacks the shadow makes at once through the main looper instead. */
    private static BluetoothGattCallback later(BluetoothGattCallback app) {
        Handler main = new Handler(Looper.getMainLooper());
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                main.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                main.post(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                main.post(() -> app.onDescriptorWrite(g, d, status));
            }
        };
    }

    /** Starts the stand-in, points the app's settings at it and stores the chosen program file. */
    private PlcDevice start(int deviceCode, byte[] file) throws Exception {
        standIn = new PlcStandIn(new PlcDevice(deviceCode));
        int port = standIn.start(0);
        String name = deviceCode == AS ? "main.dup" : "main.dvz";
        app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit()
                .putInt("ProtocolModeShort", 22).putString("ip", "127.0.0.1").putInt("port", port)
                .putInt("slaveID", 1).putInt("deviceType", deviceCode).putString("fileNameKey", name).commit();
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(file);
        }
        return standIn.device;
    }

    /** Opens the download screen as the graph screen does, sets the options and confirms. */
    private void download(boolean stopAndRun, String password) {
        ConnectionManager.getInstance().getMachineInfo(app);
        controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        activity = controller.get();
        activity.allowStopDevicesCheckBox.setChecked(stopAndRun);
        activity.allowRecoveryDevicesCheckBox.setChecked(stopAndRun);
        activity.passwordCheckBox.setChecked(password != null);
        activity.passwordEditText.setText(password == null ? "" : password);
        activity.findViewById(R.id.button_download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3200 && !done.getAsBoolean(); i++) { // up to 80 s: Bluetooth waits 1 s per request
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the screen's error dialog and returns its message. */
    private String waitForDialog() throws InterruptedException {
        waitFor(() -> activity.connectDialog != null && activity.connectDialog.isShowing());
        return shadowOf(activity.connectDialog).getMessage().toString();
    }

    private List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null) {
                messages.add(shadowOf((AlertDialog) d).getMessage().toString());
            }
        }
        return messages;
    }

    private static byte[] program(int size) {
        byte[] code = new byte[size];
        for (int i = 0; i < size; i++) code[i] = (byte) (i * 7 + 3);
        return code;
    }

    /** A DVP program file (header version 130, model, XOR key, program, empty register areas). */
    private static byte[] dvz(int model, byte[] code, int key) {
        byte[] file = new byte[256 + code.length + 24];
        file[0] = (byte) 130;
        file[7] = (byte) model;
        for (int i = 0; i < 16; i++) file[12 + i] = (byte) i; // no file password: decodes to zeros
        file[63] = (byte) code.length;
        file[64] = (byte) (code.length >> 8);
        file[68] = (byte) key;
        for (int i = 0; i < code.length; i++) file[256 + i] = (byte) (code[i] ^ key);
        return file;
    }

    /** An AS program file: header with the model, user program, one PLC parameter and I/O module, I-Links, planning. */
    private static byte[] dup(int type, byte[] exec, byte[] source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[32];
        header[16] = (byte) type;
        header[17] = (byte) (type >> 8);
        out.writeBytes(header);
        out.writeBytes(new byte[]{0, 1, 0, 0, 0, 0}); // tag, no password, mode, no id, option
        for (int i = 0; i < 32; i++) out.write(i < 16 ? i + 1 : 0);
        out.writeBytes(new byte[2]);
        int32(out, source.length);
        out.writeBytes(source);
        out.writeBytes(new byte[2]);
        int32(out, exec.length);
        for (int i = 0; i < exec.length; i++) out.write(i < 64 ? exec[i] : ~exec[i] + (i - 64) + 1);
        out.writeBytes(new byte[]{0, 12});
        int32(out, 12);
        out.writeBytes(new byte[]{0, 0, 0x10, 0, 0, 2, 0, 0, 1, 2, 3, 4});
        out.writeBytes(new byte[]{0, 13});
        int32(out, 8);
        out.writeBytes(new byte[]{0, 4, 0, 1, 5, 6, 7, 8});
        for (int tag = 7; tag <= 9; tag++) {
            out.writeBytes(new byte[]{0, (byte) tag, 0, 0});
            int32(out, 4);
            out.writeBytes(new byte[]{1, 2, 3, 4});
        }
        out.writeBytes(new byte[]{0, 19, 0, 0, 0, 0});
        int32(out, 16);
        out.writeBytes(program(16));
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        out.writeBytes(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
