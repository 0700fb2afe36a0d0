/*
 * Tracks a ProgressDialog and its Activity. close dismisses the dialog only while it is showing,
 * and the dismiss listener, once attached, resets both fields to null.
 */
package app.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

public class ProgressHelper {

	private static final String TAG = "Delta.Progress";

	public class ProgressDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
            Log.d(TAG, "Progress.DismissListener.onDismiss");
            // Qualified with ProgressHelper.this because the parameter named dialog shadows the
            // field.
            ProgressHelper.this.dialog = null;
            activity = null;
		}
	}
	
	public ProgressDialog dialog = null;
	public Activity activity = null;
	public int messageId = 0;
	
	public void close() {
        Log.d(TAG, "Progress.close");

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
	}
}
