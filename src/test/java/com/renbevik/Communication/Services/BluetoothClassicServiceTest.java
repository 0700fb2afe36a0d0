/*
 * Runs the classic Bluetooth service, connection type 33, against a PlcRadio serving RFCOMM for a
 * PlcDevice, on real threads and in real time. setUp stores device code 30501 with one graphed
 * register and starts the radio; tearDown closes the download screen, radio and service and clears
 * the static communicating flag so the next test starts idle. The screen-level helpers are static
 * so the BLE test reuses them with its own radio, while bound() connects the service directly
 * through ConnectionManager for calls that report to a Replies messenger. Radio flags such as
 * silent, garbled and outOfRange set how the device behaves.
 */
package com.renbevik.Communication.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.DownloadActivity;
import com.renbevik.userinterface.DownloadActivityTest;
import com.renbevik.userinterface.MonitorGraphActivity;
import com.renbevik.userinterface.MonitorTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;

import app.command.ConnectionManager;
import app.model.ConnectionState;
import app.plc.program.PlcDownloader;
import app.settings.PlcSettings;
import plc.PlcDevice;
import plc.radio.PlcRadio;

/** Bluetooth classic (RFCOMM, Modbus ASCII) from the app to the PLC stand-in's radio and back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicServiceTest {
    private BluetoothClassicService service;
    private PlcRadio radio;
    private Replies replies;
    private ActivityController<DownloadActivity> download;

    @Before
    public void setUp() {
        // Stored code 30501 matches the PlcDevice below, so a monitor run finds the model the
        // settings expect.
        SharedPreferences prefs = MonitorTestSupport.reset(0, 30501);
        service = MonitorTestSupport.bluetooth(BluetoothClassicService.class, 33, "00:11:22:33:44:55");
        MonitorTestSupport.putTag(prefs, 0, 100, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        // The flag is static, so a value left by an earlier test would carry over.
        BluetoothClassicService.communicating = false;
        radio = new PlcRadio(new PlcDevice(30501));
        radio.serveRfcomm();
        replies = new Replies();
    }

    @After
    public void tearDown() {
        // The download screen is torn down before the radio and the service it talks to.
        if (download != null) download.pause().stop().destroy();
        radio.close();
        service.onDestroy();
        BluetoothClassicService.communicating = false;
    }

    /** The service as the monitor screen binds it, for the service's own rules. */
    private void bound(int plcCode) {
        // One radio serves at a time, so the old one is closed before a device with another code
        // starts.
        radio.close();
        radio = new PlcRadio(new PlcDevice(plcCode));
        radio.serveRfcomm();
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.deviceType = 33;
        manager.bluetoothClassicService = service;
        // Machine info is read from the stored preferences, still device code 30501, so a
        // different plcCode gives a mismatch between settings and device.
        manager.getMachineInfo(RuntimeEnvironment.getApplication());
        manager.createConnection((short) 1);
    }

    static String shown(MonitorGraphActivity graph) {
        return ((TextView) graph.findViewById(R.id.current_value)).getText().toString();
    }

    /** From a later launch: the graph follows the PLC's memory, a set value reaches it, and monitoring goes on. */
    static void monitorsAndSetsAValue(PlcRadio radio) throws Exception {
        radio.plc.setRegister(0x1064, 42);
        MonitorGraphActivity graph = MonitorTestSupport.graphFromTheGuide().get();
        // The first value gets 30 s because the screen has to connect first; later changes get 20
        // s.
        MonitorTestSupport.waitFor(() -> "42".equals(shown(graph)), 30000);
        radio.plc.setRegister(0x1064, 7);
        MonitorTestSupport.waitFor(() -> "7".equals(shown(graph)), 20000);

        MenuItem set = graph.optionsMenu.findItem(R.id.menu_setvalue);
        assertTrue(set.isEnabled());
        graph.onOptionsItemSelected(set);
        // The set-value dialog is shown through the main looper, which is idled before the dialog
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.setvalue_input_num)).setText("123");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new value has to reach both the PLC register and the screen.
        MonitorTestSupport.waitFor(() -> radio.plc.getRegister(0x1064) == 123, 20000);
        MonitorTestSupport.waitFor(() -> "123".equals(shown(graph)), 20000);
        assertEquals(ConnectionState.Monitoring, ConnectionManager.getInstance().connectionState);
        // The connect item offers going offline, which shows the link is still up after the write.
        assertEquals(graph.getString(R.string.menu_offline),
                graph.optionsMenu.findItem(R.id.menu_network_connect).getTitle().toString());
    }

    /**
     * From a later launch with no monitored register, the graph screen's Download item opens the
     * download screen, and a DVP program is sent as chosen there.
     */
    static ActivityController<DownloadActivity> download() throws Exception {
        // The static instances are cleared so the download starts from the settings written here.
        PlcDownloader.instance = null; // PlcTransfer stays: the service holds it from its start
        PlcSettings.instance = null;
        DownloadActivity.downloading = false;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit()
                .remove("registerAmount").remove("maxIndex").putString("fileNameKey", "main.dvz").commit();
        try (FileOutputStream out = app.openFileOutput("main.dvz", Context.MODE_PRIVATE)) {
            out.write(DownloadActivityTest.dvz(5, DownloadActivityTest.program(32), 0));
        }
        ActivityController<MonitorGraphActivity> graph = MonitorTestSupport.graphFromTheGuide();
        graph.get().onOptionsItemSelected(graph.get().optionsMenu.findItem(R.id.menu_download));
        // Pause, build the next activity from the started intent, then stop: the order Android
        // uses when one activity starts another.
        graph.pause();
        ActivityController<DownloadActivity> download = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(graph.get()).getNextStartedActivity()).setup();
        graph.stop();
        download.get().findViewById(R.id.button_download).performClick();
        // The confirm dialog's positive button starts the transfer, and idling runs what it
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Handed back so the test keeps it and tearDown can destroy it.
        return download;
    }

    /** Waits for the download screen's error dialog and returns its message. */
    static String errorShown(DownloadActivity activity) throws InterruptedException {
        // The dialog may be raised from a background thread, so it is polled for up to 20 s.
        MonitorTestSupport.waitFor(() -> activity.connectDialog != null && activity.connectDialog.isShowing(), 20000);
        return shadowOf(activity.connectDialog).getMessage().toString();
    }

    @Test
    public void aDownloadToAPlcOutOfRangeReportsTheFailedConnection() throws Exception {
        radio.outOfRange = true;
        download = download();
        assertEquals(download.get().getString(R.string.bt_connection_fail_msg), errorShown(download.get()));
    }

    @Test
    public void aPlcFallingSilentDuringADownloadStopsItWithTheCommunicationError() throws Exception {
        download = download();
        // Silence starts only after the first request has gone out, so the failure happens
        // mid-transfer rather than at connect.
        MonitorTestSupport.waitFor(() -> !radio.requests.isEmpty(), 15000);
        radio.silent = true;
        assertEquals(download.get().getString(R.string.communication_error_msg), errorShown(download.get()));
    }

    @Test
    public void monitorsAndSetsAValueFromTheGraphScreen() throws Exception {
        monitorsAndSetsAValue(radio);
        // The first request the radio received, as an ASCII frame.
        assertEquals(":01670010000583\r\n", radio.requests.get(0));
    }

    @Test
    public void infoFromAnAsPlcSwitchesToTheAhProtocolAndBack() throws Exception {
        bound(23321); // settings say DVP, an AS answers
        service.loadPLCInformation(replies.messenger);
        // The reply with what 17 carries a HashMap of the device information.
        HashMap<?, ?> info = (HashMap<?, ?>) replies.await(17, 15000).obj;
        assertEquals(0x3000, info.get(11));
        // The third request starts with this prefix, and protocolType reaches 1 within 6 s
        // afterwards.
        assertTrue(radio.requests.get(2).startsWith(":0142290000"));
        MonitorTestSupport.waitFor(() -> service.protocolType == 1, 6000);
    }

    @Test
    public void labelOfAnAsPlc() throws Exception {
        bound(23321);
        // The settings now name the AS code too, and the connection is rebuilt to use it.
        ConnectionManager.getInstance().machineInfo.deviceCode = 23321;
        ConnectionManager.getInstance().createConnection((short) 1);
        service.loadPLCLabel(replies.messenger);
        // The label reply, what 20, is compared after trim, so padding around it is ignored.
        assertEquals("PLC stand-in", ((String) replies.await(20, 15000).obj).trim());
    }

    @Test
    public void aReplyThatIsNotAsciiFramedFailsTheRead() throws Exception {
        bound(30501);
        radio.garbled = true; // the reply loses its ':'
        service.compareDeviceType(replies.messenger);
        // The read still ends with a what-5 reply within 15 s.
        replies.await(5, 15000);
    }

    @Test
    public void aSilentDeviceTimesTheReadOutAfterAboutThreeSeconds() throws Exception {
        bound(30501);
        radio.silent = true;
        service.compareDeviceType(replies.messenger);
        MonitorTestSupport.waitFor(() -> !radio.requests.isEmpty(), 15000);
        Instant sent = Instant.now(); // real time: the services wait in real time
        // The what-5 reply comes no sooner than 2.5 s after the request, and only one request is
        // sent, so there is no retry.
        replies.await(5, 15000);
        assertTrue(Duration.between(sent, Instant.now()).toMillis() >= 2500);
        assertEquals(1, radio.requests.size());
    }
}
