/*
 * A click listener that dismisses the dialog whose button was pressed, whichever button it was.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.renbevik.userinterface.MainSettings.SettingsActivity;

public class DismissDialogListener implements DialogInterface.OnClickListener {
	public DismissDialogListener(SettingsActivity activity) {
        
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
