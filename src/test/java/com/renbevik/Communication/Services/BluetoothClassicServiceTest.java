package com.renbevik.Communication.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;

import app.command.ConnectionManager;
import app.model.RegisterValue;
import app.settings.AppSettings;
import plc.PlcDevice;

/** Bluetooth classic (RFCOMM, Modbus ASCII) from the service to the PLC stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicServiceTest {
    private ServiceController<BluetoothClassicService> controller;
    private BluetoothClassicService service;
    private PlcRadio radio;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // the device picked on the scan list and the PLC chosen in settings
        app.getSharedPreferences("DeltaSmartVIEWer.pref", 0).edit().putInt("ProtocolModeShort", 33)
                .putInt("deviceType", 30501).putInt("classicSlaveID", 1).putString("deviceNameKey", "PLC-BT")
                .putString("deviceAddressKey", "00:11:22:33:44:55")
                .putString("deviceUUIDKey", "00001101-0000-1000-8000-00805F9B34FB").commit();
        AppSettings.instance = null;
        AppSettings.getInstance().loadPreferences(app);
        ConnectionManager.instance = null;
        BluetoothClassicService.communicating = false;
        controller = Robolectric.buildService(BluetoothClassicService.class).create();
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.deviceType = 33;
        manager.bluetoothClassicService = ((BluetoothClassicService.LocalBinder) controller.get().onBind(new Intent())).getService();
        manager.getMachineInfo(app);
        manager.createConnection((short) 1);
        service = manager.bluetoothClassicService;
        radio = new PlcRadio(new PlcDevice(30501));
        radio.serve(service);
    }

    @After
    public void tearDown() {
        radio.close();
        controller.destroy();
        ConnectionManager.instance = null;
        AppSettings.instance = null;
        BluetoothClassicService.communicating = false;
    }

    @Test
    public void checksTypeMonitorsReadsInfoAndSetsAValue() throws Exception {
        // The service closes its socket once no command is left, and the shadow device hands out
        // one socket only, so the monitor's cycle command keeps the link for the whole test.
        radio.plc.setRegister(0x1064, 42);
        RegisterValue word = new RegisterValue();
        word.timestamp = 0x1064;
        word.realDataType = 2;
        ArrayList<RegisterValue> list = new ArrayList<>();
        list.add(word);
        service.compareDeviceType(radio.messenger);
        service.monitorRegisters(list, radio.messenger);
        assertEquals(19002, radio.await(19, 15000).arg1);
        assertEquals(":01670010000583\r\n", radio.requests.get(0));
        assertEquals(42, ((Bundle) radio.await(22, 10000).obj).getLongArray("registerValues")[0]);

        service.loadPLCInformation(radio.messenger);
        HashMap<?, ?> info = (HashMap<?, ?>) radio.await(17, 12000).obj;
        assertEquals("1.3", info.get(20));
        assertEquals("2", info.get(21));
        assertEquals(false, info.get(24));

        service.writeWordRegisterData(0x1064, (short) 0, 1234, word.id, radio.messenger);
        radio.await(12, 10000);
        assertEquals(1234, radio.plc.getRegister(0x1064));
        long value;
        do {
            value = ((Bundle) radio.await(22, 10000).obj).getLongArray("registerValues")[0];
        } while (value == 42);
        assertEquals(1234, value);
    }

    @Test
    public void infoFromAnAsPlcSwitchesToTheAhProtocolAndBack() throws Exception {
        radio.close();
        radio = new PlcRadio(new PlcDevice(23321)); // settings say DVP, an AS answers
        radio.serve(service);
        service.loadPLCInformation(radio.messenger);
        HashMap<?, ?> info = (HashMap<?, ?>) radio.await(17, 15000).obj;
        assertEquals(0x3000, info.get(11));
        assertTrue(radio.requests.get(2).startsWith(":0142290000"));
        radio.waitFor(() -> service.protocolType == 1, 6000, "Modbus again");
    }

    @Test
    public void labelOfAnAsPlc() throws Exception {
        radio.close();
        radio = new PlcRadio(new PlcDevice(23321));
        radio.serve(service);
        ConnectionManager.getInstance().machineInfo.deviceCode = 23321;
        ConnectionManager.getInstance().createConnection((short) 1);
        service.loadPLCLabel(radio.messenger);
        assertEquals("PLC stand-in", ((String) radio.await(20, 15000).obj).trim());
    }

    @Test
    public void aReplyThatIsNotAsciiFramedFailsTheRead() throws Exception {
        radio.answer = radio.plc.handleAscii(":01670010000583\r\n").substring(1); // no ':'
        service.compareDeviceType(radio.messenger);
        radio.await(5, 15000);
    }

    @Test
    public void aSilentDeviceTimesTheReadOutAfterAboutThreeSeconds() throws Exception {
        radio.silent = true;
        service.compareDeviceType(radio.messenger);
        radio.waitFor(() -> !radio.requests.isEmpty(), 15000, "request");
        Instant sent = Instant.now(); // real time: the services wait in real time
        radio.await(5, 15000);
        assertTrue(Duration.between(sent, Instant.now()).toMillis() >= 2500);
        assertEquals(1, radio.requests.size());
    }
}
