/*
 * Runs the BLE service, connection type 44, against a PlcRadio serving GATT at the device address
 * the service was given, reusing the classic test's screen helpers. Besides monitoring it checks
 * the negotiated MTU, the error a download reports when only the default MTU is granted, and the
 * watchdog that reports a silent device and closes the link. tearDown cancels the service's
 * noResponseTimer before destroying the service so the watchdog cannot fire into a later test.
 */
package com.renbevik.Communication.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.DownloadActivity;
import com.renbevik.userinterface.MonitorTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;

import app.command.ConnectionManager;
import plc.PlcDevice;
import plc.radio.PlcRadio;

/** BLE (UART service, Modbus ASCII) from the app to the PLC stand-in's radio and back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private BluetoothLeService service;
    private PlcRadio radio;
    private ActivityController<DownloadActivity> download;

    @Before
    public void setUp() {
        SharedPreferences prefs = MonitorTestSupport.reset(0, 30501);
        service = MonitorTestSupport.bluetooth(BluetoothLeService.class, 44, "00:11:22:33:44:77");
        MonitorTestSupport.putTag(prefs, 0, 100, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        BluetoothLeService.communicating = false;
        radio = new PlcRadio(new PlcDevice(30501));
        // The GATT server sits at the same address passed to bluetooth() above, so the service's
        // connect finds it.
        radio.serveGatt(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"));
    }

    @After
    public void tearDown() {
        if (download != null) download.pause().stop().destroy();
        radio.close();
        if (service.noResponseTimer != null) service.noResponseTimer.cancel(); // its 10 s watchdog runs in real time
        service.onDestroy();
        BluetoothLeService.communicating = false;
    }

    @Test
    public void monitorsAndSetsAValueFromTheGraphScreen() throws Exception {
        BluetoothClassicServiceTest.monitorsAndSetsAValue(radio);
        // A full monitoring run leaves the negotiated MTU at 512.
        assertEquals(512, service.mtu);
    }

    @Test
    public void aLinkThatGrantsOnlyTheDefaultMtuIsReportedOnDownload() throws Exception {
        radio.defaultMtu = true;
        download = BluetoothClassicServiceTest.download();
        // The download fails with mtu_too_low, and gatt ends null, so the link is closed as well.
        assertEquals(download.get().getString(R.string.mtu_too_low), BluetoothClassicServiceTest.errorShown(download.get()));
        assertNull(service.gatt);
    }

    @Test
    public void aSilentDeviceIsReportedAfterTheTenSecondWatchdogAndTheLinkClosed() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.deviceType = 44;
        manager.bluetoothLeService = service;
        manager.getMachineInfo(RuntimeEnvironment.getApplication());
        // Connected directly through ConnectionManager, with no screen, as the classic test's
        // bound() does.
        manager.createConnection((short) 1);
        Replies replies = new Replies();
        radio.silent = true;
        service.compareDeviceType(replies.messenger);
        MonitorTestSupport.waitFor(() -> !radio.requests.isEmpty(), 15000);
        Instant sent = Instant.now(); // real time: the services wait in real time
        // The what-31 reply is awaited for 14 s, a margin over the 10 s watchdog, and has to come
        // no sooner than 9 s after the request.
        replies.await(31, 14000);
        assertTrue(Duration.between(sent, Instant.now()).toMillis() >= 9000);
        assertNull(service.gatt);
    }
}
