package com.renbevik.Communication.Services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import plc.PlcDevice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test link between the app's Bluetooth services and the PLC stand-in: the RFCOMM socket's
 * streams or the GATT link of Robolectric's shadows carry each ASCII frame to
 * {@link PlcDevice#handleAscii} and its reply back. GATT callbacks arrive on their own thread after
 * a short delay, as the radio delivers them. Replies to the app's messengers are collected here.
 */
public final class PlcRadio {
    final PlcDevice plc;
    /** Frames the device received, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** When set, the device takes frames but answers none. */
    volatile boolean silent;
    /** When set, replaces the device's answer. */
    volatile String answer;
    final List<Message> received = new ArrayList<>();
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    });
    private Thread rfcomm;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();

    public PlcRadio(PlcDevice plc) {
        this.plc = plc;
    }

    private String reply(String frame) {
        requests.add(frame);
        return silent ? null : answer != null ? answer : plc.handleAscii(frame);
    }

    /**
     * Waits for the next message with this what and takes it. Meanwhile the main looper runs and
     * the clock moves on with real time, so the services' delayed posts and cycle timers come due.
     */
    Message await(int what, long millis) throws InterruptedException {
        Message[] found = new Message[1];
        waitFor(() -> {
            for (Message m : received) {
                if (m.what == what) {
                    received.remove(m);
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, millis, "message " + what);
        return found[0];
    }

    void waitFor(BooleanSupplier done, long millis, String what) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("no " + what + " within " + millis + " ms, got " + received + ", device saw " + requests);
    }

    /** Serves the classic service's RFCOMM socket, following it when the service makes a new one. */
    public void serve(BluetoothClassicService service) {
        rfcomm = new Thread(() -> {
            BluetoothSocket socket = null;
            StringBuilder frame = new StringBuilder();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (service.bluetoothSocket != socket) {
                        socket = service.bluetoothSocket;
                        frame.setLength(0);
                    }
                    InputStream in = socket == null ? null : shadowOf(socket).getOutputStreamSink();
                    if (in == null || in.available() == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    frame.append((char) in.read());
                    if (frame.toString().endsWith("\r\n")) {
                        String out = reply(frame.toString());
                        frame.setLength(0);
                        if (out != null) {
                            OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
                            feeder.write(out.getBytes(StandardCharsets.US_ASCII));
                            feeder.flush();
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    socket = null; // closed under us: wait for the next socket
                }
            }
        });
        rfcomm.start();
    }

    /** Serves every GATT connection made to this device with the UART service the BLE service uses. */
    void serve(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService uart = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLeService.WRITE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothLeService.READ_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(rx);
            uart.addCharacteristic(tx);
            shadow.addDiscoverableService(uart);
            shadow.allowCharacteristicNotification(tx);
            BluetoothGattCallback app = shadow.getGattCallback();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    later(() -> app.onConnectionStateChange(g, status, state));
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    later(() -> app.onMtuChanged(g, mtu, status));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    later(() -> app.onServicesDiscovered(g, status));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    later(() -> app.onDescriptorWrite(g, d, status));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    String out = reply(new String(c.getValue(), StandardCharsets.US_ASCII));
                    later(() -> app.onCharacteristicWrite(g, c, status));
                    if (out != null) {
                        later(() -> {
                            tx.setValue(out.getBytes(StandardCharsets.US_ASCII));
                            app.onCharacteristicChanged(g, tx);
                        });
                    }
                }
            });
            // the link comes up once the app holds its gatt
            later(() -> shadow.notifyConnection(device.getAddress()));
        });
    }

    private void later(Runnable r) {
        air.schedule(r, 20, TimeUnit.MILLISECONDS);
    }

    public void close() {
        if (rfcomm != null) rfcomm.interrupt();
        air.shutdownNow();
    }
}
