package com.renbevik.Communication.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

/** BLE (UART service, Modbus ASCII) from the service to the PLC stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private ServiceController<BluetoothLeService> controller;
    private BluetoothLeService service;
    private PlcRadio radio;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        app.getSharedPreferences("DeltaSmartVIEWer.pref", 0).edit().putInt("ProtocolModeShort", 44)
                .putInt("deviceType", 30501).putInt("leSlaveID", 1).putString("deviceNameKey", "PLC-LE")
                .putString("deviceAddressKey", "00:11:22:33:44:77").commit();
        AppSettings.instance = null;
        AppSettings.getInstance().loadPreferences(app);
        ConnectionManager.instance = null;
        BluetoothLeService.communicating = false;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName("PLC-LE");
        radio = new PlcRadio(new PlcDevice(30501));
        radio.serve(device);
        controller = Robolectric.buildService(BluetoothLeService.class).create();
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.deviceType = 44;
        manager.bluetoothLeService = ((BluetoothLeService.LocalBinder) controller.get().onBind(new Intent())).getService();
        manager.getMachineInfo(app);
        manager.createConnection((short) 1);
        service = manager.bluetoothLeService;
    }

    @After
    public void tearDown() {
        radio.close();
        if (service.noResponseTimer != null) service.noResponseTimer.cancel(); // its 10 s watchdog runs in real time
        controller.destroy();
        ConnectionManager.instance = null;
        AppSettings.instance = null;
        BluetoothLeService.communicating = false;
    }

    @Test
    public void connectsChecksTypeMonitorsReadsInfoAndSetsAValue() throws Exception {
        // The monitor's cycle command keeps the link up while the single commands come and go.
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
        assertEquals(512, service.mtu);
        assertEquals(42, ((Bundle) radio.await(22, 10000).obj).getLongArray("registerValues")[0]);

        service.loadPLCInformation(radio.messenger);
        HashMap<?, ?> info = (HashMap<?, ?>) radio.await(17, 12000).obj;
        assertEquals("1.3", info.get(20));
        assertEquals(false, info.get(24));

        service.writeOneWordRegister(0x1064, (short) 0, 1234, word.id, radio.messenger);
        radio.await(12, 10000);
        assertEquals(1234, radio.plc.getRegister(0x1064));
        long value;
        do {
            value = ((Bundle) radio.await(22, 10000).obj).getLongArray("registerValues")[0];
        } while (value == 42);
        assertEquals(1234, value);
    }

    @Test
    public void aSilentDeviceIsReportedAfterTheTenSecondWatchdogAndTheLinkClosed() throws Exception {
        radio.silent = true;
        service.compareDeviceType(radio.messenger);
        radio.waitFor(() -> !radio.requests.isEmpty(), 15000, "request");
        Instant sent = Instant.now(); // real time: the services wait in real time
        radio.await(31, 14000);
        assertTrue(Duration.between(sent, Instant.now()).toMillis() >= 9000);
        assertNull(service.gatt);
    }
}
