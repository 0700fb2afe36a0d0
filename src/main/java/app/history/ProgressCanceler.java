/*
 * Runnable that cancels the ProgressHelper's current dialog, and does nothing once the helper's
 * dialog field has been cleared.
 */
package app.history;

import android.app.ProgressDialog;

public class ProgressCanceler implements Runnable {
	public final ProgressHelper progress;
	
	public ProgressCanceler(ProgressHelper progressHelper) {
		progress = progressHelper;
	}
	
	@Override
	public void run() {
		ProgressDialog dialog = progress.dialog;
		if (dialog != null) {
			dialog.cancel();
		}
	}
}
