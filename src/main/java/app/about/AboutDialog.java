/*
 * Builds and shows an about box over a given activity with the app's version name, a release line
 * and a clickable web-address field. It picks a portrait or landscape layout from the current
 * orientation. showDialog must run first: it keeps the activity and the created dialog in fields
 * that isDialogShowing reads and that dismissDialog closes and then clears. In landscape the
 * window is widened to nine tenths of the screen after it is shown.
 */
package app.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.device.DialogUtils;

import com.renbevik.smartviewer.R;

@SuppressLint("NewApi")
public class AboutDialog {
	public String		tag = "Acme.AboutDialog";
	/**
	 * Set by showDialog and cleared on dismiss, so the activity is not held after the dialog is
	 * gone.
	 */
	public Activity	myActivity = null;
	public AlertDialog 		dialog = null;
	
	/**
	 * Closes the dialog and drops both references. A second call, or a call before showDialog,
	 * only logs an error.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			myActivity = null;
			dialog = null;
			Log.d(tag, "dialog dismiss.");
		} else
			Log.e(tag, "No dialog, want to dismiss.");
	}
	
	/**
	 * Reports false before showDialog and after dismissDialog, since both leave the field null.
	 */
	public boolean isDialogShowing() {
		if (dialog == null)
			return false;
		else {
			return dialog.isShowing();
		}
	}
	
	public void showDialog(Activity mActivity) {
		myActivity = mActivity;

		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		
		// A null listener still closes the dialog, because AlertDialog dismisses on a button press
		// by default.
		builder.setPositiveButton(R.string.ok, null);
		
		LayoutInflater inflater = (LayoutInflater) myActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		
		/* Current Orientation Portrait */
		View Dialog_Main = null;
		// Each orientation has its own layout file and root id. The root passed to inflate only
		// supplies layout parameters because attachToRoot is false.
		if (myActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		    Dialog_Main = inflater.inflate(R.layout.dialog_about,
		    		(ViewGroup) myActivity.findViewById(R.id.dialog_about_main), false);
		/* Current Orientation Landscape */
		else if (myActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			Dialog_Main = inflater.inflate(R.layout.dialog_about_land,
		       		(ViewGroup) myActivity.findViewById(R.id.dialog_about_land_main), false);
		// Set View
		builder.setView(Dialog_Main);
		
		TextView textView_Version = (TextView) Dialog_Main.findViewById(R.id.textView_Version);
        String versionString1 = myActivity.getString(R.string.version_about);
        String versionString2 = myActivity.getString(R.string.version_v);
		try {
			PackageManager manager = myActivity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
			    myActivity.getPackageName(), 0);
			// Joins the two strings with one space and appends the version name directly, so
			// strings A and B with version 1.2 give "A B1.2". If the package lookup fails, the
			// view keeps its layout text.
			textView_Version.setText(versionString1 + ' ' +  versionString2 +
				info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        TextView textView_Date = (TextView) Dialog_Main.findViewById(R.id.textView_Date);
        textView_Date.setText("2020/03/18 "+myActivity.getString(R.string.released));
        
        TextView textView_WebAddr = (TextView) Dialog_Main.findViewById(R.id.textView_WebAddr);
        // Makes links in this view's text open when tapped.
        textView_WebAddr.setMovementMethod(LinkMovementMethod.getInstance());
        
        dialog = builder.create();								
        dialog.show();
        
        // Runs after show() because AlertDialog creates its buttons only when it is shown.
        DialogUtils.beautifyButtons(
        	dialog,
        	myActivity.getApplicationContext() );
        
        // Specify dialog width in landscape mode
        if (myActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        	// Starts from the window's current attributes so only the width changes. This must
        	// follow show() so the window already exists with its final attributes.
        	lp.copyFrom(dialog.getWindow().getAttributes());
			DisplayMetrics metrics = new DisplayMetrics();
			myActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Ninety percent of the display width in pixels, so a 2000-pixel-wide display gives
			// 1800. The height stays as copied.
			lp.width = (int) (0.9 * metrics.widthPixels);
            Log.d(tag, "H::" + String.valueOf(lp.height));
            Log.d(tag, "W::" + String.valueOf(lp.width));
            dialog.getWindow().setAttributes(lp);
        }
	}
}
