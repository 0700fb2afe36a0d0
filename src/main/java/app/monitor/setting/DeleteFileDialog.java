/*
 * Confirms deletion of one saved file and, on the positive button, deletes it from the named
 * folder under the activity's app-specific external files directory. On success the activity's
 * selected entry is removed. An unwritable file, a failed delete or a SecurityException each
 * dismiss this dialog and show a failure message instead. The caller sets activity, fileName and
 * folderName before showing; dismissal clears activity and fileName but keeps folderName.
 */
package app.monitor.setting;

import android.content.DialogInterface;
import android.util.Log;

import com.renbevik.smartviewer.R;

import java.io.File;

import app.device.DialogUtils;
import app.history.SavedFileListActivity;

/**
 * Dialog for deleting a file.
 *
 */
public class DeleteFileDialog
{
    /**
     * Listener for OK/Cancel button.
     *
     */
    public class DeleteClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Log.d("Delta.DeleteFile", "DeleteFile.onClick which: " + which);
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                Log.d("Delta.DeleteFile", "DeleteFile.onClick Delete " + fileName);
                // The parent path is the external files directory, a separator and folderName,
                // with fileName as the child, so folderName History and fileName run1.xml give
                // <files dir>/History/run1.xml.
                File file = new File(activity.getExternalFilesDir(null).getPath() + File.separator + folderName, fileName);
                // An unwritable file is reported without attempting deletion, and its entry stays
                // in the list.
                if (!file.canWrite())
                {
                    Log.e("Delta.DeleteFile", "DeleteFile.onClick " + fileName + ": can NOT write!");
                    dialog.dismiss();
                    DialogUtils.showMessageRes(activity, R.string.history_del_failed);
                    return;
                }

                try
                {
                    // delete() reports failure by returning false rather than throwing, so the
                    // list entry is removed only on a true result.
                    if (file.delete())
                        activity.removeSelected();
                    else
                    {
                        Log.e("Delta.DeleteFile", "DeleteFile.onClick " + fileName + ": delete FAILED!");
                        dialog.dismiss();
                        DialogUtils.showMessageRes(activity, R.string.history_del_failed);
                    }
                }
                catch (SecurityException e)
                {
                    Log.e("Delta.DeleteFile", "DeleteFile.onClick " + fileName + ": SecurityException!");
                    e.printStackTrace();
                    dialog.dismiss();
                    // The appended (4) is what tells this failure apart from the other two, which
                    // show the bare message.
                    String msg = activity.getResources().getString(R.string.history_del_failed) + " (4)";
                    DialogUtils.showMessageText(activity, msg);
                }
            }
            else if (which == DialogInterface.BUTTON_NEGATIVE)
                dialog.dismiss();
        }
    }


    /**
     * Listener for dialog disposal.
     *
     */
    public class DeleteDismissListener implements DialogInterface.OnDismissListener
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            Log.d("Delta.DeleteFile", "DeleteFile.DismissListener.onDismiss");
            activity = null;
            fileName = null;
        }
    }


    /** activity calling this interface **/
    public SavedFileListActivity activity = null;

    /** name of file to be deleted **/
    public String fileName = null;
    /** folder where file located **/
    public String folderName = null;
}
