/*
 * Runs one TCP session to a device. It connects, writes command packets and reads replies, and
 * picks each next command from two queues of CommandPackage objects. The wait queue is drained
 * first, in order. The cycle queue is walked round-robin, and after each full pass it stays
 * blocked until a background timer thread sees that cycleIntervalMs has passed. processInput is
 * the main step: it reads a reply, checks it against the bytes last sent, lets the Modbus or AH
 * builder pick a state, and loops on that state until it writes a packet, reports an error to the
 * command's Messenger, or runs out of work. Most methods synchronize on the session, which guards
 * the queues, the current command and the cycle flags that the timer also touches.
 */
package app.protocol.socket;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.command.CommandPackage;
import app.core.ModbusCommandBuilder;
import app.settings.AppSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class SocketSession {

    public final String tag = SocketSession.class.getSimpleName();
    /**
     * Raised before every connect attempt and reset to 0 only after the connect and the timeout
     * setup succeed, so it counts the failed attempts since the last success.
     */
    public short connectAttempts;
    /**
     * The command whose packet was written last. A reply's first two bytes are checked against its
     * sent message, and it is passed to the builders. It must be set, with a sent message of at
     * least two entries, before processInput is called with readInput true.
     */
    public CommandPackage currentCommand;
    /**
     * Static, so every session shares this builder and the AH builder below.
     */
    public static ModbusCommandBuilder modbusProtocol = new ModbusCommandBuilder();
    public static app.core.AhProtocol ahProtocol = new app.core.AhProtocol();
    public DataInputStream inputStream;
    public DataOutputStream outputStream;
    public short slaveId;
    public int deviceType;
    /**
     * 1 selects modbusProtocol and 2 selects ahProtocol. processInput treats any other value as
     * builder state 8.
     */
    public short protocolType;
    /**
     * Index in cycleQueue of the next cyclic command. It wraps to 0 after the last entry.
     */
    public int cycleIndex;

    // 0 means no protocol is saved
    public short protocolTypeBackup = 0;
    /**
     * Cyclic commands stay in this list and are sent again on every pass. Commands in waitQueue
     * are removed as they are taken and always go before cyclic ones.
     */
    public ArrayList<CommandPackage> cycleQueue;
    public ArrayList<CommandPackage> waitQueue;
    // Snapshots taken by pollNextCommand and used by restoreCommunicationQueue
    public ArrayList<CommandPackage> cycleBackup;

    /**
     * A shallow copy of cycleQueue made by backupCycleQueueForPause. The list is copied, but the
     * CommandPackage objects are shared.
     */
    public ArrayList<CommandPackage> pauseCycleBackup;
    public int cycleBackupIndex;
    public ArrayList<CommandPackage> waitBackup;
    public boolean paused = false;
    /**
     * Cleared by pollNextCommand when it takes the last wait command while the cycle queue is
     * empty.
     */
    public boolean hasPendingCommands = true;
    public Messenger messenger = null;
    public boolean readComplete;
    /**
     * Gates the cycle queue. pollNextCommand clears it when cycleIndex wraps to 0, and monitorTask
     * or restoreCommunicationQueue sets it again.
     */
    public boolean cycleReady = true;
    public int cycleIntervalMs = 1000;
    public Long lastCycleTime = System.currentTimeMillis();
    /**
     * Copied into arg2 of every error Message that processInput sends, so the receiver can tell
     * which session it came from.
     */
    public int clientSocketKey;

    public String host;
    public int port;
    public Socket socket;
    public int lastReadLength = 0;
    /**
     * Filled from index 0 on each readResponse call. Old bytes past the new data are not cleared.
     */
    public byte[] receiveBuffer = new byte[1024];
    public boolean receiving = false;
    /**
     * Each session starts its own timer thread here. Only finalize removes the task and quits that
     * thread.
     */
    public SocketSession(String host, int port, short slaveId, int deviceType, short protocolType) {
        Log.d(tag, "new My Socket");

        this.host = host;
        this.port = port;
        this.slaveId = slaveId;
        this.deviceType = deviceType;
        this.protocolType = protocolType;
        this.cycleIndex = 0;
        this.connectAttempts = 0;
        this.clientSocketKey = 0;

        cycleQueue = new ArrayList<>();
        waitQueue = new ArrayList<>();

        monitorThread = new HandlerThread("MonitorTimer");
        monitorThread.start();
        monitorHandler = new Handler(monitorThread.getLooper());
        monitorHandler.postDelayed(monitorTask, 100);
    }

    public HandlerThread monitorThread;
    public Handler monitorHandler;
    // Re-enables the cycle queue once the interval since the last full cycle has passed
    public Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            // Under the session's lock, so that a cycle ending in pollNextCommand meanwhile is not
            // marked ready again at once.
            synchronized (SocketSession.this) {
                Long deltaTime = System.currentTimeMillis() - lastCycleTime;
                if (deltaTime >= cycleIntervalMs) {
                    cycleReady = true;
                }
            }
            // Reposts itself, so readiness is checked every 100 ms. With the 1000 ms default, the
            // cycle comes back between about 1000 and 1100 ms after the pass that ended it.
            monitorHandler.postDelayed(this, 100);
        }
    };

    /**
     * Copies only the list. The commands inside are the same objects as in cycleQueue.
     */
    public synchronized void backupCycleQueueForPause() {
        pauseCycleBackup = (ArrayList<CommandPackage>) cycleQueue.clone();
        Log.d(tag, "cycleCommandActionQueueBackupForPauseSize==" + pauseCycleBackup.size());
    }

    /**
     * An IOException on close is logged and swallowed. Setting socket to null is what makes
     * isConnected return false afterwards.
     */
    public synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(tag, "Exception: " + e.getMessage());
            }
            socket = null;
        }
    }

    public synchronized int getDeviceType() {
        Log.d(tag, "getDeviceTypeCode");
        return deviceType;
    }

    public synchronized int getClientSocketKey() {
        Log.d(tag, "getMyClientSocketKey");
        return clientSocketKey;
    }

    public synchronized short getConnectAttempts() {
        return connectAttempts;
    }

    public synchronized short getSlaveId() {
        Log.d(tag, "getSlaveID");
        return this.slaveId;
    }

    /**
     * Runs only when the garbage collector finalizes the session. It stops the 100 ms timer and
     * ends its thread.
     */
    @Override
    public void finalize()
    {
        Log.i(tag, "Service onDestroy");
        if (monitorHandler != null)
            monitorHandler.removeCallbacks(monitorTask);
        if (monitorThread != null)
            monitorThread.quit();

        if (monitorTask != null) {
            monitorTask = null;
        }
    }

    /**
     * Any open socket is closed first. The connect and every later read time out after 3000 ms, so
     * a silent peer makes read throw a SocketTimeoutException instead of blocking. On failure the
     * exception propagates, the counter stays raised, and socket holds a new unconnected Socket.
     */
    @TargetApi(15)
    public synchronized void connect() throws IOException {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        this.connectAttempts += 1;
        this.socket = new Socket();
        Log.d(tag, this.host);
        InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
        socket.connect(socketAddress, 3000);
        socket.setSoTimeout(3000);
        this.connectAttempts = 0;
        this.outputStream = new DataOutputStream(socket.getOutputStream());
        this.inputStream = new DataInputStream(socket.getInputStream());
        Log.d(tag, "HandShake Success");
    }

    /**
     * Socket.isConnected stays true after a connected socket is closed. So only a null socket, as
     * left by closeSocket, gives false here.
     */
    public synchronized boolean isConnected() {
        if (socket != null) {
            return socket.isConnected();

        } else {
            return false;
        }
    }

    public synchronized boolean isReadComplete() {
        return readComplete;
    }

    /**
     * Before anything is removed, the wait queue, the cycle queue and the index are copied, so
     * restoreCommunicationQueue can undo exactly this one call. It returns null when the wait
     * queue is empty and the cycle queue is empty or not ready. For example, with three cyclic
     * commands and index 2, it returns entry 2, the index becomes 0, and the cycle is blocked from
     * this moment.
     */
    public final synchronized CommandPackage pollNextCommand() {
        CommandPackage nextCommand = null;
        this.waitBackup = (ArrayList<CommandPackage>) waitQueue.clone();
        this.cycleBackupIndex = cycleIndex;
        this.cycleBackup = (ArrayList<CommandPackage>) cycleQueue.clone();

        if (!waitQueue.isEmpty()) {
            nextCommand = waitQueue.get(0);
            waitQueue.remove(0);
            if (waitQueue.isEmpty() && cycleQueue.isEmpty()) {
                this.hasPendingCommands = false;
            }
        } else if (!cycleQueue.isEmpty() && cycleReady) {
            nextCommand = cycleQueue.get(cycleIndex);
            cycleIndex = (cycleIndex + 1) % cycleQueue.size();
            if (cycleIndex == 0) {
                cycleReady = false;
                lastCycleTime = System.currentTimeMillis();
            }
        }
        if (nextCommand != null) {
            Log.d("Delta.CommandPackage", "getCommandAction");
            // The sub-action is set to group times 1000 plus 1. Group 4, for example, gives 4001.
            nextCommand.setNextCommandSubAction(nextCommand.group * 1000 + 1);
        }

        return nextCommand;
    }

    /**
     * Puts the queues and the index back as they were before the most recent pollNextCommand.
     * cycleReady is forced true, so a cyclic command that closed a pass can be taken again at
     * once. The backups are cloned again, so calling this twice gives the same state.
     */
    public synchronized void restoreCommunicationQueue() {
        Log.d(tag, "restoreCommunicationQueue");
        if (waitBackup != null) {
            Log.d(tag, "waitCommandActionQueueBackup != null");
            this.waitQueue = (ArrayList<CommandPackage>) waitBackup.clone();
        }
        if (cycleBackup != null) {
            Log.d(tag, "cycleCommandActionQueueBackup != null");
            this.cycleIndex = cycleBackupIndex;
            this.cycleQueue = (ArrayList<CommandPackage>) cycleBackup.clone();
            this.cycleReady = true;
        }
        if (waitBackup == null && cycleBackup == null) {
            Log.w(tag, "waitCommandActionQueueBackup == null\t&& cycleCommandActionQueueBackup == null");
        }
    }

    /**
     * Returns two Booleans. The first tells the caller whether to keep going with this session.
     * The second tells whether a packet was written during this call. For example, a closed socket
     * gives true, false.
     */
    public synchronized ArrayList<Boolean> processInput(boolean readInput) throws IOException {
        CommandPackage nextCommandAction;
        short packState;
        ArrayList<Object> nextCommand = new ArrayList<Object>();
        ArrayList<Boolean> returnValues = new ArrayList<Boolean>();
        short[] receivedHexCode = new short[1024];
        byte[] byteInput = new byte[1024];
        if (!isConnected()) {
            returnValues.add(true);
            returnValues.add(false);
            return returnValues;
        }
        if (readInput) {
            this.readComplete = false;

            // A single read. Bytes past what arrived stay 0 in the fresh buffer. At the end of the
            // stream the peer has closed, so nothing is parsed and the read stays incomplete.
            if (inputStream.read(byteInput) < 0) {
                returnValues.add(true);
                returnValues.add(false);
                return returnValues;
            }

            // Masks each byte to 0..255, so a byte of -1 becomes 255 before the builders see it.
            for (int i = 0; i < 1024; i++) {
                receivedHexCode[i] = (short) (byteInput[i] & 255);
            }
            Log.d(tag, "Finish read. " + isConnected());

            // Confirm the command id!
            this.readComplete = true;
            // A reply whose first two bytes differ from the packet last sent is rejected with
            // true, false. When both bytes are 0, the read is taken as empty: readComplete goes
            // back to false, but the buffer is still passed to the builder.
            if (receivedHexCode[0] != currentCommand.getSendMessage()[0] || receivedHexCode[1] != currentCommand.getSendMessage()[1]) {
                if (receivedHexCode[0] != 0 || receivedHexCode[1] != 0) {
                    Log.e(tag, "Connection ID error. Got:" + ((int) receivedHexCode[0]) + " " + ((int) receivedHexCode[1]) + " Should be:" + ((int) currentCommand.getSendMessage()[0]) + " " + ((int) currentCommand.getSendMessage()[1]));
                    returnValues.add(true);
                    returnValues.add(false);
                    return returnValues;
                }
                Log.d(tag, "receivedHexCode[0] == 0x00 && receivedHexCode[1] == 0x00");
                this.readComplete = false;
            }
            Log.d(tag, "waitDataInput");
            if (protocolType == 1) {
                Log.d(tag, "protocolType == Constants.ProtocolType.MODBUS");
                nextCommand = this.modbusProtocol.getNextCommand(receivedHexCode, currentCommand);
            } else if (protocolType == 2) {
                Log.d(tag, "protocolType == Constants.ProtocolType.AH");
                nextCommand = this.ahProtocol.getNextCommand(receivedHexCode, currentCommand);
            } else {
                Log.d(tag, "protocolType not AH or MODBUS");
                nextCommand = new ArrayList<Object>();
                nextCommand.add(Short.valueOf((short) 8));
                Log.e(tag, "getNextCommandHexCode_Unknown protocolType");
            }
            // Each builder result holds a Short state at index 0, a short[] packet or exception
            // code at index 1, and a CommandPackage at index 2.
            packState = ((Short) nextCommand.get(0)).shortValue();
        } else {
            // Without a read, the loop starts at state 2 and polls the next command.
            this.readComplete = true;
            packState = 2;
        }

        // Pack states: 1 send built packet, 2 poll next command, 3 go next,
        // 5 exception command, 7 undefined sub command,
        // 10/11 switch to AH/Modbus, 12 resume previous protocol
        boolean repeat = false;
        boolean sent = false;
        // A continue in this do-while jumps to the repeat test. So each state that has to loop
        // sets repeat to true before it continues. Only a written packet ends a pass with sent
        // true.
        do {
            if (packState != 1) {
                // State 3 asks the current builder again with the same reply bytes, or with null
                // after a poll cleared them, and takes the command it returns as the current one.
                if (packState == 3) {
                    Log.d(tag, "packState == Constants.PackCommandState.GO_NEXT");
                    if (protocolType == 1) {
                        Log.d(tag, "protocolType == Constants.ProtocolType.MODBUS");
                        nextCommand = this.modbusProtocol.getNextCommand(receivedHexCode, currentCommand);
                    } else if (protocolType == 2) {
                        Log.d(tag, "protocolType == Constants.ProtocolType.AH");
                        nextCommand = this.ahProtocol.getNextCommand(receivedHexCode, currentCommand);
                    } else {
                        Log.e(tag, "unknown protocolType");
                        nextCommand = new ArrayList<Object>();
                        nextCommand.add(Short.valueOf((short) 8));
                    }
                    packState = ((Short) nextCommand.get(0)).shortValue();
                    this.currentCommand = (CommandPackage) nextCommand.get(2);
                    repeat = true;
                    sent = false;
                    continue;
                }
                // State 11 saves the old protocol and switches to Modbus. It then undoes the last
                // poll and polls again, so the same command is rebuilt with the new builder and
                // sent as state 1.
                if (packState == 11) {
                    Log.d(tag, "packState == GO_NEXT_AND_CHANGE_TO_MODBUS_PRO");
                    protocolTypeBackup = protocolType;
                    protocolType = 1;
                    restoreCommunicationQueue();
                    nextCommandAction = pollNextCommand();
                    // No command means the cycle is blocked or both queues are empty. The first
                    // result tells the caller whether cyclic commands remain for a later call.
                    if (nextCommandAction == null) {
                        Log.e(tag, "Terrible mistake, can't have no next packet to send");
                        Boolean continueLoop;
                        if (!cycleQueue.isEmpty()) {
                            Log.d(tag, "cycleCommandActionQueue.isNotEmpty()");
                            continueLoop = true;
                        } else {
                            Log.d(tag, "cycleCommandActionQueue.isRegisterListEmpty()");
                            continueLoop = false;
                        }
                        returnValues.add(continueLoop);
                        returnValues.add(false);
                        return returnValues;
                    }
                    nextCommand = modbusProtocol.getNextCommand(null, nextCommandAction);
                    packState = 1;
                    repeat = true;
                    sent = false;
                    continue;
                }
                // Same as state 11, but it switches to the AH builder.
                if (packState == 10) {
                    Log.d(tag, "packState == GO_NEXT_AND_CHANGE_TO_AH_PRO");
                    protocolTypeBackup = protocolType;
                    protocolType = 2;
                    restoreCommunicationQueue();
                    nextCommandAction = pollNextCommand();
                    if (nextCommandAction == null) {
                        Log.e(tag, "Terrible mistake, can't have no next packet to send");
                        if (!cycleQueue.isEmpty()) {
                            Log.d(tag, "!cycleCommandActionQueue.isRegisterListEmpty()");
                            returnValues.add(Boolean.valueOf(true));
                        } else {
                            Log.d(tag, "cycleCommandActionQueue.isRegisterListEmpty()");
                            returnValues.add(Boolean.valueOf(false));
                        }
                        returnValues.add(false);
                        return returnValues;
                    }
                    nextCommand = ahProtocol.getNextCommand(null, nextCommandAction);
                    packState = 1;
                    repeat = true;
                    sent = false;
                    continue;
                }
                // State 12 goes back to the saved protocol, if one was saved, and then polls as in
                // state 2.
                if (packState == 12) {
                    Log.d(tag, "packState == NO_NEXT_RESUME_PROTOCOL");
                    if (protocolTypeBackup != 0) {
                        Log.d(tag, "protocolType_Backup != Constants.ProtocolType.UNDEFINED");
                        protocolType = protocolTypeBackup;
                        protocolTypeBackup = 0;
                    }
                    packState = 2;
                    repeat = true;
                    sent = false;
                    continue;
                }
                if (packState != 2) {
                    // State 7 reports to the command's Messenger with what 4 and returns false,
                    // false, so the caller stops.
                    if (packState == 7) {
                        Log.e(tag, "Serious Error, packState == Com.PackCommandState.UNDEFINED_SUB_COMMAND");
                        Message reMsg = Message.obtain(null, 4);
                        reMsg.obj = "BIG BUG, UNDEFINED_SUB_COMMAND";
                        try {
                            Log.d(tag, "try");
                            reMsg.arg2 = clientSocketKey;
                            this.currentCommand.getRecvMessenger().send(reMsg);
                        } catch (RemoteException e) {
                            Log.e(tag, "SendMessage Fail");
                            e.printStackTrace();
                        }
                        returnValues.add(false);
                        returnValues.add(false);
                        return returnValues;
                    }
                    // Every state not handled above, 5 included, is taken as an error whose code
                    // bytes sit at index 1 of the builder result.
                    Log.e(tag, "getNextCommandHexCode_Com.PackCommandState " + (int) packState);
                    short[] exceptionCode = (short[]) nextCommand.get(1);
                    StringBuilder exceptionHex = new StringBuilder();
                    int length = exceptionCode.length;
                    // Each entry is masked to its low byte and written as two uppercase hex
                    // digits. A code of 0x8A, for example, becomes "8A".
                    for (int i = 0; i < length; i++) {
                        int code = exceptionCode[i] & 255;
                        exceptionHex.append("0123456789ABCDEF".charAt((code >> 4) & 15));
                        exceptionHex.append("0123456789ABCDEF".charAt(code & 15));
                    }
                    Log.e(tag, "Exception Code: " + exceptionHex);
                    Message replyMessage;
                    // State 5 is sent as what 2. Any other error state is sent as what 3.
                    if (packState == 5) {
                        Log.d(tag, "packState == EXCEPTION_COMMAND");
                        replyMessage = Message.obtain(null, 2);
                    } else {
                        Log.d(tag, "packState != EXCEPTION_COMMAND");
                        replyMessage = Message.obtain(null, 3);
                    }
                    replyMessage.obj = exceptionHex.toString();
                    try {
                        Log.d(tag, "try sendMessage");
                        replyMessage.arg2 = clientSocketKey;
                        this.currentCommand.getRecvMessenger().send(replyMessage);
                    } catch (RemoteException e2) {
                        Log.e(tag, "SendMessage Fail");
                        e2.printStackTrace();
                    }
                    returnValues.add(false);
                    returnValues.add(false);
                    return returnValues;
                }
                // State 2 takes the next queued command and has the current builder build its
                // packet without reply bytes.
                nextCommandAction = pollNextCommand();
                if (nextCommandAction == null) {
                    // If nothing can be polled but cyclic commands remain, the call returns true,
                    // false and waits for the timer. If both queues are empty, the socket is
                    // closed and the call returns false, false.
                    if (!cycleQueue.isEmpty()) {
                        returnValues.add(true);
                    } else {
                        returnValues.add(false);
                        closeSocket();
                    }
                    returnValues.add(false);
                    return returnValues;
                }
                if (protocolType == 1) {
                    nextCommand = this.modbusProtocol.getNextCommand(null, nextCommandAction);
                } else if (protocolType == 2) {
                    nextCommand = this.ahProtocol.getNextCommand(null, nextCommandAction);
                }
                packState = ((Short) nextCommand.get(0)).shortValue();
                short[] sendHexCode = (short[]) nextCommand.get(1);
                // A fresh command can also come back with a state other than 1. States 2 and 3
                // adopt its command and loop with the reply cleared. Any other state loops only if
                // repeat is still true from an earlier pass; otherwise the loop ends with true,
                // false.
                if (packState != 1) {
                    if (packState != 3 && packState != 2) {
                        continue;
                    }
                    this.currentCommand = (CommandPackage) nextCommand.get(2);
                    receivedHexCode = null;
                    repeat = true;
                    sent = false;
                    continue;
                }

                // Each short is narrowed to its low eight bits, so 0x1F3, for example, goes out as
                // 0xF3.
                byte[] byteOutput = new byte[sendHexCode.length];
                for (int i = 0; i < sendHexCode.length; i++) {
                    Log.d(tag, "byte[] hexCodeTemp[" + i + "] = " + ((int) sendHexCode[i]));
                    byteOutput[i] = (byte) sendHexCode[i];
                }
                outputStream.write(byteOutput);

                // The command and its bytes are stored after the write. The next processInput
                // checks the reply's first two bytes against them.
                this.currentCommand = (CommandPackage) nextCommand.get(2);
                this.currentCommand.setSendMessage(sendHexCode);
            } else {
                // State 1 came from a builder call that already built the packet. Here the current
                // command and its sent bytes are stored before the write, so they are updated even
                // if the write throws.
                Log.d(tag, "packState == Constants.PackCommandState.OK");

                short[] sendHexCode = (short[]) nextCommand.get(1);

                this.currentCommand = (CommandPackage) nextCommand.get(2);
                this.currentCommand.setSendMessage(sendHexCode);

                byte[] byteOutput = new byte[sendHexCode.length];
                for (int i = 0; i < sendHexCode.length; i++) {
                    Log.d(tag, "byte[] hexCodeTemp[" + i + "] = " + ((int) sendHexCode[i]));
                    byteOutput[i] = (byte) sendHexCode[i];
                }
                outputStream.write(byteOutput);
            }
            // Any pass that reaches this point has written a packet, so the loop ends and the call
            // returns true, true.
            repeat = false;
            sent = true;
        } while (repeat);
        returnValues.add(true);
        returnValues.add(sent);
        return returnValues;
    }

    /**
     * Not synchronized. It writes the whole array in one call and adds no framing or checks
     * against currentCommand.
     */
    public void writeData(Object toSend) throws IOException {
        byte[] byteOutput;
        // With asSeries, toSend must be a byte[]. Otherwise it must be a short[], and each short
        // is cut to its low byte.
        if (AppSettings.getInstance().asSeries) {
            byteOutput = (byte[]) toSend;
        } else {
            // To bytes
            Log.d(tag, "shortsToBytes");
            byteOutput = new byte[((short[])toSend).length];
            for (int i = 0; i < ((short[])toSend).length; i++) {
                byteOutput[i] = (byte) ((short[])toSend)[i];
            }
        }
        outputStream.write(byteOutput);
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void setHasPendingCommands(boolean hasPendingCommands) {
        this.hasPendingCommands = hasPendingCommands;
    }

    /**
     * Not synchronized. It gathers at least three bytes into receiveBuffer, trying up to five
     * reads with one-second pauses, and reports true only when more than six bytes arrived and the
     * buffer holds a nonzero byte.
     */
    public boolean readResponse() throws IOException {

        if (this.inputStream == null)
        {
            Log.e(tag, "inputStream is null");
            try {
                inputStream = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.receiveBuffer == null)
            this.receiveBuffer = new byte[1024];

        boolean reading = true;
        int totalRead = 0;
        int i;
        int readAttempts = 0;
        byte[] tempBuffer = new byte[1024];
        // Keep reading until more than two bytes have arrived
        while (reading) {
            inputStream.available();
            // No more than the receive buffer has room left for.
            int read = inputStream.read(tempBuffer, 0, receiveBuffer.length - totalRead);

            for (i = 0; i < read; i++) {
                receiveBuffer[totalRead] = tempBuffer[i];
                totalRead++;
            }
            if (totalRead > 2) {
                reading = false;
            }
            else {
                readAttempts++;
                // It pauses after each of the first four short reads and gives up after the fifth.
                // For example, reads of 2 and then 1 byte reach 3 bytes and stop after one pause.
                if (readAttempts < 5) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        Log.e(tag, "Can't Sleep");
                    }
                } else {
                    reading = false;
                }
            }
        }
        // Records how many bytes this call gathered, not the bytes of earlier calls still left in
        // the buffer.
        lastReadLength = totalRead;

        // Fewer than seven bytes always give false, even when some of them are nonzero.
        if (totalRead > 6) {

            boolean hasNonZero = false;
            for(byte b: receiveBuffer) {
                if (b != 0x00)
                {
                    hasNonZero = true;
                    break;
                }
            }

            return hasNonZero;
        }
        else
            return false;
    }

}
