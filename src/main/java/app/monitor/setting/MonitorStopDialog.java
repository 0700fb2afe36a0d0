/*
 * Confirms stopping monitoring. Only the positive button acts, opening the monitor list through
 * ActivityLauncher with the stored graph activity and a true flag. Dismissal clears the activity
 * reference, so it has to be set again before the instance is reused.
 */
package app.monitor.setting;

import android.content.DialogInterface;

import com.renbevik.userinterface.MonitorGraphActivity;

import app.device.ActivityLauncher;

/**
 * Dialog to stop monitoring.
 *
 */
public class MonitorStopDialog
{
    /**
     * Listener for button/dialog event.
     *
     */
    public class StopClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
                ActivityLauncher.launchMonitorList(activity, true);
        }
    }

    /**
     * Listener for dialog disposal.
     *
     */
    public class StopDismissListener implements DialogInterface.OnDismissListener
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
