/*
 * Answers PLC information requests by showing the results on the monitor activity. Error codes
 * show an error text and connection-state codes show a toast, without stopping monitoring. Code 17
 * carries a map from integer tags to values. From it the handler builds a dialog that shows the
 * not_delta_plc_msg text when tag 11 is missing; otherwise it fills one text view per tag and
 * writes a placeholder where a tag is absent.
 */
package app.command.devicetype;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.command.ConnectionManager;
import app.device.DeviceSpec;
import app.device.DialogUtils;
import app.history.MonitorActivity;
import app.monitor.setting.ActionDialog.ActionType;
import app.settings.AppSettings;

import com.renbevik.smartviewer.R;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class PlcInfoMsgHandler extends Handler{
	@Override
	public void handleMessage(Message msg) {

		// Fixed to PLC_INFO; appended to each error text and passed to showNetError.
		ActionType actionType = ActionType.PLC_INFO;

		Log.d("Delta.PLCInfoMsgMgr", "PLCInfoMsgHandler msg: " + msg.what);

		// get the host
		MonitorActivity host = MessengerHolder.getInstance(null).host;
		if (host == null) {
			Log.e("Delta.PLCInfoMsgMgr", "PLCInfoMsgHandler.handleMessage host: null");
			return;
		}
		host.setProgressIcon(false, R.string.progress_connect);

		// get the resources
		Resources res = host.getResources();

		// handle different event
		switch (msg.what) {
		case 0:	//timeout
		case 1:
			Log.d("Delta.PLCInfoMsgMgr", "PLCInfoMsgHandler timeout: " + msg.what);
			// The timeout text is chosen as in the monitor handler, but turnOff is not called, so
			// the monitor state is left unchanged.
			int messageID = 0;
			short devType = ConnectionManager.getInstance().deviceType;
			if (devType == 33 || devType == 44) {	//Bluetooth
				messageID = R.string.bluetooth_timeout_msg;
			} else {	//WiFi
				messageID = R.string.wifi_timeout_msg;
			}

			String msgToShow = res.getString(messageID)
					+ actionType + ", " + msg.what;
			host.showNetError(msgToShow, true, actionType);
			break;

		case 4:	//code bug
			Log.d("Delta.PLCInfoMsgMgr", "PLCInfoMsgHandler: CODE_BUG");
			msgToShow = res.getString(R.string.net_exception_msg)
					+ actionType + ", " + msg.what;
			host.showNetError(msgToShow, false, actionType);
			break;

		case 2: //exception
		case 3:	//exception
			Log.d("Delta.PLCInfoMsgMgr", "PLCInfoMsgHandler exception: " + msg.what);
			msgToShow = res.getString(R.string.net_exception_msg)
					+ actionType + ", " + msg.what + ", " + "0x" + msg.obj;
			host.showNetError(msgToShow, false, actionType);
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

			// Only the toast is shown; AppState.ignoreNextDisconnect is neither read nor cleared
			// here.
			break;

		case 31:	//Device is no response
			msgToShow = res.getString(R.string.le_device_no_response)
					+ " " + AppSettings.getInstance().getDeviceName();
			host.showNetError(msgToShow, false, actionType);
			break;
			
		case 17:	//show the information of the PLC
			// obj must be a HashMap keyed by integer tags; the cast is unchecked, so a wrong value
			// type only fails when that entry is cast below.
			@SuppressWarnings("unchecked")
			HashMap<Integer, Object> info = (HashMap<Integer, Object>)msg.obj;
		
			Log.d(host.TAG, "Monitor.receivePLCInfo");
			AlertDialog.Builder builder = DialogUtils.createTitledDialogBuilder(host, R.string.info_title);
		
			builder.setPositiveButton(R.string.ok, null);

			Integer tag = 11;
			// Tag 11 holds the integer passed to DeviceSpec and decides between the plain message
			// and the detail layout.
			if(!info.containsKey(tag))
			{
				builder.setMessage(R.string.not_delta_plc_msg);
			}
			else
			{
				LayoutInflater inflater = (LayoutInflater)
						host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				final View layout = inflater.inflate(R.layout.dialog_plc_info,
						(ViewGroup) host.findViewById(R.id.dialog_plc_info));

				builder.setView(layout);

				String plcinfo = host.getString(R.string.null_info);
				DeviceSpec spec = null;
				// Always true inside this branch, so spec is non-null for the series checks
				// further down.
				if(info.containsKey(tag))
				{
					// The tag 11 value must be an Integer; a null value throws when unboxed.
					int plcType = (Integer)info.get(tag);
					spec = new DeviceSpec(plcType, true);
					plcinfo = spec.deviceName;
				}
				TextView txtView = (TextView)layout.findViewById(R.id.textView_PLC_Type_V);
				txtView.setText(plcinfo);
				
				// Each row resets plcinfo to the null_info placeholder and overwrites it only when
				// its tag is present; tags 27, 20 and 28 must hold Strings.
				plcinfo = host.getString(R.string.null_info);
				tag = 27;
				if(info.containsKey(tag))
				{
					plcinfo = (String)info.get(tag);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_Label_V);
				txtView.setText(plcinfo);
				
				plcinfo = host.getString(R.string.null_info);
				tag = 20;
				if(info.containsKey(tag))
				{
					plcinfo = (String)info.get(tag);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_Version_V);
				txtView.setText(plcinfo);
				
				plcinfo = host.getString(R.string.null_info);
				tag = 28;
				if(info.containsKey(tag))
				{
					plcinfo = (String)info.get(tag);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_Mac_V);
				txtView.setText(plcinfo);
				
				plcinfo = host.getString(R.string.null_info);
				// Formats with US grouping separators, so 16000 becomes 16,000.
				NumberFormat nf = NumberFormat.getInstance(Locale.US);
				nf.setParseIntegerOnly(true);
				nf.setGroupingUsed(true);
				tag = 26;
				if(info.containsKey(tag))
				{
					// Series 1 and 2 read capacity from tag 26; series 3 ignores the tag and uses
					// spec.memorySize; any other series keeps the placeholder, e.g. series 3 with
					// memorySize 16000 shows 16,000 followed by the steps text.
					if(spec.series == 1 || spec.series == 2)
					{
						// format(Object) needs a Number; any other value type makes it throw
						// IllegalArgumentException.
						plcinfo = nf.format(info.get(tag)) + " " + host.getString(R.string.steps);
					}
				}
				if(spec.series == 3)
				{
					plcinfo = nf.format(spec.memorySize) + " " + host.getString(R.string.steps);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_TotalCapacity_V);
				txtView.setText(plcinfo);
				
				plcinfo = host.getString(R.string.null_info);
				tag = 24;
				if(info.containsKey(tag))
				{
					// Tag 24 must be a Boolean: true shows the locked text, false the unlock text.
					boolean lockState = (Boolean)info.get(tag);
					plcinfo = host.getString(lockState ? R.string.locked : R.string.unlock);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_Locked_V);
				txtView.setText(plcinfo);
				
				plcinfo = host.getString(R.string.null_info);
				tag = 21;
				if(info.containsKey(tag))
				{
					// Tags 21, 22 and 23 must be Strings; each is shown with the ms unit text
					// appended.
					plcinfo = (String)info.get(tag) + " " + host.getString(R.string.ms);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_Current_V);
				txtView.setText(plcinfo);
				
				plcinfo = host.getString(R.string.null_info);
				tag = 22;
				if(info.containsKey(tag))
				{
					plcinfo = (String)info.get(tag) + " " + host.getString(R.string.ms);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_Minimum_V);
				txtView.setText(plcinfo);
				
				plcinfo = host.getString(R.string.null_info);
				tag = 23;
				if(info.containsKey(tag))
				{
					plcinfo = (String)info.get(tag) + " " + host.getString(R.string.ms);
				}
				txtView = (TextView)layout.findViewById(R.id.textView_Maximum_V);
				txtView.setText(plcinfo);
			}
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			
			// Called after show(), once the dialog's buttons have been built.
			DialogUtils.beautifyButtons(alertDialog, host.getApplicationContext());
			break;
		
		default:
			Log.d("Delta.PLCInfoMsgMgr", "PLCInfoMsgHandler Can NOT handle this msg: " + msg.what);
			// Unknown codes only log and reach the base Handler, which does nothing.
			super.handleMessage(msg);
			break;
		}	
	}
}
