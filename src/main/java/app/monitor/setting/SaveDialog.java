/*
 * Shows a file-name dialog and runs the save that subclasses define. show() fills the name box
 * with defaultName plus the subclass index. ShowListener replaces the button handlers, so OK and
 * Enter both go through isValidName before save. A name with a forbidden character is rejected
 * with a toast, and a name matching an existing .xml file opens DuplicateFileDialog, whose OK
 * calls save directly. save() dismisses the dialog, runs the prepareDirectory hook, where the
 * shown subclasses do their writing, and advances the index only when the suggested name was kept.
 */
package app.monitor.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renbevik.smartviewer.R;

import java.io.File;

import app.device.DialogUtils;
import app.device.FileUtils;
import app.history.MonitorActivity;

/**
 * Dialog for saving file.
 *
 */
public abstract class SaveDialog
{
    /**
     * Listener for OK/Cancel button.
     *
     */
    public final class NopClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Buttons are registered with this logging-only listener; their real behaviour is
            // attached in ShowListener once the dialog is shown.
            Log.d(tag, "SaveHistoryDialog.Nop.onClick which: " + which);
        }
    }

    /**
     * Listener for Enter key.
     *
     */
    public final class EnterKeyListener implements DialogInterface.OnKeyListener
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Only the key-down event of Enter triggers a save attempt, so one press does not run
            // it twice.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                Log.d(tag, "SaveHistoryDialog.onEnterKeyListener.onKey");
                if (isValidName(SaveDialog.this))
                    save(SaveDialog.this);
            }
            // Returning false leaves the key unconsumed, so default key handling still runs after
            // a save attempt.
            return false;
        }
    }

    /**
     * Listener for dialog showing.
     *
     */
    public final class ShowListener implements DialogInterface.OnShowListener
    {
        @Override
        public void onShow(final DialogInterface dialog)
        {
            Log.d(tag, "SaveHistoryDialog.ShowListener.onShow");
            final AlertDialog alertDialog = (AlertDialog) dialog;
            if (!shown)
            {
                // Replacing the button's View listener bypasses AlertDialog's automatic dismiss on
                // click, so an invalid name keeps the dialog open for correction. save() does the
                // dismissing when the name passes.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.d(tag, "SaveHistoryDialog.ShowListener.onShow.(OK)onClick");
                        if (isValidName(SaveDialog.this))
                            save(SaveDialog.this);
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.d(tag, "SaveHistoryDialog.ShowListener.onShow.(cancel)onClick");
                        alertDialog.dismiss();
                    }
                });

                // shown stops a later show of the same dialog from attaching the handlers again;
                // show() resets it for each new dialog.
                shown = true;
            }
        }
    }


    /**
     * Identifies duplicated file name.
     *
     */
    public final class DuplicateFileDialog
    {
        /**
         * Listener for OK/Cancel button.
         *
         */
        public final class DuplicateClickListener implements DialogInterface.OnClickListener
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // The duplicate prompt closes first, then save() dismisses the main save
                    // dialog and runs prepareDirectory. The name is not validated again on this
                    // path.
                    dialog.dismiss();
                    save(SaveDialog.this);
                }
                else if (which == DialogInterface.BUTTON_NEGATIVE)
                    dialog.dismiss();
            }
        }


        /**
         * Show duplication dialog.
         *
         */
        private void show()
        {
            Log.d(tag, "SaveHistoryDialog.DuplicateFile.show");
            AlertDialog.Builder builder = DialogUtils.createDialogBuilderWithMessageRes(
                    monitor, R.string.dialog_alert_title, R.string.save_duplication);

            DuplicateClickListener clickEvent = new DuplicateClickListener();
            builder.setPositiveButton(R.string.ok, clickEvent);
            builder.setNegativeButton(R.string.cancel, clickEvent);
            dialog = builder.create();
            dialog.show();
            DialogUtils.beautifyButtons(dialog, monitor.getApplicationContext());
        }


        //==========================================================================//
        /** dialog instance **/
        public AlertDialog dialog = null;
    }



    /** resource ID of dialog title **/
    public int titleRes = R.string.save_title;
    /** activity calling this dialog  **/
    public MonitorActivity monitor = null;
    /** dialog instance **/
    public AlertDialog dialog = null;
    /** content view of dialog **/
    public View view = null;
    /** whether button listeners have been set **/
    public boolean shown = false;
    /** normal name of file **/
    public String defaultName = "Untitled";
    /** directory to place default file **/
    public String subDirectory = "";


    //================================================================================//
    /** tag for logging **/
    private static final String tag = "Delta.SaveDialog";



    public SaveDialog(int _titleRes)
    {
        titleRes = _titleRes;
    }


    /**
     * Create save dialog.
     *
     * @param _m    activity for caller
     */
    public final void show(MonitorActivity _m)
    {
        Log.d(tag, "SaveHistoryDialog.show");
        // monitor has to be set before loadDefaultName, since the shown subclasses read their name
        // resource through it.
        monitor = _m;
        AlertDialog.Builder alertDialogBuilder = DialogUtils.createTitledDialogBuilder(_m, titleRes);

        LayoutInflater inflater = (LayoutInflater) monitor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.dialog_savehistory, (ViewGroup) monitor.findViewById(R.id.dialog_savehistory));
        alertDialogBuilder.setView(view);

        loadDefaultName();
        initDirectory();
        Log.d(tag, "SaveHistoryDialog.setDialogInputArea");
        // The suggested name is defaultName followed by the index, so defaultName Data with index
        // 3 shows Data3. The whole name is selected, so typing replaces it.
        String defaultFileName = defaultName + getIndex();
        EditText nameInput = (EditText) view.findViewById(R.id.save_name_input);
        nameInput.setText(defaultFileName);
        nameInput.setSelection(0, defaultFileName.length());

        NopClickListener clickListener = new NopClickListener();
        alertDialogBuilder.setPositiveButton(R.string.ok, clickListener);
        alertDialogBuilder.setNegativeButton(R.string.cancel, clickListener);
        dialog = alertDialogBuilder.create();
        dialog.setOnKeyListener(new EnterKeyListener());

        // Reset so that the new dialog gets its button handlers from ShowListener on its first
        // show.
        shown = false;
        dialog.setOnShowListener(new ShowListener());

        dialog.show();
        DialogUtils.beautifyButtons(dialog, monitor.getApplicationContext());
    }


    /**
     * Load string of file name from application resource.
     *
     * Derived classes of this abstract class have to override this method with respect to
     * specific formats of files.
     */
    public abstract void loadDefaultName();


    public abstract int getIndex();
    public abstract void setIndex(int idx);
    public abstract void initDirectory();


    /**
     * Get file name from input box.
     *
     * @return  input file name
     */
    public final String getFileName()
    {
        // Reads the current text from the inflated view, which stays referenced after dismissal,
        // so save() and the subclass hooks can still read the name once the dialog is closed.
        return ((EditText) view.findViewById(R.id.save_name_input)).getText().toString();
    }


    /**
     * Check whether the input file name is valid and not used yet.
     *
     * @param dialog  save dialog holding the input name
     * @return true if name is valid, or false otherwise
     */
    public static boolean isValidName(SaveDialog dialog)
    {
        Log.d(tag, "SaveHistoryDialog.chkFileName " + dialog.getFileName());
        String fn = dialog.getFileName();

        // Any of these nine characters rejects the name; an empty name passes this check.
        String[] inv = {"\\", "/", "\"", "?", "|", ":", ">", "<", "*"};
        boolean invalidChar = false;
        for (String s : inv)
        {
            if (fn.contains(s))
            {
                invalidChar = true;
                break;
            }
        }

        if (invalidChar)
        {
            // On a forbidden character the whole name is selected and a toast shown, and the
            // duplicate scan below is skipped.
            EditText nameInput = (EditText) dialog.view.findViewById(R.id.save_name_input);
            nameInput.setSelection(0, fn.length());
            DialogUtils.showToast(dialog.monitor, R.string.save_invalid_char);
        }

        boolean noDuplication = true;
        // The duplicate scan runs only when FileUtils.fileExists returns true for the subdirectory
        // with an empty file name.
        if (!invalidChar)
            if (FileUtils.fileExists(dialog.monitor, dialog.subDirectory, ""))
            {
                String filename = dialog.getFileName();
                for (File f : FileUtils.listXmlFiles(dialog.monitor, dialog.subDirectory))
                {
                    String s = f.getName().trim();
                    // The last four characters are cut from each trimmed listed name, so run1.xml
                    // compares as run1. The comparison with the typed name is exact and
                    // case-sensitive.
                    s = s.substring(0, s.length() - 4);
                    if (filename.equals(s))
                    {
                        (dialog.new DuplicateFileDialog()).show();
                        // The first match opens the duplicate prompt and makes this check fail, so
                        // saving then happens only if the user confirms there.
                        noDuplication = false;
                        break;
                    }
                }
            }

        return noDuplication && !invalidChar;
    }


    /**
     * Triggered by clicking OK button, yes for replacement of duplicated file, or enter key.
     *
     * @param dialog save dialog to be saved
     */
    public static void save(SaveDialog dialog)
    {
        Log.d(tag, "SaveHistoryDialog.save");
        // The main dialog is dismissed before the hook runs; in the shown subclasses the hook
        // starts a thread or may show an error dialog of its own.
        dialog.dialog.dismiss();

        dialog.prepareDirectory();

        String fileName = dialog.getFileName();

        // The index advances only when the saved name equals the current suggestion. With
        // defaultName Data and index 3, saving as Data3 moves the index to 4, while saving as
        // myrun leaves it at 3.
        String suggestedName = dialog.defaultName + dialog.getIndex();
        if (fileName.equals(suggestedName))
            dialog.setIndex(dialog.getIndex() + 1);
    }


    public void prepareDirectory()
    {
        // An empty subDirectory, its value before initDirectory sets it, means no directory is
        // created.
        if (subDirectory.length() == 0)
            return;

        String path = monitor.getExternalFilesDir(null).getPath() + File.separator + subDirectory;
        File dir = new File(path);
        // mkdir() creates only the last path level, so the external files directory itself has to
        // exist already.
        if (!dir.exists())
            dir.mkdir();
    }
}
