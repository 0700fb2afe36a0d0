/*
 * Shows a start screen that routes the user onward: on later launches onCreate hands off to the
 * monitor graph at once, while on a first launch it loads the saved preferences and waits for
 * input. A tap on the progress bar stores launchSettingFromImage as true in DeltaSmartVIEWer.pref
 * and calls ActivityLauncher.launchSettings, while a touch elsewhere stores false and calls
 * ActivityLauncher.launchMonitorGraph. Both paths write the flag before launching and then finish
 * this activity.
 */
package com.renbevik.userinterface;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import app.device.ActivityLauncher;
import app.device.AppState;
import app.settings.AppSettings;

import com.renbevik.smartviewer.R;

public class GuildActivity extends Activity {
	
	public class LaunchSettingsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.d("Delta.Guild", "ClickTrigger");
			SharedPreferences prefs = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("launchSettingFromImage", true);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so the value is already set when the next screen is launched.
			editor.apply();
			ActivityLauncher.launchSettings(GuildActivity.this, 4);
			// Finishing removes this screen from the back stack, so going back from settings does
			// not return here.
			GuildActivity.this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Delta.Guild", "GuildActivity.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guild);
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		progressBar.setOnClickListener(new LaunchSettingsClickListener());
		
		AppSettings.getInstance().context = getApplicationContext();
		// This screen stays up only on a first launch; otherwise the monitor graph is launched
		// right away, and unlike the touch paths this activity is not finished.
		if (!AppState.isFirstLaunch(this)) {
			ActivityLauncher.launchMonitorGraph(this, false);
		} else { 
			AppSettings.getInstance().loadPreferences(getApplicationContext());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_guild_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		Log.d("Delta.Guild", "GuildActivity.onTouchEvent");
		// Only ACTION_DOWN acts, and touches consumed by the clickable progress bar never reach
		// this method.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			SharedPreferences prefs = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("launchSettingFromImage", false);
			editor.apply();
	    	ActivityLauncher.launchMonitorGraph(this, false);
	    	finish();
		}
		// The switch has no break or return, so after the launch the event still goes to the
		// superclass.
		return super.onTouchEvent(event);
	}
}
