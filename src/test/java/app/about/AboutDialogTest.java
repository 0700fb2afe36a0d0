/*
 * Opens AboutDialog on a bare Robolectric activity and checks that it reports itself showing. It
 * then reads the version and date text views through its dialog field. Finally it checks that it
 * reports itself closed after dismissDialog.
 */
package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.renbevik.smartviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    @Test
    public void aboutShowsTheVersionAndReleaseDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AboutDialog about = new AboutDialog();
        about.showDialog(activity);
        assertTrue(about.isDialogShowing());
        TextView version = about.dialog.findViewById(R.id.textView_Version);
        assertEquals("Version V1.00.04", version.getText().toString());
        TextView date = about.dialog.findViewById(R.id.textView_Date);
        // Only the start of the date text is compared, so text that follows it may vary.
        assertTrue(date.getText().toString().startsWith("2020/03/18"));
        about.dismissDialog();
        assertTrue(!about.isDialogShowing());
    }
}
