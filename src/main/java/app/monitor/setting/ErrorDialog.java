package app.monitor.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renbevik.smartviewer.R;

import app.device.DialogUtils;

/**
 * Error message dialog.
 *
 */
public class ErrorDialog
{
    /**
     * Listener for OK button click.
     *
     */
    public class OkClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Closing triggers the dismiss listener, which drops the activity reference.
            dialog.dismiss();
        }
    }

    /**
     * Listener for dialog disposal.
     *
     */
    public class ErrorDismissListener implements DialogInterface.OnDismissListener
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Drops the activity reference once the dialog closes.
            activity = null;
        }
    }


    /**
     * Display error message, by ID.
     *
     * @param a activity calling this dialog
     * @param errorTitleId ID of dialog title
     * @param errorMsgId ID of error message
     */
    public void showError(Activity a, int errorTitleId, int errorMsgId)
    {
        // Resolves the message ID to text and then shares the text path.
        String msg = a.getResources().getString(errorMsgId);
        showMessage(a, errorTitleId, msg);
    }

    /**
     * Display message.
     *
     * @param a activity calling this dialog
     * @param errorTitleId ID of dialog title
     * @param errorMsg error message
     */
    public void showMessage(Activity a, int errorTitleId, String errorMsg)
    {
        activity = a;

        // A title ID of zero or below falls back to the generic error title. Pass 0 for the
        // default.
        if (errorTitleId <= 0)
            errorTitleId = R.string.error_title;
        AlertDialog.Builder builder = DialogUtils.createDialogBuilderWithMessageText(activity, errorTitleId, errorMsg);
        builder.setPositiveButton(R.string.ok, new OkClickListener());

        // The dialog is local and not stored, so only its buttons or the user can close it.
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new ErrorDismissListener());
        dialog.show();

        // Called after show(), because the buttons exist only then.
        DialogUtils.beautifyButtons(dialog, activity);
    }



    /** activity calling this dialog **/
    public Activity activity = null;
}
