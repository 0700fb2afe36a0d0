/*
 * Lists the .xml files of one app folder by their bare names and lets the user pick one or delete
 * one. A subclass's initViews sets folder; onCreate then fills fileNames through loadFileList and
 * wraps that same list in the adapter. The list object, the adapter and selectedIndex are shared
 * by the click, long-click and removal code. A tap returns the chosen file to the calling
 * activity, and a long press opens DeleteFileDialog for it. If either finds the file gone, that
 * entry is dropped, and once the last entry goes a message row replaces the list and the listeners
 * are detached.
 */
package app.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.monitor.setting.DeleteFileDialog;
import app.device.DialogUtils;
import app.device.FileUtils;

import com.renbevik.smartviewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract list screen showing the .xml files in folder without their extension. Picking an entry
 * returns its file name in the "file" extra with RESULT_OK.
 */
public abstract class SavedFileListActivity extends ListActivity {

	private static final String TAG = "Delta.Load";
	
	/**
	 * Handles a tap by sending the file name back to the activity that started this screen.
	 */
	public class ClickListener implements OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> av, View view, int index, long id) {
	        Log.d(TAG, "LoadHistoryActivity.ClickListener");
			
			// After the last entry is removed, the list shows a message row instead, so clicks
			// with no names are ignored.
			if (fileNames.isEmpty()) {
				return;
			}
			
			selectedIndex = index;
			// Names are stored without the extension, so ".xml" is added back here.
			String fileName = fileNames.get(selectedIndex) + ".xml";
			
			// If the file is gone, checkFileExists drops this row and the activity stays open.
			if (checkFileExists(SavedFileListActivity.this, fileName)) {
				// The caller reads the chosen name from this Intent's "file" extra in its
				// onActivityResult.
				Intent it = new Intent();
				
				Bundle bundle = new Bundle();
				bundle.putString("file", fileName);
				
				it.putExtras(bundle);
				
				setResult(Activity.RESULT_OK, it);
				// setResult must come before finish, or the caller would receive RESULT_CANCELED
				// with no data.
				finish();
			}
		}
	}

	/**
	 * Handles a long press by asking for confirmation and then deleting the file through
	 * DeleteFileDialog.
	 */
	public class LongClickListener implements OnItemLongClickListener {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> av, View view, int index, long id) {
            Log.d(TAG, "LoadHistoryActivity.LongClickListener");
			
			selectedIndex = index;
			
			// The name comes from the row's label view (labelId), not from fileNames.
			TextView tv = (TextView) view.findViewById(labelId);
			String fileName = (String) tv.getText() + ".xml";
				
			if (checkFileExists(SavedFileListActivity.this, fileName)) {
				DeleteFileDialog dlg = new DeleteFileDialog();
				// The folder goes with the dialog so the delete looks in the same place the list
				// was read from.
				String currentFolder = folder;

				Log.d("Delta.DeleteFile", "DeleteFile.show");
				dlg.activity = SavedFileListActivity.this;
				dlg.fileName = fileName;
				dlg.folderName = currentFolder;

				AlertDialog.Builder builder = DialogUtils.createTitledDialogBuilder(SavedFileListActivity.this, R.string.delete_title);
				// Drops the 4-character ".xml" suffix so the prompt shows the bare name.
				builder.setMessage(dlg.activity.getResources().getString(R.string.delete_msg) + " \""
						+ fileName.substring(0, fileName.length() - 4) + "\"?");

				// A single listener instance serves both buttons; it is an inner instance of dlg,
				// so it reaches the activity, file and folder set above.
				DeleteFileDialog.DeleteClickListener listener = dlg.new DeleteClickListener();
				builder.setPositiveButton(R.string.ok, listener);
				builder.setNegativeButton(R.string.cancel, listener);

				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(dlg.new DeleteDismissListener());
				dialog.show();
				DialogUtils.beautifyButtons(dialog, dlg.activity.getApplicationContext());
			}
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	}
	
	/**
	 * Shared by createAdapter, removeSelected and showEmptyList; a subclass that builds a
	 * different adapter must still set labelId to the view holding the name.
	 */
	public BaseAdapter adapter = null;
	public List<String> fileNames = null;
	public int labelId;
	/**
	 * -1 means nothing is selected; removeSelected ignores any index outside fileNames.
	 */
	public int selectedIndex = -1;
	
	/**
	 * Empty until initViews sets it; loadFileList and checkFileExists both read files from this
	 * folder.
	 */
	public String folder = "";

	/**
	 * Returns whether the file exists in the history folder; if not, reports it
	 * and removes the selected entry from the list.
	 */
	public static boolean checkFileExists(SavedFileListActivity activity, String fileName) {
		// Callers must set selectedIndex first, because a missing file removes the entry at that
		// index.
		if (!FileUtils.fileExists(activity, activity.folder, fileName)) {
			DialogUtils.showMessageRes(activity, R.string.file_not_exist);
			activity.removeSelected();
			return false;
		}
		return true;
	}
	
	public void createAdapter() {
		// text1 is the TextView inside simple_list_item_1, which the long-press listener reads the
		// name from.
		labelId = android.R.id.text1;
		
		// The adapter is backed by fileNames itself, so loadFileList must run first, and
		// adapter changes also change that list.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, fileNames);
	}

	/**
	 * Rebuilds fileNames as a new list in the order FileUtils.listXmlFiles returns the files; the
	 * old list is cleared first, so an adapter still holding it becomes empty.
	 */
	public void loadFileList() {

        Log.d(TAG, "Load.getListInfo");

		File[] files;

		if (fileNames != null) {
			fileNames.clear();

			fileNames = null;
		}

		fileNames = new ArrayList<String>();

		files = FileUtils.listXmlFiles(this, folder);

		String name;
		int length;
		
		for (File file : files) {
			// Surrounding spaces are trimmed before the extension is cut, so the cut counts from
			// the visible end of the name.
			name = file.getName().trim();
			// Assumes every name ends in the 4-character ".xml"; "log01.xml" becomes "log01".
			length = name.length() - 4;

			name = name.substring(0, length);

			fileNames.add(name);
		}
	}

	@SuppressWarnings("unchecked")
	public void showEmptyList() {
		Resources resource = getResources();
		String msg = resource.getString(R.string.no_history);
	    ArrayAdapter<String> aa = (ArrayAdapter<String>) adapter;
	    
	    // Clearing the adapter also clears fileNames, which then holds only the message.
	    aa.clear();
	    aa.add(msg);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Load.onCreate");
        
		super.onCreate(savedInstanceState);
		
		// initViews runs first so folder is set before the files are listed.
		initViews();

		loadFileList();

		ListView lv = getListView();
		lv.setOnItemClickListener(new ClickListener());
		lv.setOnItemLongClickListener(new LongClickListener());
		
		lv.setBackgroundResource(R.drawable.theme);
		
		// Created after loadFileList, because that method replaces the fileNames object.
		createAdapter();
		setListAdapter(adapter);

		// The up arrow this enables is handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
        Log.d(TAG, "Load.onConfigurationChanged");
		
		super.onConfigurationChanged(config);
	}

	/**
	 * Subclasses set folder here; onCreate calls it before anything reads the folder.
	 */
	public abstract void initViews();

	@SuppressWarnings("unchecked")
	public void removeSelected() {
        Log.d(TAG, "Load.remove");
		String item;
		ListView lv;

		if (selectedIndex < 0 || selectedIndex >= fileNames.size()) {
            Log.d(TAG, "Load.refresh invalid idx: " + selectedIndex);
			return;
		}

		item = fileNames.remove(selectedIndex);
		// Reset so a repeated call removes nothing.
		selectedIndex = -1;
		
	    // Profiles use a SimpleAdapter, which is only told to redraw.
	    if (adapter instanceof ArrayAdapter) {
	    ArrayAdapter<String> aa = (ArrayAdapter<String>) adapter;
	    // With an ArrayAdapter over fileNames, the name has already left the shared list above, so
	    // this call mainly makes the adapter notify its views.
	    aa.remove(item);
	    } else adapter.notifyDataSetChanged();

		// isEmpty is true when the adapter's count is 0, which here means the last file entry has
		// just been removed.
		if (adapter.isEmpty()) {
			showEmptyList();

			// With only the message row left, listeners and the highlight are removed so it cannot
			// be picked.
			lv = getListView();
			lv.setOnItemClickListener(null);
			lv.setOnItemLongClickListener(null);
			// A transparent selector stops the lone message row from highlighting when touched.
			lv.setSelector(android.R.color.transparent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up acts as back, so no result is set and the caller gets RESULT_CANCELED.
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
