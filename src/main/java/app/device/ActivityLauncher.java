/*
 * Static helpers that open other screens from an activity. Loading history, loading a profile and
 * opening settings use startActivityForResult with request codes 3, 8 and 1, so the caller's
 * onActivityResult must check for those numbers. The graph and list screens can either replace the
 * current activity or open on top of it. The monitor confirmation opens an alert dialog rather
 * than a new screen.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import app.history.MonitorActivity;
import app.history.MonitorConfirmDialog;
import app.monitor.setting.ErrorDialog;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.LoadHistoryActivity;
import com.renbevik.userinterface.LoadProfileActivity;
import com.renbevik.userinterface.MainSettings.SettingsActivity;
import com.renbevik.userinterface.MonitorGraphActivity;
import com.renbevik.userinterface.MonitorListActivity;

import java.io.File;

public class ActivityLauncher {
    
	/**
	 * The listeners made with dialog.new are inner objects of this MonitorConfirmDialog instance,
	 * so they see the monitor and dialog fields that are set here.
	 */
	public static void launchMonitorConfirm(final MonitorActivity activity) {
		Log.d("a", "launchMonitorCofirm");
	    
		MonitorConfirmDialog dialog = new MonitorConfirmDialog();
		Log.d("Delta.MonitorConfirm", "MonitorConfirm.show");
		
		dialog.monitor = activity;
		
		
		AlertDialog.Builder dBuilder = DialogUtils.createDialogBuilderWithMessageRes(activity, R.string.dialog_alert_title, R.string.re_monitor_confirm);
		
		// One listener handles both buttons
		MonitorConfirmDialog.MonitorClickListener clickListener = dialog.new MonitorClickListener();
		dBuilder
		.setPositiveButton(R.string.re_monitor, clickListener)
		.setNegativeButton(R.string.cancel, clickListener);
		
		dialog.dialog = dBuilder.create();
		dialog.dialog.setOnDismissListener(dialog.new MonitorDismissListener());
		dialog.dialog.show();
		
		
		// This runs after show(), because an AlertDialog's buttons exist only once it has been
		// shown.
		DialogUtils.beautifyButtons(dialog.dialog, activity.getApplicationContext());
	}
	
	/**
	 * The history ID goes in the extras under the key "id", and the result comes back with request
	 * code 3.
	 */
	public static void launchLoadHistory(final Activity activity, final int historyId) {
		Log.d("a","launchLoadHistory");
		
		Intent i = new Intent(activity, LoadHistoryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id",historyId);
		i.putExtras(bundle);
		activity.startActivityForResult(i, 3);
	}
	
	public static void launchLoadProfile(final Activity activity) {
		Log.d("a", "launchLoadProfile");
		
		// Profiles are looked for only when storage can be read. A null or empty file list shows
		// an error instead of starting LoadProfileActivity.
		if (FileUtils.isStorageReadable()) {
			Log.d("a", "IOMgr.chkStorageReadable()");
			File[] profile = FileUtils.listXmlFiles(activity,"Profile");
			
			if ((profile != null) && (profile.length > 0)) {
				Log.d("a", "profile != null && profile.length > 0");
				
				Intent i = new Intent(activity, LoadProfileActivity.class);
				activity.startActivityForResult(i, 8);
				
			} else {
				Log.w("a", "Utilities.launchLoadProfile No Profile Data");
				
				ErrorDialog errorDialog = new ErrorDialog();
				errorDialog.showError(activity, R.string.menu_import,
						R.string.no_profile);
			}
		} else {
			// Unreadable storage is split into two cases, storage that is absent and any other
			// reason, and each gets its own message.
			ErrorDialog errorDialog = new ErrorDialog();
			int     errId = 0;
			
			if (FileUtils.isStorageExist() == false) {
				Log.w("a", "Utilities.launchLoadHistory SD Card: no SD Card");
				errId = R.string.no_sdcard;
			} else {
				Log.w("a", "Utilities.launchLoadHistory SD card: oters");
				errId = R.string.history_load_error;
			}
			
			errorDialog.showError(activity, 0, errId);
		}
	}
	
	/**
	 * When inStack is false the current activity is finished first. The new screen still starts,
	 * because finish() only asks for this activity to close.
	 */
	public static void launchMonitorGraph(final Activity activity, final boolean inStack) {
		Log.d("a", "launchMonitorGraph");
		
		if (!inStack) {
			Log.d("a", "!inStack");
			activity.finish();
		}
		
		Intent i = new Intent(activity, MonitorGraphActivity.class);
		activity.startActivity(i);
	}
	
	public static void launchMonitorList(final Activity activity, final boolean inStack) {
		Log.d("a", "launchMonitorList");
		if (!inStack) {
			Log.d("a", "!inStack");
			activity.finish();
		}
		
		Intent i = new Intent(activity, MonitorListActivity.class);
		activity.startActivity(i);
	}
	
	/**
	 * context must be an Activity, or the cast throws ClassCastException. id goes in the extras
	 * under "id", and the result returns with request code 1.
	 */
	public static void launchSettings(final Context context, final int id) {
		Log.d("a", "launchSettingsActivity");
		Intent settingsAct = new Intent(context, SettingsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		settingsAct.putExtras(bundle);
		
		((Activity)context).startActivityForResult(settingsAct, 1);
	}
	
	public static void launchWifiSettings(final Activity activity) {
		Log.d("a", "launchWifiSetting");
		Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
		activity.startActivity(i);
	}
}
