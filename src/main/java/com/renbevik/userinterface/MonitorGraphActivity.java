/*
 * Drives a monitoring screen that plots the values of one selected register on a line chart and
 * shows its PLC, address, label, current value and date. The lifecycle callbacks (onCreate, init,
 * onStart) build the chart held by lineGraph and re-attach it. When another screen has taken the
 * shared message handler, they take it back. updateValue feeds each new reading into the chart
 * viewport and the labels. Menu actions open the register list, download, settings, history
 * loading and value editing, and pause monitoring first where the connection is live. On destroy,
 * the register settings in shared preferences are rewritten with consecutive indexes when the
 * stored maximum index does not match the stored count.
 */
package com.renbevik.userinterface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.history.MonitorActivity;
import app.monitor.setting.ExitMonitorDialog;
import app.monitor.setting.MonitorStopDialog;
import app.model.ConnectionState;
import app.model.Point;
import app.model.RegisterValue;
import app.command.ConnectionManager;
import app.command.devicetype.MessengerHolder;
import app.device.ActivityLauncher;
import app.device.AppState;
import app.device.DataTypeCodes;
import app.device.RegisterUtils;
import app.device.DialogUtils;
import app.device.TagUtils;

import com.renbevik.HelpActivity;
import com.renbevik.smartviewer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * class that show monitor graph screen to UI.
 */
public class MonitorGraphActivity extends MonitorActivity {
	/**
	 * Used as the log tag and, through getScreenTitle, as this screen's title string.
	 */
	public String logTag = "Delta.MonitorGraph";
	
	/**
	 * Written into MonitorActivity.topScreenId in onStart and returned by getMode; onStop compares
	 * topScreenId against another screen's id.
	 */
	public int screenId = 7;

	/**
	 * Id of the register last drawn. onStart and onActivityResult compare it with the id for
	 * graphicalRegIndex and rebuild the graph only on a mismatch; it stays -1 until onCreate fills
	 * it.
	 */
	public int lastRegId = -1;
	
	/**
	 * Chart view currently added to the monitor_chart layout; resetLineGraph removes it and
	 * initGraph replaces it with lineGraph's view.
	 */
	public e.a.a_2 chartView = null;
	
	/**
	 * Override from MonitorActivity
	 * 
	 * @see app.history.MonitorActivity#reMonitor()
	 */
	@Override
	public void reMonitor() {
		Log.d(logTag, "MonitorGraph.reMonitor");

		Log.d(logTag, "MonitorGraph.preReMonitor");
		// The reset comes first, so both parent steps run against the reset graph.
		lineGraph.reset(true);
		super.preReMonitor();

		super.reMonitor();
	}
	
	/**
	 * Override from MonitorActivity
	 * 
	 * @see app.history.MonitorActivity#resetLineGraph()
	 */
	@Override
	public void resetLineGraph() {

		Log.d(logTag, "MonitorGraph.resetLineGraph");
				
		RelativeLayout chartArea = (RelativeLayout) findViewById(R.id.monitor_chart);
		// The old view leaves the layout before the graph drops its reference to it, so it does
		// not stay attached after initGraph adds a view.
		chartArea.removeView(chartView);
		
		// detach the listeners of the line graph from its chart view
		Log.d("Delta.LineGraph", "resetChartView");
		// Each listener is passed to the chart view's calls and then set to null on lineGraph, and
		// the view reference is cleared last. The zoom listener steps run while holding the view's
		// lock, and the k and l calls are skipped when k is null.
		e.a.a_2 graphView = lineGraph.chartView;
		if (graphView != null) {
			graphView.o.d(lineGraph.panListener);
			lineGraph.panListener = null;
			synchronized (graphView) {
				if (graphView.k != null) {
					graphView.k.e(lineGraph.zoomListener);
					graphView.l.e(lineGraph.zoomListener);
				}
				graphView.o.b(lineGraph.zoomListener);
			}
			lineGraph.zoomListener = null;
			graphView.o.f(lineGraph.doubleTapListener);
			lineGraph.doubleTapListener = null;
			lineGraph.chartView = null;
		}
		// When a view existed, this is called with lineGraph.chartView already null; initGraph
		// later reads lineGraph.chartView to put a view back in the layout.
		lineGraph.setChartView();
	}

	/**
	 * Override from MonitorActivity
	 * 
	 * @see app.history.MonitorActivity#refreshUi()
	 */
	@Override
	public void refreshUi() {

		Log.d(logTag, "MonitorGraph.resetUI");
		Log.d(logTag, "MonitorGraph.resetPlcLabel");
		TextView resetPlc = (TextView) findViewById(R.id.plc_label);
		String plc = ConnectionManager.getInstance().getMachineInfo(this).tag;
		// A null machine tag falls back to the plc_label string resource, so the label shows that
		// text instead of null.
		plc = plc == null ? this.getResources().getString(R.string.plc_label)
				: plc;
		resetPlc.setText(plc);
		// Address and label come from the register at graphicalRegIndex; an invalid index leaves
		// both views unchanged.
		updateRegLabel(this.graphicalRegIndex);
		
		Log.d(logTag, "MonitorGraph.resetCurrentValue");
		
		((TextView) findViewById(R.id.current_value)).setText(R.string.current_value);
	}

	/**
	 * Override from MonitorActivity
	 * 
	 * @see app.history.MonitorActivity#handleNoValidTag()
	 */
	@Override
	public void handleNoValidTag() {
		Log.d(logTag, "MonitorGraph.showNoValidTag");
		
		// Editing is disabled before the dialog appears.
		setControlsEnabled(false);
		
		MonitorStopDialog no_valid_tag = new MonitorStopDialog();
		no_valid_tag.activity = this;
		AlertDialog.Builder builder = DialogUtils.createDialogBuilderWithMessageRes(
				this, R.string.menu_online, R.string.no_valid_register);
		builder.setPositiveButton(R.string.menu_add_reg,
				no_valid_tag.new StopClickListener());
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(no_valid_tag.new StopDismissListener()); 
		// Neither touching outside nor the back key closes this dialog, so it ends only through
		// its positive button, after which the dismiss listener runs.
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
		// Styling runs after show(), because an AlertDialog's buttons only exist once it has been
		// shown.
		DialogUtils.beautifyButtons(alert, no_valid_tag.activity.getApplicationContext());
	}

	/**
	 * Override from MonitorActivity
	 * 
	 * @see app.history.MonitorActivity#switchOnLineMode()
	 */
	@Override
	public void switchOnLineMode() {
		Log.d(logTag, "MonitorGraph.switchOnLineMode");
		
		boolean available = true;
		
		// With no tags the add-tag dialog opens; with tags but none still monitored the
		// non-cancelable dialog opens. In both cases the method returns before the parent switches
		// online.
		if (!MonitorActivity.hasTags) {
			// 还没有加入监控的寄存器
			showNoTagDialog();
			available = false;
		}else if (!ConnectionManager.getInstance().hasMonitoredRegister()) {
			// 所有已加入的寄存器均被删除
			handleNoValidTag();
			available = false;
		}
		
		if(!available){
			return;	
		}

		super.switchOnLineMode();

	}

	/**
	 * Override from MonitorActivity
	 * 
	 * @see app.history.MonitorActivity#updateValue(int,
	 *      double)
	 */
	@Override
	public void updateValue(int reg_id, double y) {
		Log.d(logTag, "MonitorGraph.updateValue[" + reg_id + "]value: " + y);
		
		//设置最新读取到的值
		Date date = new Date();
		// Every register's reading is stored through the parent. The same Date later becomes the
		// chart's x value, so the stored time and the plotted time match.
		super.updateCurrentValue(reg_id, date, y);
		
		// Readings of other registers stop here; only the register on the chart updates the
		// current value text and the viewport.
		if (reg_id != graphicalRegIndex) {
			// 不是当前绘图对象
			return;
		}

		TextView cv = (TextView) findViewById(R.id.current_value);

		// reg_id equals graphicalRegIndex at this point, so this is the register being drawn.
		RegisterValue reg = ConnectionManager.getInstance().getRegister(reg_id);

		String formatedValue = RegisterUtils.formatValue(this, y, reg.format,
				reg.realDataType);
		cv.setText(formatedValue);

		long time = date.getTime();
		
		// Viewport, pan limit and date label are updated as one block against any other code that
		// locks lineGraph, and every reading forces a repaint.
		synchronized (lineGraph) {
			boolean forceRepaint = true;
			lineGraph.updateViewPort(time, y, forceRepaint);
			
			lineGraph.updatePanLimit();
			updateDateLabel();
			
		}

		return;

	}
	
	/**
	 * 当前绘图寄存器发生变化
	 * 
	 * @param regId
	 */
	public final void onGraphicalRegChanged(int regId) {
		Log.d(logTag, "MonitorGraph.changedGraphicalReg graphicalReg: " + graphicalRegIndex );
		
		// Stored first, so later calls from onStart or onActivityResult with the same id skip the
		// rebuild.
		lastRegId = regId;
		updateRegLabel(graphicalRegIndex);
		
		Log.d(logTag, "MonitorGraph.resetCurrentValue");
		((TextView) findViewById(R.id.current_value)).setText(R.string.current_value);
		
		// Order matters. The region is selected, resetLineGraph detaches and clears the old view,
		// and then initGraph builds or fetches the view and adds it to the layout.
		lineGraph.setSelectedRegion(graphicalRegIndex);
		resetLineGraph();
		initGraph();
	}

	public final void initGraph() {
		Log.d(logTag,"MonitorGraph.initGraph");
		// A negative index means no register is chosen, and the chart is left untouched.
		if( graphicalRegIndex < 0) {
			Log.w(logTag, "MonitorGraph.initGraph invalid graphicalReg: " + graphicalRegIndex);
		}else{
			if(lineGraph != null){
				Log.d("Delta.LineGraph", "LineGraph.getView");
				chartView = lineGraph.chartView;
				
				// A missing view is built once through lineGraph.init; if it is still null, the
				// layout is left without a chart.
				if(chartView == null){
					Log.w(logTag, "MonitorGraph.initGraph chartView: null");
					lineGraph.init(this, graphicalRegIndex);
					Log.d("Delta.LineGraph", "LineGraph.getView");
					chartView = lineGraph.chartView;
				}
				
				if(chartView == null){
					Log.w(logTag, "MonitorGraph.initGraph chartView: null");	
					return ;
				}else{
					final RelativeLayout chartArea = (RelativeLayout) findViewById(R.id.monitor_chart);

					// A view can have only one parent, and addView throws IllegalStateException
					// for a child that already has one. The view is therefore removed from any
					// earlier parent first, and that parent is cast to RelativeLayout.
					ViewParent parent = chartView.getParent();
					if(chartView!=null && parent !=null){
						Log.d(logTag,"MonitorGraph.initGraph remove parent view");	
						((RelativeLayout) parent).removeView(chartView);
					}
					chartArea.addView(chartView);
				}
				
			}
		}
		
	}

	public void showNoTagDialog() {
		Log.d(logTag, "MonitorGraph.showNoTag");
		ExitMonitorDialog no_reg_dialog = new ExitMonitorDialog();
		no_reg_dialog.activity = this;
		AlertDialog.Builder builder = DialogUtils.createDialogBuilderWithMessageRes(
				this, R.string.menu_online, R.string.no_tag_msg);
		// The positive and negative buttons share this one listener instance, and unlike the
		// no-valid-tag dialog this one stays cancelable.
		ExitMonitorDialog.ExitClickListener buttonListener = no_reg_dialog.new ExitClickListener();
		builder.setPositiveButton(R.string.no_tag_ok_btn,
				buttonListener);
		builder.setNegativeButton(R.string.cancel, buttonListener);
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(no_reg_dialog.new ExitDismissListener()); 
		alert.show();
		DialogUtils.beautifyButtons(alert, no_reg_dialog.activity.getApplicationContext());

	}

	/**
	 * Override from MonitorActivity
	 * 
	 * @see app.history.MonitorActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		Log.d(logTag, "MonitorGraph.onBackPressed");
		
		ConnectionManager cm = ConnectionManager.getInstance();
		// While a history file is loaded, back asks for confirmation; otherwise the task moves to
		// the background, so the back key does not finish this activity.
		if (cm.connectionState == ConnectionState.LoadHistory) {
			ActivityLauncher.launchMonitorConfirm(this);
		} else {
			moveTaskToBack(true);
		}
	}
	
	
	/**
	 * Override from Activity
	 * 
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.d(logTag, "MonitorGraph.onCreateOptionsMenu");
		// Stored before setControlsEnabled runs, because that method returns early while
		// optionsMenu is null.
		optionsMenu = menu;
		
		getMenuInflater().inflate(R.menu.menu_monitor_graph, menu);

		// Without tags, the edit, info, load and save icons are all disabled. With tags, edit is
		// enabled only while Monitoring, and the other three are enabled.
		if(!MonitorActivity.hasTags){
			
			setControlsEnabled(false);
			
			this.setInfoIcon(false);
			this.setLoadIcon(false);
			this.setSaveIcon(false);
			
		}else{
			if (ConnectionManager.getInstance().connectionState != ConnectionState.Monitoring) {
				setControlsEnabled(false);
			} else {
				setControlsEnabled(true);
			}
			
			this.setInfoIcon(true);
			this.setLoadIcon(true);
			this.setSaveIcon(true);
			
		}
		
		// The parent's handler runs after inflation and icon setup; its result is ignored and true
		// is returned so the menu shows.
		super.onCreateOptionsMenu(menu);
		return true;

	}
	
	/**
	 * Override from Activity
	 * 
	 * @see Activity#onStart()
	 */
	@Override
	public void onStart() {
		Log.d(logTag, "MonitorGraph.onStart");
		// The parent's onStart runs first; the rest rebinds this screen if another screen became
		// the message host in the meantime.
		super.onStart();

		Log.d(logTag, "MonitorGraph.revertOwnershipChanges");
		
		if(!MonitorActivity.hasTags){
			Log.d(logTag, "MonitorGraph.revertOwnershipChanges 1st launch");	
			
		}else{
			// A host other than this means another screen owns message handling. The handler and
			// the graph owner are taken back before any label is refreshed.
			if(MessengerHolder.getInstance(null).host != this){
				//Monitor相关Handler要切换回来了.
				
				//Monitor消息处理
				setMsgHandler(this);
				
				lineGraph.setOwner(this);
				
				// graphicalRegIndex is turned into a register id; a change since the last drawing
				// rebuilds the chart through onGraphicalRegChanged.
				int graphicalReg = ConnectionManager.getInstance().getId(this.graphicalRegIndex);
				if(this.lastRegId != graphicalReg){
					onGraphicalRegChanged(graphicalReg);
				}
				
				String host_plc = ConnectionManager.getInstance().getMachineInfo(this).tag;
				String plc = (String) ((TextView) findViewById(R.id.plc_label)).getText();
				
				// The PLC label changes only when the machine tag is non-null and differs from the
				// text shown.
				if(host_plc != null && !host_plc.equals(plc)){
					updatePlcLabel(host_plc);
				}
				
				//set register label
				int index = RegisterUtils.findRegisterIndex(graphicalReg);
				if(index >= 0){
					RegisterValue reg = ConnectionManager.getInstance().getRegister(index);
					String regLabel = reg.label;
					String uiRegLabel = (String) ((TextView) findViewById(R.id.register_label)).getText();
					
					if(!regLabel.equals(uiRegLabel)){
						setRegisterLabels(null, regLabel);
					}
				}
				
				
			}else{
				Log.d(logTag, "MonitorMsgMgr owner has not changed");
			}
		}

		Log.d(logTag, "MonitorGraph.startAction");
		// startAction runs on every start, whether or not the host changed.
		super.startAction();
		
		// The fake axes are shown whenever there is nothing to draw: no tags, or no register still
		// monitored.
		setFakeAxesVisible(!hasTags || !ConnectionManager.getInstance().hasMonitoredRegister());
		
		if(!MonitorActivity.hasTags){
			Log.d(logTag, "MonitorGraph.startAction NO tag has been set.");	
		}else {
			// With tags, the UI switches between history and live mode based on the connection
			// state, and the chart is repainted.
			boolean history = ConnectionManager.getInstance().connectionState == ConnectionState.LoadHistory;
			updateHistoryUI(history);
			lineGraph.repaint();
		}

		
		// Marks this screen as the one last started, for the onStop checks that read topScreenId.
		if(MonitorActivity.topScreenId != screenId){
			MonitorActivity.topScreenId = screenId;
		}
	
	}
	
	@Override
	public void queryPlcInfo(){
		Log.d(logTag, "MonitorGraph.queryPLCInfo");
		
		// Without tags, the add-tag dialog opens instead of a PLC query.
		if(!MonitorActivity.hasTags){
			// 还没有加入监控的寄存器
			showNoTagDialog();
		}else{
			super.queryPlcInfo();
		}
	}

	/**
	 * Override from Activity
	 * 
	 * @see Activity.onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(logTag, "MonitorGraph.onDestroy");
		
		ConnectionManager cm = ConnectionManager.getInstance();
		Log.d("c", "reOrderTags");
		// This file name and these key names must match wherever the tags
		// are read back.
		SharedPreferences pref = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
		// Both values default to -1 when missing, so an empty store takes the first branch. For
		// example, maxIndex 4 with registerAmount 3 removes indexes 0 to 4, writes one group per
		// current register and stores maxIndex 2. maxIndex 2 with registerAmount 3 needs no
		// rewrite.
		int maxIndex = pref.getInt("maxIndex", -1);
		int registerAmount = pref.getInt("registerAmount", -1);
		if (registerAmount <= 0) {
			Log.d("c", "reOrderTags No tag.");
		} else if (maxIndex != registerAmount - 1) {
			// remove the stored tags and store the current registers with consecutive indexes
			for (int index = 0; index <= maxIndex; index++) {
				TagUtils.removeTagSetting(this, index);
			}
			SharedPreferences.Editor editor = pref.edit();
			for (int index = 0; index < cm.getRegisterCount(); index++) {
				RegisterValue reg = cm.dataTags.get(index);
				// For index 2 the prefix is reg2_, giving keys such as reg2_label and
				// reg2_dataType.
				String prefix = "reg" + String.valueOf(index) + "_";
				editor.putInt(prefix + "dataClass", reg.format);
				editor.putInt(prefix + "registerType", reg.displayType);
				editor.putInt(prefix + "modbusRegType", reg.mode);
				editor.putInt(prefix + "registerAddr1", reg.registerAddress);
				editor.putInt(prefix + "registerAddr2", reg.subIndex);
				editor.putInt(prefix + "dataType", reg.dataType);
				editor.putString(prefix + "label", reg.label);
			}
			// registerAmount is written back with its old value and maxIndex becomes
			// registerAmount - 1, so the next destroy takes the no-reorder branch unless these
			// keys are changed elsewhere.
			editor.putInt("registerAmount", registerAmount);
			editor.putInt("maxIndex", registerAmount - 1);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		} else {
			Log.d("c", "reOrderTags No need to re-order tag in shared preference");
		}

		super.onDestroy();

	}

	/**
	 * Override from Activity
	 * 
	 * @see Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d(logTag, "MonitorGraph.onOptionsItemSelected" + " id: "
				+ item.getTitle());

		Intent intent;
		ConnectionManager cm;
		ConnectionState status;
		switch (item.getItemId()) {
		case R.id.menu_graph_list:
			Log.d(logTag, "MonitorGraph.onGraphListPressed");
			
			// The register list opens only when tags exist and at least one is still monitored;
			// otherwise the matching dialog is shown.
			if(!MonitorActivity.hasTags){
				
				showNoTagDialog();
			
			}else{
			
				if (!ConnectionManager.getInstance().hasMonitoredRegister()) {
					// 当前没有可用寄存器
					handleNoValidTag();
				} else {
					ActivityLauncher.launchMonitorList(this, true);
				}
			}
			
			break;
			
		case R.id.menu_download:
			Log.d(logTag, "onDownloadPressed");
			cm = ConnectionManager.getInstance();
			status = cm.connectionState;
			
			// The pending flag is set in every connection state before the download screen starts;
			// monitoring is paused only in Monitoring or ReadyOnLine.
			AppState.downloadPending = true;
			
			if (status == ConnectionState.Monitoring || status == ConnectionState.ReadyOnLine) {
				setConnectIcon(false);
				setControlsEnabled(false);
				
				pauseMonitor();
			}
			startActivity(new Intent(this, DownloadActivity.class));
			break;
			
		case R.id.menu_load:
			loadHistory(this, screenId);
			break;

		case R.id.menu_setting:
			Log.d(logTag, "MonitorGraph.onSettingPressed");

			cm = ConnectionManager.getInstance();
			status = cm.connectionState;
			
			// Icons are disabled in ReadyOnLine too, but pauseMonitor is called only while
			// Monitoring.
			if (status == ConnectionState.Monitoring || status == ConnectionState.ReadyOnLine) {
				setConnectIcon(false);
				setControlsEnabled(false);
			}
			
			if (cm.connectionState == ConnectionState.Monitoring) {
				// 若此前在线监视或启动了在线模式,通知原始设备停止发包
				pauseMonitor();
			}
			ActivityLauncher.launchSettings(this, screenId);
			
			// Without tags, this screen finishes after launching settings, so it is not kept
			// beneath the settings screen.
			if(!MonitorActivity.hasTags){ 
				finish();
			}

			break;
		case R.id.menu_help:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;

		case android.R.id.home:
			Log.d(logTag,"MonitorGraph.onHomePressed");
			cm = ConnectionManager.getInstance();
			status = cm.connectionState;
			// Home acts only in history mode, yet true is returned in every state, so the parent
			// never handles the home item.
			if (status == ConnectionState.LoadHistory) {
				ActivityLauncher.launchMonitorConfirm(this);
			}
			
			// we processed this, nothing more for this activity to do
			return true;

		case R.id.menu_setvalue:
			TextView v = (TextView)findViewById(R.id.current_value);
			// The displayed current value text is passed as the dialog's starting value.
			showSetValueDialog(graphicalRegIndex, (String)v.getText());
			break;

		default:
			// Items not handled here go to the parent, whose result is returned.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void init() {

		Log.d(logTag, "MonitorGraph.init hasSetTags: " + hasTags);

		/*---初始化ActionBar---*/
		Log.d(logTag, "MonitorGraph.initActionBar");
		if(getActionBar() != null){
			getActionBar().setHomeButtonEnabled(false); // disable returning when app icon is pressed
		}
		
		// The handler is assigned before the parent's init, so it is in place during that
		// call.
		lineHandler = new GraphMessageHandler();
		super.init();
		
		// Without tags, only the parent's init runs and the graph setup is skipped.
		if(!hasTags){
			
			return;
			
		}else{
		
			initGraph();
			// The monitored_info panel is handed to the graph as its forbidden view once the chart
			// has been attached.
			lineGraph.setForbiddenView(findViewById(
					R.id.monitored_info));
			refreshUi();	
		}
		
	}
	
	/*--------------------- UI方法抽象 --------------------*/
	
	/**
	 * 设置编辑按钮状态
	 * 
	 * @param enabled
	 */
	@Override
	public void setControlsEnabled(boolean enabled) {
		// Only the set-value item is affected, and it gets the edit or edit_disable icon. Calls
		// made before the menu exists are logged and dropped; onCreateOptionsMenu sets the state
		// again later.
		Menu menu = optionsMenu;
		if(menu == null){
			Log.w(logTag, "MonitorGraph.setEditIcon: enable" + enabled + ", actionbar is NULL");
			return;
		}

		MenuItem item = menu.findItem(R.id.menu_setvalue);
		
		item.setEnabled(enabled);
		
		item.setIcon(enabled ? R.drawable.edit : R.drawable.edit_disable);

	}
	
	/**
	 * 更新加载历史数据模式 UI 元素状态
	 * 
	 * @param loadHistory
	 */
	@Override
	public void updateHistoryUI(boolean loadHistory) {
		Log.d(logTag, "MonitorGraph.updateHistroyUI History: " + loadHistory + ", file: "
				+ historyFilePath);

		// History mode hides the current value and its label and shows the history file path in
		// white. Live mode restores the file_label text and hides that view.
		int currVisible = loadHistory ? View.GONE : View.VISIBLE;

		TextView v = (TextView) findViewById(R.id.current_value_label);
		v.setVisibility(currVisible);
		
		v = (TextView) findViewById(R.id.current_value);
		v.setVisibility(currVisible);
		
		v = (TextView) findViewById(R.id.history_file);

		if (loadHistory) {
			v.setText(historyFilePath);
			v.setVisibility(View.VISIBLE);
			v.setTextColor(Color.WHITE);
		} else {
			v.setText(R.string.file_label);
			v.setVisibility(View.GONE);
		}
		
		// The PLC and register labels are refreshed only when a register exists at
		// graphicalRegIndex.
		String plc = ConnectionManager.getInstance().getMachineInfo(this).tag;
		RegisterValue reg = ConnectionManager.getInstance().getRegister(graphicalRegIndex);
		if(reg != null){
			updatePlcLabel(plc);

			setRegisterLabels(reg.displayText, reg.label);
		}

		// 图表
		initGraph();

		chartView.b(false);

		lineGraph.setForbiddenView(findViewById(
				R.id.monitored_info));

		// Fitting happens before updateDateLabel, so the date label reads the viewport after
		// fitting.
		lineGraph.fitToScreen();
		
		updateDateLabel();
		
		RelativeLayout chartArea = (RelativeLayout) findViewById(R.id.monitor_chart);
		RelativeLayout infoArea = (RelativeLayout) findViewById(R.id.monitored_info);
		
		// Live mode uses the theme drawable, monitoredInfoBack and black labels. History mode uses
		// the history colours and white labels.
		int chartBackground = R.drawable.theme;
		int infoBackground = R.color.monitoredInfoBack;
		if(loadHistory){
			
			chartBackground = R.color.historyBackground;
			infoBackground = R.color.monitorInfoBackHistory;
			
			int labelColor = Color.WHITE;
			TextView label = (TextView) findViewById(R.id.plc);
			label.setTextColor(labelColor);
			label = (TextView) findViewById(R.id.plc_label);
			label.setTextColor(labelColor);
			label = (TextView) findViewById(R.id.register);
			label.setTextColor(labelColor);
			label = (TextView) findViewById(R.id.register_label);
			label.setTextColor(labelColor);
			
		}else{
			
			int labelColor = Color.BLACK;
			TextView label = (TextView) findViewById(R.id.plc);
			label.setTextColor(labelColor);
			label = (TextView) findViewById(R.id.plc_label);
			label.setTextColor(labelColor);
			label = (TextView) findViewById(R.id.register);
			label.setTextColor(labelColor);
			label = (TextView) findViewById(R.id.register_label);
			label.setTextColor(labelColor);
		}
		
		chartArea.setBackgroundResource(chartBackground);
		infoArea.setBackgroundResource(infoBackground);
		
		// Horizontal padding of 5 dp and no vertical padding, converted to pixels for the screen
		// density.
		int paddingH = DialogUtils.dpToPx(this, 5);
		int paddingV = DialogUtils.dpToPx(this, 0);
		infoArea.setPadding(paddingH, paddingV, paddingH, paddingV);
		
		if(loadHistory){
			// hide the fake axes in history mode
			setFakeAxesVisible(false);
		}
		
		// The parent's version runs last, after this screen's views are set.
		super.updateHistoryUI(loadHistory);
	}
	
	@Override
	public String updatePlcLabel(String label){
		Log.d(logTag, "MonitorGraph.updatePlcLabel label: " + label);
		
		final TextView title = (TextView) findViewById(R.id.plc_label);
		// The text shown is the parent's returned value rather than the argument, and that same
		// value is returned to the caller.
		label = super.updatePlcLabel(label);
		title.setText(label);
		
		return label;
	}
	
	/**
	 * 设置是否在框图的上方显示一排假坐标轴
	 * 
	 * @param visible
	 */
	public final void setFakeAxesVisible(boolean visible){
		// Only the x axis's current visibility is compared; both axes are then set together.
		int visibility = visible ? View.VISIBLE : View.GONE;
		View xAxis = findViewById(R.id.fake_x_axis);
		View yAxis = findViewById(R.id.fake_y_axis);

		if(xAxis.getVisibility() != visibility){
			xAxis.setVisibility(visibility);
			yAxis.setVisibility(visibility);
		}
	}
	
/*---------------------- 内部控件 --------------------*/
	
	/**
	 * Handles the pointer move and clear data messages of the chart.
	 */
	public class GraphMessageHandler extends LineHandler {
		@Override
		public void handleMessage(Message msg) {
			
			Bundle data = msg.getData();
			
			// A missing action code reads as 0 and falls into the default branch.
			int action = data.getInt("action", 0);
			Log.d(logTag, "LineGraph.LineHandler(Graph).handleMessage action: " + action);
			switch (action) {
			
			case 4:
				// pointer moved
				double xDiff = data.getDouble("x_diff", 0);
				double yDiff = data.getDouble("y_diff", 0);
				
				boolean repaint = data.getBoolean("repaint", false);
				
				// The renderer receives the first point's x and that x plus x_diff, and two y
				// values centred on the point's y. For example, y 50 with y_diff 20 gives 40 and
				// 60.
				if(repaint){
					Point pointer_A = lineGraph.getFirstNode(graphicalRegIndex);

					Log.d("Delta.LineGraph", "LineGraph.setViewPort");
					// The renderer comes from the series at selectedRegion, while the point comes
					// from graphicalRegIndex.
					e.a.g.c_2 renderer = lineGraph.seriesList.get(lineGraph.selectedRegion).renderer;
					renderer.W(pointer_A.x, 0);
					renderer.V(pointer_A.x + xDiff, 0);
					renderer.Y(pointer_A.y - yDiff/2, 0);
					renderer.X(pointer_A.y + yDiff/2, 0);
				}
				
				break;
				
			case 5:
				// clear data
				DialogUtils.showToast(MonitorGraphActivity.this, R.string.clear_data);
				break;	
				
			default:
				Log.w(logTag, "LineGraph(Graph).handler.handleMessage Action Not Found: " + action);
			}
			// The parent's handler runs after every action, including unknown ones.
			super.handleMessage(msg);
		}
	}
	
	/*--------------------- 调用父类方法 ----------------*/
	
	/**
	 * Override from Activity
	 * 
	 * @see Activity#onCreate(Bundle savedInstanceState)
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, "MonitorGraph.onCreate");
		// The layout is set before the parent's onCreate, so its views exist for anything the
		// parent looks up.
		setContentView(R.layout.activity_monitor_graph);
		
		super.onCreate(savedInstanceState);

		// lastRegId starts as the id of the register being drawn, so onStart does not rebuild the
		// chart for that same register.
		lastRegId = ConnectionManager.getInstance().getId(this.graphicalRegIndex);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(logTag, "MonitorGraph.onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// 通过下面这句判断避免不必要的重复调用
		switch (requestCode) {
		// Request code 1 is the only code that checks for a changed graphical register.
		case 1:
			int graphicalReg = ConnectionManager.getInstance().getId(this.graphicalRegIndex);
			if(this.lastRegId != graphicalReg){
				onGraphicalRegChanged(graphicalReg);
			}
			break;

		default:
			break;
		}
	}

	public void updateDateLabel(){
		TextView datelabel = (TextView) findViewById(R.id.date);
		int visibility = datelabel.getVisibility();

		double[] vp = lineGraph.getViewPort();
		// vp[0] is read as epoch milliseconds, matching the Date.getTime values passed in by
		// updateValue. A missing viewport, or a start still at Double.MAX_VALUE, hides the label.
		if(vp==null || vp[0] == Double.MAX_VALUE) {
			// 标签不可见时没必要再设置文字了
			if(visibility != View.GONE){
				datelabel.setVisibility(View.GONE);
			}
			Log.w(logTag, "MonitorGraph.updateRegLabel Havn't set viewport minX");
			return;
		}
		
		if(visibility != View.VISIBLE){
			datelabel.setVisibility(View.VISIBLE);
		}
		
		Date startDate = new Date((long) vp[0]);
		// The pattern holds the day, the hour in 12-hour form and an AM/PM marker in Locale.US, so
		// the text changes only when the viewport start crosses an hour.
		String dateStr = new SimpleDateFormat("yyyy.MM.dd hh a",
				Locale.US).format(startDate);
		
		Log.d(logTag, "MonitorGraph.updateRegLabel: " + dateStr);
		
		if (!dateStr.equals((String) datelabel.getText())) {
			// 避免不必要的重复设置
			datelabel.setText(dateStr);
		}
	}
	
	/**
	 * 生成Register Info Label
	 * @param regIndex
	 */
	public final void updateRegLabel(int regIndex){
		Log.d(logTag, "MonitorGraph.updateRegLabel[" + regIndex + "]");
		
		// Invalid indexes return without touching the labels.
		if (!ConnectionManager.getInstance().isValidIndex(regIndex)) {
			Log.w(logTag, "MonitorGraph.updateRegLabel INVALID index: " + regIndex);
			return ;
		}
		
		RegisterValue graphicalReg = ConnectionManager.getInstance().getRegister(regIndex);
		
		int tagRawValue = graphicalReg.registerAddress;
		
		String register = "";
		
		// Modbus addresses are shown in upper-case hex; for example, registerAddress 4096 gives "0x1000".
		if(AppState.isModbusSeries(ConnectionManager.getInstance().getMachineInfo(this).deviceCode)){
			register = "0x"+Integer.toString(tagRawValue,  16).toUpperCase(Locale.US);
		}else{
			// For a type whose name in codeToName is X and an address of 100, this gives X100, and
			// with format 0 and subIndex 3 it gives X100.3.
			register = DataTypeCodes.codeToName.get(graphicalReg.displayType)
					+ "" + tagRawValue;
			if(graphicalReg.format == 0){
				register = register + "." + String.valueOf(graphicalReg.subIndex);
			}
		}
		
		String label = graphicalReg.label;
		
		setRegisterLabels(register, label);
		
	}
	
	/**
	 * 
	 * 设置寄存器左侧的Address和Label
	 * 
	 * @param register
	 * @param label
	 */
	@SuppressLint("DefaultLocale")
	public final void setRegisterLabels(String register, String label){
		
		Log.d(logTag, 
				"MonitorGraph.updateRegLabel name: " + register
				+ ", label: " + label);
		
		final TextView registerView = (TextView) findViewById(R.id.register);
		final TextView labelView = (TextView) findViewById(R.id.register_label);
		
		// A null argument leaves that view's text unchanged. The address gets a trailing colon and
		// space, so X100 shows as "X100: ".
		if(register != null){
			registerView.setText(register + ": ");
		}
		
		if(label != null){
			labelView.setText(label);
		}
		
	}
	

/*------------------- Override From Father ----------------*/	
	
	@Override
	public int getMode(){
		return this.screenId;
	}
	
	@Override
	public String getScreenTitle() {
		return this.logTag;
	}
	
	@Override
	public void onStop() {
		Log.d(logTag, "MonitorGraph.onStop id: " + screenId
				+ ", TopMost: " + MonitorActivity.topScreenId);
		// topScreenId holds the id of the screen that last started; this screen writes 7
		// in onStart. The flag is set before super.onStop so the parent sees it in this same call.
		if(MonitorActivity.topScreenId == 6){
			MonitorActivity.skipPauseOnStop = true;
		}
		super.onStop();
	}
	
}
