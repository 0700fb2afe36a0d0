/*
 * Runs an Android bound service that carries request/response traffic to one BLE device over GATT,
 * both for queued monitor commands and for program downloads. Callers queue a CommandPackage
 * through the command methods; prepareSendParameters swaps in the caller's Messenger and calls
 * startCommunicating, which resolves the stored address and calls connectGatt. The gattCallback
 * turns each GATT callback into a handleGattEvent code, which drives the sequence: connect, MTU
 * request, service discovery, descriptor write that enables notifications, then the first write.
 * After that, each notification yields the next write through sendMonitorMessage or
 * sendDownloadMessage. A single 10-second watchdog is armed before each write or connect and
 * cancelled by most callbacks. A set of request/expectation flags decides, when a disconnect
 * arrives, whether to reconnect, resume, close or report an error.
 */
package com.renbevik.Communication.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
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
import app.command.ConnectionManager;
import app.protocol.socket.CommunicateService;
import app.core.PlcTransfer;
import app.device.AppState;
import app.device.DataConverter;
import app.device.HexLog;
import app.model.RegisterValue;
import app.plc.program.PlcDownloader;
import app.settings.AppSettings;
import app.settings.PlcSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fields such as connection, modbusProtocol and ahProtocol are not declared here, so they come
 * from CommunicateService. Most state is public and mutable and is shared between the GATT
 * callback thread, the Timer thread and the timer HandlerThread.
 */
public class BluetoothLeService extends CommunicateService {

	public final static String TAG = BluetoothLeService.class.getSimpleName();

	//region BLE UUIDs
	public final static UUID SERVICE_UUID =
			UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * The device receives outgoing frames as writes on this characteristic; replies arrive as
	 * notifications on the read characteristic below.
	 */
	public final static UUID WRITE_CHARACTERISTIC_UUID =
			UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID READ_CHARACTERISTIC_UUID =
			UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	//endregion

	public BluetoothAdapter bluetoothAdapter;
	/**
	 * The single active GATT client; closeGatt nulls it, which makes the next connectGatt open a
	 * fresh connection instead of reusing it.
	 */
	public BluetoothGatt gatt;
	/**
	 * Set from targetDevice only after a first connection succeeds; a non-null value is what lets
	 * connectGatt try gatt.connect() on the same device.
	 */
	public BluetoothDevice connectedDevice;
	/**
	 * Set from the stored address before each connect attempt and cleared once the first
	 * connection is established; connectGatt requires it to be non-null.
	 */
	public BluetoothDevice targetDevice;


	public BluetoothManager bluetoothManager;

	public BluetoothGattService transferService;
	public BluetoothGattCharacteristic sendCharacteristic;
	public BluetoothGattCharacteristic receiveCharacteristic;

	/**
	 * Holds both single and cyclic commands; the data-available handler locks on it while peeking
	 * at the lists.
	 */
	public CommandQueue messageQueue = new CommandQueue();

	//region Monitor parameters

	public boolean firstMessageSent;
	/**
	 * descriptorWritten and firstMessageSent must both be true before a notification is treated as
	 * a reply; resetConnectionVariables clears both.
	 */
	public boolean descriptorWritten;
	/**
	 * Allows exactly one retry of a failed descriptor write before falling back to reconnectGatt.
	 */
	public boolean descriptorRetried;
	/**
	 * Set when sendMonitorMessage has nothing more to send; the disconnected handler then consumes
	 * it instead of reporting an error.
	 */
	public boolean monitorDisconnectRequested;
	/**
	 * Tells the disconnected handler to clear queues and close the GATT; closeGatt resets it.
	 */
	public boolean gattCloseRequested;

	/**
	 * Protocol in use before a switch requested by states 10/11; 0 means nothing to resume.
	 */
	public short resumeProtocolType = 0;

	/**
	 * One Timer is created lazily and reused; each arm replaces the previous task.
	 */
	public Timer noResponseTimer = null;

	public TimerTask noResponseTimerTask = null;

	/**
	 * Last notification payload; null means no reply yet, which both send methods treat as the
	 * start of a new exchange.
	 */
	public byte[] receivedMessage = null;
	/**
	 * Only feeds the download log line and grows by one on every sendDownloadMessage call.
	 */
	public int downloadCounter = 1;
	/**
	 * 1 selects modbusProtocol and 2 selects ahProtocol in sendMonitorMessage; any other value is
	 * logged as undefined.
	 */
	public short protocolType;
	/**
	 * 4 routes to the download path throughout this class; 1 is logged as MONITOR_DATA and enables
	 * polling when no command is ready.
	 */
	public short connectionType = 0;
	/**
	 * Only a saved value of 1 is ever restored by restoreConnectionState.
	 */
	public short backupConnectionType = 0;

	/**
	 * Starts at 23 in onCreate and keeps the last negotiated value for the life of the service; it
	 * also sizes the reply buffer in sendMonitorMessage.
	 */
	public int mtu;
	/**
	 * Marks a fresh connectGatt so the connected handler requests the MTU; cleared by the first
	 * connected or disconnected event.
	 */
	public boolean newConnectionExpected;
	/**
	 * Set by reconnectGatt; the disconnected handler reads it to retry, bounded by
	 * reconnectCounter.
	 */
	public boolean gattReconnectRequested;
	/**
	 * Set when connectGatt reuses the existing gatt; on connect, service discovery starts directly
	 * and the MTU is not requested again.
	 */
	public boolean gattReConnectionExpected;
	/**
	 * Reset to 0 on every successful connection and raised on each retry.
	 */
	public int reconnectCounter;

	/**
	 * Passed as the autoConnect argument of connectGatt; onCreate sets it to false, so connections
	 * are direct.
	 */
	public boolean autoConnect;

	/**
	 * Static, so it is shared across instances; it holds the last return of gatt.discoverServices
	 * and is cleared in onServicesDiscovered.
	 */
	public static boolean discovering;


	//endregion

	public boolean singleCommandPending;
	public boolean cycleCommandPending;

	/**
	 * Static guard that startCommunicating checks so a second call does not open another
	 * connection while one is in progress.
	 */
	public static boolean communicating = false;

	public LocalBinder binder = new LocalBinder();
	/**
	 * Target for events sent by sendMessengerMessage; prepareSendParameters moves the previous
	 * value into backupMessenger so restoreConnectionState can put it back.
	 */
	public Messenger messenger = null;
	public Messenger backupMessenger = null;

	/**
	 * Stays -1 unless other code sets it; it is stored under keys 11 and 12 of some command data
	 * maps.
	 */
	public int requestId = -1;

	//region Timer Handler
	public Handler timerHandler;
	/**
	 * The HandlerThread started in onCreate runs timerRunnable, so interval polling and cyclic
	 * sends happen off the main thread.
	 */
	public HandlerThread timerThread;
	//endregion

	// Events to show error to user
	public final void showGattDisconnectError()
	{

		Log.d(TAG, "showGattDisconnectError");
		// The download path goes to notifyServiceEvent; the other connection types clear the
		// queues and send an event chosen by connectionType.
		if (connectionType == 4) {
			notifyServiceEvent(4);
		}else{
			switch (connectionType) {
				case 0:
				case 1:
					clearQueues();
					sendMessengerMessage(1);
					break;
				case 2:
				case 3:
					clearQueues();
					sendMessengerMessage(3);
					break;
				default:
					// monitorDisconnectRequest is false,
					// however connection was not in one of the above queries
					// show failed connection to user
					Log.e(TAG, "disconnected by itself, no connection");
					sendMessengerMessage(30);
					break;
			}
		}
	}

	/*
	 * Close Gatt and reset the connection variables.
	 */
	public final void closeGatt()
	{
		Log.d(TAG, "closeGatt");
		// Cleared first so that a later unrelated disconnect is not mistaken for a close request.
		gattCloseRequested = false;

		if (connectedDevice != null)
		{
			connectedDevice = null;
		}
		if (gatt != null)
		{
			Log.d(TAG, "Closing GATT");
			// Resets only while a gatt exists, which also drops the characteristics that the
			// data-available handler and writeCharacteristicData depend on.
			resetConnectionVariables();
			gatt.close();
			// Nulling makes the next connectGatt create a new connection rather than call
			// gatt.connect().
			gatt = null;
		}
	}

	/*
	 * Connect to a new Bluetooth device.
	 *
	 * @return Returns initiation of new connection
	 */
	public boolean connectGatt() {
		Log.d(TAG, "connectGatt");
		boolean result = false;
		gattReConnectionExpected = false;

		// Previously connected device.  Try to reconnect.
		if ((connectedDevice != null) &&
				(bluetoothManager != null) &&
				(gatt != null)) {

			// For the same address, the existing client is reused; gattReConnectionExpected makes
			// the connected handler skip the MTU request and go straight to discovery.
			if (connectedDevice.getAddress().equals(targetDevice.getAddress())) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
				if (gatt.connect()) {
					gattReConnectionExpected = true;
					result = true;
					// Arms the watchdog so a reconnect that never reports a state change ends in
					// the 10-second timeout.
					startNoResponseTimerTask();
				} else {
					Log.i(TAG, "reconnect failed");
				}
			} else {
				Log.d(TAG, "old Device: " + connectedDevice + ", new Device: " + targetDevice);
				//We already have a connected device
				if (bluetoothManager.getConnectionState(connectedDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
					Log.d(TAG, "Disconnecting old device");
					gatt.disconnect();
					gatt.close();
				}
			}
		}
		// Reached whenever reuse was not possible or failed, including the first connection when
		// connectedDevice is null.
		if (!gattReConnectionExpected) {
			if (gatt != null)
				gatt.close();
			// leEnabled becomes true only when the target has a non-null name containing the
			// literal marker; a null name gives false.
			AppSettings.getInstance().leEnabled = targetDevice.getName()!=null && targetDevice.getName().contains("IFD");
			// Consumed by the connected handler, which then requests an MTU of 512.
			newConnectionExpected = true;

			gatt = targetDevice.connectGatt(this, autoConnect, gattCallback);

			Log.d(TAG, "Connect GATT, Timer start");
			startNoResponseTimerTask();
			result = true;
			Log.d(TAG, "Trying to create a new connection.");
		}
		return result;
	}

	/**
	 * disconnectGatt()
	 * 結束連結 Gatt，請注意，這個並不會立即執行 onConnnectionStateChanged，
	 * 因為會 disconnect 需要時間
	 * */
	public void disconnectGatt() {
		Log.d(TAG, "disconnectGatt");
		if (gatt != null) {
			gatt.disconnect();
		}else{
			// 在沒有 gatt 的時候，這個變數可以是 false，因為底下的機制是先檢查這個參數
			// 可能會跑到相反的流程
			gattCloseRequested = false;
		}
	}

	/*
	 * Request closing Gatt and disconnectGatt.
	 */
	public void disconnectAndCloseGatt() {
		Log.d(TAG, "disconnectAndCloseGatt");
		// The flag is set before the disconnect so the disconnected handler, once it reaches that
		// branch, clears queues and closes instead of reporting an error.
		gattCloseRequested = true;
		disconnectGatt();
	}

	/*
	 * Set all connection based variables to default.
	 */
	public final void resetConnectionVariables() {
		Log.d(TAG, "resetConnectionVariables");
		resetFirstMessageSent();
		if (isCommunicating()) {
			Log.d(TAG, "Was communicating, is not");
			setCommunicating(false);
		}
		// With the characteristics null, later notifications are ignored by the data-available
		// handler and writeCharacteristicData skips the write.
		receiveCharacteristic = null;
		sendCharacteristic = null;
		descriptorRetried = false;
		descriptorWritten = false;
		receivedMessage = null;
	}

	/*
	 * Set the boolean "communicating"
	 *
	 * @param isCommunicating to set the value of "communication"
	 */
	public final void setCommunicating(boolean isCommunicating) {
		Log.d(TAG, "setCommunicating: " + isCommunicating);
		communicating = isCommunicating;
	}

	/*
	 * Reset "firstMessageSent"
	 */
	public final void resetFirstMessageSent() {
		Log.d(TAG, "resetFirstMessageSent");
		firstMessageSent = false;
	}


	/*
	 * Restore connection type and messenger pointer
	 */
	public final void restoreConnectionState()
	{
		// Only a saved MONITOR_DATA (1) type is restored, and the backup is then zeroed so it is
		// restored once.
		if ((connectionType != backupConnectionType) && (backupConnectionType == 1)) {
			connectionType = backupConnectionType;
			backupConnectionType = 0;
			Log.d(TAG, "Restored connectionType: MONITOR_DATA");
		}
		// Undoes the swap made in prepareSendParameters; with no backup, the current messenger is
		// kept and an error is logged.
		if (messenger != backupMessenger) {
			if (backupMessenger != null) {
				messenger = backupMessenger;
				backupMessenger = null;
				Log.d(TAG, "Restored messenger: " + messenger);
			}else{
				Log.e(TAG, "messenger backup is null");
			}
		}
	}


	/**
	 * sendErrorMessage
	 * 這個方法會去判斷現在要進行的動作是什麼？Monitor or Download？
	 *
	 * */
	public final void sendErrorMessage(int messageEvent) {
		Log.e(TAG, "sendErrorMessage, messageEvent: " + messageEvent);
		// The same event number goes to the download listeners when connectionType is 4, otherwise
		// to the bound messenger.
		if (connectionType == 4) {
			notifyServiceEvent( messageEvent);
		}else{
			sendMessengerMessage(messageEvent);
		}
	}

	public final void sendErrorMessageForCurrentCommand(int messageEvent, Object object) {
		Log.e(TAG, "sendErrorMessageForCurrentCommand, messageEvent: " + messageEvent);

		Message requestMessage;
		// The exception text, when given, travels as Message.obj; the receiver is the current
		// CommandPackage's messenger, not the messenger field.
		if (object == null) {
			requestMessage = Message.obtain(null, messageEvent);
		}else {
			requestMessage = Message.obtain(null, messageEvent, object);
		}
		try {
			Log.d(TAG, "try");
			connection.getRecvMessenger().send(requestMessage);
		} catch (RemoteException e) {
			Log.e(TAG, "SendMessage Fail");
			e.printStackTrace();
		}
	}

	/**
	 * Send messages to connected UI based on messengerEvent received
	 *
	 * @param messageEvent: Event for which message should be sent to UI
	 */
	public final void sendMessengerMessage(int messageEvent)
	{
		Message message = Message.obtain(null, messageEvent);
		// With no messenger bound, the event is dropped after a log line; a RemoteException is
		// only printed.
		if(messenger != null)
		{
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.e(TAG, "messengerPointer is null");
		}
	}

	/**
	 * startCommunicating()
	 * kickoff BLE 程序 GATT connection 開始的地方，從這裡 call connectGatt()
	 * */
	public void startCommunicating() {
		Log.d(TAG, "startCommunicating");
		// While a session is active, newly queued commands are picked up by the running exchange
		// instead of starting another connection.
		if (!isCommunicating())
		{
			setCommunicating(true);

			if (bluetoothManager == null) {
				Log.d(TAG, "BluetoothManager was null");
				bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			}
			if (bluetoothAdapter == null) {
				Log.d(TAG, "BluetoothAdapter was null");
				bluetoothAdapter = bluetoothManager.getAdapter();
			}

			// The default string is a sentinel for no stored device; in that case the flag is
			// cleared and a local broadcast is sent, so callers can react without a connection
			// attempt.
			String storedAddress = AppSettings.getInstance().prefs.getString("deviceAddressKey","Default_Address");
			if(storedAddress.equalsIgnoreCase("Default_Address"))
			{
				setCommunicating(false);
				Log.e(TAG, "Bluetooth Device not found");
				Intent intent = new Intent();
				intent.setAction("com.delta.network.bluetooth.no.selected.adapter");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				return;
			}
			//get the BluetoothDevice object by using its address
			targetDevice = bluetoothAdapter.getRemoteDevice(storedAddress);
			// Short-circuits on a null device; a false connectGatt clears the flag so the next
			// call can try again.
			if (targetDevice == null || !connectGatt())
			{
				Log.d(TAG, "Did not connect");
				setCommunicating(false);
				return;
			}
			Log.d(TAG, "**First connection, should gattCallback onConnected()**");
			return;
		}

		Log.d(TAG, "already communicating");
	}

	/**
	 * 檢查 BLE 連線狀態是否正常
	 *
	 * @return return information if communicating
	 */
	public final boolean isCommunicating() {
		Log.d(TAG, "isCommunicating: " + communicating);
		return communicating;
	}

	//region Monitor Procedure Methods
	public final void clearQueues() {
		// cycle queue
		messageQueue.pauseAllCycleCommands();
		messageQueue.restoreCommunicationQueue();
	}
	//endregion

	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			Log.d(TAG, "Connection state change, Timer close");
			// Every state change first cancels the watchdog that connectGatt or reconnect armed;
			// this requires that startNoResponseTimerTask has run at least once, since
			// cancelNoResponseTimer dereferences the task.
			cancelNoResponseTimer();
			// Known states are first reported through notifyConnectionState and then handled; an
			// unknown state is handled as event 6 without a report.
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTING:
					notifyConnectionState(newState);
					handleGattEvent(4);
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					notifyConnectionState(newState);
					handleGattEvent(5);
					break;
				case BluetoothProfile.STATE_CONNECTED:
					notifyConnectionState(newState);
					handleGattEvent(0);
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					notifyConnectionState(newState);
					handleGattEvent(1);
					break;
				default:
					handleGattEvent(6);
					break;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			cancelNoResponseTimer();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleGattEvent(3);
			} else {
				Log.e(TAG, "Data not available");
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			Log.d(TAG, "onServicesDiscovered");
			// Cleared regardless of status; on failure nothing else happens, so progress then
			// depends on the watchdog or on another callback.
			discovering = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "ACTION_GATT_");
				handleGattEvent(2);
			} else {
				Log.w(TAG, "onServicesDiscovered received- " + status);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, final int newMtu, int status) {
			Log.d(TAG, "onMtuChanged()");
			// 23 is the BLE default ATT MTU, so the request for 512 was not granted; the link is
			// closed and error 150 is reported.
			if(newMtu == 23)
			{
				closeGatt();
				sendErrorMessage(150);
			}
			else if(status == BluetoothGatt.GATT_SUCCESS) {
				// Example: stored mtu 23, device grants 247; mtu becomes 247 and reconnectGatt
				// runs, and after the reuse reconnect discovery starts directly. A later session
				// that also gets 247 takes the equal branch and discovers at once.
				if(newMtu != mtu) {
					mtu = newMtu;
					AppState.mtu = newMtu;
					reconnectGatt();
				}else {
					discoverServices();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Each notification counts as a reply; the watchdog stays off until the next write
			// re-arms it.
			cancelNoResponseTimer();
			handleGattEvent(3);
			HexLog.log("Recieved Message " + HexLog.format(receiveCharacteristic.getValue()));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic,
										  int status) {

			Log.d(TAG, "onCharacteristicWrite");
			cancelNoResponseTimer();
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.d(TAG, "Message sent successfully, Read now");
				HexLog.log("** Send Message **" + HexLog.format(characteristic.getValue()));
				// A successful write re-arms the 10-second watchdog to wait for the reply
				// notification.
				restartNoResponseTimer();
			}
			else
			{
				Log.d(TAG, "Message not sent");
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite");
			cancelNoResponseTimer();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "DescriptorWritten");
				// Notifications are enabled but there is nothing to write to, so the whole
				// connection is retried.
				if (sendCharacteristic == null) {
					Log.d(TAG, "Did not find Send characteristic");
					reconnectGatt();
				}else {
					descriptorWritten = true;
					firstMessageSent = true;
					// Below 64 the link is closed with error 150, so frames are only sent when the
					// MTU is at least 64.
					if(mtu < 64) {
						disconnectAndCloseGatt();
						sendErrorMessage(150);
					}else {
						//Write data
						if(connectionType == 4){
							sendDownloadMessage(); // 第一次送一行指令
						}else {
							sendMonitorMessage();
						}
					}
				}
			} else {
				// The first failure retries the same descriptor once; a second failure goes to
				// reconnectGatt, which counts toward the retry limit.
				descriptorWritten = false;
				Log.d(TAG, "Descriptor Write Failed");
				if (!descriptorRetried) {
					Log.d(TAG, "retryWriteDescriptor");
					descriptorRetried = true;
					if (receiveCharacteristic != null) {
						setWriteDescriptor(receiveCharacteristic);
					}
				} else {
					reconnectGatt();
				}
			}

		}
	};

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();

		// A null manager is only logged; the getAdapter call below still uses it.
		bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
		}

		if (bluetoothAdapter != null) {
			bluetoothAdapter = null;
		}
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
		}

		AppState.mtu = mtu;

		//Timer Handler
		timerThread = new HandlerThread("UpdateTimerLE");
		timerThread.start();
		createTimerHandler();
		Log.d(TAG, "initMemberVariables");
		descriptorWritten = false;
		descriptorRetried = false;
		resetFirstMessageSent();
		gattReconnectRequested = false;
		newConnectionExpected = false;
		gattReConnectionExpected = false;
		monitorDisconnectRequested = false;
		gattCloseRequested = false;

		// Starting at 23 means the first successful negotiation of any other value differs and
		// causes one reconnect, as traced in onMtuChanged.
		mtu = 23;
		AppState.mtu = 23;
		Log.d(TAG, "resetReconnectCounter");
		reconnectCounter = 0;
		resumeProtocolType = 0;
		autoConnect = false;
		discovering = false;

		singleCommandPending = false;
		cycleCommandPending = false;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Closes and resets before the manager and adapter references are dropped.
		closeGatt();
		connectedDevice = null;

		bluetoothAdapter = null;
		bluetoothManager = null;

		Log.d(TAG, "cancelUpdateTimer");
		// Stops the timer runnable object
		if(timerHandler != null) {
			// Removes pending timerRunnable posts before the thread stops, so no cyclic send runs
			// after destruction.
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler = null;
		}

		if(timerThread != null) {
			timerThread.quit();
		}

		// The watchdog would otherwise fire later on a closed gatt and report a false error.
		if (noResponseTimer != null) {
			noResponseTimer.cancel();
			noResponseTimer = null;
		}
	}

	/**
	 * Central state machine for all GATT events. Connected goes to MTU or discovery, discovery
	 * leads to setWriteDescriptor, and data leads to the next send. Disconnected checks the
	 * request flags in a fixed order, and the first match decides the outcome.
	 */
	public final void handleGattEvent(int gattEvent)
	{
		Log.e(TAG, "handleGattEvent: " + gattEvent);
		switch (gattEvent)
		{
			case 4: // connecting
				Log.d(TAG, "Connecting to GATT server.");
				break;

			case 5: // disconnecting
				Log.d(TAG, "Disconnecting from GATT server.");
				break;

			case 0: // connected
				// Attempts to discover services after successful connection.
				Log.d(TAG, "Connected to GATT server.");
				Log.d(TAG, "resetReconnectCounter");
				// Each successful connection restores the full retry budget.
				reconnectCounter = 0;
				if (newConnectionExpected)
				{
					Log.d(TAG, "First connection, query MTU");
					newConnectionExpected = false;
					// The target becomes the connected device so the next connectGatt to the same
					// address can reuse this gatt.
					connectedDevice = targetDevice;

					if (connectedDevice.getName() != null && !connectedDevice.getName().isEmpty()) {
						AppSettings.getInstance().deviceName = connectedDevice.getName();
					}
					targetDevice = null;
					// Uses the gatt field, not the callback's parameter; the flow continues in
					// onMtuChanged.
					gatt.requestMtu(512);
				} else if (gattReConnectionExpected)
				{
					Log.d(TAG, "Reconnect Requested, Gatt is Reconnected");
					gattReconnectRequested = false;
					gattReConnectionExpected = false;
					discoverServices();
				} else
				{
					Log.d(TAG, "No connection/reconnection requested, connected on its own");
					Log.e(TAG, "gattReconnectRequested: " + gattReconnectRequested + ", ");
					// A connection that nobody requested is closed rather than used.
					closeGatt();
				}
				break;

			case 1: // disconnected
				Log.d(TAG, "Disconnected from GATT server.");
				// Every disconnect drops the characteristics, clears communicating and rebuilds
				// the timer handler, which discards queued timerRunnable posts.
				resetConnectionVariables();
				resetTimerHandler();
				// A failed fresh connection only clears its flag and then falls through to
				// showGattDisconnectError below.
				if (newConnectionExpected)
				{
					Log.d(TAG, "gattNewConnectionExpected");
					newConnectionExpected = false;
				} else if (gattReConnectionExpected)
				{
					Log.d(TAG, "gattReConnectionExpected");
					gattReConnectionExpected = false;
					// Nulling the device makes the following connectGatt skip reuse and open a new
					// connection to the still-set targetDevice.
					connectedDevice = null;
					connectGatt();
					break;
				} else if (gattReconnectRequested)
				{
					Log.d(TAG, "gattReconnectRequested");
					gattReconnectRequested = false;

					Log.d(TAG, "getReconnectCounter");
					// Retries while the counter is at most 5, so up to six attempts between
					// successful connections. Example: at 5 a retry runs and the counter becomes
					// 6; the next failure takes the exhausted branch.
					if (reconnectCounter <= 5)
					{
						// disconnected gatt, give it some time to reconnect
						try {
							// Blocks the callback thread for 100 ms before connecting again.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.e(TAG, "Cannot sleep");
						}

						Log.d(TAG, "incrementReconnectCounter, current count: " + reconnectCounter);
						reconnectCounter++;

						Log.d(TAG, "continueCommunicating");

						if (connectionType == 4) {
							// download() has no communicating guard, so the download path
							// reconnects even while the flag is set.
							download();
						}else {
							startCommunicating();
						}
						break;

					} else
					{
						Log.d(TAG, "Max Reconnect Options exhausted");
						// clear queues if connection not in download
						if (connectionType != 4) {
							clearQueues();
						}
						disconnectAndCloseGatt();
						break;
					}
				} else if (monitorDisconnectRequested)
				{
					Log.d(TAG, "disconnected requested");
					monitorDisconnectRequested = false;
					// Commands queued while the link went down, such as the monitor that follows
					// the device type check, connect again.
					if (!messageQueue.singleCommandList.isEmpty() || !messageQueue.cycleCommandList.isEmpty()) {
						// startCommunicating returns early while the communicating flag is set,
						// but resetConnectionVariables above has already cleared it.
						startCommunicating();
					}
					break;
				} else if (gattCloseRequested)
				{
					Log.d(TAG, "close gatt requested");
					// clear queues if connection not in download
					if (connectionType != 4) {
						clearQueues();
					}
					closeGatt();
					break;
				} else {
					Log.d(TAG, "disconnected by itself, show Error to User");
				}
				// new connection failed or disconnected by itself
				showGattDisconnectError();
				break;

			case 2: // services discovered
				Log.d(TAG, "GATT Services Discovered");
				UUID transferServiceUUID = SERVICE_UUID;
				Log.d(TAG, "getGattService");
				// Any missing piece below (service, characteristics, either UUID) leads to
				// reconnectGatt, which counts toward the retry limit.
				transferService = (gatt == null) ? null : gatt.getService(transferServiceUUID);
				if (transferService == null) {
					Log.d(TAG, "TransferService not found, Try connecting again");
					reconnectGatt();
					break;
				}
				Log.d(TAG, "TransferService found");

				if (transferService.getCharacteristics().isEmpty()) {
					Log.d(TAG, "Characteristics not found, Try reconnect");
					reconnectGatt();
					break;
				}
				Log.d(TAG, "Characteristics found");

				Log.d(TAG, "prepareCharacteristics");
				Log.d(TAG, "areDesiredCharacteristics");
				// get the desired characteristics
				sendCharacteristic = transferService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
				receiveCharacteristic = transferService.getCharacteristic(READ_CHARACTERISTIC_UUID);

				if (sendCharacteristic != null && receiveCharacteristic != null) {
					Log.d(TAG, "Desired Characteristics");
				} else {
					Log.d(TAG, "Desired Characteristics not found");
					// try again
					reconnectGatt();
					break;
				}

				if (bluetoothAdapter == null || gatt == null) {
					Log.w(TAG, "BluetoothAdapter not initialized");
					break;
				}
				// Enables notifications on the local side; the descriptor write in
				// setWriteDescriptor enables them on the device, and onDescriptorWrite continues
				// the flow.
				gatt.setCharacteristicNotification(receiveCharacteristic, true);
				Log.d(TAG, "Characteristic Notification Enabled");

				UUID receiveUUID = READ_CHARACTERISTIC_UUID;
				if (receiveUUID.equals(receiveCharacteristic.getUuid()))
				{
					setWriteDescriptor(receiveCharacteristic);
				}else {
					// characteristics are not proper
					// try again
					Log.e(TAG, "Characteristics are not desired");
					reconnectGatt();
					break;
				}
				break;

			case 3: // data available
				Log.d(TAG, "Data Available on GATT");

				if (receiveCharacteristic == null) {
					Log.i(TAG, "Not expecting any messages, characteristics are null");
					break;
				}

				// Stored before the gating check, so the send methods read this value through the
				// receivedMessage field.
				receivedMessage = receiveCharacteristic.getValue();
				Log.d(TAG, "Received Message- " + Arrays.toString(receivedMessage));

				// Notifications that arrive before the descriptor write succeeds, or after a
				// monitor disconnect reset firstMessageSent, are dropped.
				if (!firstMessageSent || !descriptorWritten ) {
					Log.i(TAG, "Not expecting any messages");
					break;
				}

				if (connectionType == 4) {
					Log.d(TAG, "Download Message");
					// In download mode, every reply directly produces the next download frame.
					sendDownloadMessage();
					break;
				} else {
					Log.d(TAG, "Monitor and others, sendMessage");
					// A pending single command is sent at once; a pending cyclic command waits in
					// timerRunnable until the cycle interval has passed; with neither flag (the
					// first reply) the next message is sent at once.
					if(singleCommandPending) {
						Log.d(TAG, "is single command, send message right away");
						singleCommandPending = false;
						sendMonitorMessage();
					}else if(cycleCommandPending) {
						Log.d(TAG, "is cycle command, post timer");
						cycleCommandPending = false;
						if (timerHandler == null) {
							createTimerHandler();
						}
						timerHandler.post(timerRunnable);
					} else {
						Log.d(TAG, "First message, start");
						sendMonitorMessage();
					}
				}

				// Peeks at the queue after this send, under the queue's lock, to decide how the
				// next reply is answered; single commands take priority over cyclic ones.
				synchronized (messageQueue) {
					if (!messageQueue.singleCommandList.isEmpty()) {
						Log.d(TAG, "next message is single");
						singleCommandPending = true;
					} else if (!messageQueue.cycleCommandList.isEmpty()) {
						Log.d(TAG, "next message is cycle");
						cycleCommandPending = true;
					} else {
						Log.d(TAG, "no next message");
					}
				}
				break;

			case 6: // undefined connection state
				Log.d(TAG, "Undocumented GATT Event");
				resetConnectionVariables();
				break;
			default:
				break;
		}
	}

	public final void setWriteDescriptor(BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "setWriteDescriptor");
		// Takes the first descriptor and enables notifications on it; the characteristic must have
		// at least one descriptor, or get(0) throws.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
		Log.d(TAG, "Descriptor's UUID: " + descriptor.getUuid().toString());

		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		Log.d(TAG, "Write Descriptor, Timer start");
		// Armed before the write so a missing onDescriptorWrite ends in the 10-second timeout.
		startNoResponseTimerTask();
		gatt.writeDescriptor(descriptor);
	}

	public final void notifyConnectionState(int connectionState) {
		switch(connectionState)
		{
			case BluetoothProfile.STATE_CONNECTING:
				sendErrorMessage(27);
				break;
			case BluetoothProfile.STATE_CONNECTED:
				sendErrorMessage(28);
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				sendErrorMessage(29);
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				// Only a disconnect raises the global disconnectPending flag; unknown states send
				// the same event without it.
				AppState.disconnectPending = true;
				sendErrorMessage(30);
				break;
			default:
				sendErrorMessage(30);
				break;
		}
	}

	public final void resetTimerHandler() {
		Log.d(TAG, "resetTimerHandler");
		Log.d(TAG, "cancelUpdateTimer");
		// Stops the timer runnable object
		if(timerHandler != null) {
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler = null;
		}
		// Recreates the handler on the same thread so later posts still work; it stays null if the
		// thread is missing.
		createTimerHandler();
	}

	public void reconnectGatt() {
		Log.d(TAG, "reconnectGatt");
		// The disconnected handler reads this flag to reconnect, bounded by reconnectCounter.
		gattReconnectRequested = true;
		AppState.ignoreNextDisconnect = true;
		disconnectGatt();
	}

	public final void discoverServices() {
		Log.d(TAG, "discoverServices, already discovering: " + discovering);
		// A false return means discovery did not start, so the connection is retried; otherwise
		// the result arrives in onServicesDiscovered.
		discovering = gatt.discoverServices();
		if(!discovering) {
			reconnectGatt();
		}
		Log.d(TAG, "discoverServices, is discovering Now: " + discovering);
	}

	//region Monitor parameters
	public final void cancelNoResponseTimer() {
		Log.d(TAG, "cancelNoResponseTimerTask");
		// Requires both the Timer and a task to exist; purge drops the cancelled task from the
		// Timer's queue.
		noResponseTimerTask.cancel();
		noResponseTimer.purge();
	}

	public void restartNoResponseTimer() {
		startNoResponseTimerTask();
	}

	public final void startNoResponseTimerTask() {
		Log.d(TAG, "startNoResponseTimerTask");
		// One Timer is reused; the previous task is cancelled, so only the latest arm can fire.
		if(noResponseTimer == null){
			noResponseTimer = new Timer();
		} else {
			if(noResponseTimerTask != null) {
				noResponseTimerTask.cancel();
			}
			noResponseTimer.purge();
		}
		noResponseTimerTask = new TimerTask() {
			@Override
			public void run() {
				setCommunicating(false);
				clearQueues();
				resetTimerHandler();
				if (connectionType == 4) {
					if (AppSettings.getInstance().asSeries) {
						if(PlcDownloader.getInstance().parameterWriteCompleted) {
							PlcDownloader.getInstance().completeDownload();
						}else{
							sendErrorMessage(31);
						}
					}else{
						sendErrorMessage(31);
					}
				}
				else {
					sendErrorMessage(31);
				}
				closeGatt();
			}
		};
		// 10000 ms: any write, connect or descriptor write not followed by a callback within 10
		// seconds ends the session.
		noResponseTimer.schedule(noResponseTimerTask, 10000);
	}

	//endregion

	//*************************** Monitor Message **************************************
	public final void sendMonitorMessage() {
		// Builds and writes the next monitor frame. The last reply is widened to unsigned shorts
		// and fed to the active protocol's getNextCommand, and the returned state drives the loop
		// below. It ends with a write, a disconnect request or a timer poll.
		Log.d(TAG, "sendMonitorMessage");

		// Read once into a local, so a notification that arrives during this run does not change
		// the reply being parsed.
		byte[] receivedMessage = this.receivedMessage;
		Log.d(TAG, "sendNextMonitorMessage");

		ArrayList<Object> result = new ArrayList<>();
		// Sized by mtu; this relies on the reply being no longer than mtu, or the copy below
		// throws.
		short[] shortReceivedMessage = new short[mtu];
		int errorEvent = 2;
		short packState;

		if(receivedMessage != null) {
			Log.d(TAG, "received message: not null");

			for (int i = 0; i < receivedMessage.length; i++) {
				// Masking gives unsigned values: a byte 0xF0 (-16) becomes 240.
				shortReceivedMessage[i] = (short)(receivedMessage[i] & 0xFF);
			}

			if (protocolType == 1) {
				Log.d(TAG, "protocolType == ProtocolType.MODBUS");
				// The inherited connection (the command in flight) is passed with its reply so the
				// protocol can decide what follows.
				result = modbusProtocol.getNextCommand(shortReceivedMessage, connection);
			}else if (protocolType == 2) {
				Log.d(TAG, "protocolType == ProtocolType.AH");
				result = ahProtocol.getNextCommand(shortReceivedMessage, connection);
			}else {
				Log.e(TAG, "Protocol Type Undefined");
			}
			Log.d(TAG, "packCommand != null");
			packState = (Short)result.get(0);
		}else{
			Log.d(TAG, "received message: null");
			// With no reply yet, the loop starts at NO_NEXT and takes the first queued command.
			packState = 2; // NO_NEXT
		}

		Object packCommand = null;
		Object nextCommand = null;
		short[] sendMessage;
		boolean isNextCommandEmpty = false;

		// Loops until a state yields bytes to send (isNextCommandEmpty false) or a labelled break
		// ends it with no frame.
		getMessage:
		while (true) {
			Log.d(TAG, "getMessage, start");

			switch (packState) {
				case 1: // OK
					Log.d(TAG, "packState == OK");
					nextCommand = result.get(1);
					sendMessage = getShortMessage(nextCommand);
					connection = (CommandPackage) result.get(2);
					connection.setSendMessage(sendMessage);
					isNextCommandEmpty = false;
					break;
				case 2: // NO_NEXT
					Log.d(TAG, "NO_NEXT");
					// A null result means no command is ready now. While cyclic commands exist the
					// link stays up for the timer; otherwise a disconnect is requested.
					CommandPackage nextCommandPackage = messageQueue.nextCommand();
					if (nextCommandPackage == null) {
						Log.d(TAG, "nextCommandPackage == null");
						if (!messageQueue.cycleCommandList.isEmpty()) {
							Log.d(TAG, "cycleCommandActionQueue is not empty");
							monitorDisconnectRequested = false;
						}else{
							Log.d(TAG, "disconnectGatt in No Next");
							monitorDisconnectRequested = true;
						}
						break getMessage;
					}
					if (protocolType == 1) {
						Log.d(TAG, "ProtocolType.MODBUS");
						// A fresh package has no reply, so null is passed.
						result = modbusProtocol.getNextCommand(null, nextCommandPackage);
					}else if (protocolType == 2) {
						Log.d(TAG, "ProtocolType.AH");
						result = ahProtocol.getNextCommand(null, nextCommandPackage);
					}else {
						Log.e(TAG, "Protocol Type Undefined");
					}

					if (result == null) {
						Log.e(TAG, "packCommand = null");
					}else if (!result.isEmpty()) {
						packState = (Short)result.get(0);
						if (packState == 1) {
							Log.d(TAG, "OK");
							nextCommand = result.get(1);
							sendMessage = getShortMessage(nextCommand);
							connection = (CommandPackage) result.get(2);
							connection.setSendMessage(sendMessage);
							isNextCommandEmpty = false;
						}else if (packState != 3 && packState != 2) {
							Log.e(TAG, "undesired packState: " + packState);
						}else {
							Log.d(TAG, "GO_NEXT || NO_NEXT");
							connection = (CommandPackage) result.get(2);
							// Clearing the buffer makes a following GO_NEXT parse the new package
							// without the old reply.
							shortReceivedMessage = null;
							isNextCommandEmpty = true;
						}
					}else {
						Log.e(TAG, "packCommand is Empty");
					}
					break;
				case 3: // GO_NEXT
					if (protocolType == 1) {
						// Re-parses the same reply with the updated connection and then loops on
						// the state it returns.
						result = modbusProtocol.getNextCommand(shortReceivedMessage, connection);
					}else if (protocolType == 2) {
						result = ahProtocol.getNextCommand(shortReceivedMessage, connection);
					}else {
						result = new ArrayList<>();
						result.add((short) 8);
						Log.e(TAG, "getNextCommandHexCode_Unknown protocolType");
					}
					packState = (Short)result.get(0);
					connection = (CommandPackage) result.get(2);
					isNextCommandEmpty = true;
					break;
				case 7: // UNDEFINED_SUB_COMMAND
					Log.e(TAG, "Serious Error, packState == Com.PackCommandState.UNDEFINED_SUB_COMMAND");
					sendErrorMessageForCurrentCommand(4, null);
					monitorDisconnectRequested = true;
					break getMessage;
				case 10: // GO_NEXT_AND_CHANGE_TO_AH_PRO
				case 11: // GO_NEXT_AND_CHANGE_TO_MODBUS_PRO
					// The other series answered: switch the protocol, keep the old one for
					// NO_NEXT_RESUME_PROTOCOL, put the command back and pack it again through NO_NEXT.
					resumeProtocolType = protocolType;
					// Example: protocolType 1 and state 10 give resumeProtocolType 1 and
					// protocolType 2; state 11 gives 1. The restored queue is repacked through
					// NO_NEXT with the new protocol.
					protocolType = (short) (packState == 10 ? 2 : 1);
					messageQueue.restoreCommunicationQueue();
					packState = 2;
					isNextCommandEmpty = true;
					break;
				case 12: // NO_NEXT_RESUME_PROTOCOL
					Log.d(TAG, "packState == NO_NEXT_RESUME_PROTOCOL");
					// Resumes only if a switch saved a protocol; it then also restores the
					// connection type and messenger saved by prepareSendParameters.
					if (resumeProtocolType != 0) {
						protocolType = resumeProtocolType;
						resumeProtocolType = 0;
					}
					restoreConnectionState();
					packState = 2;
					isNextCommandEmpty = true;
					break;
				default:
					// exception states
					Log.e(TAG, "PackCommandState " + String.valueOf(packState));
					StringBuilder exceptionCode = new StringBuilder();
					Object code = result.get(1);
					if(AppSettings.getInstance().isLeMode())
					{
						Short value = (Short) code;
						// Each value becomes two hex digits from its low byte: 0x5A gives 5 from
						// (0x5A>>4)&0xF and A from 0x5A&0xF. In LE mode the code is one Short;
						// otherwise it is a short array, one pair per element.
						exceptionCode.append("0123456789ABCDEF".charAt(value >> 4 & 0xF));
						exceptionCode.append("0123456789ABCDEF".charAt(value & 0xF));
					}else{
						for (short value : (short[]) code)
						{
							exceptionCode.append("0123456789ABCDEF".charAt(value >> 4 & 0xF));
							exceptionCode.append("0123456789ABCDEF".charAt(value & 0xF));
						}
					}
					Log.e(TAG, "Exception Code- " + exceptionCode);
					// State 5 keeps errorEvent 2; any other exception state reports 3 with the
					// same text to the current command's messenger.
					if(packState == 5) {
						Log.d(TAG, "packState == EXCEPTION_COMMAND");
					}else {
						Log.d(TAG, "packState != EXCEPTION_COMMAND");
						errorEvent = 3;
					}
					sendErrorMessageForCurrentCommand(errorEvent, exceptionCode.toString());
					monitorDisconnectRequested = true;
					break getMessage;
			}
			// Only a state that produced bytes leaves the loop with a command; the others loop
			// again with the updated packState.
			if (!isNextCommandEmpty) {
				packCommand = nextCommand;
				break;
			}
		}

		if (packCommand != null) {
			writeCharacteristicData(sendCharacteristic, toByteArray(packCommand));
		}
		else {
			// Clearing firstMessageSent makes the handler ignore notifications while the link goes
			// down; the disconnected handler then consumes monitorDisconnectRequested.
			if (monitorDisconnectRequested) {
				Log.d(TAG, "monitorDisconnectRequest");
				resetFirstMessageSent();
				AppState.ignoreNextDisconnect = true;
				disconnectGatt();
				clearQueues();
			}else{
				// For MONITOR_DATA with cyclic commands pending, timerRunnable polls until the
				// interval elapses and then calls back here.
				if (connectionType == 1) {
					Log.d(TAG, "!monitorDisconnectRequest, wait for next message");
					if (timerHandler == null) {
						createTimerHandler();
					}
					timerHandler.post(timerRunnable);
				}
				else{
					Log.d(TAG, "!monitorDisconnectRequest and connection is not MONITOR_DATA, Handle");
				}
			}
		}
	}

	//region Download to PLC

	public final void notifyServiceEvent(int messageEvent)
	{
		// With asSeries, download events go to PlcDownloader; otherwise they go to PlcTransfer.
		if (AppSettings.getInstance().asSeries) {
			//通知 Plc Downloader events
			PlcDownloader.getInstance().broadcastDownloadingError(messageEvent);
		}else{
			// 透過 Message 直接攔截 MessageEvent
			PlcTransfer.getInstance().sendErrorMessage(messageEvent);
		}
	}

	public final byte[] toByteArray(Object sendMessage) {
		byte[] byteSendMessage;
		// In LE mode the message is a short[] narrowed to bytes by keeping the low 8 bits (0x1F3
		// becomes 0xF3); otherwise it must already be a byte[], or the cast throws.
		if (AppSettings.getInstance().isLeMode()){
			short[] shortSendMessage = (short[]) sendMessage;
			byteSendMessage = new byte[shortSendMessage.length];
			for (int i = 0; i < shortSendMessage.length; i++) {
				byteSendMessage[i] = (byte)shortSendMessage[i];
			}
		}
		else{
			byteSendMessage = (byte[]) sendMessage;
		}
		return byteSendMessage;
	}

	public final short[] getShortMessage(Object sendMessage) {
		Log.d(TAG, "getShortMessage");
		short[] shortMessage;
		int length;
		// In LE mode the short[] is used as is. Otherwise bytes are sign-extended, so 0xF0 becomes
		// -16. Either way a new array is returned, so the CommandPackage gets its own copy.
		if (AppSettings.getInstance().isLeMode()) {
			shortMessage = (short[]) sendMessage;
			length = shortMessage.length;
		} else {
			byte[] byteMessage = (byte[]) sendMessage;
			length = byteMessage.length;
			shortMessage = new short[length];
			for (int i = 0; i < length; i++) {
				shortMessage[i] = (short) byteMessage[i];
			}
		}
		short[] copy = new short[length];
		System.arraycopy(shortMessage, 0, copy, 0, length);
		return copy;
	}

	public final void sendDownloadMessage() {
		// The counter grows on every call, including the first, which has no reply.
		Log.d(TAG, downloadCounter++ + " *******sendDownloadMessage********");

		Object sendMessage;
		byte[] receivedMessage = this.receivedMessage ;

		if (AppSettings.getInstance().asSeries) {

			PlcDownloader downloader = PlcDownloader.getInstance();
			// With no reply yet, the downloader is reset to message type 0 and asked for its
			// opening frame with fixed arguments.
			if (receivedMessage == null) {
				downloader.sentMessageType = 0;
				downloader.sendMessage(downloader.deviceAddress, (byte) 66, (byte) 41, null);
			} else {
				if (AppSettings.getInstance().isLeMode()) {
					downloader.receivedMessage = receivedMessage;
				} else {
					// Outside LE mode the reply is framed text: the first byte and the last four
					// are dropped and the middle is hex-decoded; a 21-byte reply copies bytes 1 to
					// 16 into hexChars.
					int length = receivedMessage.length - 5;
					byte[] hexChars = new byte[length];
					System.arraycopy(receivedMessage, 1, hexChars, 0, length);
					downloader.receivedMessage = DataConverter.hexBytesToBytes(hexChars);
				}
				byte[] receivedData = downloader.receivedMessage;
				// On an error reply, a password-stage failure with a tried project password and
				// PLC password enabled goes to comparePassword; any other error is reported and
				// ends the download.
				if (downloader.handleResponseError(receivedData)) {
					if (downloader.sentMessageType == 3 && downloader.projectPasswordTried && PlcSettings.getInstance().plcPasswordEnabled) {
						downloader.comparePassword();
					} else {
						Log.e("a", "Exception in received message, discard creating next message");
						downloader.broadcastDeviceError(downloader.parseExceptionResponse(receivedData));
						downloader.finishDownload();
					}
				} else {
					downloader.processResponse();
				}
			}
			// The downloader leaves its next frame, or null when finished, in sentMessage.
			sendMessage = downloader.sentMessage;
		}else{
			PlcTransfer transfer = PlcTransfer.getInstance();
			Log.d("b", "getNextMessage()");

			// A missing reply retries the PLC info query while retryCount is 0 or 1; after that
			// the transfer is ended by clearing its send message.
			if (receivedMessage == null && transfer.retryCount < 2) {
				Log.e("b", "triedDownload: " + transfer.retryCount);
				transfer.queryPlcInfo();
				transfer.retryCount++;
			} else if (receivedMessage == null) {
				Log.e("b", "triedDownload: " + transfer.retryCount + " retries Over");
				transfer.setReceivedMessage(null, 0);
				transfer.nullifySendMessage();
			} else {
				transfer.setReceivedMessage(receivedMessage, receivedMessage.length);
				// A reply that receivedMessageOkay rejects ends the transfer; an accepted one is
				// merged and the next command is built.
				boolean finished = !transfer.receivedMessageOkay();
				if (!finished) {
					transfer.mergeReceiveCode();
				} else {
					transfer.nullifySendMessage();
				}
			}
			// sendCommand returns the next frame; null leads to the close below.
			sendMessage = transfer.sendCommand();
		}

		if (sendMessage != null)
		{
			byte[] byteSendMessage;
			// With asSeries the downloader already produces bytes; otherwise the message goes
			// through toByteArray.
			if(AppSettings.getInstance().asSeries){
				byteSendMessage = (byte[])sendMessage;
			}else{
				byteSendMessage = toByteArray(sendMessage);
			}
			writeCharacteristicData(sendCharacteristic, byteSendMessage);
		}
		else
		{
			// No frame left: firstMessageSent is cleared so late notifications are ignored, and
			// the gatt is disconnected and closed through gattCloseRequested.
			Log.d(TAG, "Downloading, Close Gatt");
			resetFirstMessageSent();
			disconnectAndCloseGatt();
		}
	}


	//endregion

	//region MISC
	/**
	 * After every updateTimer tick, runnable is launched from UpdateTimer
	 * Then, next available command is sent.
	 */
	public Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "updateTimer run");
			// Polls every 100 ms until getCycleIntervalMs() milliseconds have passed since the last cycle.
			// Example: with an interval of 500 and the last cycle 380 ms ago it re-posts itself, and
			// about two ticks later it marks the cycle ready and sends.
			if(System.currentTimeMillis() - messageQueue.getLastCycleTime() >= messageQueue.getCycleIntervalMs()){
				Log.d(TAG, "system time: " + System.currentTimeMillis()+ ", cycle time: " + messageQueue.getLastCycleTime() + ", timeSpent: " + messageQueue.getCycleIntervalMs());
				messageQueue.markCycleReady();
				sendMonitorMessage();
			}else{
				// Re-posts itself on timerHandler, which must not be null here; resetTimerHandler
				// drops these posts on every disconnect.
				timerHandler.postDelayed(this, 100);
			}
		}
	};

	public final void createTimerHandler() {
		try{
			// Needs a started thread; any exception is logged and timerHandler keeps its previous
			// value, possibly null.
			if(timerThread != null) {
				timerHandler = new Handler(timerThread.getLooper());
			}
		}catch(Exception e) {
			Log.e(TAG, "createTimerHandler: " + e.toString());
		}
	}

	public final short getSlaveId() {
		// Reads the stored int, default 0, and narrows it to short; each command method adds it
		// under key 35.
		return (short) AppSettings.getInstance().prefs.getInt("leSlaveID", 0x0000);
	}
	//endregion

	// ***************************** Commands **************************************

	//region loadPLCInformation
	public void loadPLCInformation(Messenger messenger) {
		Log.d(TAG, "loadPLCInformation");
		// Like the other command builders, this takes the base data map from the superclass, adds
		// the slave id and queues the package as a single command.
		HashMap<Integer, Object> data = super.loadPLCInformation();
		data.put(35, getSlaveId());
		CommandPackage commandPackage = new CommandPackage(8, data, messenger);
		prepareSendParameters(commandPackage, messenger, false);
	}
	//endregion

	public void loadPLCLabel(Messenger messenger) {
		Log.d(TAG, "loadPLCLabel");
		HashMap<Integer, Object> data = super.loadPLCLabel();
		data.put(35, getSlaveId());
		data.put(11, requestId);
		CommandPackage commandPackage = new CommandPackage(11, data, messenger);
		prepareSendParameters(commandPackage, messenger, false);
	}

	public void compareDeviceType(Messenger messenger) {
		Log.d(TAG, "compareDeviceType");

		HashMap<Integer,Object> data = super.compareDeviceType();
		data.put(35, getSlaveId());
		data.put(12, requestId);
		CommandPackage commandPackage = new CommandPackage(10, data, messenger);
		prepareSendParameters(commandPackage, messenger, false);
	}


	public void writeOneWordRegister(long address, short modbusRegType, int writeData, int registerId, Messenger messenger) {
		Log.d(TAG, "writeOneWordRegister");

		HashMap<Integer,Object> data = super.writeAWordRegisterData(address, modbusRegType, writeData, registerId);
		data.put(35, getSlaveId());
		CommandPackage commandPackage = new CommandPackage(3, data, messenger);
		prepareSendParameters(commandPackage, messenger, false);
	}

	public void writeCoil(long address, short modbusRegType, boolean writeData, int registerId, Messenger messenger) {
		Log.d(TAG, "writeCoil");
		HashMap<Integer, Object> data = super.writeABitCoilData(address, modbusRegType, writeData, registerId);
		data.put(35, getSlaveId());
		CommandPackage commandPackage = new CommandPackage(4, data, messenger);
		prepareSendParameters(commandPackage, messenger, false);
	}

	public void writeTwoWordRegister(long address, short modbusRegType, long writeData, int registerId,Messenger messenger) {
		Log.d(TAG, "writeTwoWordRegister");
		HashMap<Integer,Object> data = super.writeTwoWordRegisterData(address, modbusRegType, writeData, registerId);
		data.put(35, getSlaveId());
		CommandPackage commandPackage = new CommandPackage(9, data, messenger);
		prepareSendParameters(commandPackage, messenger, false);
	}

	public void monitorCoils(ArrayList<RegisterValue> coilList, Messenger messenger) {
		Log.d(TAG, "monitorCoils");
		int listSize = coilList.size();
		// An empty list returns without queueing or connecting.
		if(listSize <= 0) {
			return;
		}
		HashMap<Integer, Object> data = new HashMap<>();
		data.put(0, 21);
		data.put(2, listSize);
		data.put(35, getSlaveId());
		data.put(32, coilList);
		data.put(36, ConnectionManager.getInstance().getCoilLimit());
		CommandPackage commandPackage = new CommandPackage(12, data, messenger);
		// Queued as a cyclic command; backupForPause is called after queueing, so the new cycle is
		// included in the backup.
		prepareSendParameters(commandPackage, messenger, true);
		messageQueue.backupForPause();
	}

	public void monitorRegisters(ArrayList<RegisterValue> registerList, Messenger messenger) {
		Log.d(TAG, "monitorRegisters");
		HashMap<Integer, Object> data = new HashMap<Integer, Object>();

		if(registerList.size() <= 0) {
			Log.d(TAG, "listSize <= 0");
			return;
		}
		data.put(0, 22);
		data.put(2, registerList.size());
		data.put(32, registerList);
		data.put(36, ConnectionManager.getInstance().getRegisterLimit());
		data.put(35, getSlaveId());
		data.put(12, requestId);
		CommandPackage commandPackage = new CommandPackage(13, data, messenger);
		// The monitor command carries the list, its size, the register limit, the slave id and
		// requestId.
		prepareSendParameters(commandPackage, messenger, true);
		messageQueue.backupForPause();
	}

	public void prepareSendParameters(CommandPackage commandPackage, Messenger messenger, boolean isRepetitiveCommand) {
		Log.d(TAG, "prepareSendParameters");
		if(isRepetitiveCommand) {
			// 用不同的 Queue 記錄 repetitiveCommand 與 singleCommand 的差別
			messageQueue.addCycleCommand(commandPackage);
		}else{
			messageQueue.addSingleCommand(commandPackage);
		}

		// keep the old messenger as backup
		if (this.messenger != null) {
			backupMessenger = this.messenger;
		}
		this.messenger = messenger;

		// Starts a connection, or returns early if one is active, in which case the running
		// exchange picks the command up from the queue.
		startCommunicating();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// In-process binding: clients cast the binder to LocalBinder and call getService to get
		// this instance directly.
		return binder;
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that BluetoothGatt.close() is called
		// such that resources are cleaned up properly.
		Log.d(TAG, "close");
		// Closes the connection first, then drops every queued single and cyclic command.
		closeGatt();
		messageQueue.clearSingleCommandList();
		messageQueue.clearCycleCommandList();
		return super.onUnbind(intent);
	}

	/*
	 * Set values of writeCharacteristic and initiate write.
	 *
	 * @param characteristic Characteristic to write on the device
	 * @param value Value to write on the characteristic as byte array
	 */
	public final void writeCharacteristicData(BluetoothGattCharacteristic characteristic, byte[] value)
	{
		Log.d(TAG, "writeCharacteristicData");
		Log.d(TAG, "Message: " + Arrays.toString(value));
		boolean stat = false;

		Log.d(TAG, "Write Characteristic, Timer start");
		// Armed even when the characteristic is null, so a write that cannot happen still ends in
		// the 10-second timeout handling.
		startNoResponseTimerTask();

		// !!! 假如連結失敗這個 characteristic 永遠都是 null
		if (characteristic != null)
		{
			// set value to the send characteristic
			stat = characteristic.setValue(value);
			// stat records only whether setValue accepted the bytes; the result of
			// writeCharacteristic is not kept, and success is seen in onCharacteristicWrite.
			gatt.writeCharacteristic(characteristic);
		}

		Log.d(TAG, "writeCharacteristic value was set- "+ stat);
	}

	public void download() {
		Log.d(TAG, "download");
		// Same address lookup as startCommunicating, but it neither checks nor sets the
		// communicating flag, so it can start a download connection while that flag is set.
		String storedAddress = AppSettings.getInstance().prefs.getString("deviceAddressKey","Default_Address");
		if(storedAddress.equalsIgnoreCase("Default_Address"))
		{
			Log.e(TAG, "Bluetooth Device not found");
			Intent intent = new Intent();
			intent.setAction("com.delta.network.bluetooth.no.selected.adapter");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			return;
		}
		//get the BluetoothDevice object by using its address
		targetDevice = bluetoothAdapter.getRemoteDevice(storedAddress);
		if (targetDevice == null || !connectGatt())
		{
			return;
		}
		Log.d(TAG, "GATT connection attempt initiated successfully");
	}

}
