/*
 * Robolectric tests that run the download screen end to end against a PlcStandIn, over WiFi or
 * through PlcRadio over Bluetooth classic and BLE. start() builds the PLC and stores a generated
 * program file, and download() opens the screen from the graph screen, sets the options and
 * confirms. Each test then waits for progress 100 or an error dialog and reads the PLC's
 * registers, coils or download areas. dvz() and dup() build DVP and AS files byte by byte, with
 * the encodings the screen must undo. Static singletons and flags outlive a test, so they are
 * cleared before and after each one.
 */
package com.renbevik.userinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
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

import org.apache.commons.io.IOUtils;

import plc.DownloadResponder;
import plc.PlcDevice;
import plc.PlcStandIn;
import plc.radio.PlcRadio;

/** Program download from the download screen over WiFi to the PLC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * These are the device codes given to PlcDevice and the settings, the model bytes written into
     * DVP or ES files, and the type written into AS headers. refusesFileForAnotherModel writes
     * DVP_MODEL + 2 to cause a mismatch.
     */
    private static final int DVP = 30501, DVP_MODEL = 5, ES = 30101, ES_MODEL = 0, AS = 23321, AS_TYPE = 0x3000;
    /** An AS file's position planning section: tag, 4 bytes, length 16 and the data. */
    private static final byte[] PLANNING = planning();

    private Application app;
    private PlcStandIn standIn;
    /**
     * Only the Bluetooth and BLE tests set this; tearDown closes it when present.
     */
    private PlcRadio radio;
    /**
     * Kept so tearDown can pause, stop and destroy the download screen; it stays null when a test
     * never opened it.
     */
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

    /**
     * These statics keep their values between tests run in one JVM, so every test starts and ends
     * with them cleared.
     */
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
        // Key 0x3C XOR-encodes every program byte in the file, so the stored words only match code
        // if the screen decodes them.
        PlcDevice plc = start(DVP, dvz(DVP_MODEL, code, 0x3C));
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertEquals(app.getString(R.string.download_complete), shadowOf(activity.downloadTask.progressDialog).getMessage());
        byte[] stored = new byte[code.length];
        // The PLC holds two program bytes per register, high byte first: 96 bytes fill
        // PROGRAM_AREA to PROGRAM_AREA + 47.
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
        // Area 0 must equal the execution code passed to dup, which needs the encoding past byte
        // 64 undone; area 1 is checked only by length.
        assertArrayEquals(exec, plc.download.areas.get(0));
        assertEquals(200, plc.download.areas.get(1).length);
    }

    @Test
    public void downloadsAsDeviceAreasOverWifi() throws Exception {
        // 1024 bytes give 8192 M bits, and 60000 bytes give 30000 D registers.
        byte[] m = program(1024), d = program(60000);
        PlcDevice plc = start(AS, dup(AS_TYPE, program(300), program(200), area(14, m), area(15, d), PLANNING));
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        for (int bit = 0; bit < m.length * 8; bit++) {
            // Bit b of the M area is bit b % 8, counted from the least significant, of byte b / 8:
            // bit 10 is bit 2 of m[1].
            assertEquals("M" + bit, (m[bit / 8] >> (bit % 8) & 1) != 0, plc.getCoil(bit));
        }
        for (int word = 0; word < d.length / 2; word++) { // each word's low byte comes first in the file
            assertEquals("D" + word, (d[2 * word + 1] & 0xFF) << 8 | (d[2 * word] & 0xFF), plc.getRegister(word));
        }
    }

    @Test
    public void downloadsAsProgramWithoutSourceOrPlanningOverWifi() throws Exception {
        byte[] exec = program(300);
        // The tail is two zero bytes where a planning section's tag would start.
        PlcDevice plc = start(AS, dup(AS_TYPE, exec, program(20), new byte[2])); // file ends without position planning
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        assertArrayEquals(exec, plc.download.areas.get(0));
    }

    @Test
    public void refusesFileForAnotherModel() throws Exception {
        start(DVP, dvz(DVP_MODEL + 2, program(32), 0));
        download(false, null);
        assertEquals(app.getString(R.string.machine_type_no_match_msg), waitForDialog());
    }

    @Test
    public void refusesRunningPlcWithoutStop() throws Exception {
        // running is set on the returned PlcDevice, and with the stop option left off the screen
        // must refuse.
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
    public void downloadsToEsPlcWithFilePassword() throws Exception {
        byte[] code = program(96);
        byte[] file = dvz(ES_MODEL, code, 0);
        // Byte i of the file password is stored as ~c + i + 1, which is i - c: '1' (49) at i = 0
        // becomes -49, that is 0xCF.
        for (int i = 0; i < 4; i++) file[12 + i] = (byte) (~"1234".charAt(i) + i + 1); // file password 1234
        PlcDevice plc = start(ES, file);
        plc.setLocked(true);
        plc.setRegister(5109, '1' << 8 | '2'); // an ES keeps its password in D5109-D5110
        plc.setRegister(5110, '3' << 8 | '4');
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        // Register 47 holds bytes 94 and 95, the last two of 96, and register 48 staying 0 shows
        // nothing was written past the program.
        assertEquals((code[94] & 0xFF) << 8 | (code[95] & 0xFF), plc.getRegister(DownloadResponder.PROGRAM_AREA + 47));
        assertEquals(0, plc.getRegister(DownloadResponder.PROGRAM_AREA + 48));
    }

    @Test
    public void refusesProgramIdOfWrongLengthWhenSettingPlcId() throws Exception {
        byte[] file = dvz(DVP_MODEL, program(32), 0);
        file[67] = 0x10; // program id enabled
        file[29] = 2;    // program id "AB", shorter than 4
        // The program id uses the password encoding with i counted from byte 30, so 'A' at i = 0
        // is written as ~'A' + 1.
        file[30] = (byte) (~'A' + 1);
        file[31] = (byte) (~'B' + 2);
        PlcDevice plc = start(DVP, file);
        openDownloadScreen();
        // The box is ticked before confirming, and plcId staying null shows no id reached the PLC.
        activity.allowSetPlcIdCheckBox.setChecked(true);
        confirmDownload(false, null);
        assertEquals(app.getString(R.string.no_program_id_msg), waitForDialog());
        assertEquals(null, plc.plcId);
    }

    @Test
    public void refusesBrokenFileAfterADownload() throws Exception {
        byte[] file = dvz(DVP_MODEL, program(32), 0);
        PlcDevice plc = start(DVP, file);
        download(false, null);
        waitFor(() -> activity.downloadTask.progress == 100);
        waitFor(() -> activity.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen takes in the success
        // The finished dialog is closed before the second attempt, and register 0 is cleared next
        // so that a resend would be seen.
        activity.downloadTask.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        plc.setRegister(DownloadResponder.PROGRAM_AREA, 0);
        // Bytes 63 and 64 hold the length little-endian, so the file now claims 32 + 256 = 288
        // program bytes while its 312 bytes hold only 32.
        file[64] = 1; // program length past the end of the file
        // The broken copy overwrites main.dvz, the name start() stored for a DVP.
        try (FileOutputStream out = app.openFileOutput("main.dvz", Context.MODE_PRIVATE)) {
            out.write(file);
        }
        confirmDownload(false, null);
        waitFor(() -> shownMessages().contains("PROGRAM FILE ERROR"));
        int[] polls = {0};
        waitFor(() -> ++polls[0] > 200); // 5 s, longer than the whole transfer takes
        assertEquals(0, plc.getRegister(DownloadResponder.PROGRAM_AREA)); // the earlier program is not sent again
    }

    @Test
    public void refusesMissingFileCopy() throws Exception {
        start(DVP, dvz(DVP_MODEL, program(32), 0));
        // Deleting the stored copy leaves fileNameKey naming a file that is gone.
        app.deleteFile("main.dvz");
        download(false, null);
        assertEquals(app.getString(R.string.file_io_exception), waitForDialog());
    }

    @Test
    public void refusesWrongPasswordOfAsPlc() throws Exception {
        start(AS, dup(AS_TYPE, program(300), program(200))).password = "abcd";
        download(false, "wxyz");
        assertEquals(app.getString(R.string.wrong_file_pass_msg), waitForDialog());
    }

    @Test
    public void refusesFileWithoutSourceCodeAndSendsNothing() throws Exception {
        // The source section is empty: length 0 and no bytes.
        PlcDevice plc = start(AS, dup(AS_TYPE, program(300), new byte[0]));
        download(false, null);
        waitFor(() -> shownMessages().contains(app.getString(R.string.message_no_source_code)));
        int[] polls = {0};
        waitFor(() -> ++polls[0] > 200); // 5 s, longer than the whole transfer takes
        // No area arrived, and no success message was ever shown; shownMessages also lists dialogs
        // already closed.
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
        // Written straight to the app's preferences file, the tag and the graph index set up the
        // register the graph screen monitors.
        SharedPreferences prefs = app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        MonitorTestSupport.putTag(prefs, 0, 100, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        MonitorTestSupport.bluetooth(BluetoothClassicService.class, 33, "00:11:22:33:44:55");
        // PlcRadio wraps standIn.device, so the assertions read the same PlcDevice whichever link
        // carried the download.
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

    @Test
    public void storesPickedFiles() throws Exception {
        byte[] old = dup(AS_TYPE, program(300), program(200));
        start(AS, old);
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
        openDownloadScreen();
        pick("nosize.dup"); // the provider gives no size: nothing is stored
        assertFalse(new File(app.getFilesDir(), "nosize.dup").exists());
        Picker.data = program(5000);
        pick("streamed.dup"); // the provider streams the file in two parts
        assertArrayEquals(Picker.data, IOUtils.toByteArray(app.openFileInput("streamed.dup")));
    }

    /** Picks a file of the test provider with the screen's browse button. */
    private void pick(String name) {
        activity.browseButton.performClick();
        // The browse button starts a picker activity, and that request is answered at once with
        // RESULT_OK and a content URI of the Picker provider.
        Intent result = new Intent().setData(Uri.parse("content://" + Picker.AUTHORITY + "/" + name));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /**
     * A document provider: names starting with "nosize" have no size, the others are {@link #data}
     * written to a pipe in two parts, the second after a pause.
     */
    public static class Picker extends ContentProvider {
        /**
         * storesPickedFiles registers the provider under this authority with
         * Robolectric.setupContentProvider.
         */
        static final String AUTHORITY = "com.renbevik.test.picker";
        /**
         * The field is static so a test can set the bytes before picking; every open streams this
         * array.
         */
        static byte[] data = new byte[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String name = uri.getLastPathSegment();
            // A null SIZE leaves the size unknown; otherwise it is the full data length.
            cursor.addRow(new Object[]{name, name.startsWith("nosize") ? null : data.length});
            return cursor;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // A name taken from nanoTime keeps two opens from sharing one pipe.
            File pipe = new File(getContext().getCacheDir(), "pipe" + System.nanoTime());
            try {
                // mkfifo makes a named pipe, so a read gets only what the writer thread has sent
                // so far.
                new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
            } catch (Exception e) {
                throw new FileNotFoundException(e.toString());
            }
            // Opening a FIFO for writing blocks until a reader opens it, so the writer runs on its
            // own thread. With 5000 bytes it sends 2500, waits 300 ms and sends the other 2500, so
            // a single read returns only the first half.
            new Thread(() -> {
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    out.write(data, 0, data.length / 2);
                    out.flush();
                    Thread.sleep(300);
                    out.write(data, data.length / 2, data.length - data.length / 2);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // Length -1 is AssetFileDescriptor.UNKNOWN_LENGTH, so the reader must read until end
            // of stream.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
        }

        /**
         * The remaining provider operations are not used by these tests and return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Switches the app to BLE (adapter on, an LE adapter chosen) and links it to the stand-in. */
    private void overBle() {
        // serveGatt is given the remote device for the same address passed to
        // MonitorTestSupport.bluetooth.
        MonitorTestSupport.bluetooth(BluetoothLeService.class, 44, "00:11:22:33:44:66");
        radio = new PlcRadio(standIn.device);
        radio.serveGatt(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
    }

    /** Starts the stand-in, points the app's settings at it and stores the chosen program file. */
    private PlcDevice start(int deviceCode, byte[] file) throws Exception {
        standIn = new PlcStandIn(new PlcDevice(deviceCode));
        // AS PLCs get main.dup and all others main.dvz; the name goes under fileNameKey and the
        // bytes into the app's private files.
        String name = deviceCode == AS ? "main.dup" : "main.dvz";
        // The value standIn.start(0) returns and the device code go to MonitorTestSupport.reset,
        // and fileNameKey is added to the preferences it returns.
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
        openDownloadScreen();
        confirmDownload(stopAndRun, password);
    }

    /** Opens the download screen from the graph screen's Download item. */
    private void openDownloadScreen() throws InterruptedException {
        ActivityController<MonitorGraphActivity> graph = MonitorTestSupport.graphFromTheGuide();
        // With a monitored tag, the download item is only used after the graph has a first point,
        // waiting up to 30 s.
        if (MonitorActivity.hasTags) {
            MonitorTestSupport.waitFor(() -> MonitorActivity.lineGraph.getLastNode(0) != null, 30000);
        }
        // The item comes from the screen's own options menu, so its real handler runs.
        graph.get().onOptionsItemSelected(graph.get().optionsMenu.findItem(R.id.menu_download));
        graph.pause();
        // The download screen is built from the intent the graph screen started, and the graph
        // screen is stopped afterwards, as when one activity covers another.
        controller = Robolectric.buildActivity(DownloadActivity.class, shadowOf(graph.get()).getNextStartedActivity()).setup();
        graph.stop();
        activity = controller.get();
    }

    /** Sets the options, presses Download and confirms. */
    private void confirmDownload(boolean stopAndRun, String password) {
        // One flag sets both the stop and the recovery boxes; stopsRunningPlcWhenChosen expects
        // the PLC to run again (M1072 set) after the download.
        activity.allowStopDevicesCheckBox.setChecked(stopAndRun);
        activity.allowRecoveryDevicesCheckBox.setChecked(stopAndRun);
        // The password box is ticked only when a password is given, and its text is emptied
        // otherwise.
        activity.passwordCheckBox.setChecked(password != null);
        activity.passwordEditText.setText(password == null ? "" : password);
        activity.findViewById(R.id.button_download).performClick();
        // Download opens a confirmation dialog whose positive button starts the transfer, and
        // idling the main looper runs what that posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        MonitorTestSupport.waitFor(done, 80000); // Bluetooth waits 1 s per request
    }

    /** Waits for the screen's error dialog and returns its message. */
    private String waitForDialog() throws InterruptedException {
        // connectDialog is where the screen shows its errors, and the wait ends once it exists and
        // is showing.
        waitFor(() -> activity.connectDialog != null && activity.connectDialog.isShowing());
        return shadowOf(activity.connectDialog).getMessage().toString();
    }

    private List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        // getShownDialogs also keeps dialogs already dismissed, so the list holds every message
        // shown during the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null) {
                messages.add(shadowOf((AlertDialog) d).getMessage().toString());
            }
        }
        return messages;
    }

    public static byte[] program(int size) {
        byte[] code = new byte[size];
        // The bytes are i * 7 + 3 cut to 8 bits: 3, 10, 17 and so on, with 661 becoming 149 at i =
        // 94. Neighbouring bytes differ, so a shift or swap shows.
        for (int i = 0; i < size; i++) code[i] = (byte) (i * 7 + 3);
        return code;
    }

    /** A DVP program file (header version 130, model, XOR key, program, empty register areas). */
    public static byte[] dvz(int model, byte[] code, int key) {
        // The file is 256 header bytes, then the program, then 24 trailing bytes.
        byte[] file = new byte[256 + code.length + 24];
        file[0] = (byte) 130;
        file[7] = (byte) model;
        for (int i = 0; i < 16; i++) file[12 + i] = (byte) i; // no file password: decodes to zeros
        // The program length is little-endian in bytes 63 and 64, so 96 bytes gives 96 and 0.
        file[63] = (byte) code.length;
        file[64] = (byte) (code.length >> 8);
        file[68] = (byte) key;
        // Program bytes from offset 256 on are XORed with the key, and key 0 leaves them as they
        // are.
        for (int i = 0; i < code.length; i++) file[256 + i] = (byte) (code[i] ^ key);
        return file;
    }

    /** An AS program file: header with the model, user program, one PLC parameter and I/O module, I-Links, planning. */
    private static byte[] dup(int type, byte[] exec, byte[] source) {
        return dup(type, exec, source, PLANNING);
    }

    /** An AS file as above, the tail sections (device areas, position planning) after the I-Links. */
    private static byte[] dup(int type, byte[] exec, byte[] source, byte[]... tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[32];
        // The type is little-endian at bytes 16 and 17, so 0x3000 gives 0x00 then 0x30.
        header[16] = (byte) type;
        header[17] = (byte) (type >> 8);
        out.writeBytes(header);
        out.writeBytes(new byte[]{0, 1, 0, 0, 0, 0}); // tag, no password, mode, no id, option
        for (int i = 0; i < 32; i++) out.write(i < 16 ? i + 1 : 0);
        // The source and execution sections are each two zero bytes, a 4-byte big-endian length
        // and the data, with the source first.
        out.writeBytes(new byte[2]);
        int32(out, source.length);
        out.writeBytes(source);
        out.writeBytes(new byte[2]);
        int32(out, exec.length);
        // Bytes past the first 64 are stored as ~b + (i - 64) + 1, which is (i - 64) - b, the
        // password scheme counted from byte 64.
        for (int i = 0; i < exec.length; i++) out.write(i < 64 ? exec[i] : ~exec[i] + (i - 64) + 1);
        // Tag 12 with 12 bytes and tag 13 with 8 bytes are the one PLC parameter and the one I/O
        // module.
        out.writeBytes(new byte[]{0, 12});
        int32(out, 12);
        out.writeBytes(new byte[]{0, 0, 0x10, 0, 0, 2, 0, 0, 1, 2, 3, 4});
        out.writeBytes(new byte[]{0, 13});
        int32(out, 8);
        out.writeBytes(new byte[]{0, 4, 0, 1, 5, 6, 7, 8});
        // Tags 7 to 9 each carry two more zero bytes before their length and then 4 data bytes.
        for (int tag = 7; tag <= 9; tag++) {
            out.writeBytes(new byte[]{0, (byte) tag, 0, 0});
            int32(out, 4);
            out.writeBytes(new byte[]{1, 2, 3, 4});
        }
        // Tail sections are appended as given; the short dup overload appends only PLANNING.
        for (byte[] section : tail) out.writeBytes(section);
        return out.toByteArray();
    }

    private static byte[] planning() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The section is tag 19 and four zero bytes, then length 16 and program(16) as data, 26
        // bytes in all.
        out.writeBytes(new byte[]{0, 19, 0, 0, 0, 0});
        int32(out, 16);
        out.writeBytes(program(16));
        return out.toByteArray();
    }

    /** A device area of an AS file: tag, checksum (minus the byte sum), length, data. */
    private static byte[] area(int tag, byte[] data) {
        int sum = 0;
        // The checksum is the negated byte sum kept in 16 bits, big-endian: data {1, 2} sums to 3
        // and gives 0xFF 0xFD, so sum plus checksum is 0 modulo 65536.
        for (byte b : data) sum += b & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0, (byte) tag, (byte) (-sum >> 8), (byte) -sum});
        int32(out, data.length);
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        // The value is written big-endian, so 300 becomes 0, 0, 1, 44.
        out.writeBytes(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
