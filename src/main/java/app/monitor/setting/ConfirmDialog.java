/*
 * Asks for confirmation and, on the positive button, opens the settings screen through
 * ActivityLauncher with the stored MonitorActivity and the screen argument 5. The negative button
 * cancels the dialog, which reaches ConfirmCancelListener and turns the connect icon off. The
 * dismiss listener clears the dialog and activity references, so monitor has to be set again
 * before the instance is reused.
 */
package app.monitor.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.device.ActivityLauncher;
import app.history.MonitorActivity;

/**
 * Show confirmation dialog.
 *
 */
public class ConfirmDialog
{
    /**
     * Listener for button click on confirmation dialog.
     *
     */
    public class ConfirmClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
                ActivityLauncher.launchSettings(monitor, 5);
            else if (which == DialogInterface.BUTTON_NEGATIVE)
                dialog.cancel();
        }
    }

    /**
     * Listener for dialog cancellation.
     *
     */
    public class ConfirmCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            monitor.setConnectIcon(false);
        }
    }

    /**
     * Listener for dialog disposal.
     *
     */
    public class ConfirmDismissListener implements DialogInterface.OnDismissListener
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            ConfirmDialog.this.dialog = null;
            monitor = null;
        }
    }



    /** dialog instance **/
    public AlertDialog dialog = null;
    /** activity calling this interface **/
    public MonitorActivity monitor = null;
}
