/*
 * Confirms one monitoring action and, on the positive button, runs it against the attached
 * MonitorActivity, choosing the work by the ActionType given to the constructor. The caller sets
 * the public monitor and dialog fields and registers the three listeners. ActionClickListener does
 * the work. ActionDismissListener clears monitor, dialog and mode, so a dismissed instance holds
 * no activity and falls back to NOP.
 */
package app.monitor.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renbevik.smartviewer.R;

import app.command.ConnectionManager;
import app.device.ServiceChecker;
import app.history.MonitorActivity;

/**
 * Dialog asking to confirm a monitoring action.
 *
 */
public class ActionDialog
{
    /**
     * Set action with specified type.
     *
     * @param actionType type to discriminate which dialog will be shown
     */
    public ActionDialog(ActionType actionType)
    {
        mode = actionType;
    }


    /**
     * Listener for OK/cancel button click.
     *
     */
    public class ActionClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                // The dialog is cancelled before any action runs. With no attached activity,
                // because it was never set or was cleared by the dismiss listener, nothing else
                // happens.
                dialog.cancel();
                if (monitor == null)
                    return;

                // When ServiceChecker reports the service unusable, the activity is told the
                // protocol is unset and no branch of the switch runs.
                if (!ServiceChecker.isServiceUsable(monitor))
                    monitor.onProtocolUnset();
                else
                    switch (mode)
                    {
                        case MONITOR:
                            // The steps run in this order so that startMonitor(false) is reached
                            // only after the progress icon is shown, the graph is reset and the
                            // connection is requested.
                            monitor.setProgressIcon(true, R.string.progress_connect);
                            MonitorActivity.lineGraph.reset(true);
                            ConnectionManager.getInstance().createConnection((short) 1);
                            monitor.startMonitor(false);
                        break;
                        case PLC_LABEL:
                            monitor.requestPlcLabel();
                        break;
                        case DEVICE_TYPE:
                            // A device-type query requests a connection first, as MONITOR does,
                            // unlike PLC_LABEL and PLC_INFO.
                            ConnectionManager.getInstance().createConnection((short) 1);
                            monitor.queryDeviceType();
                        break;
                        case WRITE:
                        break;
                        case PLC_INFO:
                            monitor.queryPlcInfo();
                        break;
                        case DOWNLOAD:
                        break;
                        case NOP:
                        default:
                    }
            }
            else if (which == DialogInterface.BUTTON_NEGATIVE)
            {
                // Declining turns the connect icon off on the activity, when one is attached.
                dialog.cancel();
                if (monitor != null)
                    monitor.setConnectIcon(false);
            }
        }
    }


    /**
     * Listener for dialog cancellation.
     *
     */
    public class ActionCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            switch (mode)
            {
                case MONITOR:
                case PLC_LABEL:
                case DEVICE_TYPE:
                case WRITE:
                case PLC_INFO:
                break;
                case DOWNLOAD:
                break;
                case NOP:
                default:
            }
        }
    }


    /**
     * Listener for dialog disposal.
     *
     */
    public class ActionDismissListener implements DialogInterface.OnDismissListener
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // With monitor null and mode back at NOP, a later click on this instance does nothing
            // until both are set again.
            monitor = null;
            ActionDialog.this.dialog = null;
            mode = ActionType.NOP;
        }
    }


    /** type to discriminate which dialog will be shown **/
    public enum ActionType { NOP, MONITOR, PLC_LABEL, DEVICE_TYPE, WRITE, PLC_INFO, DOWNLOAD }


    //================================================================================//
    public final String tag = ActionDialog.class.getSimpleName();

    /** activity calling this dialog **/
    public MonitorActivity monitor = null;
    /** dialog instance **/
    public AlertDialog dialog = null;
    /** action type of current dialog **/
    public ActionType mode = ActionType.NOP;
}
