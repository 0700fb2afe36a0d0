package app.device;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Test
    public void firstLaunchUntilTheLaunchIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AppState.isFirstLaunch(context));
        context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit().putBoolean("HasLaunch", true).commit();
        assertFalse(AppState.isFirstLaunch(context));
    }
}
