/*
 * A click listener that marks saving as cancelled by the user before calling onBackPressed, so the
 * flag is already set when the back handling runs.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.renbevik.userinterface.MainSettings.SettingsActivity;

public class SettingsDiscardListener implements DialogInterface.OnClickListener {
	public final SettingsActivity activity;
	public SettingsDiscardListener(SettingsActivity activity) {
        this.activity = activity;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.userCancelledSaving = true;
		activity.onBackPressed();
	}
	
}
