/*
 * Handles replies to a PLC label request: it clears the progress icon, reports timeout and
 * exception codes through showNetError, and hands a received label string to the monitor activity.
 * Unlike the monitor handler it never calls turnOff, so an error here leaves the monitor state
 * unchanged.
 */
package app.command.devicetype;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.command.ConnectionManager;
import app.history.MonitorActivity;
import app.monitor.setting.ActionDialog.ActionType;

import com.renbevik.smartviewer.R;

@SuppressLint("HandlerLeak")
public class PlcLabelMsgHandler extends Handler{
	
	@Override
	public void handleMessage(Message msg) {

		// Fixed to PLC_LABEL and appended to every error text.
		ActionType actionType = ActionType.PLC_LABEL;

		Log.d("Delta.PLCLabelMsgMgr", "PLCLabelMsgMgr msg: " + msg.what);

		// get the host
		MonitorActivity host = MessengerHolder.getInstance(null).host;
		if (host == null) {
			Log.e("Delta.PLCLabelMsgMgr", "PLCLabelMsgMgr.handleMessage host: null");
			return;
		}
		// Cleared before the code is checked, so even unhandled codes end the progress display.
		host.setProgressIcon(false, R.string.progress_connect);

		// get the resources
		Resources res = host.getResources();

		// handle different event
		switch (msg.what) {
		case 0:	//timeout
		case 1:
			Log.d("Delta.PLCLabelMsgMgr", "PLCLabelMsgMgr timeout: " + msg.what);
			int messageID = 0;
			short devType = ConnectionManager.getInstance().deviceType;
			if (devType == 33 || devType == 44) {	//Bluetooth
				messageID = R.string.bluetooth_timeout_msg;
			} else {	//WiFi
				messageID = R.string.wifi_timeout_msg;
			}

			// Device types 33 and 44 pick the bluetooth text and all others the wifi text; only
			// this case passes true to showNetError.
			String msgToShow = res.getString(messageID)
					+ actionType + ", " + msg.what;
			host.showNetError(msgToShow, true, actionType);
			break;

		case 4:	//code bug
			Log.d("Delta.PLCLabelMsgMgr", "PLCLabelMsgMgr: CODE_BUG");
			msgToShow = res.getString(R.string.net_exception_msg)
					+ actionType + ", " + msg.what;
			host.showNetError(msgToShow, false, actionType);
			break;

		case 2: //exception
		case 3:	//exception
			Log.d("Delta.PLCLabelMsgMgr", "PLCLabelMsgMgr exception: " + msg.what);
			// A null obj shows as null after the 0x prefix.
			msgToShow = res.getString(R.string.net_exception_msg)
					+ actionType + ", " + msg.what + ", " + "0x" + msg.obj;
			host.showNetError(msgToShow, false, actionType);
			break;
			
		// obj must be a String. A null obj passes the cast and reaches updatePlcLabel as null.
		case 20:	//receive PLC label
			String label = (String)msg.obj;
			host.updatePlcLabel(label);
			break;

		default:
			Log.d("Delta.PLCLabelMsgMgr", "PLCLabelMsgMgr Can NOT handle this msg: " + msg.what);
			// Any other code, including the connection-state codes the other two handlers turn
			// into toasts, only logs here.
			super.handleMessage(msg);
			break;
		}	
	}
}
