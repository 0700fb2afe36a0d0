package com.renbevik.Communication.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.MonitorGraphActivity;
import com.renbevik.userinterface.MonitorTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;

import app.command.ConnectionManager;
import app.model.ConnectionState;
import plc.PlcDevice;
import plc.radio.PlcRadio;

/** Bluetooth classic (RFCOMM, Modbus ASCII) from the app to the PLC stand-in's radio and back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicServiceTest {
    private BluetoothClassicService service;
    private PlcRadio radio;
    private Replies replies;

    @Before
    public void setUp() {
        SharedPreferences prefs = MonitorTestSupport.reset(0, 30501);
        service = MonitorTestSupport.bluetooth(BluetoothClassicService.class, 33, "00:11:22:33:44:55");
        MonitorTestSupport.putTag(prefs, 0, 100, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        BluetoothClassicService.communicating = false;
        radio = new PlcRadio(new PlcDevice(30501));
        radio.serveRfcomm();
        replies = new Replies();
    }

    @After
    public void tearDown() {
        radio.close();
        service.onDestroy();
        BluetoothClassicService.communicating = false;
    }

    /** The service as the monitor screen binds it, for the service's own rules. */
    private void bound(int plcCode) {
        radio.close();
        radio = new PlcRadio(new PlcDevice(plcCode));
        radio.serveRfcomm();
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.deviceType = 33;
        manager.bluetoothClassicService = service;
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
        MonitorTestSupport.waitFor(() -> "42".equals(shown(graph)), 30000);
        radio.plc.setRegister(0x1064, 7);
        MonitorTestSupport.waitFor(() -> "7".equals(shown(graph)), 20000);

        MenuItem set = graph.optionsMenu.findItem(R.id.menu_setvalue);
        assertTrue(set.isEnabled());
        graph.onOptionsItemSelected(set);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.setvalue_input_num)).setText("123");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MonitorTestSupport.waitFor(() -> radio.plc.getRegister(0x1064) == 123, 20000);
        MonitorTestSupport.waitFor(() -> "123".equals(shown(graph)), 20000);
        assertEquals(ConnectionState.Monitoring, ConnectionManager.getInstance().connectionState);
        assertEquals(graph.getString(R.string.menu_offline),
                graph.optionsMenu.findItem(R.id.menu_network_connect).getTitle().toString());
    }

    @Test
    public void monitorsAndSetsAValueFromTheGraphScreen() throws Exception {
        monitorsAndSetsAValue(radio);
        assertEquals(":01670010000583\r\n", radio.requests.get(0));
    }

    @Test
    public void infoFromAnAsPlcSwitchesToTheAhProtocolAndBack() throws Exception {
        bound(23321); // settings say DVP, an AS answers
        service.loadPLCInformation(replies.messenger);
        HashMap<?, ?> info = (HashMap<?, ?>) replies.await(17, 15000).obj;
        assertEquals(0x3000, info.get(11));
        assertTrue(radio.requests.get(2).startsWith(":0142290000"));
        MonitorTestSupport.waitFor(() -> service.protocolType == 1, 6000);
    }

    @Test
    public void labelOfAnAsPlc() throws Exception {
        bound(23321);
        ConnectionManager.getInstance().machineInfo.deviceCode = 23321;
        ConnectionManager.getInstance().createConnection((short) 1);
        service.loadPLCLabel(replies.messenger);
        assertEquals("PLC stand-in", ((String) replies.await(20, 15000).obj).trim());
    }

    @Test
    public void aReplyThatIsNotAsciiFramedFailsTheRead() throws Exception {
        bound(30501);
        radio.garbled = true; // the reply loses its ':'
        service.compareDeviceType(replies.messenger);
        replies.await(5, 15000);
    }

    @Test
    public void aSilentDeviceTimesTheReadOutAfterAboutThreeSeconds() throws Exception {
        bound(30501);
        radio.silent = true;
        service.compareDeviceType(replies.messenger);
        MonitorTestSupport.waitFor(() -> !radio.requests.isEmpty(), 15000);
        Instant sent = Instant.now(); // real time: the services wait in real time
        replies.await(5, 15000);
        assertTrue(Duration.between(sent, Instant.now()).toMillis() >= 2500);
        assertEquals(1, radio.requests.size());
    }
}
