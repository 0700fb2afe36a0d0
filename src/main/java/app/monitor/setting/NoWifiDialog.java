/*
 * Tells the user there is no WiFi connection and offers the system WiFi settings. show() stores
 * the caller, builds the dialog with one click listener shared by both buttons, and registers the
 * cancel and dismiss listeners. Declining cancels the dialog, which runs NoWifiCancelListener, and
 * dismissal clears the dialog and activity references.
 */
package app.monitor.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renbevik.smartviewer.R;

import app.device.ActivityLauncher;
import app.device.DialogUtils;
import app.history.MonitorActivity;

/**
 * Ask user to configure a WiFi connection.
 *
 */
public class NoWifiDialog
{
    /**
     * Dialog disposal listener.
     *
     */
    public class NoWifiDismissListener implements DialogInterface.OnDismissListener
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            NoWifiDialog.this.dialog = null;
            activity = null;
        }
    }

    /**
     * Cancel dialog listener.
     *
     */
    public class NoWifiCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Except when topScreenId is 9, the stored activity is cast to MonitorActivity, so the
            // caller passed to show() has to be one in that case. Its connect icon is then turned
            // off and its controls disabled.
            if (MonitorActivity.topScreenId != 9)
            {
                MonitorActivity m = (MonitorActivity) activity;
                m.setConnectIcon(false);
                m.setControlsEnabled(false);
            }
        }
    }

    /**
     * Button listener.
     *
     */
    public class NoWifiClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The positive button only opens WiFi settings and does not cancel the dialog, so the
            // icon and control reset in the cancel listener does not run on this path.
            if (which == DialogInterface.BUTTON_POSITIVE)
                ActivityLauncher.launchWifiSettings(activity);
            else if (which == DialogInterface.BUTTON_NEGATIVE)
                dialog.cancel();
        }
    }


    /**
     * Show this dialog.
     *
     * @param caller  activity instance
     */
    public void show(Activity caller)
    {
        activity = caller;
        AlertDialog.Builder builder = DialogUtils.createDialogBuilderWithMessageRes(activity, R.string.no_wifi_title, R.string.no_wifi_msg);

        NoWifiClickListener clickEvent = new NoWifiClickListener();
        builder.setPositiveButton(R.string.no_wifi_ok_btn, clickEvent);
        builder.setNegativeButton(R.string.cancel, clickEvent);

        dialog = builder.create();
        dialog.setOnDismissListener(new NoWifiDismissListener());
        dialog.setOnCancelListener(new NoWifiCancelListener());
        dialog.show();

        // Button styling comes after show(), since AlertDialog creates its button views only when
        // shown.
        DialogUtils.beautifyButtons(dialog, activity.getApplicationContext());
    }



    /** dialog instance **/
    public AlertDialog dialog = null;
    /** activity calling this dialog **/
    public Activity activity = null;
}
