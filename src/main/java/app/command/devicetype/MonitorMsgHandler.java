/*
 * Turns numbered events sent to the shared Messenger into updates on the monitor activity. Each
 * message first clears the progress icon. For single-value events (10, 11, 15) the tag id is then
 * mapped to an index, and the message is dropped if no tag matches. Error codes stop monitoring
 * through turnOff and show an error text, connection-state codes show a toast, and value codes
 * pass one value, or a Bundle of many, to the activity by data type. The activity comes from
 * MessengerHolder, so it must be set there before any message arrives.
 */
package app.command.devicetype;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.command.ConnectionManager;
import app.model.ConnectionState;
import app.history.MonitorActivity;
import app.monitor.setting.ActionDialog.ActionType;
import app.device.AppState;
import app.settings.AppSettings;

import com.renbevik.smartviewer.R;

@SuppressLint("HandlerLeak")
public class MonitorMsgHandler extends Handler{
	/**
	 * Stops the monitor, marks the connection as an error and disables the controls, in that
	 * order; every error case and any disconnect that is not ignored call it, and with no host it
	 * only logs.
	 */
	public final void turnOff() {
		MonitorActivity host = MessengerHolder.getInstance(null).host;
		if (host == null) {
			Log.e("Delta.MonitorMsgHandler", "MonitorMsgHandler.turnOff host: null");
			return;
		}

		Log.d("Delta.MonitorMsgHandler", "MonitorMsgHandler.turnOff host: " + 
				host.getMode() + ", " + host.getScreenTitle());
		host.pauseMonitor();
		host.setStatus(ConnectionState.Error);
		host.setControlsEnabled(false);
	}

	@Override
	public void handleMessage(Message msg) {

		// Fixed to MONITOR here; it is appended to every error text and passed to showNetError.
		ActionType actionType = ActionType.MONITOR;

		Log.d("Delta.MonitorMsgHandler", "handleMessage arg1(id): " + msg.arg1 + ", arg(key): " + msg.arg2
				+ ", what(event): " + msg.what);

		// get the host
		MonitorActivity host = MessengerHolder.getInstance(null).host;
		if (host == null) {
			Log.e("Delta.MonitorMsgHandler", "MonitorMsgHandler.handleMessage host: null");
			return;
		}
		// Cleared for every message, including ones later dropped or unhandled.
		host.setProgressIcon(false, R.string.progress_connect);

		// get the index of the tag for single value events
		int index = 0;
		// Resolves the tag index before the main switch so cases 10, 11 and 15 can use it; other
		// codes keep index 0.
		switch(msg.what)
		{
		case 10:
		case 15:
		case 11:
			index = ConnectionManager.getInstance().findIndexById(msg.arg1);
			// An unknown id ends handling here, so no single-value update reaches the activity
			// with an invalid index.
			if (!ConnectionManager.getInstance().isValidIndex(index)) {
				Log.d("Delta.MonitorMsgHandler", "MonitorMsgHandler.handleMessage Tag Not Found. id: " + msg.arg1
						);
				return;
			}
			break;
		default :
			break;
		}

		// get the resources
		Resources res = host.getResources();

		// handle different event
		switch (msg.what) {
		case 0:	//timeout
		case 1:
			Log.d("Delta.MonitorMsgHandler", "MonitorMsgHandler timeout: " + msg.what);
			turnOff();

			int messageID = 0;
			short devType = ConnectionManager.getInstance().deviceType;
			if (devType == 33 || devType == 44) {	//Bluetooth
				messageID = R.string.bluetooth_timeout_msg;
			} else {	//WiFi
				messageID = R.string.wifi_timeout_msg;
			}

			// The text is the resource string followed directly by the action type and the event
			// code, so the shown code tells whether 0 or 1 fired.
			String msgToShow = res.getString(messageID)
					+ actionType + ", " + msg.what;
			// Only the timeout and MTU cases pass true here; the other errors pass false.
			host.showNetError(msgToShow, true, actionType);
			break;

		case 4:	//code bug
			Log.d("Delta.MonitorMsgHandler", "MonitorMsgHandler CODE_BUG");
			turnOff();
			msgToShow = res.getString(R.string.net_exception_msg)
					+ actionType + ", " + msg.what;
			host.showNetError(msgToShow, false, actionType);
			break;

		case 2: //exception
		case 3:	//exception
			Log.d("Delta.MonitorMsgHandler", "MonitorMsgHandler exception: " + msg.what);
			turnOff();
			msgToShow = res.getString(R.string.net_exception_msg)
					+ actionType + ", " + msg.what + ", " + "0x" + msg.obj;
			host.showNetError(msgToShow, false, actionType);
			break;

		case 5 :	//wait time out
			Log.d("Delta.MonitorMsgHandler", "Wait TimeOut");
			turnOff();
			msgToShow = res.getString(R.string.waiting_timeout_message)
					+ actionType + ", " + msg.what;
			host.showNetError(msgToShow, false, actionType);
			break;
			
		case 150 : //MTU too Low
			Log.d("Delta.MonitorMsgHandler","MTU Too Low");
			turnOff();
			msgToShow = host.getString(R.string.mtu_too_low);
			host.showNetError(msgToShow, true, actionType);
			break;

		case 27:	//PLC is connecting
			msgToShow = AppSettings.getInstance().getDeviceName() + " "
					+ res.getString(R.string.le_device_connecting);
			host.showToast(msgToShow);
			break;
			
		case 28:	//PLC is connected
			msgToShow = AppSettings.getInstance().getDeviceName() + " "
					+ res.getString(R.string.le_device_connected);
			host.showToast(msgToShow);
			break;

		case 29:	//PLC is disconnecting
			msgToShow = AppSettings.getInstance().getDeviceName() + " "
					+ res.getString(R.string.le_device_disconnecting);
			host.showToast(msgToShow);
			break;

		case 30:	//PLC is disconnected
			msgToShow = AppSettings.getInstance().getDeviceName() + " "
					+ res.getString(R.string.le_device_disconnected);
			host.showToast(msgToShow);

			// One-shot flag: when set, a single disconnect only shows the toast and clears the
			// flag, so the next disconnect turns monitoring off.
			if(AppState.ignoreNextDisconnect == true)
			{
				AppState.ignoreNextDisconnect = false;
			}
			else	//turn off only when the flag is not set
			{
				turnOff();
			}
			break;

		case 31:	//Device is no response
			turnOff();
			msgToShow = res.getString(R.string.le_device_no_response)
					+ " " + AppSettings.getInstance().getDeviceName();
			host.showNetError(msgToShow, false, actionType);
			break;

		case 15 :	//Get register's Long value from PLC
			// index comes from the first switch; obj must be a Long here, a Boolean in case 11 and
			// an Integer in case 10, or the cast throws ClassCastException.
			host.receiveDWord(index, (Long)msg.obj);
			break;
			
		case 11 :	//Get coil's boolean value from PLC
			host.updateBooleanValue(index, (Boolean)msg.obj);
			break;
			
		case 10 :		//Get word's Integer value from PLC
			Integer value = (Integer)msg.obj;
			Log.d(host.TAG, "receiveWord");
			host.updateValue(index, value);
			break;
			
		case 22 :	//multiple registers
			Log.d("Delta.MonitorMsgHandler", "MONITOR_MULTIPLE_REGISTERS");
			// obj must be a Bundle holding three parallel arrays, where entry i of each describes
			// the same tag.
			Bundle data = (Bundle) msg.obj;
			short[] types = data.getShortArray("realDataTypes");
			int[] ids = data.getIntArray("deviceIds");
			long[] values = data.getLongArray("registerValues");

			if (ids != null && values != null && types != null) {
				// regIndex is sized by types while the loop below runs over ids, so the three
				// arrays must have equal length for every index to exist.
				int count = types.length;
				int[] regIndex = new int[count];
				for (int i = 0; i < count; i++) {
					regIndex[i] = ConnectionManager.getInstance().findIndexById(ids[i]);
				}
				for (int i = 0; i < ids.length; i++) {
					int receivedType = types[i];
					int id = regIndex[i];
					Long rawValue = values[i];

					Log.d("Delta.MonitorMsgHandler", "sendMessageToHost, what: " + receivedType);
					// The type code chooses how the 64-bit raw value is narrowed before it reaches
					// the activity.
					switch(receivedType)
					{
					case 0 :
						// Type 0 is a coil: any nonzero raw value is true.
						host.updateBooleanValue(id, rawValue != 0);
						break;
						
					case 12 :
					case 3 :
						// Types 12 and 3 keep the low 32 bits, sign-extended: raw 0xFFFFFFFF
						// becomes -1 and raw 0x7FFFFFFF stays 2147483647.
						host.receiveDWord(id, (long) (int) rawValue.longValue());
						break;
						
					case 2 :
						// Type 2 keeps the low 16 bits, sign-extended: raw 0xFFFF becomes -1 and
						// raw 0x8000 becomes -32768.
						Integer wordValue = (int)(short)rawValue.longValue();

						Log.d(host.TAG, "receiveWord");
						host.updateValue(id, wordValue);
						break;
						
					default :
						// An unknown type code skips only that entry; the loop goes on with the
						// next one.
						Log.w("Delta.MonitorMsgHandler", "does not support this data type");
						break;
					}
				}
			} else {
				Log.e("Delta.MonitorMsgHandler", "ids and values are null");
			}
			break;
		case 21 :	//multiple coils
			Log.d("Delta.MonitorMsgHandler", "MONITOR_MULTIPLE_COILS");
			Bundle coilData = (Bundle) msg.obj;
			int[] coilIds = coilData.getIntArray("deviceIds");
			boolean[] coilValues = coilData.getBooleanArray("coilValues");

			// Updates run only when both arrays exist, match in length and are non-empty; two
			// empty arrays fall to the else branch and log the size warning.
			if (coilIds != null && coilValues != null && coilIds.length == coilValues.length && coilIds.length > 0) {
				int count = coilIds.length;
				int[] regIndex = new int[count];
				for (int i = 0; i < count; i++) {
					regIndex[i] = ConnectionManager.getInstance().findIndexById(coilIds[i]);
				}
				for (int i = 0; i < coilIds.length; i++) {
					int id = regIndex[i];
					Log.d("Delta.MonitorMsgHandler", "receiveCoil(id = " + id + ", value = " + coilValues[i] + ")");
					host.updateBooleanValue(id, coilValues[i]);
				}
			} else {
				if (coilIds == null || coilValues == null) {
					Log.e("Delta.MonitorMsgHandler", "ids and values are null");
				}
				else
				Log.w("Delta.MonitorMsgHandler", "sent and received sizes different");
			}
			break;

		default:
			Log.d("Delta.MonitorMsgHandler", "MonitorMsgHandler Can NOT handle this msg: " + msg.what);
			// Unhandled codes go to the base Handler, whose handleMessage does nothing.
			super.handleMessage(msg);
			break;
		}
	}
}
