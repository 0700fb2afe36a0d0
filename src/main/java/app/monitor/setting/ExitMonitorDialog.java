/*
 * Confirms leaving the monitor graph screen. The positive button opens the settings screen chosen
 * by the activity's own screenId and then finishes that activity, so it is closed rather than left
 * behind the new screen. The negative button only dismisses, and dismissal clears the stored
 * activity, which has to be set again before the instance is reused.
 */
package app.monitor.setting;

import android.content.DialogInterface;

import com.renbevik.userinterface.MonitorGraphActivity;

import app.device.ActivityLauncher;

/**
 * Dialog to notify exit monitoring.
 *
 */
public class ExitMonitorDialog
{
    /**
     * Listener for OK/Cancel button.
     *
     */
    public class ExitClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                ActivityLauncher.launchSettings(activity, activity.screenId);
                activity.finish();
            }
            else if (which == DialogInterface.BUTTON_NEGATIVE)
                dialog.dismiss();
        }
    }


    /**
     * Listener for dialog disposal.
     *
     */
    public class ExitDismissListener implements DialogInterface.OnDismissListener
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            activity = null;
        }
    }



    /** activity calling this interface **/
    public MonitorGraphActivity activity = null;
}
