/*
 * Exercises the history and profile files kept under History and Profile in the app's external
 * files directory: the list screens, deleting by long press, and exporting and importing a profile
 * through MonitorListActivity. Each test writes its own XML files and builds the activity under
 * test. It then checks the files on disk, the preferences, and the screens' fileNames and
 * profileDescriptions lists. setUp resets the preferences to port 502 with one tag at register
 * 0x10 labelled level, which is what an exported profile is expected to contain.
 */
package com.renbevik.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.renbevik.smartviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.command.ConnectionManager;

/** History and profile files: the lists, deleting, export and import. */
@RunWith(RobolectricTestRunner.class)
public class MonitorFilesTest {
    private SharedPreferences prefs;
    private File files;

    @Before
    public void setUp() {
        MonitorTestSupport.wifi(false);
        prefs = MonitorTestSupport.reset(502);
        MonitorTestSupport.putTag(prefs, 0, 0x10, "level");
        prefs.edit().putInt("idxGraphicalReg", 0).commit();
        files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /**
     * Writes the text as UTF-8 under the external files directory, creating History or Profile
     * first. It returns the file so a test can delete or check it.
     */
    private File write(String path, String text) throws Exception {
        File f = new File(files, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Builds a profile with one Network, Device and Update_Interval setting, followed by `tags`
     * Register_Tag elements. Their Address1 runs 0, 1, 2 and their labels run t0, t1, t2. With
     * tags = 11, the file holds one tag more than an import keeps.
     */
    private static String profile(String ip, int tags) {
        StringBuilder xml = new StringBuilder("<SmartViewer APVersion=\"1.00.04\"><Monitor_Setting>"
                + "<Network IP=\"" + ip + "\" Port=\"503\" SlaveID=\"3\"/><Device Serial=\"4\" Sub_Serial=\"0\" Type=\"40101\"/>"
                + "<Update_Interval Interval=\"1\"/></Monitor_Setting>");
        for (int i = 0; i < tags; i++) {
            xml.append("<Register_Tag Data_Class=\"1\" Register_Type=\"2\" Modbus_Register_Type=\"1\" Address1=\"")
                    .append(i).append("\" Address2=\"0\" Data_Type=\"2\" Label=\"t").append(i).append("\"/>");
        }
        return xml.append("</SmartViewer>").toString();
    }

    @Test
    public void noHistoryShowsTheEmptyMessage() {
        MonitorGraphActivity a = Robolectric.buildActivity(MonitorGraphActivity.class).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_load));
        assertEquals(a.getString(R.string.no_history), message(MonitorGraphActivityTest.latestDialog()));
        // With nothing to load, the monitor must not switch into the LoadHistory state.
        assertFalse(ConnectionManager.getInstance().connectionState == app.model.ConnectionState.LoadHistory);
    }

    @Test
    public void aVanishedHistoryFileIsReportedAndRemoved() throws Exception {
        write("History/a.xml", "<SmartViewer/>");
        File b = write("History/b.xml", "<SmartViewer/>");
        LoadHistoryActivity list = Robolectric.buildActivity(LoadHistoryActivity.class).setup().get();
        // The index is taken while b still exists, since the list was built from the directory at
        // setup.
        int index = list.fileNames.indexOf("b");
        assertTrue(b.delete());
        list.getListView().performItemClick(null, index, 0);
        assertEquals(list.getString(R.string.file_not_exist), message(MonitorGraphActivityTest.latestDialog()));
        // The missing entry is dropped from the list, and the screen stays open for another
        // choice.
        assertEquals(Arrays.asList("a"), list.fileNames);
        assertFalse(list.isFinishing());
    }

    @Test
    public void historyFilesAndProfilesAreDeletedByLongPress() throws Exception {
        File h = write("History/h.xml", "<SmartViewer/>");
        LoadHistoryActivity history = Robolectric.buildActivity(LoadHistoryActivity.class).setup().get();
        history.getListView().getOnItemLongClickListener().onItemLongClick(history.getListView(),
                history.getListView().getChildAt(0), 0, 0);
        AlertDialog d = MonitorGraphActivityTest.latestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Called only to idle the looper, so the delete runs and the list refreshes.
        MonitorGraphActivityTest.latestDialog();
        assertFalse(h.exists());
        // With the last file gone, the adapter shows the no_history text as its single row.
        assertEquals(history.getString(R.string.no_history), history.getListAdapter().getItem(0));

        File p1 = write("Profile/p1.xml", profile("127.0.0.1", 1));
        write("Profile/p2.xml", profile("127.0.0.2", 1));
        LoadProfileActivity profiles = Robolectric.buildActivity(LoadProfileActivity.class).setup().get();
        // Looked up by name, since the test assumes no order for the directory listing.
        int index = profiles.fileNames.indexOf("p1");
        profiles.getListView().getOnItemLongClickListener().onItemLongClick(profiles.getListView(),
                profiles.getListView().getChildAt(index), index, 0);
        MonitorGraphActivityTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MonitorGraphActivityTest.latestDialog();
        assertFalse(p1.exists());
        assertEquals(1, profiles.getListAdapter().getCount());
        assertEquals(Arrays.asList("p2"), profiles.fileNames);
    }

    @Test
    public void profileIsExportedFromTheListScreen() throws Exception {
        prefs.edit().putString("ip", "127.0.0.9").commit();
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_export));
        AlertDialog d = MonitorGraphActivityTest.latestDialog();
        ((EditText) d.findViewById(R.id.save_name_input)).setText("mine");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String xml = new String(Files.readAllBytes(new File(files, "Profile/mine.xml").toPath()), "UTF-8");
        // The export must hold the stored IP, the device type and the tag label from setUp.
        assertTrue(xml, xml.contains("IP=\"127.0.0.9\"") && xml.contains("Type=\"40101\"") && xml.contains("Label=\"level\""));
    }

    @Test
    public void profileIsImportedIntoTheListScreen() throws Exception {
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_import));
        // With no profiles yet, the import reports no_profile instead of opening the list.
        assertEquals(a.getString(R.string.no_profile), message(MonitorGraphActivityTest.latestDialog()));

        write("Profile/big.xml", profile("127.0.0.2", 11));
        write("Profile/broken.xml", "<SmartViewer");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_import));
        // The second import opens LoadProfileActivity for a result. The same intent builds that
        // screen and carries its result back.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        LoadProfileActivity list = Robolectric.buildActivity(LoadProfileActivity.class, pick).setup().get();
        int big = list.fileNames.indexOf("big");
        assertTrue(list.profileDescriptions.get(big).startsWith("127.0.0.2:503, "));
        // Only two files are listed, so 1 - big is the other one: the broken file, whose header
        // cannot be read.
        assertEquals("unknown machine information.", list.profileDescriptions.get(1 - big));
        list.getListView().performItemClick(null, big, 0);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        assertEquals("127.0.0.2", prefs.getString("ip", null));
        assertEquals(503, prefs.getInt("port", 0));
        // The file has eleven tags but only ten are kept. So registerAmount is 10, the last tag
        // kept is t9, ConnectionManager holds ten registers, and the exceed_max_register toast is
        // shown.
        assertEquals(10, prefs.getInt("registerAmount", 0));
        assertEquals("t9", prefs.getString("reg9_label", null));
        assertEquals(10, ConnectionManager.getInstance().getRegisterCount());
        assertEquals("127.0.0.2", ConnectionManager.getInstance().getMachineInfo(a).address);
        assertEquals(a.getString(R.string.exceed_max_register), ShadowToast.getTextOfLatestToast());
        assertEquals(10, a.items.size());
    }

    @Test
    public void anUnreadableProfileLeavesTheSettings() throws Exception {
        MonitorListActivity a = Robolectric.buildActivity(MonitorListActivity.class).setup().get();
        write("Profile/broken.xml", "<SmartViewer");
        write("Profile/noslave.xml", profile("127.0.0.2", 1).replace(" SlaveID=\"3\"", ""));
        write("Profile/nodevice.xml", profile("127.0.0.2", 1).replaceAll("<Device [^>]*>", ""));
        // The second tag's address becomes x, while the first tag stays valid.
        write("Profile/badtag.xml", profile("127.0.0.2", 2).replace("Address1=\"1\"", "Address1=\"x\""));
        LoadProfileActivity list = Robolectric.buildActivity(LoadProfileActivity.class).setup().get();
        // badtag is not checked here because its header is intact; only its import is expected to
        // be refused.
        for (String name : new String[] {"broken", "noslave", "nodevice"}) {
            assertEquals("unknown machine information.", list.profileDescriptions.get(list.fileNames.indexOf(name)));
        }
        for (String name : list.fileNames) {
            // Calls onActivityResult directly with request code 8 and the file name, as the
            // profile list would return it, once per listed file.
            a.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("file", name + ".xml"));
            // Every refused import leaves the values from MonitorTestSupport.reset, shows
            // file_io_exception and adds no items.
            assertEquals("127.0.0.1", prefs.getString("ip", null));
            assertEquals(502, prefs.getInt("port", 0));
            assertEquals(a.getString(R.string.file_io_exception), message(MonitorGraphActivityTest.latestDialog()));
            assertTrue(a.items.isEmpty());
        }
    }
}
