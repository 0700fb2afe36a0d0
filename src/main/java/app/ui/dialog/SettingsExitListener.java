/*
 * A click listener that calls SettingsActivity.saveProtocol for the activity and then
 * onBackPressed, so saving is requested before back navigation begins.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.renbevik.userinterface.MainSettings.SettingsActivity;

public class SettingsExitListener implements DialogInterface.OnClickListener {
	public final SettingsActivity activity;
	
	public SettingsExitListener(final SettingsActivity activity) {
        this.activity = activity;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SettingsActivity.saveProtocol(activity);
		activity.onBackPressed();
	}
	
}
