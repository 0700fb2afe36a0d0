/*
 * A base Android Service for PLC communication that starts a background HandlerThread in onCreate,
 * quits it in onDestroy when it exists, and exposes workHandler for posting work onto that thread.
 * getNextMessage moves a transfer forward one frame at a time, through either the PlcDownloader
 * singleton or the PlcTransfer singleton depending on an AppSettings flag. The remaining request
 * methods don't contact a device; each one returns a new HashMap keyed by small integers, some of
 * which are computed by TextUtil.uniqueKey.
 */
package app.protocol.socket;

import android.annotation.SuppressLint;
import android.app.Service;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import common.util.TextUtil;
import app.command.CommandPackage;
import app.core.AhProtocol;
import app.core.ModbusCommandBuilder;
import app.core.PlcTransfer;
import app.plc.program.PlcDownloader;
import app.settings.AppSettings;
import app.settings.PlcSettings;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public abstract class CommunicateService extends Service {
    public static final String TAG = CommunicateService.class.getSimpleName();
    /**
     * These are static, so every instance and subclass shares one Modbus builder and one AH protocol.
     */
    public static ModbusCommandBuilder modbusProtocol = new ModbusCommandBuilder();
    public static AhProtocol ahProtocol = new AhProtocol();
    public CommandPackage connection;
    public HandlerThread workThread;
    /**
     * Null until startWorkThread runs; anything posted to it runs on the "Communicate" thread.
     */
    public Handler workHandler;

    // Builds the next message to send, through the downloader for the AS series, else through the uploader
    public Object getNextMessage(boolean firstMessage) {
        Object msg;
        if (AppSettings.getInstance().asSeries) {
            PlcDownloader downloader = PlcDownloader.getInstance();

            // A null receivedMessage means nothing has arrived yet, so the sent type is reset to 0
            // and a first request goes out with bytes 0x42 and 0x29 and no payload.
            if (null == downloader.receivedMessage) {
                downloader.sentMessageType = 0x0;
                downloader.sendMessage(downloader.deviceAddress, (byte)0x42, (byte)0x29, null);
            } else {
                if (downloader.exceptionReceived) {
                    Log.e("a", "Exception in received message, discard creating next message");
                    // The password path runs only when all three hold: the last sent type was 3, a
                    // project password was already tried, and PLC passwords are enabled. Otherwise
                    // the parsed device error is broadcast and the download ends.
                    if ((0x3 == downloader.sentMessageType) && downloader.projectPasswordTried && PlcSettings.getInstance().plcPasswordEnabled) {
                        downloader.comparePassword();
                    } else {
                        downloader.broadcastDeviceError(downloader.parseExceptionResponse(downloader.receivedMessage));
                        downloader.finishDownload();
                    }
                } else {
                    downloader.processResponse();
                }
            }

            // Returns whatever the branch above left in sentMessage, so the result depends on what
            // those downloader calls stored there.
            msg = downloader.sentMessage;
        }
        else {
            PlcTransfer uploader = PlcTransfer.getInstance();
            TextUtil.logWithFlag("getNextMessage, firstMessage: ", firstMessage, "b");
            // A first message sends queryPlcInfo only while retryCount is below 2. For example,
            // counts 0 and 1 send it and raise the count, while from 2 on the reply check runs
            // instead. The count is not reset here.
            if (firstMessage && uploader.retryCount < 0x2) {
                Log.e("b", TextUtil.newBuilder("triedDownload: ").append(uploader.retryCount).toString());
                uploader.queryPlcInfo();
                ++uploader.retryCount;
            } else {
                // A good reply is merged; otherwise the pending send message is nulled before
                // sendCommand builds the return value.
                if (uploader.receivedMessageOkay()) {
                    uploader.mergeReceiveCode();
                }
                else uploader.nullifySendMessage();
            }
            msg = uploader.sendCommand();
        }

        return msg;
    }

    public HashMap<Integer, Object> compareDeviceType() {
        HashMap<Integer, Object> res;
        Log.d(TAG, "compareDeviceType");
        res = new HashMap<>();
        // The compare, information and label requests each return a one-entry map whose key 0
        // holds a fixed code, here 19 and 17 and 20 in the next two methods.
        res.put(0, 19);
        return res;
    }

    public void startWorkThread() {
        workThread = new HandlerThread("Communicate");
        workThread.start();
        // getLooper waits until the started thread has prepared its Looper, so the handler is
        // never bound to a missing Looper.
        workHandler = new Handler(workThread.getLooper());
    }

    public HashMap<Integer, Object> loadPLCInformation() {
        HashMap<Integer, Object> res;
        Log.d(TAG, "loadPLCInformation");
        res = new HashMap<>();
        res.put(0, 17);
        return res;
    }

    public HashMap<Integer, Object> loadPLCLabel() {
        HashMap<Integer, Object> res;
        Log.d(TAG, "loadPLCLabel");
        res = new HashMap<>();
        res.put(0, 20);
        return res;
    }

    public HashMap<Integer, Object> writeABitCoilData(long coilAddr, short modbusRegType, boolean data, int registerId) {
        HashMap<Integer, Object> res;
        Log.d(TAG, "writeABitCoilData");
        res = new HashMap<>();
        // The address key comes from uniqueKey(0xd, res, 0, 1), and the boolean value is stored at
        // key 4.
        res.put(TextUtil.uniqueKey(0xd, res, 0, 1), coilAddr);
        // Keys 0x1d and 0x1e hold register type and register id in every write map.
        res.put(0x1d, modbusRegType);
        res.put(0x4, data);
        res.put(0x1e, registerId);
        return res;
    }

    public HashMap<Integer, Object> writeAWordRegisterData(long regAddr, short modbusRegType, int data, int registerId) {
        Log.d(TAG, "writeAWordRegisterData");
        HashMap<Integer, Object> res = new HashMap<>();

        // This computed key is used twice: once as the key for the address and once as the value
        // stored at key 2.
        Integer uniqueKey = TextUtil.uniqueKey(0xc, res, 0, 1);
        res.put(uniqueKey, regAddr);
        res.put(0x1d, modbusRegType);
        res.put(0x2, uniqueKey);
        // The register id key comes from uniqueKey applied to the data value.
        res.put(TextUtil.uniqueKey(data, res, 0x3, 0x1e), registerId);
        return res;
    }

    public HashMap<Integer, Object> writeTwoWordRegisterData(long regAddr, short modbusRegType, long data, int registerId) {
        Log.d(TAG, "writeTwoWordRegisterData");
        HashMap<Integer, Object> res = new HashMap<>();

        // A two-word write stores a fixed 2 at key 2 and the long data directly at key 3, next to
        // the register type and id.
        res.put(TextUtil.uniqueKey(0x12, res, 0, 0x1), regAddr);
        res.put(0x1d, modbusRegType);
        res.put(0x2, 0x2);
        res.put(0x3, data);
        res.put(0x1e, registerId);
        return res;
    }

    @Override
    public void onCreate() {
        Log.d("MyService", "onCreate");
        // The thread is started before super.onCreate, so workHandler is ready by the time
        // onCreate returns.
        startWorkThread();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("MyService", "onDestroy");
        // quitSafely lets messages that are already due finish before the loop stops; the null
        // check covers a service whose thread never started.
        if (null != workThread)
            workThread.quitSafely();
        super.onDestroy();
    }
}
