/*
 * Checks how the first screen chooses between the guide and the graph, decided by the HasLaunch
 * preference. With the flag absent, the guide stays open and its bar opens the settings. With the
 * flag set, the screen goes straight to MonitorGraphActivity and finishes.
 */
package com.renbevik.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.MainSettings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class GuildActivityTest {
    private SharedPreferences prefs;

    @Before
    public void cleanStart() {
        // Drops the static AppSettings instance and clears the preference file, so each test
        // starts like a fresh install with no HasLaunch flag.
        AppSettings.instance = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    @Test
    public void firstLaunchShowsTheGuideAndItsBarOpensSettings() {
        GuildActivity guide = Robolectric.buildActivity(GuildActivity.class).setup().get();
        assertFalse(guide.isFinishing());
        // performClick returns true only when a click listener ran, so this also proves the bar
        // has one.
        assertTrue(guide.findViewById(R.id.ProgressBar01).performClick());
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("id", 0));
        // Opening the settings from the guide also stores launchSettingFromImage as true.
        assertTrue(prefs.getBoolean("launchSettingFromImage", false));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToTheGraph() {
        prefs.edit().putBoolean("HasLaunch", true).commit();
        GuildActivity guide = Robolectric.buildActivity(GuildActivity.class).setup().get();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MonitorGraphActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
