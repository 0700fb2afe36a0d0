/*
 * Lists the saved device profiles: loadFileList scans the profile folder for XML files, takes each
 * name without its extension, and parses each file's network and device attributes into a one-line
 * machine description. fileNames and profileDescriptions are filled side by side, one entry each
 * per file, and createAdapter later pairs them by index into the maps in profileEntries that back
 * a two-column SimpleAdapter. showEmptyList and removeSelected change profileEntries in place, so
 * the adapter keeps working on the same list object. initViews sets the folder name that
 * loadFileList passes to FileUtils.listXmlFiles, so it has to run first.
 */
package com.renbevik.userinterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.SimpleAdapter;

import app.device.DeviceSpec;
import app.device.FileUtils;
import app.history.SavedFileListActivity;

import common.util.TextUtil;

import com.renbevik.smartviewer.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LoadProfileActivity extends SavedFileListActivity {

	/**
	 * Rows for the SimpleAdapter, each a map whose keys fileName and description match the from
	 * array in createAdapter; the list is only cleared, added to or removed from, never
	 * reassigned.
	 */
	public ArrayList<HashMap<String, String>> profileEntries = new ArrayList<HashMap<String, String>>();
	/**
	 * One description per entry of fileNames, kept at the same index.
	 */
	public List<String> profileDescriptions = null;

	@Override
	public void loadFileList()
	{
		Log.d("Delta.LoadProfile", "Load.getListInfo");

		// The old list is cleared before a new one is made, so any other holder of the old
		// reference also sees it empty.
		if (fileNames != null) {
			fileNames.clear();
			fileNames = null;
		}
		fileNames = new ArrayList<String>();
		profileDescriptions = new ArrayList<String>();

		/* List the profile files which are in the application data. */
		File[] lists = FileUtils.listXmlFiles(this, folder);
		for (int i = 0; i < lists.length; i++) {
			File f = lists[i];
			String fileName = f.getName().trim();
			// Drops the last four characters, the extension; for example "Line1.xml" has length 9,
			// giving 5 and the profile name "Line1".
			int lengthWithoutExtName = fileName.length() - 4;
			String profileName = fileName.substring(0, lengthWithoutExtName); // Remove the file extension
			fileNames.add(profileName);

			HashMap<String, Object> readItems = new HashMap<String, Object>();

			// file path to read xml file
			StringBuilder filePath = new StringBuilder()
						.append(getExternalFilesDir(null).getPath())
						.append(File.separator)
						.append("Profile");
			File xmlFile = new File(TextUtil.joinWithSeparator(
						filePath, File.separator,
						fileName));

			SharedPreferences settingsPref = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settingsPref.edit();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			// try-with-resources closes the stream whether parsing succeeds or throws.
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(xmlFile))) {
				builder = dbf.newDocumentBuilder();
				Document doc = builder.parse(in);
				Element rootEl = doc.getDocumentElement();
				// Parse each setting element
				Element childMonitorSettingEl = (Element) rootEl.getElementsByTagName("Monitor_Setting").item(0);
				Element childNetworkEl = (Element) childMonitorSettingEl.getElementsByTagName("Network").item(0);
				// get IP
				String ip = childNetworkEl.getAttribute("IP");
				// get port
				int port = TextUtil.getIntAttribute(childNetworkEl, "Port");
				// get slaveID
				String slaveIDStr = childNetworkEl.getAttribute("SlaveID");
				// Short.valueOf throws NumberFormatException for an empty or non-numeric value, or
				// one outside -32768 to 32767 such as "40000"; it is caught below.
				short slaveID = Short.valueOf(slaveIDStr);

				// save IP, port and slaveID to the read items
				readItems.put("ip", ip);
				readItems.put("port", port);
				// The values are stored boxed as Integer, Short and Integer, and the casts that
				// read them back must match these types or a ClassCastException follows.
				readItems.put("slaveID", slaveID);

				Element childDeviceEl = (Element) childMonitorSettingEl.getElementsByTagName("Device").item(0);
				// get serial
				int serial = TextUtil.getIntAttribute(childDeviceEl, "Serial");
				// get subSerial

				int subSerial = TextUtil.getIntAttribute(childDeviceEl, "Sub_Serial");

				// get type
				String typeStr = childDeviceEl.getAttribute("Type");
				int type = Integer.valueOf(typeStr);

				// save serial, subSerial and type to the preferences editor and the read items
				editor.putInt("serial", serial);
				editor.putInt("subSerial", subSerial);
				editor.putInt("deviceType", type);
				readItems.put("serial", serial);
				readItems.put("subSerial", subSerial);
				readItems.put("deviceType", type);

			} catch (FileNotFoundException e) {
				Log.e("Delta.Settings", "FileNotFoundException:" + fileName);
				e.printStackTrace();
				readItems = null;
			} catch (ParserConfigurationException e) {
				Log.e("Delta.Settings", "ParserConfigurationException");
				e.printStackTrace();
				readItems = null;
			} catch (SAXException e) {
				Log.e("Delta.Settings", "SAXException");
				e.printStackTrace();
				readItems = null;
			} catch (IOException e) {
				Log.e("Delta.Settings", "IOException");
				e.printStackTrace();
				readItems = null;
			} catch (NumberFormatException | NullPointerException e) {
				// A missing element or an empty or non-numeric attribute.
				Log.e("Delta.Settings", "invalid profile: " + fileName);
				e.printStackTrace();
				readItems = null;
			}

			// Used whenever any exception cleared readItems, so every file still adds exactly one
			// description and the two lists stay aligned.
			String description = "unknown machine information.";
			if (readItems != null) {
				String ip = (String) readItems.get("ip");
				String port = String.valueOf((int)readItems.get("port"));
				// slaveID was stored as a Short, so it must be read back with a short cast and not
				// an int cast.
				String slaveID = String.valueOf((short)readItems.get("slaveID"));
				int type = (int)readItems.get("deviceType");
				DeviceSpec spec = new DeviceSpec(type, false);
				String machineName = spec.deviceName;
				description = TextUtil.joinWithSeparator(
						new StringBuilder().append(ip).append(":").append(port).append(", ").append(machineName),
						" #",
						slaveID);
			}
			profileDescriptions.add(description);
		}
	}

	@Override
	public void showEmptyList()
	{
		String noProfile = getResources().getString(R.string.no_profile);

		// The list is cleared in place rather than replaced, since the adapter holds this same
		// list; the single row shows the no_profile text with an empty description.
		profileEntries.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("fileName", noProfile);
		map.put("description", "");
		profileEntries.add(map);
		// Relies on createAdapter having already set adapter.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void createAdapter()
	{
		// Pairs fileNames and profileDescriptions by index, which works because loadFileList adds
		// one entry to each for every file.
		for (int i = 0; i < fileNames.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("fileName", fileNames.get(i));
			map.put("description", profileDescriptions.get(i));
			profileEntries.add(map);
		}

		labelId = R.id.textView_fileName;
		adapter = new SimpleAdapter(
				this,
				profileEntries,
				R.layout.activity_load_profile_list_item,
				new String[] { "fileName", "description" },
				new int[] { R.id.textView_fileName, R.id.textView_MachineDescription });
	}

	@Override
	public void removeSelected()
	{
		// The rows are kept apart from fileNames, so the selected one is dropped here too.
		if (selectedIndex >= 0 && selectedIndex < profileEntries.size()) {
			profileEntries.remove(selectedIndex);
		}
		super.removeSelected();
	}

	@Override
	public void initViews()
	{
		// loadFileList lists files from this folder name; the XML path it parses is built
		// separately from the literal "Profile" under the external files directory.
		folder = "Profile";
	}
}
