/*
 * Shows the monitored registers as a list screen and lets the user add, edit, delete, import and
 * export them. Each row comes from a RegisterValue held by the ConnectionManager singleton and is
 * mirrored as a HashMap in items, so list row i and register i share an index. RegisterAdapter
 * binds those maps and then sets each row's value, selection radio, edit icon and greyed state
 * from the live register and connection state. Lifecycle, menu and dialog handlers rebuild items
 * from the manager whenever registers change, and they push new values into visible rows. Many
 * steps take a branch on hasTags together with AppState.isFirstLaunch: the logged-in path keeps
 * the graph and live monitoring, while the first-launch path only collects registers before moving
 * on to the graph screen.
 */
package com.renbevik.userinterface;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.command.ConnectionManager;
import app.model.ConnectionState;
import app.model.RegisterValue;
import app.settings.AppSettings;
import app.history.BaseConnectActivity;
import app.history.LineGraph;
import app.history.MonitorActivity;
import app.monitor.setting.ErrorDialog;
import app.monitor.setting.ProfileSaveDialog;
import app.monitor.setting.RegisterSettingDialog;
import app.monitor.setting.CoilRegisterListener;
import app.monitor.setting.HoldingInputListener;
import app.monitor.setting.ValidateOnFocusLostListener;
import app.monitor.setting.RegTypeSelectListener;
import app.monitor.setting.DataTypeSelectListener;
import app.monitor.setting.TextFieldFocusListener;
import app.device.ActivityLauncher;
import app.device.AppState;
import app.device.DataTypeMaps;
import app.device.DeviceModelMaps;
import app.device.DialogUtils;
import app.device.ServiceChecker;
import app.device.RegisterUtils;

import com.renbevik.smartviewer.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** 監控登錄點狀態與值的清單 **/
public class MonitorListActivity extends MonitorActivity {
	
	/**
	 * Used both as the log tag and as the value returned by getScreenTitle.
	 */
	public final String TAG3 = MonitorListActivity.class.getSimpleName();	

	// 可更動成員 
	public int requestCode = 6;
	/**
	 * Static, so the value outlives this activity instance; onStart uses it to run the base init
	 * at most once after a recreation.
	 */
	public static boolean initDone;
	/**
	 * Shared with the adapter as its data list, so every change here only shows after
	 * notifyDataSetChanged; the index of each map equals its register index in ConnectionManager.
	 */
	public ArrayList<HashMap<String, Object>> items = null;
	/**
	 * Inflated in init; updateHeader and updatePlcLabel read views from it, so neither may run
	 * before init.
	 */
	public View header = null;
	/**
	 * Created in init; methods that call notifyDataSetChanged on it assume init has already run.
	 */
	public RegisterAdapter adapter = null;


	//=============================================================================
	// 初始化 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate so that any view lookup made during the base
		// creation finds this layout's views.
		Log.d(TAG3, "MonitorList.onCreate");
		setContentView(R.layout.activity_monitor_list);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds the list with a header and a footer, fills items from the manager, picks the
	 * OK-button mode, and then runs the base init.
	 */
	@Override
	public void init() {
        Log.d (TAG3, "MonitorList.init hasSetTags: " + hasTags);
        // 設定 ActionBar
        Log.d (TAG3, "MonitorList.initActionBar");
        // The Up button is enabled only outside the first launch, when there is a previous screen
        // to return to.
        if (!AppState.isFirstLaunch(this)) {
	        ActionBar ab = getActionBar();
	 		if(ab!=null){
				ab.setHomeButtonEnabled(true);
				ab.setDisplayHomeAsUpEnabled(true);
	        }
        }
        
        // 設定 Register
        Log.d(TAG3, "MonitorList.initList");
        final ListView list = (ListView)findViewById(R.id.monitor_reg_list);
       
        //Add Header with PLC Label and Network Setting Info
        Log.d (TAG3, "MonitorList.setHeader");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View head = inflater.inflate(R.layout.activity_monitor_list_header, null);
        // Adding the header shifts list positions by one, so context-menu positions are register
        // index plus one; the deletion and editing code subtracts that one.
        list.addHeaderView(head);
        header = head;
        // Safe to call here only because header was assigned on the line before.
        updateHeader();
       
        //Add Footer
        Log.d (TAG3, "MonitorList.setFooter");
        View foot = inflater.inflate(R.layout.activity_monitor_list_footer, null);
        list.addFooterView(foot);
        
        //設定每列
        //由MonitorListActivity.items與SimpleAdapter.from來決定每列出現的文字
    	items = new ArrayList<HashMap<String, Object>>();
    	// Runs before the adapter exists; addListItem then skips notifying because adapter is
    	// still null.
    	addListItems();
        
        //註冊Context Menu，實現長按呼叫出Delete...
        final String[] from = new String[] { "reg", "current_value", "reg_label", "data_type" };
        // These keys must match the ones addListItem writes into each map, or the matching
        // TextViews stay blank.
        final int[] to = new int[] { R.id.monitor_listitem_register, R.id.monitor_listitem_value, R.id.monitor_listitem_reg_label, R.id.monitor_listitem_type };
        adapter = new RegisterAdapter (MonitorListActivity.this, items, R.layout.activity_monitor_list_item, from, to); 
        list.setAdapter(adapter);
        // Long-pressing a row opens the menu built in onCreateContextMenu; updateHistoryUI
        // unregisters it while history is shown.
        this.registerForContextMenu(list);    
        
        // (Static)OK 與 (Static)Add 按鈕
        Button btn;

        // (Static)OK Button
        btn = (Button)findViewById(R.id.monitor_reg_ok);
		// With registers already set and outside the first launch, the OK button is hidden and
		// back or Up reach the graph instead; otherwise OK finishes the register setup through
		// launchMonitorGraph.
		if (hasTags && !AppState.isFirstLaunch(this)) {
			Log.d(TAG3, "MonitorList.initFirstLaunch NOT 1st launch");
			setTitle(R.string.app_name);
			btn.setVisibility(View.GONE);			
		} else {
	    	Log.d(TAG3, "MonitorList.initFirstLaunch 1st");
	        setTitle(R.string.title_tag_setting);
	        btn.setEnabled(true);
	        btn.setOnClickListener(new OkClickListener()); 
		}
		
        // (Static)Add Button
        btn = (Button)findViewById(R.id.monitor_reg_add);
        btn.setOnClickListener(new AddClickListener());
        
        // The base init runs only after items and adapter exist, so base code that refreshes the
        // list finds them ready.
        super.init();
        
        // Marks the one-time base init as done only when registers exist, so onStart can still run
        // it later if registers are added first.
        if(hasTags) {
        	initDone = true;
        }
	}


	/**
	 * The live monitoring path runs only when registers exist, this is not the first launch, and
	 * at least one register is monitored; any other case falls through to the plain base onStart.
	 */
	@Override
	public void onStart() {
		Log.d(TAG3, "MonitorList.onStart");
        // The handler and the graph are pointed at this instance on each start, because the graph
        // object can outlive an earlier instance of this screen.
        setMsgHandler(this);
        if (lineGraph != null) {
			lineGraph.setOwner(this);
        }
        
		// 登入模式啟動時 - 需要連線
		if (hasTags && !AppState.isFirstLaunch(this) && ConnectionManager.getInstance().hasMonitoredRegister()) {    
			// initDone is static, so it survives across instances. The base init is repeated once
			// unless the screen is returning from its own settings request, which is when
			// topScreenId equals requestCode.
			if (topScreenId != requestCode && !initDone) {
				super.init();
				initDone = true;
			}
			
			super.onStart();			
			
			// 執行動作
			Log.d(TAG3, "MonitorList.startAction");
			
			// When history is loaded, the history look is restored before the base starts its
			// action.
			if (ConnectionManager.getInstance().connectionState == ConnectionState.LoadHistory) {
				updateHistoryUI(true);
			}
			
			super.startAction();

			// Recording this screen's mode as topScreenId makes the next onStart skip the repeated
			// init.
			if (topScreenId != requestCode) {
				topScreenId = requestCode;
			}
			return;
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// When topScreenId is 7, skipPauseOnStop is set before the base onStop runs, so the base
		// sees the flag on this stop; other cases call onStop unchanged.
		Log.d(TAG3, "MonitorList.onStop id: " + requestCode + ", TopMost: " + topScreenId);
		if (hasTags && !AppState.isFirstLaunch(this)) {
			if (topScreenId == 7) {
			skipPauseOnStop=true;
			}
			super.onStop();
			return;
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG3, "MonitorList.onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the graph when registers are already set up, and to the settings screen
		// during the first setup.
		Log.d(TAG3, "MonitorList.onBackPressed");
		if (hasTags && !AppState.isFirstLaunch(this)) {
			launchMonitorGraph();
		} else {
			ActivityLauncher.launchSettings(this, requestCode);
		}
	}

	@Override
	public int getMode() {
		// requestCode, which is 6, serves both as the mode reported to the base and as the request
		// code used to open settings.
		return requestCode;
	}

	@Override
	public String getScreenTitle() {
		return TAG3;
	}

	//=============================================================================
	// 設定物件(資料來源) 

	/** 清空點位清單，並呼叫notifyDataSetChanged() */
	public final void removeListItems() {
		// Removes from the last index down so the indices still to be removed stay valid; each
		// removal notifies the adapter, so n rows cause n redraws.
		final int size = items.size();
		Log.d(TAG3, "MonitorList.removeListItem (all) size: " + size);
        for (int i=size-1;i>=0;i--) {
        	removeListItem(i);
        }
	}

	/** 移除一筆點位，並呼叫notifyDataSetChanged() */
	public final void removeListItem(final int idx) {
		Log.d(TAG3, "MonitorList.removeListItem[" + idx + "]");
		// The slot is set to null before removal; the list still shrinks by one, and later rows
		// shift down one index.
		items.set(idx, null);
		items.remove(idx);
		adapter.notifyDataSetChanged();
	}

	/** 加入點位清單。所有參數自ConnectionManager中取得 */
	public final void addListItems() {
		// The loop copies every register in manager order, so items index i matches register i
		// when items starts empty; the callers clear items first.
		final int size = ConnectionManager.getInstance().getRegisterCount();
		Log.d(TAG3, "MonitorList.addListItems (all) size: " + size);
    	
        if (items == null ) { // in case view hasn't initialized
        	items = new ArrayList<HashMap<String, Object>>();
        }
		for (int i=0;i<size;i++) {
			addListItem(ConnectionManager.getInstance().getRegister(i), false);
		}
	}

	/** 加入點位清單 */
	public final void addListItem(RegisterValue r, boolean doNotify){
		Log.d(TAG3, "MonitorList.addListItem");
		
		//---------------
		// 一筆點位資料 
		//---------------
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		// Each value gets a trailing separator for display, for example a label "Temp" is shown as
		// "Temp, ".
		hashmap.put("reg", r.displayText + ": ");		
		hashmap.put("current_value", getResources().getString(R.string.current_value));
		hashmap.put("reg_label", r.label + ", ");
		// The data type code is turned into a display name through DataTypeMaps; the value column
		// starts with the placeholder text until updateValue sets a reading.
		hashmap.put("data_type", DataTypeMaps.dataTypeNameByCode.get(r.dataType));

		
		//---------------
		// 資料表 
		//---------------
		//將一筆點位資料，放到資料表
    	items.add(hashmap);
    	
    	// Bulk loading passes false and notifies once at the end; single additions pass true so
    	// the row appears at once.
    	if (doNotify && adapter != null) { 
    		adapter.notifyDataSetChanged();// 更新顯示內容 
    	}
	}

	@Override
	public void checkSettingsPreference() {
		Log.d(TAG3, "MonitorList.checkSettingsPreference");
		// The list is rebuilt only when the row count differs from the register count; if both
		// counts match, the existing rows stay as they are, even when settings changed their
		// content.
		if (ConnectionManager.getInstance().getRegisterCount() != items.size()) {
			removeListItems();
			addListItems();
			adapter.notifyDataSetChanged();
		}
		super.checkSettingsPreference();
	}

	@Override
	public void reMonitor() {
		Log.d(TAG3, "MonitorList.reMonitor");
		Log.d(TAG3, "MonitorList.preReMonitor");
		// The base pre-step runs before the list is rebuilt, and the base reMonitor runs after it,
		// so monitoring restarts against rows that already match the registers.
		super.preReMonitor();
		removeListItems();
		addListItems();
		super.reMonitor();
	}

	/** 將每列的目前數值重設為預設文字 */
	@Override
	public void refreshUi() {
		Log.d(TAG3, "MonitorList.resetUI");
		// Loops to the register count, so items must hold at least that many rows; each value
		// column goes back to the placeholder text and one redraw follows.
		updateHeader();
		final int size = ConnectionManager.getInstance().getRegisterCount();
		Log.d(TAG3, "MonitorList.resetCurrentValue (all) size: " + size);
		for (int i=0;i<size;i++) {
			Log.d(TAG3, "MonitorList.resetCurrentValue[" + i + "]");
			String text = getResources().getString(R.string.current_value);
			items.get(i).put("current_value", text);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void deleteAllRegisters(boolean update) {
		Log.d(TAG3, "MonitorList.deleteRegister (all)");
		// The base removes the registers first; the rows are cleared after, so the list never
		// shows rows for registers that are gone.
		super.deleteAllRegisters(update);
		removeListItems();
	}


	//=============================================================================
	// 事件處理 

	/** 按下設定點位 */
	public class AddClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Log.d(TAG3, "MonitorList.ClickAdd");
	        // At most 10 registers are allowed; the eleventh add shows an error instead of the
	        // dialog, which matches the 10-tag limit on import.
	        if (ConnectionManager.getInstance().getRegisterCount() < 10) {
            	MonitorListActivity activity = MonitorListActivity.this; 
            	RegisterSettingDialog setting = new RegisterSettingDialog();
            	// The device code travels to the dialog as deviceNumber, which sets the fields it
            	// shows for this model.
            	int deviceType = ConnectionManager.getInstance().getMachineInfo(activity).deviceCode;
            	setting.isAdding = true;
            	setting.activity = activity;
            	setting.deviceNumber = deviceType;
            	AlertDialog.Builder builder = DialogUtils.createTitledDialogBuilder(activity, R.string.tag_setting);
            	builder.setPositiveButton(R.string.ok, null);
            	builder.setNegativeButton(R.string.cancel, null);
            	// The dialog layout is inflated against the activity's view group, and the dialog
            	// is built before the fields are filled in.
            	setting.rootView = ((LayoutInflater) setting.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            			.inflate(R.layout.dialog_tag, (ViewGroup) setting.activity.findViewById(R.id.view_group_tag));
            	builder.setView(setting.rootView);
            	AlertDialog dialog = builder.create();
            	// A new blank RegisterValue backs the add dialog; it is not added to the manager
            	// here.
            	setting.register = new RegisterValue();
            	setting.showDataClass();
            	setting.showRegType();
            	setting.showModbusRegType();
            	setting.showAddress();
            	setting.showDataType();
            	// Adding enables all controls, while editRegisterSetting disables them, so an
            	// existing register keeps its class, type and address.
            	setting.setControlsEnabled(true);

            	// 為每個輸入項目設定事件
            	View dialogView = setting.rootView;
            	Log.d("Nimbus TAG Setting", "assignEachItemAction");
            	RadioGroup groupDataClass = (RadioGroup) dialogView.findViewById(R.id.radioGroup_DataClass);
            	RadioGroup groupRegisterType = (RadioGroup) dialogView.findViewById(R.id.radioGroup_RegisterType);
            	EditText txtAddress = (EditText) dialogView.findViewById(R.id.editText_AddressVal);
            	EditText txtLabel = (EditText) dialogView.findViewById(R.id.editText_LabelVal);
            	Spinner spinnerRegisterType = (Spinner) dialogView.findViewById(R.id.spinner_RegisterType);
            	Spinner spinnerDataType = (Spinner) dialogView.findViewById(R.id.spinner_DataType);
            	// Each listener gets the same setting object, so changes in one field can update
            	// the state the other fields and the OK handling read.
            	groupDataClass.setOnCheckedChangeListener(new CoilRegisterListener(setting));
            	groupRegisterType.setOnCheckedChangeListener(new HoldingInputListener(setting));
            	txtAddress.setOnFocusChangeListener(new ValidateOnFocusLostListener(setting));
            	spinnerRegisterType.setOnItemSelectedListener(new RegTypeSelectListener(setting));
            	spinnerDataType.setOnItemSelectedListener(new DataTypeSelectListener(setting));
            	txtLabel.setOnFocusChangeListener(new TextFieldFocusListener(setting));
            	dialog.setOnShowListener(setting.new DialogShowListener());
            	dialog.show();
            	// Buttons are styled after show, because an AlertDialog creates its buttons only
            	// when it is shown.
            	DialogUtils.beautifyButtons(dialog, activity.getApplicationContext());
            } else {
		        new ErrorDialog().showError(MonitorListActivity.this, R.string.menu_add_reg, R.string.max_register);
            }
		}
	}

	/** 按下確認(OK)點位 */
	public class OkClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Log.d(TAG3, "MonitorList.ClickOk");
			launchMonitorGraph(); 
		}
	}

	@Override
	public void switchOnLineMode() {
		Log.d(TAG3, "MonitorList.switchOnLineMode");
		// Checks run in order: no registers gives an empty-list error, registers with none
		// monitored give the no-valid-register error, and only then does the mode choose between
		// the base switch and the graph screen.
		if (ConnectionManager.getInstance().isEmpty()) {
	        Log.d(TAG3, "MonitorList.showNoTag");
	        new ErrorDialog().showError(this, R.string.warning_title, R.string.empty_register); 
	        return;
		}
		if (!ConnectionManager.getInstance().hasMonitoredRegister()) {
			handleNoValidTag();
			return;
		}
		if (hasTags && !AppState.isFirstLaunch(this)) {
			super.switchOnLineMode();
			return;
		}
		launchMonitorGraph();
	}

	public final void launchMonitorGraph() {
		Log.d(TAG3, "MonitorList.launchMonitorGraph");
		// Uses the same two guards as switchOnLineMode, so the graph is never opened without at
		// least one monitored register.
		if (ConnectionManager.getInstance().isEmpty()) {
	        Log.d(TAG3, "MonitorList.showNoTag");
	        new ErrorDialog().showError(this, R.string.warning_title, R.string.empty_register); 
	        return;
		}
		
        if ( ! ConnectionManager.getInstance().hasMonitoredRegister()) {
	        handleNoValidTag();
	        return;
		}
		
        // This is true during the first setup or when no registers are set; for example, hasTags
        // true and not a first launch gives false, and the graph is launched with true.
        boolean firstLaunch = !(hasTags && !AppState.isFirstLaunch(this));
		if (firstLaunch) {
   		 	// It is first launch
    		SharedPreferences.Editor editor = AppSettings.getInstance().prefs.edit();
			// Recording the launch here makes later isFirstLaunch checks take the logged-in path.
			editor.putBoolean("HasLaunch", true);
			editor.apply();
   		}

		// If no register is chosen for the graph, or the chosen one is not valid, findValidTag
		// picks another before the index is applied.
		if (graphicalRegIndex == -1 || !ConnectionManager.getInstance().getRegister(graphicalRegIndex).valid) {
			findValidTag();
		}
		
		setGraphicalIndex(graphicalRegIndex, true);

		// 設定完畢進入顯示資料頁面 
		ActivityLauncher.launchMonitorGraph(this, !firstLaunch);
	}

	/** 載入所選的設定檔 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		Log.d(TAG3, "MonitorList.onActivityResult");
		super.onActivityResult(request, result, data);
		// Only results for request 8 that carry data are handled; every other result is left to
		// the base handler called above.
		if (request == 8 && data != null) {
			String fileName = data.getExtras().getString("file");
			Log.d(TAG3, "MonitorList.importRegSetting fileName: " + fileName);
			// The progress icon is on for the whole load and is switched off after the try block,
			// whether loading worked or failed.
			setProgressIcon(true, R.string.progress_load);
			// Live monitoring is paused before the registers are replaced, so no reads run against
			// registers being deleted.
			if (ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring && ServiceChecker.isServiceUsable(this)) {
				pauseMonitor();
				setConnectIcon(false);
				setControlsEnabled(false);
			}
			// All current registers are removed before the file is read. A file that fails to load
			// leaves the list empty, and the failure is reported.
			deleteAllRegisters(false);
			// Profiles are read from the Profile folder under the app's external files directory,
			// using the name returned in the "file" extra.
			File file = new File(getExternalFilesDir(null).getPath() + File.separator + "Profile" + File.separator + fileName);
			// Every preference write below goes into this editor and is applied only after all
			// tags parse; a failure discards it and leaves the stored preferences unchanged,
			// though setMachineInfo may already have run.
			SharedPreferences.Editor editor = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 不載入外部實體
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				Log.w(TAG3, "MonitorList.importRegSetting external entity features not supported");
			}
			boolean loaded = false;
			// Try-with-resources closes the stream on every path, including the parse and number
			// exceptions caught below.
			try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))) {
				Document document = factory.newDocumentBuilder().parse(stream);

				Element root = document.getDocumentElement();
				// Only the first Monitor_Setting element is read; its Network, Device and
				// Update_Interval children each give settings, again taking only the first of
				// each.
				Element monitorSetting = (Element) root.getElementsByTagName("Monitor_Setting").item(0);

				// 網路設定
				Element network = (Element) monitorSetting.getElementsByTagName("Network").item(0);
				String ip = network.getAttribute("IP");
				// Integer.valueOf throws NumberFormatException on a missing attribute, because the
				// DOM returns an empty string for it; that exception is caught below and counts as
				// a failed load.
				int port = Integer.valueOf(network.getAttribute("Port"));
				short slaveId = Short.valueOf(network.getAttribute("SlaveID"));
				editor.putString("ip", ip);
				editor.putInt("port", port);
				editor.putInt("slaveID", slaveId);

				// 機型設定
				Element device = (Element) monitorSetting.getElementsByTagName("Device").item(0);
				int serial = Integer.valueOf(device.getAttribute("Serial"));
				int subSerial = Integer.valueOf(device.getAttribute("Sub_Serial"));
				int deviceType = Integer.valueOf(device.getAttribute("Type"));
				editor.putInt("serial", serial);
				editor.putInt("subSerial", subSerial);
				editor.putInt("deviceType", deviceType);

				int interval = Integer.valueOf(((Element) monitorSetting.getElementsByTagName("Update_Interval").item(0))
						.getAttribute("Interval"));
				editor.putInt("updateInterval", interval);
				// The stored preference keeps the raw interval code, while the manager receives it
				// converted to milliseconds by AppState.getTimeInMs.
				int intervalValue = AppState.getTimeInMs(interval);
				ConnectionManager.getInstance().setMachineInfo(deviceType, ip, port, slaveId, intervalValue, null);

				// 點位設定，最多10個
				NodeList tags = root.getElementsByTagName("Register_Tag");
				int length = tags.getLength();
				if (length > 10) {
					DialogUtils.showToast(this, R.string.exceed_max_register);
					length = 10;
				}
				for (int i=0;i<length;i++) {
					Element tag = (Element) tags.item(i);
					int dataClass = Integer.valueOf(tag.getAttribute("Data_Class"));
					int registerType = Integer.valueOf(tag.getAttribute("Register_Type"));
					int modbusRegType = Integer.valueOf(tag.getAttribute("Modbus_Register_Type"));
					int address1 = Integer.valueOf(tag.getAttribute("Address1"));
					int address2 = Integer.valueOf(tag.getAttribute("Address2"));
					int dataType = Integer.valueOf(tag.getAttribute("Data_Type"));
					String label = tag.getAttribute("Label");
					// Keys are numbered by tag position, for example reg0_dataType for the first
					// tag and reg9_label for the tenth.
					String prefix = "reg" + String.valueOf(i) + "_";
					editor.putInt(prefix + "dataClass", dataClass);
					editor.putInt(prefix + "registerType", registerType);
					editor.putInt(prefix + "modbusRegType", modbusRegType);
					editor.putInt(prefix + "registerAddr1", address1);
					editor.putInt(prefix + "registerAddr2", address2);
					editor.putInt(prefix + "dataType", dataType);
					editor.putString(prefix + "label", label);
					// Values are narrowed by cast, so out-of-range numbers wrap; for example,
					// Address2 of 300 becomes the byte 44.
					RegisterValue r = new RegisterValue((short) dataClass, (short) registerType, (short) modbusRegType, address1,
							(byte) address2, (short) dataType, label, i, deviceType);
					// Each register is adjusted for the loaded device type before addRegister puts
					// it in the manager and the list.
					r.adjustMode(deviceType);
					addRegister(r);
				}
				// With zero tags this stores registerAmount 0 and maxIndex -1.
				editor.putInt("registerAmount", length);
				editor.putInt("maxIndex", length - 1);
				editor.apply();
				loaded = true;
			} catch (FileNotFoundException e) {
				Log.e("Nimbus.Settings", "FileNotFoundException");
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				Log.e("Nimbus.Settings", "ParserConfigurationException");
				e.printStackTrace();
			} catch (SAXException e) {
				Log.e("Nimbus.Settings", "SAXException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("Nimbus.Settings", "IOException");
				e.printStackTrace();
			} catch (NumberFormatException | NullPointerException e) {
				// A missing element or an empty or non-numeric attribute.
				Log.e("Nimbus.Settings", "invalid profile");
				e.printStackTrace();
			}
			// The header is refreshed on both outcomes, because setMachineInfo may have changed
			// the address before a later failure.
			updateHeader();
			setProgressIcon(false, R.string.progress_load);
			// A failed load clears the registers a second time and shows an I/O error; a
			// successful load resets the connection status to None.
			if (!loaded) {
				Log.e(TAG3, "MonitorList.importRegSetting load " + fileName + " fail!");
				// Registers read before a bad tag go too, so the list stays empty.
				deleteAllRegisters(false);
				DialogUtils.showMessageRes(this, R.string.file_io_exception);
			} else {
				setStatus(ConnectionState.None);
			}
		}
	}

	//=============================================================================
	// 列表中的動作 =============================================================
	
	/** 長按列出選單 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
 	   	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.d(TAG3, "MonitorList.onCreateContextMenu[" + info.position + "]");

		// Menu entries use string resource ids as item ids, so onContextItemSelected switches on
		// those same resource ids.
		if (v.getId() == R.id.monitor_reg_list) {
		    int[] idxItems = new int[] {
		    		R.string.menu_setting, 
		    		R.string.menu_export, 
		    		R.string.menu_import
		    	}; // options for 1st register
		    // Position 0 is the header, which gets settings, export and import; any other position
		    // gets edit and delete for register position minus one.
		    if (info.position != 0) {
		    	idxItems = new int[] {
		    			R.string.menu_edit_tag, 
		    			R.string.delete_title
		    	}; // options for other registers
		    }
		    for(int i=0; i<idxItems.length; i++) {
		    	// The loop index sets the menu order, so entries appear in array order.
		    	menu.add(Menu.NONE, idxItems[i], i, idxItems[i]);
		    }
		}
	}
	

	/** 選單點選 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Delete or Edit register
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    // info.position counts the header, so each branch that acts on a register subtracts one;
	    // for example, a long press on the first row gives idx 1 and register 0.
	    final int idx = info.position;
	    final int idxItem = item.getItemId();
	    Log.d(TAG3, "MonitorList.onContextItemSelected[" + info.position + "] idxItem: " + idxItem);
	    switch(idxItem) {
	        case R.string.menu_edit_tag:
	            editRegisterSetting(idx);
	            break;
	    	case R.string.delete_title:
	    		final int iReg = idx-1;
	    		Log.d(TAG3, "MonitorList.deleteRegister["+iReg+"], " + ConnectionManager.getInstance().getRegister(iReg).label);
	    		// The base deletes the register with false for its update flag, then the same
	    		// index is removed from items so rows and registers stay aligned.
	    		super.deleteRegister(iReg, false);
	    		removeListItem(iReg);
	    		break;
	    	case R.string.menu_export:
	    		Log.d(TAG3, "exportRegSetting");
	    		new ProfileSaveDialog(R.string.menu_export).show(this);			
	            break;
	    	case R.string.menu_import:
	    		ActivityLauncher.launchLoadProfile(this);
	    		break;
	    	case R.string.menu_setting:
	    		onSettingsPressed();
	            break;
	    	default:
	    		Log.e(TAG3, "MonitorList.onContextItemSelected Invalid id");
	    }
        // Returns true for every id, including unknown ones that are only logged.
        return true;
	}
	

	/** 編輯既有之點位 
	 * ( == Position > 1)
	 * 
	 */
	private void editRegisterSetting(final int idx) {

		// Converts the list position to a register index by removing the header offset; position 1
		// edits register 0.
		final int iReg = idx-1;
		
		RegisterSettingDialog setting = new RegisterSettingDialog();
		int deviceType = ConnectionManager.getInstance().getMachineInfo(this).deviceCode;
		RegisterValue r = ConnectionManager.getInstance().getRegister(iReg);
		setting.isAdding = false;
		setting.activity = this;
		setting.deviceNumber = deviceType;
		AlertDialog.Builder builder = DialogUtils.createTitledDialogBuilder(this, R.string.menu_edit_tag);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);
		setting.rootView = ((LayoutInflater) setting.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_tag, (ViewGroup) setting.activity.findViewById(R.id.view_group_tag));
		builder.setView(setting.rootView);
		AlertDialog dialog = builder.create();
		// The dialog works on the register object held by the manager, not on a new one as in the
		// add dialog.
		setting.register = r;
		setting.showDataClass();
		setting.showRegType();
		setting.showModbusRegType();
		setting.showAddress();
		setting.showDataType();

		// 顯示標籤
		Log.d("Nimbus TAG Setting", "showLabel");
		EditText txtLabel = (EditText) setting.rootView.findViewById(R.id.editText_LabelVal);
		// The current label is filled in and fully selected when the field gets focus, so typing
		// replaces it.
		txtLabel.setText(setting.register.label);
		txtLabel.setSelectAllOnFocus(true);
		// Class, type and address controls are disabled, which leaves the label as the field to
		// change when editing.
		setting.setControlsEnabled(false);
		dialog.setOnShowListener(setting.new DialogShowListener());
		dialog.show();
		DialogUtils.beautifyButtons(dialog, setting.activity.getApplicationContext());
	}

	
	//=============================================================================
	
	@Override
	public void setControlsEnabled(final boolean enable) {
		Log.d(TAG3, "MonitorList.setEditIcon enable: " + enable);
		// The flag is only logged; redrawing makes getView set each row's icons and listeners from
		// the connection state and register validity.
		adapter.notifyDataSetChanged();
	}	


	@Override
	public void updateHistoryUI(boolean history) {
        Log.d(TAG3, "MonitorList.updateHistroyUI History: " + history + ", file: " + historyFilePath);
        
        final ListView list = (ListView)findViewById(R.id.monitor_reg_list);
		// In history mode the context menu is unregistered, so long presses cannot edit, delete or
		// import while history is shown.
		if (!history) { //recovery
            this.registerForContextMenu(list);
		} else { //forbid context menu under history
			this.unregisterForContextMenu(list);
		}
			
		// addBtn 僅在OnLine生效 
		int visibility = (history) ? View.GONE : View.VISIBLE;
		// The Add button is hidden in history mode and shown otherwise.
		Button btn = (Button)findViewById(R.id.monitor_reg_add);
		btn.setVisibility(visibility);
		
		// list頁面的背景顏色 
		final RelativeLayout layout = (RelativeLayout)findViewById(R.id.monitor_list);
        // The background drawable marks history mode apart from live mode.
        int id = (history) ? R.drawable.theme_history : R.drawable.theme;
        layout.setBackgroundResource(id);
        
        // Export and import are disabled in history mode; before the options menu exists these
        // calls only log a warning, and onCreateOptionsMenu applies the history state again.
        setExportProfileIcon(! history);
        setImportProfileIcon(! history);

        super.updateHistoryUI(history);
	}

	//=============================================================================
	
	public final void onSettingsPressed() {
		Log.d(TAG3, "onSettingsPressed");
		// Live-state icons and controls are turned off for both Monitoring and ReadyOnLine, but
		// only Monitoring needs pauseMonitor, because ReadyOnLine has no reads running.
		final ConnectionState conn = ConnectionManager.getInstance().connectionState;
		if (conn == ConnectionState.Monitoring || conn == ConnectionState.ReadyOnLine) { // ON-LINE 
			setConnectIcon(false);
			setControlsEnabled(false);
		}
		if (ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring) { // ON-LINE 
			pauseMonitor();
		}
		// Settings open with requestCode 6, which onStart later compares with topScreenId.
		ActivityLauncher.launchSettings(this, requestCode);
	}


	public final void setExportProfileIcon(boolean enable) {
		// optionsMenu is null until onCreateOptionsMenu runs, so calls made earlier are skipped
		// with a warning.
		if (optionsMenu == null ) {
			Log.w(TAG3, "MonitorList.setExportProfileIcon: enable" + enable + ", actionbar is NULL");
			return;
		}
		MenuItem menuItem = optionsMenu.findItem(R.id.menu_list_export);
		menuItem.setEnabled(enable);
		int id = (enable) ? R.drawable.export_profile : R.drawable.export_profile_disable;
		menuItem.setIcon(id);
	}
	
	public final void setImportProfileIcon(boolean enable) {
		if (optionsMenu == null ) {
			Log.w(TAG3, "MonitorList.setImportProfileIcon: enable" + enable + ", actionbar is NULL");
			return;
		}
		MenuItem menuItem = optionsMenu.findItem(R.id.menu_list_import);
		menuItem.setEnabled(enable);
		int id = (enable) ? R.drawable.import_profile : R.drawable.import_profile_disable;
		menuItem.setIcon(id);
	}
	
	
	//=============================================================================
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG3, "MonitorList.onCreateOptionsMenu");
		// optionsMenu is stored before the icon setters below are called, since they return early
		// when it is null.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_monitor_list, menu);
		
		// Only history mode needs changes here; in other states the icons keep the enabled look
		// the menu resource gives them.
		ConnectionState status = ConnectionManager.getInstance().connectionState;
		if (status == ConnectionState.LoadHistory) {
			setExportProfileIcon(false);
			setImportProfileIcon(false);
		}
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.d(TAG3, "MonitorList.onOptionsItemSelected id: " + id);
		switch (id) {
		// Up opens the confirm screen during history, and opens the graph through the usual empty
		// and validity guards otherwise.
		case android.R.id.home:
			// home pressed
			Log.d(TAG3, "MonitorList.onHomePressed");
			ConnectionState status = ConnectionManager.getInstance().connectionState;
			if (status == ConnectionState.LoadHistory) {
				ActivityLauncher.launchMonitorConfirm(this);
			} else {
				launchMonitorGraph();
			}
			return true;			
		case R.id.menu_list_graphical: //MonitorGraph
			launchMonitorGraph();
			return true; 
		case R.id.menu_setting:
			onSettingsPressed();
			return true;
		case R.id.menu_load:
			//invoke parent
			super.loadHistory(this, requestCode);
			return true;
		case R.id.menu_list_export:
			Log.d(TAG3, "exportRegSetting");
			new ProfileSaveDialog(R.string.menu_export).show(this);	
            return true;
		case R.id.menu_list_import:
			Log.d(TAG3, "onImportProfileClicked");
			ActivityLauncher.launchLoadProfile(this);
			return true;
		default:
			// Unhandled ids go to the base handler, which decides what they return.
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void updateValue(final int aModelIdx, final double v) {
		// The value is archived before the -1 check, so removed devices are still passed to
		// updateCurrentValue.
		super.updateCurrentValue(aModelIdx, new Date(), v);
		// A model index of -1 stops here, before items is indexed; any other index must be a valid
		// row.
		if (aModelIdx == -1) {
			Log.i(TAG3, "this device has been removed, index: " + aModelIdx);
			return;						
		}
		
		// same value check
	    final String oldValue = (String)items.get(aModelIdx).get("current_value");
        // The stored text is compared with Double.toString(v), ignoring case, and when they are
        // equal the row is left unchanged.
        if (oldValue.compareToIgnoreCase(Double.toString(v)) == 0) {
			Log.d(TAG3, "MonitorList.updateValue["+aModelIdx+"]: value isn't changed.");
			return;
		} // end same value check
		
        // updated
	    final RegisterValue r = ConnectionManager.getInstance().getRegister(aModelIdx);
        // The value is formatted using the register's format and real data type before it is
        // stored and shown.
        final String newValue = RegisterUtils.formatValue(this, v, r.format, r.realDataType);

		items.get(aModelIdx).put("current_value", newValue);
		
        // 更新List介面上該列的數值
        final ListView list = (ListView)findViewById(R.id.monitor_reg_list);
		// Converts the register index into an index among visible children, adding one for the
		// header; for example, register 2 with first visible position 1 gives child 2.
		int listViewIdx = aModelIdx + 1 - list.getFirstVisiblePosition(); //list-header
        View v_item = list.getChildAt(listViewIdx);
        // A row that is off screen has no child view; its map already holds the new text, so
        // getView shows it when the row scrolls into view.
        if (v_item != null) {
            TextView tv = (TextView)v_item.findViewById(R.id.monitor_listitem_value);
            tv.setText(newValue);
        }
	}

	/**
	 * Extends SimpleAdapter, which binds the four text fields from the maps in items; getView then
	 * adds the per-row state that plain text binding cannot show.
	 */
	public class RegisterAdapter extends SimpleAdapter {
		public RegisterAdapter(Context context,
				ArrayList<HashMap<String, Object>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		/** override default View for image, color, ... */
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
			// position here is the data index without the header, so it equals the register index
			// used with ConnectionManager.
			final View rootView = super.getView(position, convertView, parent);
			final ConnectionManager conn = ConnectionManager.getInstance();
			final ConnectionState status = conn.connectionState;
		    final ImageView imgSetValue = ((ImageView)rootView.findViewById(R.id.monitor_listitem_setvalue));
		    final ImageView imgSetRadioBtn = ((ImageView)rootView.findViewById(R.id.monitor_listitem_radio_btn));
		    
		    // Set Value Button
			boolean enable = false;
			// Setting a value is allowed only for valid registers whose mode is not 2.
			RegisterValue r = conn.getRegister(position);
			if (r.valid && r.mode != 2) {
				enable = true;
			}

			// Rows are recycled, so the listener is set or cleared on every call; otherwise a
			// reused view could keep the click handler of another register.
			if (enable) {
			    imgSetValue.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			    		// status is read when the row is bound, so a click acts on the connection
			    		// state from the last redraw, not the current one.
			    		if (status != ConnectionState.Monitoring) return;
				    	TextView txtVal = ((TextView)rootView.findViewById(R.id.monitor_listitem_value));
				        String txt = (String) txtVal.getText();
						showSetValueDialog(position, txt);
				    }
				}); // end listener
			} else {
				imgSetValue.setOnClickListener(null);
				imgSetValue.setClickable(false);
			}
			
		    // Radio Button
			if (!conn.getRegister(position).valid) {
				// Invalid registers lose the radio click handler, so they cannot be picked for the
				// graph.
				imgSetRadioBtn.setOnClickListener(null);
			} else {
		        imgSetRadioBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selection is stored in the static graphicalRegIndex, and the redraw
						// below moves the selected image to the new row.
						if (MonitorActivity.graphicalRegIndex == position) return; // click on checked radio, do nothing			
						// set new selected register
						MonitorActivity.graphicalRegIndex = position;
						adapter.notifyDataSetChanged();
					}
			    });
			}
			
			// The selected image takes priority over the disabled image; all other rows show the
			// unselected image.
			int id = R.drawable.radio_monitor_unselected;
			if (position == MonitorActivity.graphicalRegIndex) {
				id = R.drawable.radio_monitor_selected;
			} else if (!conn.getRegister(position).valid) {
				id = R.drawable.radio_monitor_disable;
			}
	    	imgSetRadioBtn.setImageResource(id);

			// Edit
	    	if (enable && status == ConnectionState.Monitoring) {
	    		// The edit icon shows as active only when setting is allowed and monitoring is
	    		// running, even though the click handler is attached whenever setting is allowed.
	    		id = R.drawable.edit;
	    	} else {
	    		id = R.drawable.edit_disable;
	    	}
	        imgSetValue.setImageResource(id);

	        // Current Value
	        final TextView txtV = (TextView)rootView.findViewById(R.id.monitor_listitem_value);
	        
			// Only while monitoring, and only when the graph holds a non-empty series list for
			// this position, is the value text replaced from the graph's last entry; otherwise the
			// text bound from items stays.
			if (lineGraph != null && lineGraph.getSeriesList(position) != null && !lineGraph.getSeriesList(position).isEmpty()) {
		        final e.a.f.e_2 s = lineGraph.getSeriesList(position).getLast();

		        final int seriesSize = s.b();
		        if (seriesSize > 0) {
		            // get last data
		            double value = s.k(seriesSize-1);
		            
		            final RegisterValue rv = conn.getRegister(position);
		            String txt = RegisterUtils.formatValue(MonitorListActivity.this, value, rv.format, rv.realDataType);
		            // show current value in list view
		            if (status == ConnectionState.Monitoring) {
		            	txtV.setText(txt);
		            }
		        }
	        }

        	// Disable Register - 讓其呈現淡灰色 
			TextView txtR = (TextView)rootView.findViewById(R.id.monitor_listitem_register);
	        final TextView txtLabel = (TextView)rootView.findViewById(R.id.monitor_listitem_reg_label);
	        final TextView txtType = (TextView)rootView.findViewById(R.id.monitor_listitem_type);
	        
			// Invalid registers are greyed out in all four text fields and the row is disabled;
			// valid rows are set back to black, so recycled views do not keep the grey.
			if (!conn.getRegister(position).valid) {
				id = rootView.getResources().getColor(R.color.disableItem);
	        	txtR.setTextColor(id);
	        	txtV.setTextColor(id);
	        	txtLabel.setTextColor(id);
	        	txtType.setTextColor(id);
	        	rootView.setEnabled(false);
			} else {
				id = getResources().getColor(R.color.black);
	        	txtR.setTextColor(id);
	        	txtV.setTextColor(id);
	        	txtLabel.setTextColor(id);
	        	txtType.setTextColor(id);
	        	rootView.setEnabled(true);
			}
			
		    return rootView;
	    } // end getView
	}

	public final void updateHeader() {
        
		// The PLC label is written only when it is non-null, so a null keeps the text already
		// shown.
		String plcLabel = ConnectionManager.getInstance().getMachineInfo(this).tag;
        if (plcLabel != null) {
            TextView txt_plc_label = (TextView)header.findViewById(R.id.monitor_listheader_plc_label);
            txt_plc_label.setText(plcLabel);
        }
        
        String network = "";
        TextView txt_network = (TextView)header.findViewById(R.id.monitor_listheader_network_label);
        // Mode 22 shows address, port and slave id, for example "host:502 #1"; modes 33 and 44
        // show the stored peripheral name and address; any other mode shows an empty string.
        if (BaseConnectActivity.protocolMode == 22) {
        	network = ConnectionManager.getInstance().getMachineInfo(this).address + ":" + ConnectionManager.getInstance().getMachineInfo(this).port
        			+ " #" + ConnectionManager.getInstance().getMachineInfo(this).slaveId;
        	txt_network.setText(network);
        } else if (BaseConnectActivity.protocolMode == 33 || BaseConnectActivity.protocolMode == 44) {
        	String peripheralDevice = AppSettings.getInstance().prefs.getString("deviceNameKey", "");
        	String peripheralAddress = AppSettings.getInstance().prefs.getString("deviceAddressKey", "");
        	// When both the name and the address are stored they are joined with a space; if only
        	// one is stored, that one is shown alone; if neither is stored, the empty string
        	// stays.
        	if (peripheralDevice.isEmpty() == false && peripheralAddress.isEmpty() == false) {
        		network = peripheralDevice + " " + peripheralAddress;
        	} else if (peripheralDevice.isEmpty() == false) {
        		network = peripheralDevice;
        	} else if (peripheralAddress.isEmpty() == false) {
        		network = peripheralAddress;
        	}
        	txt_network.setText(network);
        } else {
        	Log.d(TAG3, "No service selected, No network setting");
        	txt_network.setText(network);
        }
        
        TextView txt_device = (TextView)header.findViewById(R.id.monitor_listheader_device_label);
        // The device name comes from looking up the current device code in DeviceModelMaps.
        String deviceName = DeviceModelMaps.modelNameByCode.get(ConnectionManager.getInstance().getMachineInfo(this).deviceCode);
        txt_device.setText(deviceName);
	}

	@Override
	public String updatePlcLabel(String label) {
		Log.d(TAG3, "MonitorList.updatePlcLabel label: " + label);
		TextView txt_plc_label = (TextView)header.findViewById(R.id.monitor_listheader_plc_label);
		// The header shows the label that the base returns, which may differ from the label passed
		// in.
		String newLabel = super.updatePlcLabel(label);
		txt_plc_label.setText(newLabel);
		return newLabel;
	}

	@Override
	public void postLoadHistory() {
		Log.d(TAG3, "MonitorList.postLoadHistory");
		
		// The base loads the history first; the header and rows are then rebuilt from the
		// registers it left in the manager.
		super.postLoadHistory();
		
		// update list
		updateHeader();
		removeListItems();
		addListItems();
		adapter.notifyDataSetChanged();
	}


	@Override
	public void handleNoValidTag() {
		Log.d(TAG3, "MonitorList.showNoValidTag");
		new ErrorDialog().showError(this, R.string.warning_title, R.string.no_valid_register);
	}


	/**
	 * Adds one register to the manager and the list, and when registers are already set up outside
	 * the first launch, also to the graph and to monitoring.
	 */
	public void addRegister(RegisterValue r) {
		if (r == null) {
			Log.e(TAG3, "MonitorList.addRegister SingleRegister: null");
			return;
		}
		Log.d(TAG3, "MonitorList.addRegister id: " + r.id + ", label: " + r.label);

		// 第一個點位預設為圖表顯示的點位
		if (ConnectionManager.getInstance().isEmpty()) {
			// This is checked before the register is added, because once it is added isEmpty is
			// false; the first register becomes the graph selection.
			graphicalRegIndex = 0;
		}
		
		// The manager is updated before the row is added, so the new row index equals the new
		// register index.
		ConnectionManager.getInstance().addRegister(r);
		addListItem(r, true);
		
		if (hasTags && !AppState.isFirstLaunch(this)) {
			// 在圖表中加入新點位
			LineGraph graph = lineGraph;
			// The new series goes at index seriesList.size(), the next free slot, so for example a
			// graph with 3 series gets series 3.
			int size = graph.seriesList.size();
			Log.d("Nimbus.LineGraph", "LineGraph.addRegister[" + size + "]");
			graph.initSeries(size);
			graph.addSeries(size, false);
			graph.setSeriesSetStyle(size);
			graph.setGesture(size, true);
			if (graph.seriesList.isEmpty()) {
				graph.selectedRegion = 0;
			}
			
			// While monitoring, the new register, which is the last index, is started at once;
			// otherwise its id is queued in pendingStartIds.
			if (ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring) {
                int idx = ConnectionManager.getInstance().getRegisterCount() - 1;
        		// 若為監控中，開始監控新點位 
        		setProgressIcon(true, R.string.progress_connect);
    			ConnectionManager.getInstance().startMonitor(idx);
	        } else {
	        	// When not monitoring, the register id is queued in pendingStartIds so that it
	        	// can be monitored once connected.
	        	Integer idx = r.id;    	
	        	// 等待連線後再監控 
                pendingStartIds.addLast(idx);
	        }
        }
	}
}
