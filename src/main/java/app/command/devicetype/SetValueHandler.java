/*
 * Turns status codes posted to this Handler for one register write into feedback on the current
 * MonitorActivity host, which comes from MessengerHolder. Codes 0 to 4 and 31 build an error text
 * and send it to the host's showNetError with the WRITE action type. Codes 27 to 29, and 30 in
 * some cases, show a toast that names the device from AppSettings. Codes 12, 13 and 18 are
 * ignored, and any other code is logged and passed to the base Handler.
 */
package app.command.devicetype;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import common.util.TextUtil;
import app.command.ConnectionManager;
import app.device.AppState;
import app.device.RegisterUtils;
import app.history.MonitorActivity;
import app.monitor.setting.ActionDialog;
import app.settings.AppSettings;

import com.renbevik.smartviewer.R;

/**
 * Shows the outcome of a write for one register id. Every message is dropped unless a host
 * activity exists and the id is still registered.
 */
@SuppressLint("HandlerLeak")
public class SetValueHandler extends Handler {
    /**
     * Checked on every message through RegisterUtils.findRegisterIndex, where a negative index
     * means the register is gone and the message is only logged.
     */
    public int registerId;

    @Override
    public void handleMessage(Message msg) {
        // Fixed to WRITE and added to every error text through its string form, after the base
        // string and before ", " and the code.
        ActionDialog.ActionType actionType = ActionDialog.ActionType.WRITE;
        String message;
        Resources resources;
        StringBuilder stringBuilder;
        StringBuilder exceptionBuilder;
        StringBuilder statusBuilder;
        Log.d("Acme.SetValueMsgMgr", TextUtil.newBuilder("SetValueMsgMgr msg: ").append(msg.what).toString());
        // The host is looked up again on each message rather than cached, so a host that has gone
        // away shows up here as null.
        MonitorActivity activity = MessengerHolder.getInstance(null).host;
        if (activity == null) {
            Log.e("Acme.SetValueMsgMgr", "SetValueMsgMgr.handleMessage host: null");
        } else if (RegisterUtils.findRegisterIndex(registerId) >= 0) {
            // Turns the progress indicator off before any branch runs, including the silently
            // ignored codes and the codes handed to the base handler.
            activity.setProgressIcon(false, R.string.progress_connect);
            resources = activity.getResources();
            switch (msg.what) {
                // Codes 0 and 1 share the timeout text, which depends on the link type. For
                // example, code 1 on device type 33 gives the Bluetooth timeout string, then the
                // action type, ", " and 1.
                case 0:
                case 1:
                    Log.d("Acme.SetValueMsgMgr", TextUtil.newBuilder("SetValueMsgMgr timeout: ").append(msg.what).toString());
                    // Device types 33 and 44 are Bluetooth links
                    short deviceType = ConnectionManager.getInstance().deviceType;
                    if (deviceType == 33 || deviceType == 44) {
                        message = resources.getString(R.string.bluetooth_timeout_msg);
                    } else {
                        message = resources.getString(R.string.wifi_timeout_msg);
                    }
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(message);
                    stringBuilder.append(actionType);
                    stringBuilder.append(", ");
                    stringBuilder.append(msg.what);
                    message = stringBuilder.toString();
                    break;
                // Codes 2 and 3 also add msg.obj after the literal ", 0x" in its plain string
                // form, so a null obj prints as "null".
                case 2:
                case 3:
                    Log.d("Acme.SetValueMsgMgr", TextUtil.newBuilder("SetValueMsgMgr exception: ").append(msg.what).toString());
                    exceptionBuilder = new StringBuilder();
                    exceptionBuilder.append(resources.getString(R.string.net_exception_msg));
                    exceptionBuilder.append(actionType);
                    exceptionBuilder.append(", ");
                    exceptionBuilder.append(msg.what);
                    exceptionBuilder.append(", 0x");
                    exceptionBuilder.append(msg.obj);
                    message = exceptionBuilder.toString();
                    break;
                // Code 4 builds the same network exception text as codes 2 and 3 but leaves out
                // msg.obj.
                case 4:
                    Log.d("Acme.SetValueMsgMgr", "SetValueMsgMgr CODE_BUG");
                    exceptionBuilder = new StringBuilder();
                    exceptionBuilder.append(resources.getString(R.string.net_exception_msg));
                    exceptionBuilder.append(actionType);
                    exceptionBuilder.append(", ");
                    exceptionBuilder.append(msg.what);
                    message = exceptionBuilder.toString();
                    break;
                default:
                    String statusText;
                    // Any code above 4, and any negative code, lands in this inner switch. Each
                    // case either returns early or, for 31 only, breaks out to the shared
                    // showNetError call.
                    switch (msg.what) {
                        // Codes 12, 13 and 18 end handling with nothing shown beyond the cleared
                        // progress icon.
                        case 12:
                            return;
                        case 13:
                            return;
                        case 18:
                            return;
                        // Codes 27 to 29 each toast the device name, a space and a
                        // connection-state string, then return without reaching showNetError.
                        case 27:
                            statusBuilder = new StringBuilder();
                            statusBuilder.append(AppSettings.getInstance().getDeviceName());
                            statusBuilder.append(" ");
                            statusText = resources.getString(R.string.le_device_connecting);
                            statusBuilder.append(statusText);
                            activity.showToast(statusBuilder.toString());
                            return;
                        case 28:
                            statusBuilder = new StringBuilder();
                            statusBuilder.append(AppSettings.getInstance().getDeviceName());
                            statusBuilder.append(" ");
                            statusText = resources.getString(R.string.le_device_connected);
                            statusBuilder.append(statusText);
                            activity.showToast(statusBuilder.toString());
                            return;
                        case 29:
                            statusBuilder = new StringBuilder();
                            statusBuilder.append(AppSettings.getInstance().getDeviceName());
                            statusBuilder.append(" ");
                            statusText = resources.getString(R.string.le_device_disconnecting);
                            statusBuilder.append(statusText);
                            activity.showToast(statusBuilder.toString());
                            return;
                        case 30:
                            message = AppSettings.getInstance().getDeviceName() + " " + resources.getString(R.string.le_device_disconnected);
                            // Code 30 shows a toast only while AppState.disconnectPending is set,
                            // and it clears the flag first, so one pending disconnect gives at
                            // most one toast. When the flag is unset, the text is built but never
                            // shown.
                            if (AppState.disconnectPending) {
                                AppState.disconnectPending = false;
                                activity.showToast(message);
                                return;
                            }
                            return;
                        case 31:
                            // Code 31 puts the device name after the no-response text, the reverse
                            // of the order used for 27 to 30.
                            message = resources.getString(R.string.le_device_no_response) + " " + AppSettings.getInstance().getDeviceName();
                            break;
                        default:
                            // Unknown codes are logged with their value and then given to
                            // Handler's default handleMessage.
                            TextUtil.logWithCode(TextUtil.newBuilder("SetValueMsgMgr Can NOT handle this msg: "), msg.what, "Acme.SetValueMsgMgr");
                            super.handleMessage(msg);
                            return;
                    }
            }
            // Reached only from codes 0 to 4 and 31, each time with false as the second argument.
            activity.showNetError(message, false, actionType);
        } else {
            Log.e("Acme.SetValueMsgMgr", TextUtil.newBuilder("SetValueMsgMgr.handleMessage ").append(registerId).append(" has been deleted!").toString());
        }
    }

    /**
     * The id is kept in a public field, so reassigning it changes which register later messages
     * are checked against.
     */
    public SetValueHandler(int registerId) {
        this.registerId = registerId;
    }
}
