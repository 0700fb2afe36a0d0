// Stand-in for the PLC's radio (not the real device): Bluetooth classic and BLE links to a PlcDevice over Robolectric's Bluetooth shadows.
package plc.radio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import plc.PlcDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Carries each Modbus ASCII frame that the app sends over an RFCOMM socket or the UART service of
 * a GATT link to {@link PlcDevice#handleAscii}, and the reply back over the same socket or link.
 * Each connect gets a socket of its own, as a phone's radio gives. GATT callbacks arrive a little
 * later through the main looper, so that the app's main thread keeps up with them as on a phone, and
 * a link that went down delivers nothing more.
 */
public final class PlcRadio {
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public final PlcDevice plc;
    /** Frames the device received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** When set, the device takes frames but answers none. */
    public volatile boolean silent;
    /** When set, the first character of each reply is lost on the air. */
    public volatile boolean garbled;
    /** When set, the device is out of range or switched off: every RFCOMM connect to it fails. */
    public volatile boolean outOfRange;
    /** When set, a GATT link grants only BLE's default 23-byte MTU, whatever the app asks for. */
    public volatile boolean defaultMtu;
    private Thread rfcomm;
    private final Handler air = new Handler(Looper.getMainLooper());

    public PlcRadio(PlcDevice plc) {
        this.plc = plc;
    }

    private String reply(String frame) {
        requests.add(frame);
        String out = silent ? null : plc.handleAscii(frame);
        return out != null && garbled ? out.substring(1) : out;
    }

    /** Serves every RFCOMM socket the app makes from now on, each with its own frames and replies. */
    public void serveRfcomm() {
        rfcomm = new Thread(() -> {
            Map<BluetoothSocket, StringBuilder> links = new LinkedHashMap<>();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (outOfRange) {
                        // the next socket the app makes is one whose connect fails, as is each after it
                        synchronized (ShadowBluetoothDevice.class) {
                            if (ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == null) {
                                BluetoothSocket unreachable = Shadow.newInstanceOf(BluetoothSocket.class);
                                // The app's connect to this socket fails at once with this
                                // exception, whereas on a phone, BluetoothSocket.connect to a
                                // device that is out of range blocks until the Bluetooth page
                                // timeout runs out before it throws.
                                shadowOf(unreachable).setConnectException(new IOException("no answer from the device"));
                                try {
                                    unreachable.close(); // the shadow's connect then throws that exception
                                } catch (IOException e) {
                                    throw new IllegalStateException(e);
                                }
                                ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", unreachable);
                            }
                        }
                        Thread.sleep(5);
                        continue;
                    }
                    BluetoothSocket made = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
                    if (made != null) {
                        ShadowBluetoothDevice.reset(); // the next connect gets a new socket
                        links.put(made, new StringBuilder());
                    }
                    boolean idle = true;
                    for (Iterator<Map.Entry<BluetoothSocket, StringBuilder>> it = links.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<BluetoothSocket, StringBuilder> link = it.next();
                        try {
                            InputStream in = shadowOf(link.getKey()).getOutputStreamSink();
                            if (in.available() == 0) continue;
                            idle = false;
                            StringBuilder frame = link.getValue().append((char) in.read());
                            if (frame.toString().endsWith("\r\n")) {
                                String out = reply(frame.toString());
                                frame.setLength(0);
                                if (out != null) {
                                    OutputStream feeder = shadowOf(link.getKey()).getInputStreamFeeder();
                                    feeder.write(out.getBytes(StandardCharsets.US_ASCII));
                                    feeder.flush();
                                }
                            }
                        } catch (IOException e) {
                            it.remove(); // the app's end of this socket went away
                        }
                    }
                    if (idle) Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        rfcomm.start();
    }

    /** Serves every GATT connection made to this device with the UART service the BLE service uses. */
    public void serveGatt(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService uart = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(rx);
            uart.addCharacteristic(tx);
            shadow.addDiscoverableService(uart);
            shadow.allowCharacteristicNotification(tx);
            BluetoothGattCallback app = shadow.getGattCallback();
            AtomicBoolean up = new AtomicBoolean();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    up.set(state == BluetoothProfile.STATE_CONNECTED);
                    later(() -> app.onConnectionStateChange(g, status, state));
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    later(() -> app.onMtuChanged(g, defaultMtu ? 23 : mtu, status));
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
                            if (!up.get()) return;
                            // The whole reply goes out in one notification, whatever MTU was
                            // granted and even with defaultMtu set; over real BLE a notification
                            // carries at most the MTU less 3 bytes, so a longer reply would reach
                            // the app in several pieces.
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
        air.postDelayed(r, 20);
    }

    public void close() {
        if (rfcomm != null) rfcomm.interrupt();
        air.removeCallbacksAndMessages(null);
    }
}
