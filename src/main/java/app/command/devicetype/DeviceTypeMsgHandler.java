/*
 * Turns status messages from the connection layer into UI feedback on the MonitorActivity held by
 * MessengerHolder. Each message is keyed by what: error codes mark the connection as Error through
 * turnOffHost and show an error text from a string resource, and connection-progress codes show a
 * toast with the device name. Code 19 dispatches on arg1, either accepting the device type or
 * opening a dialog that leads to settings. Nothing is done when no host is registered, and unknown
 * codes are passed on to the base Handler.
 */
package app.command.devicetype;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.command.ConnectionManager;

import app.device.AppState;
import app.device.DialogUtils;

import app.model.ConnectionState;

import app.history.MonitorActivity;
import app.monitor.setting.ActionDialog;
import app.monitor.setting.ConfirmDialog;

import app.settings.AppSettings;

import com.renbevik.smartviewer.R;

@SuppressLint("HandlerLeak")
public class DeviceTypeMsgHandler extends Handler {
    public final String tag = DeviceTypeMsgHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {
        String message;
        // Always DEVICE_TYPE here; it is appended to the error texts and passed to showNetError.
        ActionDialog.ActionType actionType = ActionDialog.ActionType.DEVICE_TYPE;// 當前進行的動作種類
        Log.d(tag, "DeviceTypeMsgMgr msg: " + msg.what);

        // The host is looked up on every message rather than kept in a field, so a host registered
        // or cleared later is seen.
        MessengerHolder messengerHolder = MessengerHolder.getInstance(null);
        MonitorActivity host = messengerHolder.host;
        if (host == null) {
            Log.e(tag, "DeviceTypeMsgMgr.handleMessage host: null");
            return;
        }
        // The progress icon is hidden for every message before the code is inspected, unknown
        // codes included.
        host.setProgressIcon(false, R.string.progress_connect);// 隱藏loading
        Resources resources = host.getResources();// 取得字串資源

        switch (msg.what) {
            case 0:
            case 1:
                turnOffHost();// turn off Connecting visibility or auto scan
                // The timeout text depends on the connection's device type: 33 or 44 picks the
                // Bluetooth resource, and any other value picks the network one.
                short deviceType = ConnectionManager.getInstance().deviceType;
                boolean isBluetooth = (deviceType == 33 || deviceType == 44);
                message = resources.getString(
                                isBluetooth ?
                                R.string.bluetooth_timeout_msg :// Time-out (Bluetooth)
                                R.string.wifi_timeout_msg) +// Time-out (Network)
                            actionType + ", " + msg.what;
                host.showNetError(message, true, actionType);// 顯示逾時訊息
                break;
            case 2:
            case 3:
                turnOffHost();
                // For codes 2 and 3, the message object is appended after "0x" in its string form.
                message = resources.getString(R.string.net_exception_msg) + actionType + ", " + msg.what + ", 0x"
                        + msg.obj;
                host.showNetError(message, false, actionType);// 顯示例外訊息
                break;
            case 4:
                turnOffHost();
                message = resources.getString(R.string.net_exception_msg) + actionType + ", " + msg.what;
                host.showNetError(message, false, actionType);// 顯示例外訊息
                break;
            case 5:
                turnOffHost();
                message = resources.getString(R.string.waiting_timeout_message) + " " + actionType + ", " + msg.what;
                host.showNetError(message, false, actionType);
                turnOffHost();
                break;
            case 32:
                turnOffHost();
                message = resources.getString(R.string.adapter_not_le);
                host.showNetError(message, false, actionType);
                break;
            case 26:
                turnOffHost();
                break;
            case 28:
                message = AppSettings.getInstance().getDeviceName() + " " +
                          resources.getString(R.string.le_device_connected);
                host.showToast(message);
                break;
            case 27:
                message = AppSettings.getInstance().getDeviceName() + " " +
                          resources.getString(R.string.le_device_connecting);
                host.showToast(message);
                break;
            case 30:
                message = AppSettings.getInstance().getDeviceName() + " " +
                          resources.getString(R.string.le_device_disconnected);
                host.showToast(message);
                // A set ignoreNextDisconnect lets one disconnect pass without changing the state,
                // and clearing the flag means the next disconnect is handled normally.
                if (!AppState.ignoreNextDisconnect) {
                    turnOffHost();
                } else {
                    AppState.ignoreNextDisconnect = false;
                }
                break;
            case 29:
                message = AppSettings.getInstance().getDeviceName() + " " +
                          resources.getString(R.string.le_device_disconnecting);
                host.showToast(message);
                break;
            case 31:
                turnOffHost();
                message =
                    resources.getString(R.string.le_device_no_response) + " " +
                    AppSettings.getInstance().getDeviceName();
                host.showNetError(message, false, actionType);
                break;
            case 19:
                // the result of the device type check is in arg1
                switch (msg.arg1) {
                    case 19002:
                        Log.d(host.tag, "Monitor.correctDeviceType");
                        host.correctDeviceType();
                        break;
                    // A wrong type sets Error and shows a confirm dialog whose settings and cancel
                    // buttons share one listener; styling is applied after show because an
                    // AlertDialog's buttons are created when it is shown.
                    case 19003: {
                        Log.d(host.tag, "Monitor.wrongDeviceType");
                        host.setStatus(ConnectionState.Error);
                        ConfirmDialog confirmDialog = new ConfirmDialog();
                        confirmDialog.monitor = host;
                        AlertDialog.Builder builder = DialogUtils.createDialogBuilderWithMessageRes(
                                host, R.string.device_type_title, R.string.device_type_msg);
                        ConfirmDialog.ConfirmClickListener clickListener = confirmDialog.new ConfirmClickListener();
                        builder.setPositiveButton(R.string.menu_setting, clickListener);
                        builder.setNegativeButton(R.string.cancel, clickListener);
                        confirmDialog.dialog = builder.create();
                        confirmDialog.dialog.setOnDismissListener(confirmDialog.new ConfirmDismissListener());
                        confirmDialog.dialog.setOnCancelListener(confirmDialog.new ConfirmCancelListener());
                        confirmDialog.dialog.show();
                        DialogUtils.beautifyButtons(confirmDialog.dialog, confirmDialog.monitor.getApplicationContext());
                        break;
                    }
                    case 19001:
                        Log.e(tag, "DeviceTypeMsgMgr Not PLC");
                        break;
                    default:
                        break;
                }
                break;
            // MTU Too Low
            case 150:
                Log.d(tag, "MTU Too Low");
                turnOffHost();
                message = resources.getString(R.string.mtu_too_low);
                host.showNetError(message, false, actionType);
                break;

            default:
                Log.e(tag, "DeviceTypeMsgMgr Can NOT handle this msg: " + msg.what);
                // Codes not listed are logged and handed to the base Handler.
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Used by most error branches of handleMessage; it looks up the host again and does nothing
     * when none is registered.
     */
    public final void turnOffHost() {
        MessengerHolder messengerHolder = MessengerHolder.getInstance(null);
        MonitorActivity host = messengerHolder.host;
        if (host == null) {
            Log.e(tag, "DeviceTypeMsgMgr.turnOff host: null");
            return;
        }

        host.setStatus(ConnectionState.Error);// 改變連線狀態區欄位資訊為錯誤
        host.setConnectIcon(false);// 關閉Host連線中底線
    }
}
