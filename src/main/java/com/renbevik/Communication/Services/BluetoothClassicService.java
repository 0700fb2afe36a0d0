/*
 * Runs a command loop to a device over a classic Bluetooth RFCOMM socket. The write, load and
 * monitor methods build a CommandPackage and pass it to sendData, which queues it in commandQueue
 * and posts communicationRunnable on the work thread. Each round connects if needed, reads the
 * reply to the last write, lets the Modbus or AH protocol object chosen by protocolType pack the
 * next request, writes it and reposts itself, while monitorRunnable on its own thread marks cycle
 * commands ready at the queue's interval. connectRunnable drives a separate download path in which
 * startDownloading and continueDownloading alternate writes and reads. Both paths share the
 * socket, streams, readBuffer, the read and write flags and the static communicating flag, which
 * gates every round.
 */
package com.renbevik.Communication.Services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.command.CommandPackage;
import app.command.CommandQueue;
import app.protocol.socket.CommunicateService;
import app.core.PlcTransfer;
import app.model.RegisterValue;
import app.plc.program.PlcDownloader;
import app.settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Lint hint about Integer-keyed HashMaps such as socketMap is silenced for the class.
 */
@SuppressLint("UseSparseArrays")
public class BluetoothClassicService extends CommunicateService {

    /**
     * Whether the communication loop is running
     */
    public static boolean communicating = false;

    /**
     * Bluetooth communication dedicated variables
     */
    public short protocolType;
    /**
     * Set by createBcsSocket from the saved preference; connectRunnable passes it to createSocket
     * when it makes its own socket.
     */
    public UUID deviceUUID;
    /**
     * Returned from onBind so callers in the same process can reach this service through
     * LocalBinder.getService.
     */
    public final IBinder binder = new LocalBinder();

    /**
     * Used to cancel discovery before and after connecting and to look up the saved device address
     * in createBcsSocket.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Null means no usable connection: connectSocket sets it to null after a failed connect and
     * closeSocket clears it, so the next round builds a new socket.
     */
    public BluetoothSocket bluetoothSocket = null;
    /**
     * Both streams come from createStreams and are cleared by closeSocket; readSocket and
     * writeSocket do nothing useful while they are null.
     */
    public InputStream inStream = null;
    public OutputStream outStream = null;

    /**
     * True only after both streams were obtained for the current socket; closeSocket resets it so
     * a new socket gets new streams.
     */
    public boolean streamsCreated = false;
    /**
     * Allows connectRunnable exactly one extra connection attempt before it reports a failure.
     */
    public boolean retryConnect = false;
    /**
     * Number of valid bytes in readBuffer after the last readSocket call; the download path passes
     * it on as the reply length.
     */
    public int bytesReceived = 0;
    /**
     * Counts reconnection rounds used since the last successful connection, from 0 up to 2.
     */
    public int retryCounter = 0;
    /**
     * Download-path results of the last read and write, and the request last written.
     */
    public boolean downloadReadOk = false;
    public boolean downloadWriteOk = false;
    public byte[] downloadBuffer = null;
    /**
     * Holds the last reply; readSocket sets it to null after a failed read and allocates a new
     * 1024-byte buffer at its next call.
     */
    public byte[] readBuffer = new byte[1024];
    /**
     * The only key sendData accepts; every command built here is tagged with it.
     */
    public int connectionKey = 3;
    /**
     * Receives download progress stages and, when asSeries is off, the download replies.
     */
    public PlcTransfer plcTransfer = PlcTransfer.getInstance();

    /**
     * 連接成功後，使用獨立thread下載程序進PLC
     */
    public final Runnable connectRunnable = new Runnable() {
        // Creates a socket if none exists, connects, stops discovery, opens streams and then
        // starts the download, reporting progress 2, 3 and 4 as each stage passes; any path that
        // cannot reach the download broadcasts the connection.fail action.
        public void run() {
            Log.d(TAG, "download: run");
            //Try to connect with socket if socket not yet connected
            if (bluetoothSocket == null) {

                Log.v(TAG, "create new bluetoothSocket");
                plcTransfer.updateDownloadProgress(2, 0);
                bluetoothSocket = createSocket(bluetoothDevice, deviceUUID);
            }
            //If socket created
            if (bluetoothSocket != null) {
                // connectSocket nulls the field on failure, so the following isSocketConnected
                // check also covers a socket that was dropped here.
                if (!isSocketConnected()) {
                    connectSocket();
                }
                if (isSocketConnected()) {
                    retryConnect = false;
                    plcTransfer.updateDownloadProgress(3, 0);
                    if (bluetoothAdapter.isDiscovering())
                        bluetoothAdapter.cancelDiscovery();
                    // Streams are opened once per socket and reused while streamsCreated stays
                    // true.
                    if (!streamsCreated) {
                        streamsCreated = createStreams();
                    }
                    if (streamsCreated) {
                        plcTransfer.updateDownloadProgress(4, 0);
                        startDownloading();
                    } else {
                        // Streams failed on a connected socket, so the socket is closed, which
                        // also empties both command lists.
                        closeSocket();
                        broadcastAction("com.delta.network.bluetooth.socket.connection.fail");
                    }
                } else if (!retryConnect) {
                    // A failed connectSocket nulls bluetoothSocket, so the reposted run creates a
                    // new socket before it connects again. A failure of that retry is reported.
                    Log.d(TAG, "retry connect socket");
                    retryConnect = true;
                    // The retry is posted to the work thread's looper, so it runs after this run
                    // returns rather than nesting inside it.
                    new Handler(workThread.getLooper()).post(connectRunnable);
                } else {
                    // Second consecutive failure: retryConnect is cleared for the next download
                    // and the failure is broadcast.
                    Log.d(TAG, "can not connect socket");
                    retryConnect = false;
                    closeSocket();
                    broadcastAction("com.delta.network.bluetooth.socket.connection.fail");
                }
            } else
                broadcastAction("com.delta.network.bluetooth.socket.connection.fail");
        }
    };

    /**
     * Holds single and cycle commands; nextCommand hands out the next one and
     * restoreCommunicationQueue puts back the one taken.
     */
    public CommandQueue commandQueue = new CommandQueue();
    /**
     * The command whose reply is awaited; its reply is packed against it and its receive messenger
     * gets per-command errors.
     */
    public CommandPackage currentCommandAction;

    /**
     * Created in onCreate, so sendData must not run before it; sendData stores the current socket
     * under the connection key.
     */
    public HashMap<Integer, BluetoothSocket> socketMap = null;
    public static final String TAG = BluetoothClassicService.class.getSimpleName();
    /**
     * Messenger of the latest sendData caller, used by reportError; the previous one is kept in
     * backupMessenger until restoreMonitorParameters swaps it back.
     */
    public Messenger messenger = null;
    public Messenger backupMessenger = null;
    /**
     * Stays -1 until a caller sets it; it is copied into the label, compare and register-monitor
     * requests.
     */
    public int deviceType = -1;
    /**
     * restoreMonitorParameters copies backupConnectionType back only when the backup is 1;
     * backupProtocolType is 0 when no protocol switch is saved.
     */
    public short connectionType = 0;
    public short backupConnectionType = 0;
    public short backupProtocolType = 0;

    /**
     * Separate thread whose looper runs only monitorRunnable, so cycle timing does not wait on
     * blocking socket reads.
     */
    public HandlerThread monitorThread = null;
    public Handler monitorHandler = null;
    public BluetoothDevice bluetoothDevice = null;

    public BluetoothClassicService() {
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Made before anything can call sendData, which writes into it without a null check.
        socketMap = new HashMap<>();

        super.onCreate();
        // Starts the cycle timer as soon as the service exists, independent of any connection.
        monitorInit();
    }

    private void monitorInit() {
        Log.d(TAG, "monitorInit()");
        monitorThread = new HandlerThread("UpdateTime");
        monitorThread.start();
        monitorHandler = new Handler(monitorThread.getLooper());
        // First check after 100 ms; monitorRunnable reposts itself from then on.
        monitorHandler.postDelayed(monitorRunnable, 100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only closes the socket; bluetoothSocket and the stream fields keep their values, so
        // isSocketConnected reports false for the next round.
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The command taken from the queue is put back so it can run again on a later binding.
        commandQueue.restoreCommunicationQueue();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Work and monitor callbacks are removed and the monitor thread quit, since
        // monitorRunnable would otherwise repost itself forever.
        if (workHandler != null)
            workHandler.removeCallbacks(communicationRunnable);
        if (monitorHandler != null)
            monitorHandler.removeCallbacks(monitorRunnable);
        if (monitorThread != null)
            monitorThread.quit();
        if (monitorRunnable != null)
            monitorRunnable = null;

        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        /**
         * Hands bound clients the running service instance so they can call its public methods
         * directly.
         */
        public BluetoothClassicService getService() {
            return BluetoothClassicService.this;
        }
    }

    /**
     * One round of the command loop per run; it posts itself again on the work handler while the
     * round says to continue.
     */
    public final Runnable communicationRunnable = new Runnable() {

        @Override
        public void run() {
            // closeSocket and a failed connectSocket clear the static flag, so a run already
            // queued behind them does nothing.
            if (communicating) {
                // 1.Create bluetooth socket and connect
                if (bluetoothSocket == null) {
                    Log.d(TAG, "bluetoothSocket is null");
                    //Update Bluetooth info
                    createBcsSocket();
                }

                if (bluetoothSocket != null) {
                    Log.d(TAG, "bluetoothSocket is not null");
                    if (!isSocketConnected()) {
                        // A new connection has no request outstanding, so the first round writes
                        // without waiting for a reply.
                        setWriteSuccess(false);
                        connectSocket();
                    }

                    if (isSocketConnected()) {
                        // A working connection clears the count, so retries apply only to
                        // consecutive failures.
                        resetRetryCounter();
                        Log.d(TAG, "bluetoothSocket is connected");
                        if (bluetoothAdapter.isDiscovering()) {
                            Log.d(TAG, "mBluetoothAdapter isDiscovering");
                            bluetoothAdapter.cancelDiscovery();
                        }
                        if (!streamsCreated) {
                            Log.d(TAG, "streams not created");
                            streamsCreated = createStreams();
                        }
                    }
                }


                // Both a live socket and open streams are needed before any read or write.
                boolean bcsConnection = isSocketConnected() && streamsCreated;

                if (!bcsConnection) {
                    // Trace with retryCounter 0: first failure gives true and count 1, second
                    // gives true and count 2, third gives false and the socket is closed with a
                    // broadcast; communicating is cleared first because startCommunicating posts
                    // only when it is false.
                    if (getRetryConnectFlag()) {
                        Log.d(TAG, "getRetryConnectFlag = true");
                        communicating = false;
                        tryReconnection();
                    } else {
                        Log.d(TAG, "getRetryConnectFlag = false");
                        closeSocket();
                        broadcastAction("com.delta.network.bluetooth.socket.connection.fail");
                    }
                    // No repost here; only tryReconnection starts another round.
                    return;
                }

                // 2. When create/connect success, continue
                Log.d(TAG, "bluetoothSocket is not null and streams are created");

                //Send next message, reading the reply first when the last write succeeded
                List<Object> sendResultList = sendNextMessage(getWriteSuccess());

                // Filled from the two Booleans sendNextMessage returns: keep going, and whether a
                // request was written.
                boolean continuing;
                boolean sendResult;

                // 3. Wait for reading action
                if (!getReadSuccess()) {
                    Log.d(TAG, "getReadSuccess() = false");
                    // A failed reply read empties the queues through closeSocket, puts back the
                    // current command and sends error 5 to the caller's messenger, ending the
                    // loop.
                    closeSocket();
                    commandQueue.restoreCommunicationQueue();
                    reportError(5);
                    continuing = false;
                    sendResult = false;
                } else {
                    Log.d(TAG, "getReadSuccess() = true");
                    // The casts rely on sendNextMessage always returning exactly two Booleans.
                    continuing = (Boolean) sendResultList.get(0);
                    sendResult = (Boolean) sendResultList.get(1);
                    //Set keepCommunicating
                    setKeepCommunicating(continuing);
                    //Set send result to writeSuccess
                    setWriteSuccess(sendResult);
                }

                // 4.keepCommunicating
                if (continuing) {
                    Log.d(TAG, "keepGoing");
                    // After a write, a one-second pause precedes the next round, whose first step
                    // is reading the reply.
                    if (sendResult) {
                        try {
                            Log.d(TAG, "wait for next read attempt ");
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reposting keeps the loop on the same work thread; a round with nothing
                    // written reposts at once with no pause.
                    communicating = true;
                    workHandler.post(communicationRunnable);
                } else {
                    Log.d(TAG, "stop communicating");
                    // The loop ends; a later sendData call restarts it through startCommunicating.
                    communicating = false;
                }
            } else {
                Log.i(TAG, "Not communicating, no connection made");
            }
        }
    };

    /**
     * A call while communicating is already true only logs; the running loop picks up the new
     * queue entries itself.
     */
    public void startCommunicating() {
        Log.d(TAG, "startCommunicating");
        if (!communicating) {
            Log.d(TAG, "!communicating");
            communicating = true;
            try {
                // If posting throws IllegalStateException, the superclass work thread is started
                // again and the post repeated once.
                workHandler.postDelayed(communicationRunnable, 10);
            } catch (IllegalStateException e) {
                Log.e(TAG, "thread is dead, create new");
                super.startWorkThread();
                workHandler.postDelayed(communicationRunnable, 10);
            }
        } else
            Log.w(TAG, "communicating");
    }

    private void tryReconnection() {
        Log.d(TAG, "tryReconnection");
        // Restarts the loop through the normal entry point, which requires communicating to be
        // false beforehand.
        startCommunicating();
    }

    private void resetRetryCounter() {
        Log.d(TAG, "resetRetryCounter");
        retryCounter = 0;
    }

    /**
     * Uses up one of the two reconnection retries, returns false when none is left
     */
    private boolean getRetryConnectFlag() {
        // Logs how many of the two retries remain before the counter is checked and used.
        Log.d(TAG, "retriesLeft: " + (2 - retryCounter));
        if (retryCounter < 2) {
            retryCounter++;
            return true;
        }
        return false;
    }

    /**
     * Queues the command as cycle or single, saves the caller's messenger, records the socket and
     * starts the loop; any key other than 3 is rejected before anything changes.
     */
    public final void sendData(int connectionKey, CommandPackage commandPackage, Messenger messenger, boolean isCycle) {

        Log.d(TAG, "sendData");

        if (connectionKey != 3) {
            Log.e(TAG, "connection Key fault");
            return;
        }

        //Cycle commands and single commands are queued separately
        if (isCycle)
            commandQueue.addCycleCommand(commandPackage);
        else
            commandQueue.addSingleCommand(commandPackage);

        // setKeepCommunicating only writes a log line, so this call changes no state.
        setKeepCommunicating(true);

        //Keep the previous messenger as backup
        if (this.messenger != null)
            backupMessenger = this.messenger;

        this.messenger = messenger;
        // The field may still be null here, in which case null is stored under the key.
        socketMap.put(connectionKey, bluetoothSocket);
        startCommunicating();
    }

    public final void setReadSuccess(boolean readSuccess) {
        Log.v(TAG, "setReadSuccess: " + String.valueOf(readSuccess));
        this.readSuccess = readSuccess;
    }

    /**
     * Socket reading
     */
    public boolean readSuccess = false;

    /**
     * Polls the input stream and copies each chunk into readBuffer until CRLF ends the data, the
     * buffer fills or four polls in a row find nothing; returns true only when the reply starts
     * with ':' and ends with CRLF.
     */
    public final boolean readSocket() {
        Log.d(TAG, "Socket Read()");

        if (inStream == null) {
            Log.e(TAG, "InputStream is null");
            return false;
        }

        if (readBuffer == null) {
            readBuffer = new byte[1024];
        }

        int bytes;
        int totalBytesRead = 0, bytesReadInBuffer;
        // Scratch buffer for one read call; bytes are then copied into readBuffer at idx.
        byte[] buffer = new byte[1024];
        int idx = 0;
        int attemptNumber = 0;
        int bytesAvailable = 0;
        // Trace with no data: attempts 0, 1 and 2 each sleep one second and the fourth poll ends
        // the loop, so an empty reply costs about three seconds; any data resets the count.
        final int maximumAttempts = 4;
        while (attemptNumber < maximumAttempts) {
            Log.d(TAG, "attemptNumber: " + attemptNumber);

            //Trying to get number of Bytes to read from the socket
            try {
                // If available() throws, bytesAvailable keeps its value from the previous poll.
                bytesAvailable = inStream.available();
            } catch (IOException e) {
                Log.e(TAG, "Exception reading available bytes in InputStream");
            }


            //If bytes to be read is greater than zero
            if (bytesAvailable > 0) {
                Log.d(TAG, "bytesAvailable: " + bytesAvailable);

                // readBuffer is full with no CRLF seen, so reading stops and the length check at
                // the end decides the result.
                if (idx >= readBuffer.length) {
                    Log.e(TAG, "Read buffer full before end of message");
                    break;
                }

                try {
                    // The length is capped at the space left in readBuffer, so idx never runs past
                    // its 1024 bytes.
                    bytes = inStream.read(buffer, 0, Math.min(buffer.length, readBuffer.length - idx));
                    //totalBytesRead have to be kept outside whereas bytesReadInBuffer needs to be removed
                    totalBytesRead += bytes;
                    // Counts how many bytes of this chunk have been copied into readBuffer.
                    bytesReadInBuffer = 0;
                } catch (IOException e) {
                    Log.e(TAG, "Reading blocked");
                    break;
                }

                //Read from buffer from 0 to bytes consumed
                while (bytesReadInBuffer < bytes) {
                    readBuffer[idx] = buffer[bytesReadInBuffer];
                    idx++;
                    bytesReadInBuffer++;
                }

                //Look for occurrence of "\r\n" characters to denote end of a message received from PLC and break while loop
                if (totalBytesRead > 2 && readBuffer[totalBytesRead - 1] == '\n' && readBuffer[totalBytesRead - 2] == '\r') {
                    // totalBytesRead equals idx here, so the check looks at the last two bytes
                    // stored and needs at least three bytes.
                    break;
                }

                //Data arrived, restart counting the attempts
                attemptNumber = 0;
            } else {
                Log.d(TAG, "Bytes Not Available to read");
            }

            // The counter is raised before the test, so no sleep follows the last allowed poll.
            if (++attemptNumber < maximumAttempts) {
                try {
                    Log.d(TAG, "Sleeping for next " + (1000) + " milliseconds");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can't Sleep");
                }
            }
        }

        if (readBuffer != null) {
            String receivedHexMessage = null;
            try {
                // The received bytes are logged as UTF-8 text.
                receivedHexMessage = new String(readBuffer, 0, totalBytesRead, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "receivedHexMessage: " + receivedHexMessage);
        }

        // Saved so the download path knows how many bytes of readBuffer belong to this reply.
        bytesReceived = totalBytesRead;
        Log.d(TAG, "totalByte received: " + bytesReceived);

        // Example: the five bytes ':', '0', '1', CR, LF give bytesReceived 5, first byte ':' and a
        // CRLF ending, so the read counts as a success.
        if (bytesReceived != 0 && readBuffer[0] == ':' && readBuffer[bytesReceived - 1] == '\n' && readBuffer[bytesReceived - 2] == '\r') {
            return true;
        }
        // A failed read drops the buffer; the next call allocates a new one before reading.
        readBuffer = null;
        return false;

    }

    /**
     * True while a written request is waiting for its reply; the next round then calls
     * sendNextMessage with waitRead true.
     */
    public boolean writeSuccess = false;

    public void setWriteSuccess(boolean writeSuccess) {
        Log.v(TAG, "setWriteSuccess: " + String.valueOf(writeSuccess));
        this.writeSuccess = writeSuccess;
    }

    /**
     * The value read here becomes the waitRead argument of sendNextMessage.
     */
    private boolean getWriteSuccess() {
        Log.d(TAG, "getWriteSuccess: " + writeSuccess);
        return writeSuccess;
    }

    /**
     * Returns the "keepCommunicating" flag and the write result to the communication thread
     */
    private List<Object> sendNextMessage(boolean waitRead) {
        // With waitRead the reply is read and handed to the protocol, which returns the next
        // state; without it the state starts as NO_NEXT and the next queued command is packed. The
        // state loop runs until a request is written, the queue runs dry or an error is reported,
        // and always returns two Booleans: keep communicating and write result.
        Log.d(TAG, "sendNextMessage");

        //Contains "keepCommunicating" flag and write result to be returned to communication thread
        List<Object> sendResultList = new ArrayList<>();

        //Message ID for Hex Code
        short messageID = 2; //NO_NEXT initially
        //Whether the next pack state has to be handled in another round
        boolean keepCommunicating = false;
        // Local write result that ends up as the second Boolean of the returned list.
        boolean writeSuccess = false;
        List<Object> packList = null;
        // Each reply byte is widened to a short with its sign; byte values 0 to 127 keep their
        // value.
        short[] receivedMessage = new short[1024];

        // * Get useful data from readBuffer[]
        if (waitRead) {
            Log.d(TAG, "waitRead");
            boolean readSuccess;
            readSuccess = readSocket();
            // Stored so communicationRunnable can tell a failed read from a round that sent
            // nothing.
            setReadSuccess(readSuccess);

            if (readSuccess) {
                // The whole buffer is copied, including bytes after bytesReceived; the protocol
                // gets no separate length.
                for (int i = 0; i < readBuffer.length; i++) {
                    receivedMessage[i] = readBuffer[i];
                }
            } else {
                // A failed read returns two false values, and communicationRunnable then treats
                // the round as a read failure.
                sendResultList.add(false);
                sendResultList.add(false);
                return sendResultList;
            }
        } else {
            Log.d(TAG, "not waitRead");
            // Marked successful so a round with no outstanding request is not taken for a read
            // failure.
            setReadSuccess(true);
        }


        // * Pass and get packed data by modbusProtocol
        if (waitRead) {
            // Protocol 1 is packed by modbusProtocol and protocol 2 by ahProtocol. Any other value
            // leaves packList null and is treated as UNDEFINED_SUB_COMMAND.
            if (protocolType == 1) {
                Log.d(TAG, "protocolType == ProtocolType.MODBUS");
                // The protocol object gets the reply together with the command it answers and
                // decides what comes next.
                packList = modbusProtocol.getNextCommand(receivedMessage, currentCommandAction);
            } else if (protocolType == 2) {
                Log.d(TAG, "protocolType == ProtocolType.AH");
                packList = ahProtocol.getNextCommand(receivedMessage, currentCommandAction);
            }
            if (packList != null) {
                Log.d(TAG, "packCommand != null");
                // packList layout used below: index 0 is the state, index 1 the payload (bytes to
                // send, or exception codes in the default case), index 2 the command it belongs
                // to.
                messageID = (Short) packList.get(0);
            } else {
                // No protocol matched or no list came back, so the state is set to
                // UNDEFINED_SUB_COMMAND.
                messageID = 7; //UNDEFINED_SUB_COMMAND
            }
        }

        // * Check next package state
        sendLoop:
        while (true) {
            Log.d(TAG, "writeStart");
            //Next command pack state
            switch (messageID) {
                case 1: //OK, write message to PLC program
                    Log.d(TAG, "packState == OK");
                    // Writes the request the protocol built from the last reply, and makes its
                    // command the one awaited.
                    byte[] packedMessage = (byte[]) packList.get(1);

                    short messageToSend[] = new short[packedMessage.length];
                    currentCommandAction = (CommandPackage) packList.get(2);
                    //Writing to buffer
                    for (int i = 0; i < packedMessage.length; i++) {
                        messageToSend[i] = packedMessage[i];
                    }

                    //Debug message
                    logBytes(packedMessage);

                    // The sent request is stored on the command as shorts before the bytes go out.
                    currentCommandAction.setSendMessage(messageToSend);
                    writeSuccess = writeSocket(packedMessage);
                    // A written request ends the loop, returning true and the write result.
                    keepCommunicating = false;
                    break;
                // Takes the next queued command; a null reply is passed because no reply exists
                // yet for it.
                case 2: //NO_NEXT, close socket
                    Log.d(TAG, "NO_NEXT");
                    //Check if queue has any messages to process
                    CommandPackage nextCommand = commandQueue.nextCommand();

                    if (nextCommand != null) {

                        if (protocolType == 1) {
                            Log.d(TAG, "ProtocolType.MODBUS");
                            packList = modbusProtocol.getNextCommand(null, nextCommand);

                        } else if (protocolType == 2) {
                            Log.d(TAG, "ProtocolType.AH");
                            packList = ahProtocol.getNextCommand(null, nextCommand);
                        } else {
                            Log.e(TAG, "ProtocolType: " + protocolType);
                        }

                        // With no packed list the state stays NO_NEXT; the loop then exits if
                        // keepCommunicating is still false, or runs NO_NEXT again.
                        if (packList == null) {
                            Log.e(TAG, "packCommand is NULL");
                        } else {

                            messageID = (Short) packList.get(0);

                            byte[] nextPackedMessage = (byte[]) packList.get(1);

                            // The payload length sizes the short copy used only by the OK branch.
                            int length = nextPackedMessage.length;
                            short[] nextMessageToSend = new short[length];

                            // Only states 1, 2 and 3 are handled here; any other state is left in
                            // messageID for the outer switch when keepCommunicating is already
                            // true.
                            switch (messageID) {
                                case 1: //OK, send message
                                    Log.d(TAG, "OK");
                                    //Write PLC Hex Code into buffer and send to PLC
                                    for (int i = 0; i < length; i++) {
                                        nextMessageToSend[i] = nextPackedMessage[i];
                                    }

                                    //Debug message
                                    logBytes(nextPackedMessage);

                                    // Here the bytes are written before the command is recorded,
                                    // the reverse of the outer OK case.
                                    writeSuccess = writeSocket(nextPackedMessage);
                                    currentCommandAction = (CommandPackage) packList.get(2);
                                    currentCommandAction.setSendMessage(nextMessageToSend);
                                    // A failed write reports error 1 to the caller's messenger and
                                    // leaves the loop, so the round returns two false values.
                                    if (!writeSuccess) {
                                        reportError(1);
                                        break sendLoop;
                                    }
                                    keepCommunicating = false;
                                    break;
                                case 3: //GO_NEXT, redo message
                                case 2: //NO_NEXT
                                    Log.d(TAG, "GO_NEXT || NO_NEXT");
                                    keepCommunicating = true;
                                    currentCommandAction = (CommandPackage) packList.get(2);
                                    // Clearing the reply makes a following GO_NEXT pack the new
                                    // command without reply data.
                                    receivedMessage = null;
                                    writeSuccess = false;
                                    break;
                            }

                        }
                    } else {//All the commands done
                        Log.d(TAG, "nextCommand == null");
                        // Only cycle commands remain and none is ready, so the loop continues
                        // without a write; the next round then sends without reading and without
                        // the one-second pause.
                        if (!commandQueue.cycleCommandList.isEmpty()) {
                            Log.d(TAG, "cycleCommandActionQueue is not empty");
                            sendResultList.add(true);
                            sendResultList.add(false);
                            return sendResultList;
                        } else {
                            Log.d(TAG, "disconnect in No Next");
                            // Nothing queued at all: the socket is closed and the loop stops.
                            closeSocket();
                            communicating = false;
                            sendResultList.add(false); // keepCommunicating == false
                            sendResultList.add(false);
                            return sendResultList;
                        }
                    }
                    break;
                // The protocol is asked again with the same reply and command, and the state it
                // returns is handled in the next pass.
                case 3: //GO_NEXT, redo message
                    if (protocolType == 1) {
                        packList = modbusProtocol.getNextCommand(receivedMessage, currentCommandAction);
                    } else if (protocolType == 2) {
                        packList = ahProtocol.getNextCommand(receivedMessage, currentCommandAction);
                    } else {
                        // For an unknown protocol the list holds only state 8.
                        packList = new ArrayList<>();
                        packList.add((short) 8);
                        Log.e(TAG, "getNextCommandHexCode_Unknown protocolType");
                    }
                    messageID = (Short) packList.get(0);

                    currentCommandAction = (CommandPackage) packList.get(2);
                    keepCommunicating = true;
                    writeSuccess = false;
                    break;
                case 10: //GO_NEXT_AND_CHANGE_TO_AH_PRO
                case 11: //GO_NEXT_AND_CHANGE_TO_MODBUS_PRO
                    // The reply showed the other series: the protocol is switched and saved for
                    // NO_NEXT_RESUME_PROTOCOL, and the command just taken is put back and packed
                    // again under the new protocol by the NO_NEXT case.
                    backupProtocolType = protocolType;
                    // State 10 selects protocol 2 and state 11 selects protocol 1; the old value
                    // stays in backupProtocolType.
                    protocolType = (short) (messageID == 10 ? 2 : 1);
                    commandQueue.restoreCommunicationQueue();
                    // NO_NEXT on the next pass packs the returned command under the new protocol.
                    messageID = 2;
                    keepCommunicating = true;
                    writeSuccess = false;
                    break;
                case 12: //NO_NEXT_RESUME_PROTOCOL
                    Log.d(TAG, "packState == NO_NEXT_RESUME_PROTOCOL");
                    // A zero backup means no switch is saved, so the protocol is left as it is.
                    if (backupProtocolType != 0) {
                        protocolType = backupProtocolType;
                        backupProtocolType = 0;
                    }
                    // Brings back the saved messenger and, when its backup is 1, the saved
                    // connection type.
                    restoreMonitorParameters();
                    messageID = 2;
                    keepCommunicating = true;
                    writeSuccess = false;
                    break;
                // Error 4 goes to the current command's own messenger, and the round returns two
                // false values.
                case 7: //UNDEFINED_SUB_COMMAND
                    Log.e(TAG, "Serious Error, packState == Com.PackCommandState.UNDEFINED_SUB_COMMAND");
                    reportCurrentActionError(4, connectionKey, null);
                    break sendLoop;
                default:
                    Log.e(TAG, "PackCommandState " + String.valueOf(messageID));
                    // In this case index 1 of the list holds exception codes as shorts, not bytes
                    // to send.
                    short[] exceptionCodes = (short[]) packList.get(1);
                    //Assemble Error message
                    StringBuilder regCodes = new StringBuilder();
                    for (short code : exceptionCodes) {
                        // Each code becomes two hex digits from its low byte: code 0x1A gives
                        // (0x1A >> 4) & 0x0f = 1 and 0x1A & 0x0f = 10, so the text is "1A".
                        regCodes.append("0123456789ABCDEF".charAt((code >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(code & 0x0f)); //convert byte to Hex String
                    }
                    Log.e(TAG, "Exception Code: " + regCodes);
                    // State 5 is reported as error type 2 and any other unlisted state as type 3,
                    // both with the hex text.
                    int exceptionType = 2;
                    if (messageID == 5) { //Report exception code send from PLC to UI
                        Log.d(TAG, "packState == EXCEPTION_COMMAND");
                    } else {
                        Log.d(TAG, "packState != EXCEPTION_COMMAND");
                        exceptionType = 3;
                    }

                    reportCurrentActionError(exceptionType, connectionKey, regCodes.toString());
                    break sendLoop;
            }

            // Loops again only when a state asked for another pass through keepCommunicating.
            if (!keepCommunicating) {
                //Message handled, keep communicating to read the reply
                sendResultList.add(true);
                sendResultList.add(writeSuccess);
                return sendResultList;
            }
        }

        // Reached only through break sendLoop after an error has been reported.
        sendResultList.add(false);
        sendResultList.add(false);
        return sendResultList;
    }

    /**
     * Builds a Message with what set to errorState, arg1 0, arg2 the connection key and obj the
     * hex text or null, and sends it to the current command's receive messenger rather than the
     * service's messenger.
     */
    private void reportCurrentActionError(int errorState, int connectionKey, String errorCode) {
        Log.d(TAG, "reportCurrentActionError: " + errorState);
        Message msg = Message.obtain(null, errorState, 0, connectionKey, errorCode);
        if (currentCommandAction.getRecvMessenger() != null) {
            try {
                currentCommandAction.getRecvMessenger().send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "currentCommandAction.getRecvMessenger() is null");
        }
    }

    public Runnable monitorRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs every 100 ms on the monitor thread. Once the cycle interval has passed since the last
            // cycle, cycle commands are marked ready. It reposts itself, so it stops only when
            // onDestroy removes it.
            Long now = System.currentTimeMillis();
            Long elapsed = now - commandQueue.getLastCycleTime();
            if (elapsed >= commandQueue.getCycleIntervalMs()) {
                commandQueue.markCycleReady();
            }
            monitorHandler.postDelayed(this, 100);
        }
    };

    /**
     * The superclass fills the request map; key 34 gets the slave id, and the command goes to the
     * single queue as type 4.
     */
    public void writeBitCoilData(long address, short modbusRegType, boolean coilBoolean, int registerId, Messenger messenger) {
        Log.d(TAG, "writeABitCoilData");

        //Pass data to hashMap which will be used to assemble into Hex Command
        HashMap<Integer, Object> hashMap = super.writeABitCoilData(address, modbusRegType, coilBoolean, registerId);
        hashMap.put(34, getSlaveId());
        CommandPackage writingSingleCoilCommand = new CommandPackage(4, hashMap, messenger, connectionKey);
        sendData(connectionKey, writingSingleCoilCommand, messenger, false);

    }

    /**
     * Same flow as writeBitCoilData, built by writeAWordRegisterData and queued as type 3.
     */
    public void writeWordRegisterData(long address, short modbusRegType, int dataValue, int registerId, Messenger messenger) {
        Log.d(TAG, "writeAWordRegisterData");

        //Pass data to hashMap which will be used to assemble into Hex Command
        HashMap<Integer, Object> hashMap = super.writeAWordRegisterData(address, modbusRegType, dataValue, registerId);
        hashMap.put(34, getSlaveId());
        CommandPackage writingSingleRegisterCommand = new CommandPackage(3, hashMap, messenger, connectionKey);
        sendData(connectionKey, writingSingleRegisterCommand, messenger, false);

    }

    /**
     * Same flow for a two-word value, queued as type 9.
     */
    public void writeTwoWordRegisterData(long address, short modbusRegType, long dataValue, int registerId, Messenger messenger) {
        Log.d(TAG, "writeTwoWordRegisterData");
        HashMap<Integer, Object> hashMap = super.writeTwoWordRegisterData(address, modbusRegType, dataValue, registerId);
        hashMap.put(34, getSlaveId());
        CommandPackage writeTwoRegisterCommand = new CommandPackage(9, hashMap, messenger, connectionKey);
        sendData(connectionKey, writeTwoRegisterCommand, messenger, false);
    }

    /**
     * The map comes from the superclass, then device type and slave id are added before it is
     * queued as type 11.
     */
    public void loadPLCLabel(Messenger messenger) {
        Log.d(TAG, "loadPLCLabel");
        //Pass data to hashMap which will be used to assemble into Hex Command


        HashMap<Integer, Object> hashMap = super.loadPLCLabel();
        // The label read takes the device type under key 11, as on WiFi and BLE.
        hashMap.put(11, deviceType);
        hashMap.put(34, this.getSlaveId());
        CommandPackage loadPLCLabelCommand = new CommandPackage(11, hashMap, messenger, connectionKey);
        sendData(connectionKey, loadPLCLabelCommand, messenger, false);

    }

    /**
     * The device type goes under key 12 and the request is queued once as type 10.
     */
    public void compareDeviceType(Messenger messenger) {
        Log.d(TAG, "compareDeviceType");
        HashMap<Integer, Object> hashMap = super.compareDeviceType();
        hashMap.put(12, deviceType);
        hashMap.put(34, this.getSlaveId());
        CommandPackage compareDeviceTypeCommand = new CommandPackage(10, hashMap, messenger, connectionKey);
        sendData(connectionKey, compareDeviceTypeCommand, messenger, false);
    }

    /**
     * An empty list is ignored; otherwise key 2 holds the list size and key 32 the registers, the
     * command joins the cycle queue as type 12, and backupForPause is called after sendData.
     */
    public void monitorCoils(ArrayList<RegisterValue> register, Messenger messenger) {
        Log.d(TAG, "monitorCoils");

        int listSize = register.size();
        if (listSize <= 0)
            return;

        //Pass data to hashMap which will be used to assemble into Hex Command
        HashMap<Integer, Object> hashMap = new HashMap<>();
        hashMap.put(0, 21);
        hashMap.put(2, listSize);
        hashMap.put(32, register);
        hashMap.put(34, this.getSlaveId());
        CommandPackage monitorCoilCommand = new CommandPackage(12, hashMap, messenger, connectionKey);
        sendData(connectionKey, monitorCoilCommand, messenger, true);
        commandQueue.backupForPause();
    }

    /**
     * Same flow as monitorCoils with the device type added under key 12; the map is created before
     * the empty check, which returns without queuing.
     */
    public void monitorRegisters(ArrayList<RegisterValue> registerList, Messenger messenger) {
        Log.d(TAG, "monitorRegisters");

        HashMap<Integer, Object> hashMap = new HashMap<>();

        int listSize = registerList.size();
        if (listSize <= 0) {//list is empty
            Log.d(TAG, "listSize <= 0");
            return;
        }

        hashMap.put(0, 22);
        hashMap.put(2, registerList.size());
        hashMap.put(32, registerList);
        hashMap.put(12, deviceType);
        hashMap.put(34, this.getSlaveId());
        CommandPackage monitorRegisterCommand = new CommandPackage(13, hashMap, messenger, connectionKey);
        sendData(connectionKey, monitorRegisterCommand, messenger, true);
        commandQueue.backupForPause();
    }

    /**
     * Superclass map plus slave id, queued once as type 8.
     */
    public void loadPLCInformation(Messenger messenger) {
        Log.d(TAG, "loadPLCInformation");
        HashMap<Integer, Object> hashMap = super.loadPLCInformation();
        hashMap.put(34, this.getSlaveId());
        CommandPackage getPLCInformationCommand = new CommandPackage(8, hashMap, messenger, connectionKey);
        sendData(connectionKey, getPLCInformationCommand, messenger, false);
    }

    /**
     * A null socket is only logged; the register is removed from the queue either way.
     */
    public void removeMonitoringTag(int registerId) {
        Log.d(TAG, "removeMonitoringTag()");
        if (bluetoothSocket == null) {
            Log.e(TAG, "Bluetooth socket is null");
        }

        commandQueue.removeRegister(registerId);
    }

    /**
     * Slave id from the "classicSlaveID" preference, 0 when unset, narrowed to a short.
     */
    public final short getSlaveId() {
        return (short) AppSettings.getInstance().prefs.getInt("classicSlaveID", 0);
    }

    /**
     * Returns a new RFCOMM socket for the device and UUID without connecting it, or null when
     * creation throws.
     */
    public final BluetoothSocket createSocket(BluetoothDevice bluetoothDevice, UUID uuid) {
        Log.d(TAG, "createSocket()");

        BluetoothSocket bluetoothSocket;
        try {
            //create socket with UUID
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            Log.e(TAG, "Socket can not be created");
            bluetoothSocket = null;
        }
        return bluetoothSocket;
    }

    /**
     * A null socket counts as not connected, so callers need no separate null check.
     */
    public final boolean isSocketConnected() {
        if (bluetoothSocket != null) {
            Log.d(TAG, "isSocketConnected: " + bluetoothSocket.isConnected());
            return bluetoothSocket.isConnected();
        } else {

            return false;
        }
    }

    /**
     * Blocks until connected; on failure it clears communicating, closes and nulls the socket, so
     * callers must check isSocketConnected afterwards.
     */
    public void connectSocket() {
        Log.d(TAG, "connectSocket()");

        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        try {
            bluetoothSocket.connect();
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            communicating = false;
            try {
                bluetoothSocket.close();
            } catch (IOException e2) {
                Log.e(TAG, "Could not close the socket, message: " + e2.getMessage(), e2);
            }
            bluetoothSocket = null;
        }
    }

    /**
     * Each stream is fetched on its own so one failure does not hide the other; true only when
     * both exist.
     */
    public boolean createStreams() {
        Log.d(TAG, "createCommunicationStreams()");

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = bluetoothSocket.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "Error occurred when creating input stream", e);
        }
        try {
            tmpOut = bluetoothSocket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "Error occurred when creating output stream", e);
        }

        inStream = tmpIn;
        outStream = tmpOut;

        return (inStream != null && outStream != null);
    }

    /**
     * Sends an Intent with the given action through LocalBroadcastManager, so only receivers in
     * this app get it.
     */
    public void broadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Empties both command lists and clears communicating before the socket is released, so the
     * loop stops and queued commands are dropped.
     */
    public final void closeSocket() {
        Log.d(TAG, "Socket Close");

        Log.d(TAG, "cleanCommandLists");
        commandQueue.clearSingleCommandList();
        commandQueue.clearCycleCommandList();

        communicating = false;

        // The close runs on its own thread so the caller does not block on close(). Both lists, the
        // flag, the socket field and its streams are already cleared before that thread starts, so
        // the next round builds a new connection that the close cannot touch.
        final BluetoothSocket socket = bluetoothSocket;
        bluetoothSocket = null;
        Log.d("inStream: " + inStream, "outStream: " + outStream);
        streamsCreated = false;
        inStream = null;
        outStream = null;
        new Thread(new Runnable() {
            public void run() {
                if (socket != null) {
                    try {
                        Log.d(TAG, "try close the socket");
                        socket.close();
                        Log.d(TAG, "socket close success");
                    } catch (IOException e) {
                        Log.e(TAG, "Could not close socket" + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Writes and flushes the whole array; returns false when there is no output stream or the
     * write throws.
     */
    public final boolean writeSocket(byte[] dataBytes) {
        Log.d(TAG, "Socket Write()");
        boolean writeSuccessful = false;

        if (outStream != null) {
            try {
                outStream.write(dataBytes);
                outStream.flush();
                writeSuccessful = true;
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when sending data");
                e.printStackTrace();
            }
        }

        return writeSuccessful;
    }


    public void startDownloading() {
        Log.d(TAG, "startDownloading");
        // A monitor request that is still waiting on this socket gets its reply read first, so
        // that the download reads the replies to its own requests.
        if (getWriteSuccess()) {
            readSocket();
            setWriteSuccess(false);
        }
        // true is passed for the first download request; continueDownloading passes false for the
        // rest.
        downloadBuffer = (byte[]) super.getNextMessage(true);
        if (downloadBuffer != null) {
            downloadWriteOk = writeSocket(downloadBuffer);
        }

        // A write or read failure on the first request stops the download and closes the socket.
        if (downloadWriteOk) {
            downloadReadOk = readSocket();
            if (downloadReadOk) {
                continueDownloading();
            } else {
                abruptStopDownloading();
            }
        } else {
            abruptStopDownloading();
        }

    }

    /**
     * Hands the last reply on, writes the next request, waits one second and reads the reply, then
     * calls itself again; it ends when getNextMessage returns null or the socket is no longer
     * connected, each request adding one stack frame.
     */
    public final void continueDownloading() {
        Log.d(TAG, "continueDownloading");
        if (AppSettings.getInstance().asSeries) {
            // The reply goes to PlcDownloader when asSeries is set and to plcTransfer
            // otherwise, with bytesReceived as its length.
            PlcDownloader.getInstance().receiveMessage(readBuffer, bytesReceived);
        } else {
            plcTransfer.setReceivedMessage(readBuffer, bytesReceived);
        }
        downloadBuffer = (byte[]) super.getNextMessage(false);
        if (downloadBuffer != null && isSocketConnected()) {
            downloadWriteOk = writeSocket(downloadBuffer);
            if (downloadWriteOk) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A reply failing the ':' and CRLF check ends the download through
                // abruptStopDownloading.
                downloadReadOk = readSocket();
                if (downloadReadOk) {
                    continueDownloading();
                } else {
                    abruptStopDownloading();
                }
            } else {
                abruptStopDownloading();
            }
        }
    }

    public final void abruptStopDownloading() {
        Log.d(TAG, "abruptStopDownloading");
        // Clears the download state and closes the socket, which also empties the command lists
        // and stops the loop.
        downloadReadOk = false;
        downloadWriteOk = false;
        downloadBuffer = null;
        closeSocket();

        // PlcDownloader is told when it runs the download. Otherwise a local
        // "communicationError" broadcast goes out.
        if (AppSettings.getInstance().asSeries) {
            PlcDownloader.getInstance().broadcastDownloadingError(7);
        } else {
            Log.d(TAG, "broadcastErrorLocally");
            Intent intent = new Intent();
            intent.setAction("communicationError");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Called when state NO_NEXT_RESUME_PROTOCOL is handled, to undo the parameter swap made for
     * the other protocol.
     */
    public final void restoreMonitorParameters() {
        Log.d(TAG, "restoreMonitorParameters");
        Log.d(TAG, "connectionType: " + connectionType + ", backup: " + backupConnectionType);
        Log.d(TAG, "messenger: " + messenger + ", backup: " + backupMessenger);

        // The connection type is restored only when the backup is 1 and differs from the current
        // type.
        if (connectionType != backupConnectionType && backupConnectionType == 1) {
            connectionType = backupConnectionType;
            backupConnectionType = 0;
            Log.d(TAG, "Restored connectionType: " + connectionType);
        }

        // A different messenger is swapped back only when a backup exists; the backup is then
        // cleared.
        if (messenger != backupMessenger) {
            if (backupMessenger != null) {
                messenger = backupMessenger;
                backupMessenger = null;
                Log.d(TAG, "Restored messenger: " + messenger);
            } else
                Log.e(TAG, "messenger backup is null");
        }
    }

    /**
     * 根據 setting-page中 保存下來的藍芽配置資訊創建藍芽socket<br>
     * Only create socket when name/addr/uuid not empty
     */
    private void createBcsSocket() {
        Log.d(TAG, "createBcsSocket");

        //Read Bluetooth Device Name, Address & UUID
        String deviceName = AppSettings.getInstance().prefs.getString("deviceNameKey", "");
        String deviceAddr = AppSettings.getInstance().prefs.getString("deviceAddressKey", "");
        String deviceUUID = AppSettings.getInstance().prefs.getString("deviceUUIDKey", "");
        // A value that does not parse leaves this.deviceUUID as it was.
        try {
            this.deviceUUID = UUID.fromString(deviceUUID);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "deviceUUID is illegal");
        }
        // Cleared first so a missing setting leaves no device from an earlier round.
        bluetoothDevice = null;

        //Verify whether Bluetooth Device Name,UUID & Address is empty
        if (deviceName.isEmpty() || deviceAddr.isEmpty() || deviceUUID.isEmpty()) {
            // The socket stays null, so the calling round finds no connection and goes through its
            // retry handling.
            notifyNoBluetoothDevice();
        } else {
            //Getting BluetoothDevice from mBluetoothAdapter
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddr);
            //Creating Socket based on the selected UUID and BluetoothDevice
            bluetoothSocket = createSocket(bluetoothDevice, this.deviceUUID);
        }
    }

    private boolean getReadSuccess() {
        // Read by communicationRunnable after sendNextMessage has set it.
        Log.d(TAG, "getReadSuccess: " + String.valueOf(readSuccess));
        return readSuccess;
    }

    public void setKeepCommunicating(boolean communicating) {
        // Only logs the value; no flag is stored.
        Log.v(TAG, "setKeepCommunicating: " + String.valueOf(communicating));
    }

    public final void notifyNoBluetoothDevice() {
        Log.d(TAG, "noBluetoothDevice");
        Intent intent = new Intent();
        // Tells local receivers that no Bluetooth device is set in the settings.
        intent.setAction("com.delta.network.bluetooth.no.selected.adapter");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public final void reportError(int errorState) {
        Log.d(TAG, "reportError: " + errorState);

        //new message to send back, set errorState as what
        Message msg = Message.obtain(null, errorState);
        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "messengerPointer is null");
        }

        //check if still connecting
        if (bluetoothSocket == null) {
            Log.i(TAG, "Bluetooth Socket is null");
        }
    }

    public final void logBytes(byte[] packedMessage) {
        String decodedMessage = null;
        try {
            // Logs the packed request as UTF-8 text.
            decodedMessage = new String(packedMessage, 0, packedMessage.length, "UTF-8");
            Log.d(TAG, decodedMessage);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException");
        }
    }
}
