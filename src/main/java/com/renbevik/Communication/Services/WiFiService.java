package com.renbevik.Communication.Services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.command.CommandPackage;
import app.command.ConnectionManager;
import app.core.PlcTransfer;
import app.protocol.socket.CommunicateService;
import app.protocol.socket.SocketSession;
import app.device.DeviceSpec;
import app.plc.program.PlcDownloader;
import app.settings.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("UseSparseArrays")
public class WiFiService extends CommunicateService {

    public static int socketKeyCounter = 0;
    public final IBinder binder = new LocalBinder();
    @SuppressLint("UseSparseArrays")
    public SocketMap<Integer, SocketSession> socketMap = null;

    public static boolean communicating = false;
    /** Set when startCommunicating finds a round running, so that another round follows it. */
    public boolean roundRequested = false;

    /**
     * This is a static field and false by default, so commandLoopTask returns at once unless it is
     * set to true first.
     */
    public static boolean commandLoopRunning;

    /**
     * This allows a single reconnect attempt through ConnectionManager when no socket is found.
     * Nothing in this class sets it back to true.
     */
    public boolean retryCreate = true;

    public static int firstCommandKey = -1;

    /**
     * While this is true, each pass re-fetches the socket by firstCommandKey and sets the station
     * number. A successful read clears it.
     */
    public boolean firstCommand;


    /**
     * Schedule one extra round of communication if all operations not complete.
     */
    public final Runnable communicateTask = new Runnable() {
        @Override
        public void run() {
            /* If any socket still has commands to send or responses to read, incomplete is set to true
             * and another round is scheduled; otherwise rescheduling stops.
             */
            boolean incomplete = false;
            Iterator<SocketSession> socketIterator = socketMap.values().iterator();

            try {
                /* Check if any requests are left to be sent.*/
                while (socketIterator.hasNext()) {
                    boolean hasPendingCommands;
                    SocketSession socket = socketIterator.next();
                    synchronized (socket) {
                        hasPendingCommands = socket.hasPendingCommands;
                    }
                    if (hasPendingCommands) {
                        boolean socketIncomplete = false;
                        // The reply-pending flag (receiving) is cleared before connecting, so a
                        // fresh connection awaits no reply.
                        if (!socket.isConnected()) {
                            socket.receiving = false;

                            try {
                                socket.connect();
                            } catch (IllegalArgumentException ex) {
                                // An IllegalArgumentException does not mark the socket incomplete,
                                // and its pending flag is left unchanged. It is tried again only
                                // if some other socket keeps the rounds going.
                                socketIncomplete = false;
                            } catch (IOException ex) {
                                if (socket.getConnectAttempts() < 1) {
                                    // retry in the next round
                                    socketIncomplete = true;
                                } else {
                                    // give up and report the failure
                                    socket.setHasPendingCommands(false);
                                    // The attempt count is reset so that a later sendCommand
                                    // starts the connection attempts over.
                                    synchronized (socket) {
                                        socket.connectAttempts = 0;
                                    }

                                    sendToMessenger(WiFiService.this, socket, 0);

                                    // The other sockets are still served in this round.
                                    continue;
                                }
                            }
                        }
                        if (socket.isConnected()) {
                            try {
                                boolean awaitingReply;
                                synchronized (socket) {
                                    awaitingReply = socket.receiving;
                                }
                                // Element 0 of the result tells whether this socket still has
                                // work. Element 1 tells whether a reply is now awaited. Both are applied
                                // only when the read completed.
                                // The result is applied under the session's lock, so that a command that
                                // sendCommand adds meanwhile is not marked as no pending command.
                                synchronized (socket) {
                                    ArrayList<Boolean> executionInfo = socket.processInput(awaitingReply);
                                    if (socket.isReadComplete()) {
                                        socketIncomplete = executionInfo.get(0);
                                        socket.setHasPendingCommands(socketIncomplete);
                                        socket.receiving = executionInfo.get(1);
                                    } else {
                                        Log.d("Delta.WiFiService", "disconnect in noData");
                                        // The connection is dropped and the queue restored, so the
                                        // commands can be sent again once the socket reconnects in a
                                        // later round.
                                        socket.closeSocket();
                                        socket.restoreCommunicationQueue();

                                        if (socket.getConnectAttempts() < 1) {
                                            // retry in the next round
                                            socketIncomplete = true;
                                        } else {
                                            // give up and report the failure
                                            socketIncomplete = false;
                                            sendToMessenger(WiFiService.this, socket, 0);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("Delta.WiFiService", "Send Message IOException");
                                socket.closeSocket();

                                int what;
                                // The what code sent to the messenger is 0 if the last read
                                // completed, and 1 otherwise.
                                if (socket.isReadComplete()) {
                                    what = 0;
                                } else {
                                    what = 1;
                                }

                                if (socket.getConnectAttempts() < 1) {
                                    // retry in the next round
                                    socketIncomplete = true;
                                } else {
                                    // give up and report the failure
                                    socketIncomplete = false;
                                    sendToMessenger(WiFiService.this, socket, what);
                                }
                            }
                        }
                        if (socketIncomplete) {
                            incomplete = true;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.i("Delta.WiFiService", "myClientSocketList iterator exception.");
                incomplete = true;
            }

            // Start another round of communication if all socket did not finish this round, or if
            // a command was queued while it ran.
            synchronized (WiFiService.this) {
                if (incomplete || roundRequested) {
                    roundRequested = false;
                    // The work thread of a destroyed service refuses the post, which leaves the
                    // flag clear for the next service.
                    communicating = workHandler.post(communicateTask);
                } else {
                    Log.d("Delta.WiFiService", "stop communicating");
                    communicating = false;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("Delta.WiFiService", "Service onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("Delta.WiFiService", "Service onRebind");

        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("Delta.WiFiService", "Service onUnbind");

        // Each session is put back under its own key. Replacing the value of an existing key is
        // not a structural change to a HashMap, so the iteration continues. The put also
        // re-applies the key to the session.
        Iterator<HashMap.Entry<Integer, SocketSession>> i = socketMap.entrySet().iterator();
        while (i.hasNext()) {
            HashMap.Entry<Integer, SocketSession> entry = i.next();
            Integer socketKey = entry.getKey();
            SocketSession wiFiSocket = entry.getValue();
            wiFiSocket.restoreCommunicationQueue();

            Log.d("Delta.WiFiService", "disconnect in onUnbind");
            wiFiSocket.closeSocket();
            wiFiSocket.receiving = false;
            socketMap.put(socketKey, wiFiSocket);
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.d("Delta.WiFiService", "onCreate");
        // The map must exist before any command or communicateTask round runs, because all of them
        // dereference socketMap without a null check.
        socketMap = new SocketMap<>();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("Delta.WiFiService", "Service onDestroy");
        if (workHandler != null) {
            // Pending rounds are removed so that none run after the service is destroyed.
            workHandler.removeCallbacks(communicateTask);
        }
        // The flag is shared by all services, so a later service must find it clear to start rounds.
        synchronized (this) {
            communicating = false;
        }
        // Each session's timer thread ends with the service.
        for (SocketSession session : socketMap.values()) {
            session.finalize();
        }
        super.onDestroy();
    }

    public int createSocketDefault(int deviceCode, String ipAddress, int port, short slaveFixed) {
        Log.d("Delta.WiFiService", "createASocket-4");
        return createSocket(deviceCode, ipAddress, port, slaveFixed, -1);
    }


    /**
     * Create a socket and add it to the socket map.
     * @param deviceCode    code of the device connected to
     * @param ipAddress     IP Address of the device connected to
     * @param port          Port to connect to
     * @param slaveFixed    station number
     * @param cycleCommandInterval  interval between each command
     * @return              key to the new socket within socket map
     */
    public int createSocket(int deviceCode, String ipAddress, int port, short slaveFixed, int cycleCommandInterval) {
        Log.d("Delta.WiFiService", "createASocket-5");
        /* 10000 to 29999: Modbus TCP protocol
         * otherwise: Ethernet protocol
         */
        final short MODBUS_TCP_PROTOCOL_TYPE = 2;
        final short ETHERNET_PROTOCOL_TYPE = 1;

        int deviceType;
        short protocolType;

        // Integer division picks the ten-thousands digit. For example, 15000 / 10000 = 1 gives
        // Modbus TCP, while 35000 / 10000 = 3 and 9999 / 10000 = 0 give Ethernet.
        if ((deviceCode / 10000) == 1 || (deviceCode / 10000) == 2) {
            protocolType = MODBUS_TCP_PROTOCOL_TYPE;
        } else {
            protocolType = ETHERNET_PROTOCOL_TYPE;
        }

        deviceType = (new DeviceSpec(deviceCode, false)).deviceTypeCode;
        SocketSession newSocket = new SocketSession(ipAddress, port, slaveFixed, deviceType, protocolType);

        // Only a positive interval is applied, so the -1 passed by createSocketDefault and
        // recreateSocket leaves the session's own default in place.
        if (cycleCommandInterval > 0) {
            Log.d("Delta.WiFiService", "cycleCommandInterval > 0");
            synchronized (newSocket) {
                newSocket.cycleIntervalMs = cycleCommandInterval;
            }
        }


        // The counter is static, so keys keep rising across service instances. It is incremented
        // before each check, so the first key handed out is 1. Keys still in use are skipped; for
        // example, with keys 1 and 2 present and the counter at 0, the new key is 3.
        while (true) {
            socketKeyCounter++;
            if (!socketMap.containsKey(socketKeyCounter)) {
                break;
            } else Log.d("Delta.WiFiService", "containsKey");
        }

        // Storing through SocketMap.put also writes the key into the session's clientSocketKey,
        // which sendToMessenger later reports as arg2.
        socketMap.put(socketKeyCounter, newSocket);
        return socketKeyCounter;
    }

    public int recreateSocket(int lastKey, int deviceCode, String ipAddress, int port, short slaveFixed) {
        // An unknown key is only logged; a new socket is created anyway. The old key is no longer
        // valid after this call, and the caller must use the returned key.
        if (!socketMap.containsKey(lastKey)) {
            Log.e("Delta.WiFiService", "recreateASocket error. unknown oldKey.");
        } else {
            SocketSession lastSocket = socketMap.get(lastKey);

            Log.d("Delta.WiFiService", "disconnect in reCreateSocket");
            if (lastSocket != null) {
                lastSocket.closeSocket();
                socketMap.remove(lastKey);
                lastSocket.finalize();
            }
        }

        return createSocket(deviceCode, ipAddress, port, slaveFixed, -1);
    }

    public void sendCommand(int socketKey, CommandPackage commandPackage, Messenger messengerPtr, boolean cycleCommand) {
        Log.d("Delta.WiFiService", "sendData");
        if (socketMap.containsKey(socketKey)) {
            SocketSession socket = socketMap.get(socketKey);
            if (cycleCommand) {
                synchronized (socket) {
                    Log.d(socket.tag, "addCycleCommandAction");
                    socket.cycleQueue.add(commandPackage);
                    // Adding a cycle command restarts the cycle from its first command.
                    socket.cycleIndex = 0;
                }
            } else {
                synchronized (socket) {
                    Log.d(socket.tag, "addCommandAction");
                    socket.waitQueue.add(commandPackage);
                }
            }
            socket.setHasPendingCommands(true);
            synchronized (socket) {
                Log.d(socket.tag, "setmMessengerPtr");
                // The messenger is replaced on every call, so replies and failures for every
                // queued command on this socket go to the most recent caller.
                socket.messenger = messengerPtr;
            }
            socketMap.put(socketKey, socket);
            startCommunicating();

        } else {
            // Commands for an unknown key are dropped after logging.
            Log.e("Delta.WiFiService", "no this key " + String.valueOf(socketKey));
        }
    }

    /**
     * Request service to communicate to register if it is not communicating now
     */
    public synchronized void startCommunicating() {
        Log.d("Delta.WiFiService", "startCommunicating");
        // A round that is running ends by checking roundRequested, so the new command is not left
        // waiting.
        roundRequested = communicating;
        if (!communicating) {
            Log.d("Delta.WiFiService", "!communicating");
            communicating = true;
            try {
                // The first round runs 10 ms after the request. Later rounds are posted without
                // delay.
                workHandler.postDelayed(communicateTask, 10L);
            } catch (IllegalStateException e) {
                // On IllegalStateException a new work thread is created and the post is tried once
                // more.
                Log.e("Delta.WiFiService", "thread is dead, create new");
                super.startWorkThread();
                workHandler.postDelayed(communicateTask, 10L);
            }
        }
    }

    /**
     * @param socketKey   key of the socket to use
     * @param startWCoil  starting memory address to write to
     * @param modbusRegType register type of the register
     * @param coilValue   value to write to the coil
     * @param registerId  id of the register, returned in arg1 of the reply
     * @param messenger   the messenger of the sending thread
     */
    public void writeBitCoilData(int socketKey, long startWCoil, short modbusRegType, boolean coilValue, int registerId, Messenger messenger) {
        Log.d("Delta.WiFiService", "writeABitCoilData");
        HashMap<Integer, Object> diffParam = super.writeABitCoilData(startWCoil, modbusRegType, coilValue, registerId);
        SocketSession socket = socketMap.get(socketKey);
        // socketKey must be in the map, because the slave ID is read here before sendCommand
        // checks the key. Entry 31 always carries the slave ID of the target socket.
        diffParam.put(31, socket.getSlaveId());
        CommandPackage commandPackage = new CommandPackage(4, diffParam, messenger, socketKey);
        sendCommand(socketKey, commandPackage, messenger, false);
    }

    /**
     * @param socketKey     key of the socket to use
     * @param startWCoil    starting memory address to write to
     * @param modbusRegType register type of the register
     * @param wordRegValue  data to write
     * @param registerId    id of the register, returned in arg1 of the reply
     * @param messenger     the messenger of the sending thread
     */
    public void writeWordRegisterData(int socketKey, long startWCoil, short modbusRegType, int wordRegValue, int registerId, Messenger messenger) {
        Log.d("Delta.WiFiService", "writeAWordRegisterData");
        HashMap<Integer, Object> diffParam = super.writeAWordRegisterData(startWCoil, modbusRegType, wordRegValue, registerId);
        SocketSession socket = socketMap.get(socketKey);
        diffParam.put(31, socket.getSlaveId());
        CommandPackage commandPackage = new CommandPackage(3, diffParam, messenger, socketKey);
        sendCommand(socketKey, commandPackage, messenger, false);
    }

    public void writeTwoWordRegisterData(int socketKey, long startWCoil, short modbusRegType, long wordRegValue, int registerId, Messenger messenger) {
        Log.d("Delta.WiFiService", "writeTwoWordRegisterData");
        HashMap<Integer, Object> diffParam = super.writeTwoWordRegisterData(startWCoil, modbusRegType, wordRegValue, registerId);
        SocketSession socket = socketMap.get(socketKey);
        diffParam.put(31, socket.getSlaveId());
        CommandPackage commandPackage = new CommandPackage(9, diffParam, messenger, socketKey);
        sendCommand(socketKey, commandPackage, messenger, false);
    }

    public void loadDeviceType(int socketKey, Messenger messenger) {
        Log.d("Delta.WiFiService", "compareDeviceType");
        HashMap<Integer, Object> diffParam = super.compareDeviceType();
        SocketSession socket = socketMap.get(socketKey);
        // device type from socket
        diffParam.put(12, socket.getDeviceType());
        // slave fixed from socket
        diffParam.put(31, socket.getSlaveId());
        CommandPackage commandPackage = new CommandPackage(10, diffParam, messenger, socketKey);
        sendCommand(socketKey, commandPackage, messenger, false);
    }

    public void loadPlcInformation(int socketKey, Messenger messenger) {
        Log.d("Delta.WiFiService", "loadPLCInformation");
        HashMap<Integer, Object> diffParam = super.loadPLCInformation();
        SocketSession socket = socketMap.get(socketKey);
        diffParam.put(31, socket.getSlaveId());
        CommandPackage commandPackage =  new CommandPackage(8, diffParam, messenger, socketKey);
        sendCommand(socketKey, commandPackage, messenger, false);
    }

    public void loadPlcLabel(int socketKey, Messenger messenger) {
        Log.d("Delta.WiFiService", "loadPLCLabel");
        HashMap<Integer, Object> diffParam = super.loadPLCLabel();
        SocketSession socket = socketMap.get(socketKey);

        diffParam.put(31, socket.getSlaveId());
        diffParam.put(11, socket.getDeviceType());
        CommandPackage commandPackage = new CommandPackage(11, diffParam, messenger, socketKey);
        sendCommand(socketKey, commandPackage, messenger, false);
    }

    /**
     * Send a message with the given what code and the socket key as arg2 to the socket's messenger.
     */
    public static void sendToMessenger(WiFiService context, SocketSession clientSocket, int what) {
        final Message msg = Message.obtain(null, what);
        try {
            Log.d("Delta.WiFiService", "try3");
            // createSocket never hands out key 0 unless the counter wraps, so key 0 is logged
            // here.
            if (clientSocket.getClientSocketKey() == 0) {
                Log.i("Delta.WiFiService", "!!" + clientSocket.getClientSocketKey());
            }
            msg.arg2 = clientSocket.getClientSocketKey();

            Messenger tempMessenger;
            synchronized (clientSocket) {
                Log.d(clientSocket.tag, "getmMessengerPtr");
                tempMessenger = clientSocket.messenger;
            }
            // Only RemoteException is caught, so the socket must already have a messenger set, as
            // sendCommand does.
            tempMessenger.send(msg);

        } catch (RemoteException e) {
            Log.e("Delta.WiFiService", "SendMessage Fail!");
            e.printStackTrace();
        }
    }

    /**
     * Broadcast errors within applications.
     * @param errorMessage  Message to be broadcast.
     */
    public final void broadcastError(String errorMessage) {
        Log.d("Delta.WiFiService", "broadcastErrorLocally");
        Intent intent = new Intent();
        // The error text itself is the intent action, so receivers must filter on that exact
        // string.
        intent.setAction(errorMessage);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Map of socket sessions by key; each session put in it is given its key.
     */
    public class SocketMap<K,V> extends HashMap<K,V> {
        @Override
        public V put(K key, V value) {
            Log.d("Delta.WiFiService", "myHashMap.put");
            // A null value is stored without assigning a key. Any non-null value must be a
            // SocketSession, and the key must be an Integer, or the casts throw.
            if(value != null) {
                Log.d("Delta.WiFiService","wiFiSocket != null");
                int socketKey = (Integer)key;
                SocketSession wiFiSocket = (SocketSession) value;
                synchronized (wiFiSocket) {
                    Log.d(wiFiSocket.tag, "setMyClientSocketKey");
                    wiFiSocket.clientSocketKey = socketKey;
                }
            }
            return super.put(key, value);
        }
    }

    /**
     * Continuously run and send command if messages and streams are available.
     */
    public final Runnable commandLoopTask = new Runnable() {
        // The socket is kept across passes, so after the first command it is reused without a map
        // lookup.
        public SocketSession currentSocket;

        @Override
        public void run() {
            while (commandLoopRunning) {
                Object nextMessage;
                if (firstCommand) {
                    Log.d("Delta.WiFiService", "First Command");
                    currentSocket = socketMap.get(firstCommandKey);
                }

                // On the first null socket the loop keeps running and a connection is requested.
                // If the socket is still null on the next pass, the loop stops.
                if (currentSocket == null) {
                    createTheSocket(WiFiService.this);
                    Log.e("Delta.WiFiService", "socket is null, recreate socket");
                    continue;
                }

                if (!currentSocket.isConnected()) {
                    Log.d("Delta.WiFiService", "Ready to Handshake");
                    currentSocket.receiving = false;

                    try {
                        currentSocket.connect();
                    } catch (Exception e) {
                        commandLoopRunning = false;
                        Log.e("Delta.WiFiService", "Handshake Exception: " + e.getMessage());
                        broadcastError("handshakeFailed");
                    }
                }

                if (currentSocket != null && currentSocket.isConnected()) {
                    Log.d("Delta.WiFiService", "socket != null && socket.isConnected()");

                    Log.d(currentSocket.tag, "streamsAvailable");
                    boolean streamsAvailable;
                    if (currentSocket.inputStream != null && currentSocket.outputStream != null) {
                        streamsAvailable = true;
                    } else {
                        Log.i(currentSocket.tag, "streamsNotAvailable");
                        streamsAvailable = false;
                    }

                    if (streamsAvailable) {
                        Log.d("Delta.WiFiService", "else");

                        if (firstCommand) {
                            PlcTransfer.getInstance().setStationNumber(currentSocket.getSlaveId());
                        }

                        nextMessage = getNextMessage(firstCommand);
                        if (nextMessage != null) {
                            Log.d("Delta.WiFiService", "writeDownloadData");
                            // receiving becomes true only after a successful write. It is then read
                            // back as the sign that a response should be read.
                            boolean awaitingReply = false;
                            try {
                                currentSocket.writeData(nextMessage);
                                awaitingReply = true;

                            } catch (IOException e) {
                                Log.e("Delta.WiFiService", "sendMessageException");
                                currentSocket.closeSocket();
                                commandLoopRunning = false;
                                // Nothing was sent, so no earlier reply is taken for this one.
                                synchronized (currentSocket) {
                                    currentSocket.readComplete = false;
                                }
                                e.printStackTrace();
                            }
                            currentSocket.receiving = awaitingReply;
                            boolean dataSent;
                            synchronized (currentSocket) {
                                dataSent = currentSocket.receiving;
                            }
                            if (dataSent) {
                                Log.d("Delta.WiFiService", "socket.isDataSend()");
                                boolean readComplete = false;

                                // An IOException leaves readComplete false, which closes the
                                // socket and stops the loop below.
                                try {
                                    readComplete = currentSocket.readResponse();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                synchronized (currentSocket) {
                                    currentSocket.readComplete = readComplete;
                                }
                            }
                        } else {
                            // No next message ends the loop and closes the socket.
                            Log.d("Delta.WiFiService", "nextMessage == null");
                            commandLoopRunning = false;
                            currentSocket.closeSocket();
                            if (!firstCommand) {
                                Log.d("Delta.WiFiService", "!firstCommand");
                            }
                            continue;
                        }
                    } else {
                        Log.d("Delta.WiFiService", "input and output streams unavailable");
                        currentSocket.closeSocket();
                        commandLoopRunning = false;

                        Intent intent = new Intent();
                        intent.setAction("com.delta.network.wifi.socket.connection.fail");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        continue;
                    }

                    // A completed read passes the buffer to PlcDownloader when asSeries is
                    // enabled, and to PlcTransfer otherwise.
                    if (currentSocket.isReadComplete()) {
                        Log.d("Delta.WiFiService", "socket.isReadDataSuccess()");
                        if (AppSettings.getInstance().asSeries) {
                            PlcDownloader.getInstance().receiveMessage(currentSocket.receiveBuffer, currentSocket.lastReadLength);
                        } else {
                            PlcTransfer.getInstance().setReceivedMessage(currentSocket.receiveBuffer, currentSocket.lastReadLength);
                        }
                        commandLoopRunning = true;
                        firstCommand = false;
                    } else {
                        currentSocket.closeSocket();
                        commandLoopRunning = false;
                        // After the password has been written, a failed read completes the
                        // download instead of broadcasting readFailed.
                        if (AppSettings.getInstance().asSeries && PlcDownloader.getInstance().parameterWriteCompleted) {
                            PlcDownloader.getInstance().completeDownload();
                        } else {
                            broadcastError("readFailed");
                        }
                    }
                }
            }
        }

        private void createTheSocket(WiFiService context) {
            Log.d("Delta.WiFiService", "createTheSocket, retry: " + retryCreate);
            if (retryCreate) {
                retryCreate = false;
                commandLoopRunning = true;
                ConnectionManager.getInstance().createDownloadConnection();
            } else {
                commandLoopRunning = false;
            }
        }
    };

    public class LocalBinder extends Binder {
        public WiFiService getService() {
            return WiFiService.this;
        }
    }
}
