package com.renbevik.userinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import app.command.ConnectionManager;
import app.history.MonitorActivity;
import app.core.PlcTransfer;
import app.plc.program.PlcDownloader;
import app.settings.AppSettings;
import app.settings.PlcSettings;
import com.renbevik.Communication.Services.BluetoothClassicService;
import com.renbevik.Communication.Services.BluetoothLeService;
import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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

import plc.DownloadResponder;
import plc.PlcDevice;
import plc.PlcStandIn;
import plc.radio.PlcRadio;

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
        MonitorTestSupport.wifi(true);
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
    public void refusesFileWithoutSourceCodeAndSendsNothing() throws Exception {
        PlcDevice plc = start(AS, dup(AS_TYPE, program(300), new byte[0]));
        download(false, null);
        waitFor(() -> shownMessages().contains(app.getString(R.string.message_no_source_code)));
        int[] polls = {0};
        waitFor(() -> ++polls[0] > 200); // 5 s, longer than the whole transfer takes
        assertTrue(plc.download.areas.isEmpty());
        assertFalse(shownMessages().contains(app.getString(R.string.download_complete)));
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

    /**
     * Switches the app to Bluetooth classic (adapter on, device chosen) and links its sockets to the
     * stand-in; the graph screen monitors a register before the download.
     */
    private void overBluetooth() {
        SharedPreferences prefs = app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        MonitorTestSupport.putTag(prefs, 0, 100, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        MonitorTestSupport.bluetooth(BluetoothClassicService.class, 33, "00:11:22:33:44:55");
        radio = new PlcRadio(standIn.device);
        radio.serveRfcomm();
    }

    @Test
    public void downloadsDvpProgramOverBle() throws Exception {
        byte[] code = program(32);
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, code, 0));
        overBle();
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertEquals((code[30] & 0xFF) << 8 | (code[31] & 0xFF), plc.getRegister(DownloadResponder.PROGRAM_AREA + 15));
    }

    @Test
    public void downloadsAsProgramOverBle() throws Exception {
        byte[] exec = program(300);
        PlcDevice plc = start(AS, dup(AS_TYPE, exec, program(200)));
        overBle();
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertArrayEquals(exec, plc.download.areas.get(0));
    }

    /** Switches the app to BLE (adapter on, an LE adapter chosen) and links it to the stand-in. */
    private void overBle() {
        MonitorTestSupport.bluetooth(BluetoothLeService.class, 44, "00:11:22:33:44:66");
        radio = new PlcRadio(standIn.device);
        radio.serveGatt(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
    }

    /** Starts the stand-in, points the app's settings at it and stores the chosen program file. */
    private PlcDevice start(int deviceCode, byte[] file) throws Exception {
        standIn = new PlcStandIn(new PlcDevice(deviceCode));
        String name = deviceCode == AS ? "main.dup" : "main.dvz";
        MonitorTestSupport.reset(standIn.start(0), deviceCode).edit().putString("fileNameKey", name).commit();
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(file);
        }
        return standIn.device;
    }

    /**
     * From a later launch, the graph screen's Download item opens the download screen (after the
     * first values of a monitored register); the options are set and confirmed.
     */
    private void download(boolean stopAndRun, String password) throws InterruptedException {
        ActivityController<MonitorGraphActivity> graph = MonitorTestSupport.graphFromTheGuide();
        if (MonitorActivity.hasTags) {
            MonitorTestSupport.waitFor(() -> MonitorActivity.lineGraph.getLastNode(0) != null, 30000);
        }
        graph.get().onOptionsItemSelected(graph.get().optionsMenu.findItem(R.id.menu_download));
        graph.pause();
        controller = Robolectric.buildActivity(DownloadActivity.class, shadowOf(graph.get()).getNextStartedActivity()).setup();
        graph.stop();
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
        MonitorTestSupport.waitFor(done, 80000); // Bluetooth waits 1 s per request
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
