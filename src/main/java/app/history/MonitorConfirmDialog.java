/*
 * Holds a confirmation AlertDialog and the MonitorActivity it acts on. The inner click listener
 * calls reMonitor on a positive answer and dismisses on a negative one, while the dismiss listener
 * clears both fields, so monitor must be set before the positive button is pressed.
 */
package app.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class MonitorConfirmDialog {

	private static final String TAG = "Delta.MonitorConfirm";
	
	public class MonitorClickListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which){
            Log.d(TAG, "MonitorConfirm.myClickListener.onClick which: " + which);
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				    monitor.reMonitor();

					break;
				
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();

					break;

				default:
					break;
			}
		}
	}

	public class MonitorDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface d) {
	        Log.d(TAG, "MonitorConfirm.myDismissListener.onDismiss");

			dialog = null;
		    monitor = null;
		}
	}
	
	public AlertDialog dialog = null;
	public MonitorActivity monitor = null;
}
