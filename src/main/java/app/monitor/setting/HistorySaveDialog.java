/*
 * Specialises SaveDialog for history files. They go in the History subdirectory, their suggested
 * names come from the save_filename resource plus a numbering counter, and confirming a save
 * starts the activity's background history-saving thread.
 */
package app.monitor.setting;

import android.util.Log;

import com.renbevik.smartviewer.R;

import app.history.MonitorActivity;

public class HistorySaveDialog extends SaveDialog
{
    /** index number for history files in default file names **/
    public static int historyIndex = 1;

    @Override
    public int getIndex()                { return historyIndex;      }
    /**
     * historyIndex is static, so every history dialog shares this counter, and it starts again at
     * 1 whenever the class is loaded anew.
     */
    @Override
    public void setIndex(int idx)        { historyIndex = idx;       }
    @Override
    public void initDirectory()          { subDirectory = "History"; }
    @Override
    public void loadDefaultName()        { defaultName = this.monitor.getResources().getString(R.string.save_filename);   }


    @Override
    public void prepareDirectory()
    {
        super.prepareDirectory();

        MonitorActivity m = monitor;
        String fileName = getFileName();
        Log.d(m.tag, "Monitor.saveHistory file: " + fileName);
        m.setProgressIcon(true, R.string.progress_save);
        // The typed name is passed as entered, without an extension, after the progress icon is
        // shown. start() does not wait for the thread, so this method returns while saving may
        // still be running.
        m.new SavingHistoryThread(fileName).start();
    }


    public HistorySaveDialog(int title)
    {
        super(title);
    }
}
