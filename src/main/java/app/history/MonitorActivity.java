/*
 * Abstract base activity for the monitor screens. It drives cyclic reading of PLC registers over
 * whichever communication service protocolMode selects: 22 for Wi-Fi, 33 for Bluetooth classic, 44
 * for Bluetooth LE, and 11 when no service is selected. Starting, pausing and resuming all go
 * through the ConnectionManager singleton, whose connectionState is shared by every screen and
 * written only through setStatus. Incoming values are plotted on the static lineGraph for the
 * register at graphicalRegIndex. Saved history files are loaded on a background thread, which
 * reports back through historyHandler before the graph and registers are swapped in. onCreate must
 * read hasTags before init, and onStart registers the broadcast receiver that routes socket
 * failures to statusHandler.
 */
package app.history;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.about.AboutDialog;
import app.command.CommandQueue;
import app.command.ConnectionManager;
import app.command.devicetype.DeviceTypeMsgHandler;
import app.command.devicetype.MessengerHolder;
import app.command.devicetype.PlcInfoMsgHandler;
import app.command.devicetype.PlcLabelMsgHandler;
import app.protocol.socket.SocketSession;
import app.device.ActivityLauncher;
import app.device.AppState;
import app.device.DataConverter;
import app.device.DeviceSpec;
import app.device.DialogUtils;
import app.device.FileUtils;
import app.device.ServiceChecker;
import app.device.TagUtils;
import app.monitor.setting.ActionDialog;
import app.monitor.setting.ErrorDialog;
import app.monitor.setting.HistorySaveDialog;
import app.monitor.setting.NoWifiDialog;
import app.monitor.setting.SetValueDialog;
import app.model.ConnectionState;
import app.model.DeviceSettings;
import app.model.Point;
import app.model.RegisterValue;
import app.settings.AppSettings;
import app.settings.ConnectionSettings;
import common.util.TextUtil;

import com.renbevik.Communication.Services.BluetoothClassicService;
import com.renbevik.Communication.Services.BluetoothLeService;
import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.RevisionActivity;
import com.renbevik.smartviewer.R;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

@SuppressLint("NewApi")
public abstract class MonitorActivity extends BaseConnectActivity {
	public String tag = MonitorActivity.class.getSimpleName();
	public Toast toast;
	public ConnectionSettings connectionSettings = null;
	public Menu optionsMenu = null;
	/**
	 * Set when the settings screen returns (request code 1), so that the next startAction returns
	 * once without starting, and so that checkSettingsPreference leaves the reconnect to a later
	 * call.
	 */
	public boolean backFromNewSettings = false;
	/**
	 * Created in init for every screen. cleanNoWifiDialogs still tolerates null.
	 */
	public LinkedList<NoWifiDialog> noWifiDialogs = null;
	/**
	 * Created in init only when tags exist and first launch is over, so every user must check for
	 * null.
	 */
	public LinkedList<ActionDialog> netErrorDialogs = null;
	public SetValueDialog setValueDialog = null;
	public LinkedList<ProgressHelper> progressHelpers = null;
	public AboutDialog aboutDialog = null;
	/**
	 * Static path of the history file being loaded, set from the file picker result. reMonitor
	 * clears it when live monitoring resumes.
	 */
	public static String historyFilePath;
	public LoadingHistoryThread loadHistoryThread = null;
	public HistoryStore historyStore = null;
	public static LineGraph lineGraph;
	public LineHandler lineHandler = null;
	/**
	 * Total number of plotted points across all series that triggers a trim of outdated data in
	 * updateCurrentValue.
	 */
	public int dataLimit = 55000;
	/**
	 * True while a DeleteOutdatedDataThread runs. updateCurrentValue drops new points until the
	 * thread clears it in its last step.
	 */
	public boolean outdatedDeleting = false;
	/**
	 * Static so every monitor screen shares the selected register. -1 means no register is
	 * selected, and writeGraphicalIndex refuses to store it.
	 */
	public static int graphicalRegIndex = -1;
	/**
	 * Register ids, not indices, whose monitoring waits for the next resumeMonitor. Ids are used
	 * because indices shift when registers are deleted.
	 */
	public static LinkedList<Integer> pendingStartIds = new LinkedList<>();
	/**
	 * Keeps showNoBluetooth from stacking system enable requests. It is cleared when request code
	 * 2 returns in onActivityResult.
	 */
	public boolean bluetoothRequested = false;
	/**
	 * The getMode value of the screen that realAction re-adds series for, and the screen passed to
	 * the settings launcher.
	 */
	public static int topScreenId = 2;
	/**
	 * Lets exactly one onStop skip pausing the monitor; onStop resets it after use.
	 */
	public static boolean skipPauseOnStop = false;
	/**
	 * Read in onCreate and set by onStop once the register list is non-empty. Together with first
	 * launch, it decides whether init builds the graph and dialogs.
	 */
	public static boolean hasTags = false;
	/**
	 * Local broadcast receiver, registered in onStart and unregistered in onStop. It first maps
	 * each failure action to a small code, then turns that code into a delayed statusHandler
	 * message.
	 */
	public BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			Log.d(tag, "localBroadcastReceiver, onReceive");
			if (i.getAction() == null) {
				return;
			}
			// Stays -1 for an action that is not listed, and the second switch then does nothing.
			int socketError = -1;
			switch (i.getAction()) {
			case "com.delta.network.bluetooth.socket.connection.fail":
				socketError = 0;
				break;
			case "com.delta.network.wifi.socket.connection.fail":
				socketError = 1;
				break;
			case "com.delta.network.bluetooth.no.selected.adapter":
				socketError = 2;
				break;
			case "com.delta.network.bluetooth.socket.turning.off":
				socketError = 4;
				break;
			case "com.delta.network.bluetooth.socket.switched.off":
				socketError = 3;
				break;
			default:
			}
			switch (socketError) {
			case 0:
				// The 100 ms delay moves dialog work out of onReceive into a later main thread
				// message. Codes 4, 18 and 101 are the what values that statusHandler handles.
				statusHandler.sendEmptyMessageDelayed(4, 100);
				break;
			case 1:
				statusHandler.sendEmptyMessageDelayed(18, 100);
				break;
			case 2:
				statusHandler.sendEmptyMessageDelayed(101, 100);
				break;
			// Bluetooth turning off or switched off is only logged. No status change or dialog
			// follows.
			case 3:
			case 4:
				Log.e(tag, "handle broadcast");
				return;
			}
		}

	};
	@SuppressLint("HandlerLeak")
	public Handler historyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(tag, "historyEventHandler.handleMessage");
			super.handleMessage(msg);
			int action = msg.getData().getInt("action", 0);
			// Never set to true, so each handled action closes the spinner for its message id. For
			// progress_load, setProgressIcon clears every progress dialog.
			boolean show = false;
			int messageId = 0;
			switch (action) {
			case 0: // saveHistory
				messageId = R.string.progress_save;
				break;
			case 1: // loadHistory
				messageId = R.string.progress_load;
				boolean result = msg.getData().getBoolean("result");
				if (result) {
					// Only on a successful load is the graph and register list swapped for the
					// history data, and the UI switched into history mode. A failed load is only
					// logged, and the spinner still closes below.
					postLoadHistory();
					updateHistoryUI(true);
				} else {
					Log.e(tag, "historyEventHandler.loadHistory (" + historyFilePath + ") Loading Failed!");
				}
				break;
			default:
				TextUtil.logIntError("historyEventHandler.handleMessage Case Not Found: ", action, tag);
				return;
			}
			setProgressIcon(show, messageId);
		}
	};

	@SuppressLint("HandlerLeak")
	public Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 18: // wifi socket connection failed, show no wifi
				showNoWifi();
				return; // !!! Important, no setStatus
			case 101: // No adapter selected
			case 4: // bluetooth socket connection failed
				Log.d(tag, new StringBuilder().append("monitorStatus: ").append(ConnectionManager.getInstance().connectionState)
						.toString());
				// Both Bluetooth failures and "no adapter selected" mark the shared state as
				// Error, so the next switchOnLineMode or realAction takes the restart path instead
				// of resume.
				setStatus(ConnectionState.Error);
				setConnectIcon(false);
				showNoBluetooth();
				return;
			}
		}
	};
	@Override
	public void onProtocolUnset() {
		Log.d(tag, "showNoService");
		if (protocolMode == 22) {
			showNoWifi();
		} else if (protocolMode == 33 || protocolMode == 44) {
			showNoBluetooth();
		} else {
			showSelectServiceDialog();
		}
	}

	public abstract void refreshUi();

	/**
	 * Updates the icon and title of the connect menu item to match the monitoring state. It
	 * returns quietly while optionsMenu is null, which is also how the other icon setters below
	 * behave.
	 */
	public void setConnectIcon(boolean online) {
		Log.e(tag, "set connect icon: " + online);
		if (optionsMenu == null) {
			Log.w(tag, "Monitor.setConnectIcon: actionbar is NULL");
			return;
		}
		int iconID;
		int title;
		MenuItem connect = optionsMenu.findItem(R.id.menu_network_connect);
		if (online) {
			iconID = R.drawable.start;
			title = R.string.menu_offline;
		} else {
			iconID = R.drawable.stop;
			title = R.string.menu_online;
		}
		connect.setIcon(iconID);
		connect.setTitle(title);
	}

	/**
	 * @param enable
	 */
	public abstract void setControlsEnabled(boolean enable);

	/**
	 * @param index
	 * @param updatePreference
	 */
	public void setGraphicalIndex(int index, boolean updatePreference) {
		TextUtil.logInt("Monitor.setGraphicalIndex_Test index: ", index, tag);
		// Writes the shared static index first, so that the graph and later calls see the new
		// selection even when no preference is written.
		graphicalRegIndex = index;
		if (lineGraph != null) {
			lineGraph.setSelectedRegion(graphicalRegIndex);
		}
		if (updatePreference) {
			// writeGraphicalIndex rejects negative values, so setGraphicalIndex(-1, true) changes
			// the selection but leaves the stored preference as it was.
			writeGraphicalIndex(index);
		}
	}

	/**
	 * Enables or disables the info item, whose selection runs queryPlcInfo.
	 */
	public void setInfoIcon(boolean enable) {
		if (optionsMenu == null) {
			Log.w(tag, "Monitor.setInfoIcon: enable" + enable + ", actionbar is NULL");
			return;
		}
		MenuItem item = optionsMenu.findItem(R.id.menu_info);
		item.setEnabled(enable);
	}

	public void setLoadIcon(boolean enable) {
		if (optionsMenu == null) {
			Log.w(tag, "Monitor.setLoadIcon: enable" + enable + ", actionbar is NULL");
			return;
		}
		MenuItem item = optionsMenu.findItem(R.id.menu_load);
		item.setEnabled(enable);
	}

	public final void setSaveIcon(boolean enable) {
		if (optionsMenu == null) {
			Log.w(tag, "Monitor.setSaveIcon: enable" + enable + ", actionbar is NULL");
			return;
		}
		MenuItem item = optionsMenu.findItem(R.id.menu_save);
		item.setEnabled(enable);
	}

	public final void setSettingIcon(boolean enable) {
		if (optionsMenu == null) {
			Log.w(tag, "Monitor.setSettingIcon: enable" + enable + ", actionbar is NULL");
			return;
		}
		MenuItem item = optionsMenu.findItem(R.id.menu_setting);
		item.setEnabled(enable);
	}

	/**
	 * Explains why Bluetooth cannot be used, after closing every other dialog. With no adapter, or
	 * an enabled adapter that failed, it offers settings or cancel. With a disabled adapter, it
	 * asks the system to enable Bluetooth instead and shows no dialog.
	 */
	public void showNoBluetooth() {
		Log.d(tag, "showNoBluetooth");
		cleanAllDialogs();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		AlertDialog.Builder builder = null;
		if (adapter == null) {
			builder = DialogUtils.createDialogBuilderWithMessageRes(this, R.string.bluetooth_unavailable,
					R.string.message_select_another_connection_type);
		} else if (!adapter.isEnabled()) {
			// Only the first failure while the adapter is off starts the system request. Later
			// failures show nothing until the result for request code 2 clears the flag.
			if (!bluetoothRequested) {
				bluetoothRequested = true;
				// show system dialog
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, 2);
			}
		} else {
			builder = DialogUtils.createDialogBuilderWithMessageRes(this, R.string.connection_fail,
					R.string.adapter_not_available);
		}
		if (builder != null) {
			builder.setPositiveButton(R.string.menu_setting, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens settings on the top screen, and the settings screen's result later
					// returns with request code 1.
					ActivityLauncher.launchSettings(MonitorActivity.this, topScreenId);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// Stored in connectDialog so that cleanAllDialogs and cleanNoWifiDialogs can cancel it
			// later.
			connectDialog = builder.create();
			connectDialog.setCanceledOnTouchOutside(true);
			connectDialog.show();
			beautifyConnectDialog();
		}
	}

	public abstract void handleNoValidTag();

	/**
	 * Because cleanAllDialogs runs first, the new NoWifiDialog is the only entry in noWifiDialogs
	 * while it is shown.
	 */
	public void showNoWifi() {
		Log.d(tag, "showNoWifi");
		cleanAllDialogs();
		noWifiDialogs.addLast(new NoWifiDialog());
		noWifiDialogs.getLast().show(this);
	}

	/**
	 * Cancels the previous toast so rapid messages replace one another instead of queuing up.
	 */
	public void showToast(String content) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Appends one point to the last segment of the register's series and counts it in pointCount.
	 * Once the total reaches dataLimit, it starts one background trim.
	 */
	public void updateCurrentValue(int index, Date date, double value) {
		Log.d(tag, "Monitor.updateCurrentValue");
		LineGraph graph = lineGraph;
		if (graph == null) {
			Log.e(tag, "Monitor.updateValue, lineGraph: null");
			return;
		}
		// While a trim thread runs, new points are not recorded at all. They are not buffered for
		// later.
		if (!outdatedDeleting) {
			Log.d("Delta.LineGraph", "addData -3");
			if (!graph.isValidIndex(index)) {
				TextUtil.logIntError("LineGraph.addData INVALID index: ", index, "Delta.LineGraph");
			} else {
				graph.seriesList.get(index).series.getLast().n(date, value);
				graph.pointCount++;
			}
			Log.d("Delta.LineGraph", "getDataCount");
			int dataCount = lineGraph.pointCount;
			// Example: with dataLimit 55000, the 55000th point sets outdatedDeleting and starts
			// the thread. The next points are skipped until the thread finishes.
			if (dataCount >= dataLimit) {
				TextUtil.logInt("Monitor.monsterGaGa dataCount: ", dataCount, tag);
				outdatedDeleting = true;
				new DeleteOutdatedDataThread().start();
			}
		}
	}

	/**
	 * Switches the chrome between history mode and live mode. In history mode, saving, info,
	 * settings and download are off, the title changes, and home-as-up is enabled. Leaving history
	 * mode enables the controls only when the shared state is Monitoring.
	 */
	public void updateHistoryUI(boolean history) {
		TextUtil.logBoolean("Monitor.updateHistroyUI isHistory: ", history, tag);
		setControlsEnabled(!history && ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring);
		setSaveIcon(!history);
		setInfoIcon(!history);
		setSettingIcon(!history);
		setDownloadMenu(!history);
		int title = history ? R.string.title_history_mode : R.string.app_name;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
			actionBar.setHomeButtonEnabled(history);
			actionBar.setDisplayHomeAsUpEnabled(history);
		}
	}

	/**
	 * Timestamps the value with the current time. Every live value goes through here, and from
	 * here into updateCurrentValue.
	 */
	public void updateValue(int index, double value) {
		Log.d(tag, "Monitor.updateValue[" + index + "]" + "value: " + value);
		updateCurrentValue(index, new Date(), value);
	}

	/**
	 * Starts the device type check that comes before monitoring. Modbus series devices skip it and
	 * go straight to correctDeviceType. For other devices, the request goes to the bound service,
	 * which replies through a DeviceTypeMsgHandler messenger.
	 */
	public void queryDeviceType() {
		Log.d(tag, "Monitor.queryDeviceType");
		if (!AppState.isModbusSeries(ConnectionManager.getInstance().getMachineInfo(this).deviceCode)) {
			ConnectionManager manager = ConnectionManager.getInstance();
			Log.d("c", "requestDeviceType");
			if (!manager.isServiceNull()) {
				// Creates the monitor connection (key 1) when it is missing, because the Wi-Fi
				// request needs the monitor key.
				if (!manager.validConnection((short) 1)) {
					Log.w("c", "requestDeviceType monitorConnectionKey: 1");
					manager.createConnection((short) 1);
				}
				Messenger messenger = new Messenger(new DeviceTypeMsgHandler());
				short boundType = manager.deviceType;
				if (boundType == 22) {
					manager.wiFiService.loadDeviceType(manager.getMonitorKey(), messenger);
				} else if (boundType == 33) {
					manager.bluetoothClassicService.compareDeviceType(messenger);
				} else if (boundType == 44) {
					manager.bluetoothLeService.compareDeviceType(messenger);
				}
			}
			// The connect spinner is shown even when no service is bound. setProgressIcon's
			// 7-second timeout closes it if no reply arrives.
			setProgressIcon(true, R.string.progress_connect);
		} else {
			correctDeviceType();
		}
	}

	/**
	 * Requests PLC information from the bound service. When the selected protocol's service is not
	 * bound yet, it binds with pending command 2, and onServiceBound then calls this method again.
	 * When the protocol is unset or the service cannot be used, it ends in onProtocolUnset.
	 */
	public void queryPlcInfo() {
		Log.d(tag, "Monitor.queryPLCInfo");
		short startType = ConnectionManager.getInstance().deviceType;
		short mode = protocolMode;
		if (mode != 11) {
			// no service bound or another protocol bound
			if (startType == 11 || mode != startType) {
				bindForCommand((short) 2);
				return;
			}
			if (ServiceChecker.isServiceUsable(this)) {
				ConnectionManager manager = ConnectionManager.getInstance();
				Log.d("c", "requestPLCInfo");
				if (!manager.isServiceNull()) {
					Messenger messenger = new Messenger(new PlcInfoMsgHandler());
					short boundType = manager.deviceType;
					if (boundType == 22) {
						// Information queries use their own connection (key 2), so they do not
						// disturb the monitor connection's cycle queue.
						int connectionKey = manager.createWiFiConnection((short) 2);
						manager.wiFiService.loadPlcInformation(connectionKey, messenger);
					} else if (boundType == 33) {
						manager.createBcsConnection((short) 2);
						manager.bluetoothClassicService.loadPLCInformation(messenger);
					} else if (boundType == 44) {
						manager.createBleConnection((short) 2);
						manager.bluetoothLeService.loadPLCInformation(messenger);
					}
				}
				setProgressIcon(true, R.string.progress_connect);
				return;
			}
		}
		onProtocolUnset();
	}

	/**
	 * Asks the device for its label through a PlcLabelMsgHandler messenger. DVP and Modbus series
	 * devices return at once and keep the label they already have.
	 */
	public void requestPlcLabel() {
		Log.d(tag, "Monitor.requestPLCLabel");
		int machineId = ConnectionManager.getInstance().getMachineInfo(this).deviceCode;
		if (AppState.isDvpSeries(machineId) || AppState.isModbusSeries(machineId)) {
			return;
		}
		ConnectionManager manager = ConnectionManager.getInstance();
		Log.d("c", "requestPLCLabel");
		if (!manager.isServiceNull()) {
			if (!manager.validConnection((short) 1)) {
				Log.w("c", "requestPLCLabel monitorConnectionKey: 1");
				manager.createConnection((short) 1);
			}
			Messenger messenger = new Messenger(new PlcLabelMsgHandler());
			short boundType = manager.deviceType;
			if (boundType == 22) {
				manager.wiFiService.loadPlcLabel(manager.getMonitorKey(), messenger);
			} else if (boundType == 33) {
				manager.bluetoothClassicService.loadPLCLabel(messenger);
			} else if (boundType == 44) {
				manager.bluetoothLeService.loadPLCLabel(messenger);
			}
		}
	}

	/**
	 * Returns from history mode to live monitoring. It restores the UI, then binds, connects or
	 * asks for a service depending on protocolMode and the bound service, and finally forgets the
	 * history file path on every branch.
	 */
	public void reMonitor() {
		Log.d(tag, "Monitor.reMonitor");
		updateHistoryUI(false);
		// update UI
		refreshUi();
		if (protocolMode == 11) {
			showSelectServiceDialog();
		} else if (ServiceChecker.isServiceUsable(this)) {
			int boundType = ConnectionManager.getInstance().deviceType;
			// start monitor
			if (boundType != protocolMode) {
				// When a different service is bound, binding runs with pending command 1, and
				// onServiceBound then creates the connection and starts monitoring.
				bindForCommand((short) 1);
			} else {
				// connect and start monitoring
				ConnectionManager.getInstance().createConnection((short) 1);
				startMonitor(true);
			}
			// Resets both the in-memory and the stored modified flags, so the settings changes are
			// not applied a second time by checkSettingsPreference.
			connectionSettings.modified.state = 0;
			AppState.resetModifiedState(this, true);
		} else {
			setStatus(ConnectionState.None);
			onProtocolUnset();
		}
		historyFilePath = null;
	}

	/**
	 * Turns a double-word register reading into a plotted value. Type 3 takes the long value as
	 * is. Type 12 reads the bits as a float and rounds it to two decimals. Any other type is
	 * logged and dropped.
	 */
	public void receiveDWord(int index, Long data) {
		short dataType = ConnectionManager.getInstance().getRegister(index).realDataType;
		double value = 0;
		if (dataType == 3) {
			value = data.longValue();
		} else if (dataType == 12) {
			float f = DataConverter.doubleWordToFloat(data);
			Log.d("h", "floatToDouble");
			// fixed locale so the formatted text can be parsed back
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			format.setMaximumFractionDigits(2);
			format.setGroupingUsed(false);
			// Example: bits that decode to 1234.5678f are formatted as "1234.57" with no grouping
			// separator, which then parses back to 1234.57.
			value = new Double(format.format(f));
		} else {
			TextUtil.logIntError("Monitor.receiveDWord:data type isn't matched: ", dataType, tag);
			return;
		}
		updateValue(index, value);
	}

	/**
	 * Restarts paused cyclic reading on the bound service, then starts any tags queued in
	 * pendingStartIds, and finally marks the state Monitoring. When the monitor connection is
	 * missing, it is created and every register is started from scratch.
	 */
	public final void resumeMonitor() {
		Log.d(tag, "Monitor.resumeMonitor");
		ConnectionManager manager = ConnectionManager.getInstance();
		Log.d("c", "resumeMonitor()");
		if (!manager.isServiceNull()) {
			if (!manager.validConnection((short) 1)) {
				Log.w("c", "resumeMonitor monitorKey: 0");
				manager.createConnection((short) 1);
				manager.startMonitorAll();
			} else {
				short boundType = manager.deviceType;
				if (boundType == 22) {
					WiFiService wifiService = manager.wiFiService;
					int connectionKey = manager.getMonitorKey();
					Log.d("Delta.WiFiService", "resumeMonitorCommunication");
					if (!wifiService.socketMap.containsKey(connectionKey)) {
						Log.e("Delta.WiFiService", "unknown connectionKey");
					} else {
						SocketSession session = wifiService.socketMap.get(connectionKey);
						// The cycle queue is restored from the copy saved at pause under the
						// session lock, so the communication thread never sees a half-restored
						// queue. A session that was not paused keeps its current queue.
						synchronized (session) {
							if (!session.paused) {
								Log.w(session.tag, "No Pause before Resume");
								Log.i(session.tag, "Already repair automatically.");
							} else {
								Log.d(session.tag, "resumeAllCycleCommandAction");
								session.cycleQueue = (ArrayList) session.pauseCycleBackup
										.clone();
								session.paused = false;
							}
						}
						Log.d(session.tag, "setCycleCommandQueueGo");
						// These flags and the put back into socketMap are set even when the
						// session was not paused, so communication always restarts here.
						session.cycleReady = true;
						session.setHasPendingCommands(true);
						wifiService.socketMap.put(connectionKey, session);
						wifiService.startCommunicating();
					}
				} else if (boundType == 33) {
					BluetoothClassicService bcsService = manager.bluetoothClassicService;
					Log.d(BluetoothClassicService.TAG, "resumeMonitorCommunication");
					// A socket that is not connected is connected again before the queue resumes.
					if (!bcsService.isSocketConnected()) {
						bcsService.connectSocket();
					}
					bcsService.commandQueue.resumeAllCycleCommands();
					bcsService.commandQueue.restoreCommunicationQueue();
					bcsService.setKeepCommunicating(true);
					bcsService.startCommunicating();
				} else if (boundType == 44) {
					BluetoothLeService bleService = manager.bluetoothLeService;
					Log.d(BluetoothLeService.TAG, "resumeMonitorCommunication");
					if (!bleService.isCommunicating()) {
						bleService.connectGatt();
					}
					bleService.messageQueue.resumeAllCycleCommands();
					bleService.messageQueue.restoreCommunicationQueue();
					bleService.startCommunicating();
				}
			}
		}
		// Ids whose register no longer exists give a negative index and are skipped. The whole
		// list is cleared afterwards, either way.
		if (!pendingStartIds.isEmpty()) {
			for (int i = 0; i < pendingStartIds.size(); i++) {
				int id = pendingStartIds.get(i);
				int index = ConnectionManager.getInstance().findIndexById(id);
				if (index >= 0) {
					ConnectionManager.getInstance().startMonitor(index);
				}
			}
			pendingStartIds.clear();
		}
		setProgressIcon(true, R.string.progress_connect);
		setStatus(ConnectionState.Monitoring);
	}

	/**
	 * @param enable
	 */
	public void setDownloadMenu(boolean enable) {
		// Enables the download item only for a specific device type code or for device series 2,
		// and never for Bluetooth LE below Lollipop. Screens without the item return early.
		if (optionsMenu == null) {
			Log.w(tag, "Monitor.setDownloadMenu: enable" + enable + ", actionbar is NULL");
			return;
		}
		MenuItem item = optionsMenu.findItem(R.id.menu_download);
		if (item == null) {
			Log.i(tag, "No download menu in List Activity");
			return;
		}
		if (enable) {
			int deviceType = AppSettings.getInstance().deviceType;
			enable = deviceType == DeviceSpec.getDeviceTypeCode(30501)
					|| DeviceSpec.getDeviceSeries(deviceType) == 2;
			if (protocolMode == 44 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				enable = false;
			}
		}
		item.setEnabled(enable);
	}

	/**
	 * Points the shared MessengerHolder at the given activity, so that service replies handled
	 * through it reach the screen now in front.
	 */
	public void setMsgHandler(MonitorActivity activity) {
		Log.d(tag, new StringBuilder().append("Monitor.setMsgHandler activity: ").append(activity.getMode())
				.append(", ").append(activity.getScreenTitle()).toString());
		MessengerHolder holder = MessengerHolder.getInstance(activity);
		Log.d("Delta.MonitorMsgMgr", new StringBuilder().append("MonitorMsgMgr.setActiviy activity: ")
				.append(activity.getMode()).append(", ").append(activity.getScreenTitle()).toString());
		// Only the last activity set here receives the replies, so each screen must call this when
		// it becomes active.
		holder.host = activity;
	}

	/**
	 * @param show
	 * @param messageId
	 */
	public void setProgressIcon(boolean show, int messageId) {
		TextUtil.logBoolean("Monitor.setProgressIcon show: ", show, tag);
		int count = progressHelpers.size();
		// A load spinner replaces every open progress dialog. Other ids replace only dialogs with
		// the same id, so different operations can show spinners side by side.
		if (messageId == R.string.progress_load) {
			cleanProgressIcons();
		} else {
			// close dialog with the same messageId
			for (int i = count - 1; i >= 0; i--) {
				// The loop walks backwards so that removing entries does not shift the indices it
				// has yet to visit.
				if (progressHelpers.get(i).messageId == messageId) {
					progressHelpers.get(i).close();
					progressHelpers.remove(i);
				}
			}
		}
		// show dialog
		if (show) {
			// Example: two calls with progress_connect leave one dialog open, because the second
			// call closes the first one before adding its own.
			progressHelpers.addLast(new ProgressHelper());
			ProgressHelper helper = progressHelpers.getLast();
			Log.d("Delta.Progress", "Progress.show");
			helper.activity = this;
			helper.messageId = messageId;
			helper.dialog = new ProgressDialog(helper.activity);
			Resources resources = helper.activity.getResources();
			helper.dialog.setMessage(resources.getString(messageId));
			helper.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			helper.dialog.setCancelable(false);
			helper.dialog.setOnDismissListener(helper.new ProgressDismissListener());
			// close the progress dialog after 7 seconds at the latest
			Handler handler = new Handler();
			// The canceler closes this helper's dialog when it fires, so a reply that never
			// arrives cannot leave a dialog open that the user cannot cancel.
			ProgressCanceler timeout = new ProgressCanceler(helper);
			handler.removeCallbacks(timeout);
			handler.postDelayed(timeout, 7000L);
			helper.dialog.show();
		}
	}

	/**
	 * Changes only the state shared through the ConnectionManager singleton. Icons and controls
	 * are updated separately by the caller.
	 */
	public void setStatus(ConnectionState status) {
		ConnectionManager.getInstance().connectionState = status;
	}

	/**
	 * @param errorMsg
	 * @param hasOK
	 * @param mode
	 */
	public void showNetError(String errorMsg, boolean hasOK, ActionDialog.ActionType mode) {
		// Shows a timeout dialog whose title prefix depends on the action type. The Wi-Fi and set
		// value dialogs are closed first. Only one net error dialog is built at a time; further
		// calls only add an entry without a dialog, and the entries stay until
		// cleanNetErrorDialogs.
		Log.d(tag, "showNetError errMsg: " + errorMsg);
		cleanNoWifiDialogs();
		cleanSetValueDialog();
		netErrorDialogs.addLast(new ActionDialog(mode));
		// Checks every entry, older ones included. The first one that already has a dialog stops
		// the method, so the entry just added is never shown.
		for (int i = 0, size = netErrorDialogs.size(); i < size; i++) {
			if (netErrorDialogs.get(i).dialog != null) {
				return;
			}
		}
		ActionDialog last = netErrorDialogs.getLast();
		last.monitor = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(last.monitor);
		String timeoutTitle = last.monitor.getResources().getString(R.string.timeout_title);
		String prefix;
		// Chooses by ordinal. Ordinal 0 gets no prefix, ordinals 1 to 3 the re-monitor prefix, 4
		// the set value title with no separator, and 5 the info prefix.
		switch (last.mode.ordinal()) {
		case 0:
			prefix = "";
			break;
		case 1:
		case 2:
		case 3:
			prefix = last.monitor.getResources().getString(R.string.re_monitor) + ": ";
			break;
		case 4:
			prefix = last.monitor.getResources().getString(R.string.set_value_title);
			break;
		case 5:
			prefix = last.monitor.getResources().getString(R.string.info_title) + ": ";
			break;
		default:
			Log.e(last.tag, "setTitle incorrect type: " + last.mode);
			prefix = "";
		}
		String title = prefix + timeoutTitle;
		View titleView = last.monitor.getLayoutInflater().inflate(R.layout.custom_title, null);
		((TextView) titleView.findViewById(R.id.title)).setText(title);
		builder.setCustomTitle(titleView);
		builder.setMessage(errorMsg);
		ActionDialog.ActionClickListener listener = last.new ActionClickListener();
		int negativeText;
		// With hasOK, the dialog offers retry and cancel. Otherwise it offers a single OK, which
		// uses the negative button slot. Both buttons share one listener.
		if (hasOK) {
			builder.setPositiveButton(R.string.retry, listener);
			negativeText = R.string.cancel;
		} else {
			negativeText = R.string.ok;
		}
		builder.setNegativeButton(negativeText, listener);
		last.dialog = builder.create();
		last.dialog.setOnDismissListener(last.new ActionDismissListener());
		last.dialog.setOnCancelListener(last.new ActionCancelListener());
		last.dialog.show();
		DialogUtils.beautifyButtons(last.dialog, last.monitor.getApplicationContext());
	}

	/**
	 * Builds the dialog for writing a value to register index. Coils (value kind 0) get true and
	 * false radio buttons. Numeric registers get a text field with a range hint, whose input type
	 * depends on the register's data type.
	 */
	public void showSetValueDialog(int index, String inputValue) {
		SetValueDialog valueDialog = new SetValueDialog();
		// Stored before the index check, so cleanSetValueDialog can reach it even when the method
		// returns early.
		setValueDialog = valueDialog;
		Log.d("Delta.SetValue", "SetValueDialog.show");
		if (!ConnectionManager.getInstance().isValidIndex(index)) {
			TextUtil.logIntError("SetValueDialog.show Invalid register index! ", index, "Delta.SetValue");
			return;
		}
		valueDialog.context = this;
		valueDialog.index = index;
		valueDialog.savedValue = inputValue;
		try {
			// Normalises the displayed text with the default locale's NumberFormat. Example:
			// "1,234" becomes "1234" where comma groups digits. Text that does not parse, such as
			// a coil label, is kept unchanged.
			inputValue = NumberFormat.getInstance().parse(inputValue).toString();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		valueDialog.savedValue = inputValue;
		AlertDialog.Builder builder = DialogUtils.createTitledDialogBuilder(valueDialog.context, R.string.set_value_title);
		View view = ((LayoutInflater) valueDialog.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_setvalue, (ViewGroup) valueDialog.context.findViewById(R.id.dialog_setvalue));
		builder.setView(view);
		builder.setIcon(R.drawable.edit);
		valueDialog.valueKind = ConnectionManager.getInstance().getRegister(index).format;
		valueDialog.registerType = ConnectionManager.getInstance().getRegister(index).realDataType;
		((TextView) view.findViewById(R.id.setvalue_reg))
				.setText(ConnectionManager.getInstance().getRegister(valueDialog.index).displayText + ": ");
		((TextView) view.findViewById(R.id.setvalue_reg_label))
				.setText(ConnectionManager.getInstance().getRegister(valueDialog.index).label);
		// input range
		TextView rangeView = (TextView) view.findViewById(R.id.setvalue_range);
		// Kind 0 hides the range. Kind 1 shows it for 16-bit (type 2), 32-bit (type 3) or float
		// (type 12) registers. Other kinds keep the layout's own range text.
		int valueKind = valueDialog.valueKind;
		if (valueKind == 0) {
			rangeView.setVisibility(View.GONE);
		} else if (valueKind == 1) {
			NumberFormat format = NumberFormat.getInstance();
			format.setParseIntegerOnly(true);
			String range = "";
			short dataType = valueDialog.registerType;
			// The range values are formatted with the default locale, so grouping separators
			// follow the device settings.
			if (dataType == 2) {
				range = new StringBuilder().append("").append(format.format(-32768.0)).append(" ~ ")
						.append(format.format(32767.0)).toString();
			} else if (dataType == 3) {
				range = new StringBuilder().append("").append(format.format(-2.147483648E9)).append(" ~ ")
						.append(format.format(2.147483647E9)).toString();
			} else if (dataType == 12) {
				range = new StringBuilder().append("")
						.append(valueDialog.context.getResources().getString(R.string.set_value_range_float_line1))
						.toString();
				TextView rangeLabelLine2 = (TextView) view.findViewById(R.id.setvalue_range_label_line2);
				TextView rangeLine2 = (TextView) view.findViewById(R.id.setvalue_range_line2);
				rangeLabelLine2.setVisibility(View.INVISIBLE);
				rangeLine2.setVisibility(View.VISIBLE);
				rangeLine2.setText(R.string.set_value_range_float_line2);
				TextView rangeLabelLine3 = (TextView) view.findViewById(R.id.setvalue_range_label_line3);
				TextView rangeLine3 = (TextView) view.findViewById(R.id.setvalue_range_line3);
				rangeLabelLine3.setVisibility(View.INVISIBLE);
				rangeLine3.setVisibility(View.VISIBLE);
				rangeLine3.setText(R.string.set_value_range_float_line3);
				EditText inputNum = (EditText) view.findViewById(R.id.setvalue_input_num);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, R.id.setvalue_range_label_line3);
				inputNum.setLayoutParams(params);
			} else {
				TextUtil.logBuilderIntError(
						new StringBuilder().append("SetValueDialog.setDialogInputRange:data type isn't matched: "),
						valueDialog.registerType, "Delta.SetValue");
			}
			rangeView.setText(range);
		}
		// input controls
		TextView rangeText = (TextView) view.findViewById(R.id.setvalue_range);
		EditText input = (EditText) view.findViewById(R.id.setvalue_input_num);
		int falseId = R.id.setvalue_coil_false;
		// For a coil, the true button is checked only when savedValue equals the bool_true string,
		// ignoring case. Every other text checks false.
		if (valueDialog.valueKind == 0) {
			rangeText.setVisibility(View.GONE);
			input.setVisibility(View.GONE);
			((RadioGroup) view.findViewById(R.id.setvalue_input_bool)).check(valueDialog.savedValue
					.compareToIgnoreCase(valueDialog.context.getResources().getString(R.string.bool_true)) == 0
							? R.id.setvalue_coil_true
							: falseId);
		} else {
			RadioButton trueButton = (RadioButton) view.findViewById(R.id.setvalue_coil_true);
			RadioButton falseButton = (RadioButton) view.findViewById(R.id.setvalue_coil_false);
			trueButton.setVisibility(View.GONE);
			falseButton.setVisibility(View.GONE);
			short dataType = valueDialog.registerType;
			if (dataType != 2 && dataType != 3) {
				// signed decimal number
				input.setInputType(12290);
				input.setHint(R.string.set_value_hint_float);
			} else {
				// signed integer number
				input.setInputType(4098);
			}
			// The whole text is selected, so typing replaces the current value.
			input.setText(valueDialog.savedValue);
			input.setSelection(0, valueDialog.savedValue.length());
		}
		SetValueDialog.NopClickListener listener = valueDialog.new NopClickListener();
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		valueDialog.dialog = builder.create();
		valueDialog.dialog.setOnKeyListener(valueDialog.new EnterKeyListener());
		// Reset before showing, so the ShowListener starts from a known state each time the dialog
		// is built.
		valueDialog.listenerAttached = false;
		valueDialog.dialog.setOnShowListener(valueDialog.new ShowListener());
		valueDialog.dialog.setOnDismissListener(valueDialog.new DismissListener());
		valueDialog.dialog.show();
		DialogUtils.beautifyButtons(valueDialog.dialog, valueDialog.context.getApplicationContext());
	}

	@Override
	public void onServiceBound() {
		// Runs the command that was pending when binding started. Code 2 continues queryPlcInfo.
		// Code 1 creates the monitor connection and starts monitoring. Any other code, such as 0
		// from startAction, only completes the binding.
		short command = ConnectionManager.getInstance().pendingCommand.code;
		TextUtil.logInt("onServiceConnected command: ", command, tag);
		switch (command) {
		case 2:
			queryPlcInfo();
			break;
		case 1:
			ConnectionManager.getInstance().createConnection((short) 1);
			// Any one of these flags suppresses a single start after binding, and all three are
			// cleared together so that the next bind starts normally.
			if (AppState.skipStartOnBind || AppState.pauseStartOnBind || AppState.backFromDownload) {
				AppState.skipStartOnBind = false;
				AppState.pauseStartOnBind = false;
				AppState.backFromDownload = false;
			} else {
				startMonitor(true);
			}
			break;
		default:
		}
	}

	/**
	 * Decides what a screen does when it becomes active. It leaves history data alone, only binds
	 * on first launch, skips once after the settings screen, keeps a pause that is in place, and
	 * otherwise binds, resumes or restarts for the selected protocol. When the service cannot be
	 * used, it ends in onProtocolUnset.
	 */
	public void startAction() {
		Log.d(tag, new StringBuilder().append("Monitor.startAction ").append(getMode()).append(", ")
				.append(getScreenTitle()).toString());
		ConnectionState status = ConnectionManager.getInstance().connectionState;
		short boundType = ConnectionManager.getInstance().deviceType;
		Log.d(tag, "Monitor.startAction status: " + status + ", hasBound: " + boundType);
		// Loaded history, don't start monitor!
		if (status == ConnectionState.LoadHistory || ConnectionManager.getInstance().isEmpty()) {
			return;
		}
		// On first launch, a bound service matching the mode leaves nothing to do. Only mode 11
		// falls through to onProtocolUnset.
		if (AppState.isFirstLaunch(this)) {
			TextUtil.logInt("Monitor.startAction 1st launch, hasBound: ", boundType, tag);
			if (protocolMode != 11) {
				if (protocolMode != boundType) {
					bindForCommand((short) 0);
				}
				return;
			}
		} else {
			// backFromNewSettings is true when the settings screen has returned
			if (backFromNewSettings) {
				backFromNewSettings = false;// reset the flag
				Log.d(tag, "Monitor.startAction SKIP! back from new settings");
				return;
			}
			// A screen coming back while the shared state is Paused does not restart monitoring.
			// Any pending download state is cleared here.
			if (boundType != 11 && status == ConnectionState.Paused) {
				Log.d(tag, "hasBound != NO_SERVICE_BOUND && status == MonitorStatus.Paused");
				if (AppState.backFromDownload) {
					Log.i(tag, "IS BACK FROM DOWNLOAD");
					AppState.downloadPending = false;
					AppState.backFromDownload = false;
				}
				return;
			}
			if (protocolMode == 11) {
				showSelectServiceDialog();
				return;
			} else if (protocolMode == 44 || protocolMode == 22 || protocolMode == 33) {
				// start monitor
				if (boundType != protocolMode) {
					// The state is set to Paused only when it was not Error or ReadyOnLine, so
					// those states survive an unusable service for switchOnLineMode to act on.
					if (ServiceChecker.isServiceUsable(this)) {
						bindForCommand((short) 1);
					} else {
						if (status != ConnectionState.Error && status != ConnectionState.ReadyOnLine) {
							setStatus(ConnectionState.Paused);
						}
						onProtocolUnset();
						bindForCommand((short) 0);
					}
					return;
				} else {
					// Returning from a download with the right service bound skips one action and
					// clears the flag.
					if (AppState.backFromDownload) {
						Log.i(tag, "isBackFromDownload");
						AppState.backFromDownload = false;
						return;
					} else {
						if (ServiceChecker.isServiceUsable(this)) {
							// real action
							realAction();
							return;
						} else {
							if (status != ConnectionState.Error && status != ConnectionState.ReadyOnLine) {
								setStatus(ConnectionState.Paused);
							}
						}
					}
				}
			} else {
				Log.i(tag, "selectedService corrupted");

				return;
			}
		}
		onProtocolUnset();
	}

	/**
	 * Acts once the selected service is bound and usable. None or Error starts a fresh monitor
	 * connection. Any other state resumes only when the bound service reports a pause.
	 */
	private void realAction() {
		ConnectionState status = ConnectionManager.getInstance().connectionState;
		Log.d(tag, "realAction, status: " + status);
		// Series are re-added only when the status is not None and getMode() equals
		// topScreenId (2).
		if (status != ConnectionState.None && topScreenId == getMode()) {
			lineGraph.addAllSeries();
		}
		// Stale timeout dialogs are closed before restarting, because the restart can raise new
		// ones.
		if (status == ConnectionState.None || status == ConnectionState.Error) {
			cleanNetErrorDialogs();
			ConnectionManager.getInstance().createConnection((short) 1);
			startMonitor(true);
		} else {
			setConnectIcon(true);
			setControlsEnabled(true);

			ConnectionManager manager = ConnectionManager.getInstance();
			Log.d("c", "isAlreadyPause");
			// A missing monitor connection counts as paused, so resumeMonitor recreates it and
			// starts every register.
			boolean fromPause = false;
			if (!manager.isServiceNull()) {
				if (manager.validConnection((short) 1)) {
					short boundType = manager.deviceType;
					if (boundType == 22) {
						WiFiService wifiService = manager.wiFiService;
						int connectionKey = manager.getMonitorKey();
						Log.d("Delta.WiFiService", "isAlreadyPaused");
						if (!wifiService.socketMap.containsKey(connectionKey)) {
							Log.e("Delta.WiFiService", "unknown connectionKey");
						} else {
							fromPause = wifiService.socketMap.get(connectionKey).paused;
						}
					} else if (boundType == 33) {
						CommandQueue queue = manager.bluetoothClassicService.commandQueue;
						synchronized (queue) {
							fromPause = queue.paused;
						}
					} else if (boundType == 44) {
						CommandQueue queue = manager.bluetoothLeService.messageQueue;
						synchronized (queue) {
							fromPause = queue.paused;
						}
					}
				} else {
					Log.e("c", "isAlreadyPause invalid Key: 0");
					fromPause = true;
				}
			}
			if (fromPause) {
				resumeMonitor();
			}
		}
	}

	/**
	 * Starts monitoring only when registers exist and the service for deviceType is bound. With
	 * checkDeviceType, it first runs queryDeviceType, which for Modbus devices calls back here
	 * through correctDeviceType with false. Without the check, it applies the device's interval
	 * and starts every register at once.
	 */
	public void startMonitor(boolean checkDeviceType) {
		Log.d(tag, "Monitor.startMonitor chkDeviceType: " + checkDeviceType);
		boolean isValid = true;
		if (ConnectionManager.getInstance().isEmpty()) {
			Log.e(tag, "register list empty");
			isValid = false;
		}
		short boundType = ConnectionManager.getInstance().deviceType;
		if (boundType == 11) {
			Log.e(tag, "no service bound");
			isValid = false;
		} else if (boundType == 22 && ConnectionManager.getInstance().wiFiService == null) {
			Log.e(tag, "wifiBound, service = null");
			isValid = false;
		} else if (boundType == 33 && ConnectionManager.getInstance().bluetoothClassicService == null) {
			Log.e(tag, "bluetoothClassicService is null");
			isValid = false;
		} else if (boundType == 44 && ConnectionManager.getInstance().bluetoothLeService == null) {
			Log.e(tag, "bluetoothLeService is null");
			isValid = false;
		}
		if (!isValid) {
			Log.e(tag, "set the environment before start monitoring");
			return;
		}
		// Ensures the monitor connection (key 1) exists before either branch, because both
		// branches use it.
		if (!ConnectionManager.getInstance().validConnection((short) 1)) {
			Log.w(tag, "startMonitor, monitor key: 0");
			ConnectionManager.getInstance().createConnection((short) 1);
		}
		if (checkDeviceType) {
			queryDeviceType();
		} else {
			// The interval comes from the current machine info, so a changed setting takes effect
			// on each start.
			int updatedInterval = ConnectionManager.getInstance().getMachineInfo(this).timeInMs;
			ConnectionManager.getInstance().setMonitorInterval(updatedInterval);
			// The spinner is shown only when some register is actually monitored, so there is a
			// first reply that can close it.
			if (ConnectionManager.getInstance().hasMonitoredRegister()) {
				setProgressIcon(true, R.string.progress_connect);
			}
			ConnectionManager.getInstance().startMonitorAll();
			setStatus(ConnectionState.Monitoring);
			setConnectIcon(true);
			setControlsEnabled(true);
		}
	}

	/**
	 * Handles the connect menu item by turning the shared state into the opposite action: launch
	 * the confirmation screen, pause, resume, or start. Which one depends on the ordinal of the
	 * state before the switch, and settings changes are applied first when they are pending.
	 */
	public void switchOnLineMode() {
		ConnectionState status = ConnectionManager.getInstance().connectionState;
		Log.d(tag, "Monitor.switchOnLineMode status: " + status);
		// decided by the ordinal of the status before switching
		int state = status.ordinal();
		if (state == 5) {
			ActivityLauncher.launchMonitorConfirm(this);
			return;
		}
		// The state becomes ReadyOnLine, but the switch below still uses the old ordinal kept in
		// state. With modified flags 4 or 3, the work is handed to checkSettingsPreference and
		// nothing is started here.
		if (state == 0 || state == 2 || state == 3) {
			setStatus(ConnectionState.ReadyOnLine);
			short flags = connectionSettings.modified.state;
			if (flags == 4 || flags == 3) {
				checkSettingsPreference();
				return;
			}
		}
		if (protocolMode == 11) {
			showSelectServiceDialog();
			return;
		} else if (ServiceChecker.isServiceUsable(this)) {
			int boundType = ConnectionManager.getInstance().deviceType;
			// start monitor
			if (boundType != protocolMode) {
				Log.d(tag, "Bind to the selected Service");
				bindForCommand((short) 1);
				return;
			} else {
				// Example: with ordinal 1 and a valid connection, monitoring pauses and returns.
				// With ordinal 4, the series are re-added and a fresh start follows.
				if (ConnectionManager.getInstance().validConnection((short) 1)) {
					// switch connection start
					switch (state) {
					case 0:
						Log.d(tag, "New Protocol, start Monitor");
						break;
					case 1:
						Log.d(tag, "pause Monitor");
						setConnectIcon(false);
						setControlsEnabled(false);
						pauseMonitor();
						return;
					case 2:
					case 3:
						Log.d(tag, "resume Monitor");
						lineGraph.addAllSeries();
						setConnectIcon(true);
						setControlsEnabled(true);
						resumeMonitor();
						return;
					case 4:
						Log.d(tag, "start Monitor after Error");
						lineGraph.addAllSeries();
						break;
					default:
						Log.e(tag, "Should not reach here. Please fix");
						return;
					}
				} else {
					// Without a valid monitor connection, the switch is skipped, and a new
					// connection and start follow for any old state.
					Log.w(tag, "switchOnLineMode wifiMonitorKey: 0");
				}
				ConnectionManager.getInstance().createConnection((short) 1);
				startMonitor(true);
				return;
			}
		} else {
			Log.d(tag, "Service check Failed");
		}
		// change protocol
		onProtocolUnset();
	}

	/**
	 * true is plotted as 1.0 and false as 0.0.
	 */
	public void updateBooleanValue(int index, Boolean value) {
		updateValue(index, value ? 1 : 0);
	}

	/**
	 * Falls back to the plc_label resource when label is null and trims surrounding spaces
	 * otherwise. The machine info's tag is updated only when machine info exists, but the text is
	 * returned in both cases.
	 */
	public String updatePlcLabel(String label) {
		Log.d(tag, "Monitor.updatePlcLabel label: " + label);
		String plcLabel = getResources().getString(R.string.plc_label);
		if (label != null) {
			plcLabel = label.trim();
		}
		DeviceSettings machineInfo = ConnectionManager.getInstance().machineInfo;
		if (machineInfo == null) {
			Log.e("c", "setMachineLabel machineInfo: null");
		} else {
			machineInfo.tag = plcLabel;
		}
		return plcLabel;
	}

	/**
	 * Applies the modified state saved by the settings screen. State 4 reloads machine info and
	 * registers and, after first launch, reconnects. State 2 changes only the polling interval.
	 * State 0 does nothing, and every other value is logged.
	 */
	public void checkSettingsPreference() {
		TextUtil.logBuilderInt(new StringBuilder().append("Monitor.checkSettingsPreference state: "),
				connectionSettings.modified.state, tag);
		switch (connectionSettings.modified.state) {
		case 4: {
			// Restored into the shared state when the reconnect cannot proceed, so a failed
			// reconnect does not leave a stale Monitoring or Paused state.
			ConnectionState oldStatus = ConnectionState.None;
			Log.d(tag, "Monitor .changedReconnect");
			ConnectionManager.getInstance().setMachineInfoFromPreferences(connectionSettings,
					getResources().getString(R.string.plc_label));
			// update all registers for the current machine
			ConnectionManager manager = ConnectionManager.getInstance();
			int machineId = ConnectionManager.getInstance().getMachineInfo(this).deviceCode;
			// Each register recomputes its display for the new device code before the page is
			// refreshed.
			int registerCount = manager.getRegisterCount();
			TextUtil.logInt("updateReg (all) size: ", registerCount, "c");
			for (int i = 0; i < registerCount; i++) {
				Log.d("c", "updateReg[" + i + "]");
				manager.dataTags.get(i).refreshDisplay(machineId);
			}
			// refresh page
			refreshUi();
			// Do reconnect..
			if (!AppState.isFirstLaunch(this)) {
				// clear all signal and reset data panel
				lineGraph.reset(true);
				// change plc interval
				int interval = ConnectionManager.getInstance().getMachineInfo(this).timeInMs;
				// The graph's interval is changed together with the reset, before the old
				// connection is deleted, so that new points use the new spacing.
				lineGraph.setUpdatedInterval(interval);
				// delete connection
				ConnectionManager.getInstance().deleteConnection(true);
				// find the next valid tag when the graphical one is no longer valid
				if (ConnectionManager.getInstance().isValidIndex(graphicalRegIndex)
						&& (!ConnectionManager.getInstance().getRegister(graphicalRegIndex).valid ? !findValidTag()
								: false)) {
					// handle remove case
					graphicalRegIndex = -1;
					// Reached only when the selected register became invalid and findValidTag
					// found no other valid one. findValidTag has already moved and stored the
					// index when it succeeded.
					setStatus(oldStatus);
					handleNoValidTag();
				}

				if (protocolMode != 11) {
					if (ServiceChecker.isServiceUsable(this)) {
						// After returning from settings, the start is left for a later call, but
						// the modified state is still reset below.
						if (!backFromNewSettings) {
							int boundType = ConnectionManager.getInstance().deviceType;
							if (boundType != protocolMode) {
								// bind service and monitorAll
								bindForCommand((short) 1);
							} else {
								// create monitorKey and monitorAll
								ConnectionManager.getInstance().createConnection((short) 1);
								startMonitor(true);
							}
						}
						connectionSettings.modified.state = 0;
						AppState.resetModifiedState(this, true);
						return;
					}
					setStatus(oldStatus);
				}
				onProtocolUnset();
			}
			break;
		}
		case 2: {
			Log.d(tag, "Monitor.changedInterval");
			// The interval is stored in machine info even on first launch, and pushed to the
			// service and graph only after first launch.
			int interval = AppState.getTimeInMs(connectionSettings.update.interval);
			ConnectionManager.getInstance().getMachineInfo(this).timeInMs = interval;
			if (!AppState.isFirstLaunch(this)) {
				ConnectionManager.getInstance().setMonitorInterval(interval);
				lineGraph.setUpdatedInterval(interval);
			}
			break;
		}
		case 0:
			Log.d(tag, "Monitor.changedNone");
			break;
		default:
			TextUtil.logBuilderIntError(new StringBuilder().append("Monitor.checkSettingsPreference no match in state: "),
					connectionSettings.modified.state, tag);
		}
	}

	/**
	 * setDialog dismiss, and setDialog null
	 */
	public final void cleanAllDialogs() {
		Log.d(tag, "cleanAllDialogs");
		cleanNetErrorDialogs();
		cleanNoWifiDialogs();
		cleanSetValueDialog();
		Log.d(tag, "cleanAboutDialog");
		// The about dialog object is kept for reuse and only dismissed.
		if (aboutDialog != null && aboutDialog.isDialogShowing()) {
			aboutDialog.dismissDialog();
		}
		cleanProgressIcons();
		if (connectDialog != null && connectDialog.isShowing()) {
			Log.d(tag, "mErrorAlertDialog was showing");
			connectDialog.cancel();
			connectDialog = null;
		}
	}

	/**
	 * setDialog dismiss, and setDialog null
	 */
	public void cleanNetErrorDialogs() {
		if (netErrorDialogs != null) {
			int size = netErrorDialogs.size();
			TextUtil.logInt("Monitor.cleanNetErrorDialog (all) size: ", size, tag);
			for (int i = 0; i < size; i++) {
				ActionDialog aDialog = netErrorDialogs.getLast();
				if (aDialog.dialog != null && aDialog.dialog.isShowing()) {
					aDialog.dialog.dismiss();
				}
				netErrorDialogs.removeLast();
			}
		}
	}

	/**
	 * setDialog dismiss, and setDialog null
	 */
	public final void cleanNoWifiDialogs() {
		if (noWifiDialogs == null) {
			return;
		}
		int size = noWifiDialogs.size();
		TextUtil.logInt("Monitor.cleanNoWifiDialog (all) size: ", size, tag);
		for (int i = 0; i < size; i++) {
			NoWifiDialog nDialog = noWifiDialogs.getLast();
			if (nDialog.dialog != null && nDialog.dialog.isShowing()) {
				nDialog.dialog.dismiss();
			}
			noWifiDialogs.removeLast();
		}

		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.cancel();
			connectDialog = null;
		}
	}

	/**
	 * Closes and removes every helper, from the last one to the first. A null list, before init
	 * runs, is ignored.
	 */
	public final void cleanProgressIcons() {
		if (progressHelpers != null) {
			int size = progressHelpers.size();
			TextUtil.logInt("cleanProgressIcons, size: ", size, tag);
			for (int i = 0; i < size; i++) {
				progressHelpers.getLast().close();
				progressHelpers.removeLast();
			}
		}
	}

	/**
	 * setDialog dismiss, and setDialog null
	 */
	public final void cleanSetValueDialog() {
		Log.d(tag, "Monitor.cleanSetValueDialog");
		if (setValueDialog != null) {
			if (setValueDialog.dialog != null && setValueDialog.dialog.isShowing()) {
				setValueDialog.dialog.dismiss();
			}
			setValueDialog = null;
		}
	}

	/**
	 * Dispatches the three request codes this screen starts: 3 for a picked history file, 1 for a
	 * return from settings, and 2 for the system Bluetooth enable request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "Monitor.onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 3:
			if (resultCode == RESULT_OK) {
				// The picker returns the chosen path in the "file" extra. It is stored in the
				// static field that LoadingHistoryThread reads.
				historyFilePath = data.getExtras().getString("file");
				Log.d(tag, new StringBuilder().append("Monitor.loadHistory file: ").append(historyFilePath).toString());
				setProgressIcon(true, R.string.progress_load);
				// Live monitoring is paused before the load, so that incoming values do not mix
				// into the history graph.
				if (ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring
						&& ServiceChecker.isServiceUsable(this)) {
					pauseMonitor();
					setConnectIcon(false);
					setControlsEnabled(false);
				}
				// LoadHistory makes startAction return early until reMonitor resets the state.
				setStatus(ConnectionState.LoadHistory);
				loadHistoryThread = new LoadingHistoryThread();
				loadHistoryThread.start();
			}
			break;
		case 1:
			backFromNewSettings = true;
			// Settings are reread from the shared preferences file, so the modified state that the
			// settings screen saved is applied.
			connectionSettings = ConnectionSettings.load(getSharedPreferences("DeltaSmartVIEWer.pref",
					Context.MODE_PRIVATE));
			checkSettingsPreference();
			break;
		case 2:
			bluetoothRequested = false;
			break;
		default:
		}
	}

	/**
	 * Enables strict mode checks in debuggable builds, then loads hasTags before init uses it to
	 * decide what to build.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "Monitor.onCreate");
		Log.d(tag, "Monitor.enableStrictMode");
		if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
					.detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
					.penaltyDeath().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().build());
		}
		super.onCreate(savedInstanceState);
		// Read before init, because init builds the net error list, the graph and the handler only
		// when tags exist.
		hasTags = AppState.hasTags(this);
		init();
	}
	/**
	 * Sets item states from the tag and first-launch flags and from the shared connection state.
	 * History mode disables every editing and info item and the controls.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(tag, "Monitor.onCreateOptionsMenu");
		// Without tags or on first launch, info, load and save stay disabled, because there is
		// nothing to show or save.
		if (!hasTags || AppState.isFirstLaunch(this)) {
			setInfoIcon(false);
			setLoadIcon(false);
			setSaveIcon(false);
		} else {
			setInfoIcon(true);
			setLoadIcon(true);
			setSaveIcon(true);
		}
		if (ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring) {
			setConnectIcon(true);
		} else {
			setConnectIcon(false);
		}
		if (ConnectionManager.getInstance().connectionState == ConnectionState.LoadHistory) {
			setControlsEnabled(false);
			setSaveIcon(false);
			setInfoIcon(false);
			setSettingIcon(false);
			setDownloadMenu(false);
		}
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		return true;
	}
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, new StringBuilder().append("Monitor.onOptionsItemSelected id: ").append(item.getItemId())
				.toString());
		int itemID = item.getItemId();
		switch (itemID) {
		case R.id.menu_releaseHistory:
			startActivity(new Intent(this, RevisionActivity.class));
			return true;
		case R.id.menu_about:
			if (aboutDialog == null) {
				aboutDialog = new AboutDialog();
			}
			aboutDialog.showDialog(MonitorActivity.this);
			return true;
		// Saving is offered only when a valid register has at least one plotted point, or when
		// there is no graph yet. It also needs writable storage with at least 50 MB free. Each
		// failure shows its own message.
		case R.id.menu_save: {
			Log.d(tag, "Monitor.launchSaveHistory");
			ConnectionManager manager = ConnectionManager.getInstance();
			Log.d("c", "getFirstValidTagIdx");
			int count = manager.getRegisterCount();
			int firstValidIdx = -1;
			for (int i = 0; i < count; i++) {
				if (manager.dataTags.get(i).valid) {
					firstValidIdx = i;
					break;
				}
			}
			if (firstValidIdx >= 0
					&& (lineGraph == null || (lineGraph.getFirstNode(firstValidIdx) != null))) {
				int error;
				if (FileUtils.isStorageWritable()) {
					// at least 50 MB must be free on the external storage
					Log.d("p", "hasAvaibleSpace");
					StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
					double availableBlocks = fs.getAvailableBlocks();
					double blockSize = fs.getBlockSize();
					boolean hasSpace = false;
					// Example: 10000 free blocks of 4096 bytes give 40,960,000 bytes, below
					// 52,428,800, so no_free_space is shown.
					if (availableBlocks * blockSize >= 5.24288E7) {
						Log.d("p", "true");
						hasSpace = true;
					} else {
						Log.d("p", "false");
					}
					if (hasSpace) {
						new HistorySaveDialog(R.string.menu_save).show(this);
						return true;
					}
					Log.w(tag, "Monitor.saveHistory SD Card: No free Space");
					error = R.string.no_free_space;
				} else if (!FileUtils.isStorageExist()) {
					Log.w(tag, "Monitor.saveHistory SD Card: no SD Card");
					error = R.string.no_sdcard;
				} else {
					Log.w(tag, "Monitor.saveHistory SD card: oters");
					error = R.string.history_write_error;
				}
				DialogUtils.showMessageRes(this, error);
			} else {
				DialogUtils.showDialog(this, R.string.menu_save, R.string.empty_data);
			}
			return true;
		}
		case R.id.menu_info:
			queryPlcInfo();
			return true;
		case R.id.menu_network_connect:
			switchOnLineMode();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds a visible about dialog for this activity, then registers localReceiver for the five
	 * socket failure actions it handles.
	 */
	@Override
	public void onStart() {
		Log.d(tag, "Monitor.onStart");
		super.onStart();
		if (aboutDialog != null && aboutDialog.isDialogShowing()) {
			aboutDialog.dismissDialog();
			aboutDialog.showDialog(this);
		}

		// Registered on every start and unregistered on every stop.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		IntentFilter f = new IntentFilter();
		// bluetooth
		f.addAction("com.delta.network.bluetooth.socket.connection.fail");
		// wifi
		f.addAction("com.delta.network.wifi.socket.connection.fail");
		// others
		f.addAction("com.delta.network.bluetooth.no.selected.adapter");
		f.addAction("com.delta.network.bluetooth.socket.turning.off");
		f.addAction("com.delta.network.bluetooth.socket.switched.off");
		broadcastManager.registerReceiver(localReceiver, f);
	}

	/**
	 * Unregisters localReceiver on every path. When monitoring with tags, it also pauses reading
	 * and closes Wi-Fi dialogs before the activity stops.
	 */
	@Override
	public void onStop() {
		Log.d(tag, "Monitor.onStop");

		if (!hasTags || AppState.isFirstLaunch(this)) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localReceiver);
			super.onStop();
			// This is where hasTags turns true after a first launch that added registers, so later
			// screens build the full UI.
			if (!ConnectionManager.getInstance().isEmpty()) {
				hasTags = true;
			}
		} else {
			cleanNoWifiDialogs();
			if (ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring) {
				setConnectIcon(false);
				setControlsEnabled(false);
				if (skipPauseOnStop) {
					skipPauseOnStop = false;
				} else {
					pauseMonitor();
					// Monitoring is paused at the service, but the shared state goes back to
					// Monitoring. startAction then skips its Paused early return and reaches
					// realAction, which sees the pause and resumes.
					setStatus(ConnectionState.Monitoring);
				}
			}

			// Guarded here but not on the first-launch path, so a receiver that is not registered
			// only logs a warning.
			try {
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localReceiver);
			} catch (Exception e) {
				Log.w(tag, "can not unregister broadcast receiver");
			}
			super.onStop();
		}
	}

	/**
	 * Removes the register at index from monitoring, the graph and the register list. It disables
	 * the tag, deletes its cycle command on the bound service, shifts the selected graphical
	 * index, and removes the stored tag setting unless keepTagSetting is true.
	 */
	public void deleteRegister(int index, boolean keepTagSetting) {
		Log.d(tag, new StringBuilder().append("Monitor.deleteRegister[").append(index).append("], ")
				.append(ConnectionManager.getInstance().getRegister(index).label).toString());
		// The tag is disabled first, so no further reading of it is processed while removal goes
		// on.
		ConnectionManager.getInstance().dataTags.get(index).enabled = false;
		ConnectionManager manager = ConnectionManager.getInstance();
		int tagId = ConnectionManager.getInstance().getRegister(index).id;
		Log.d("c", "CommunicationManager.deleteConnection Tag.id: " + tagId);
		if (!manager.isServiceNull()) {
			short boundType = manager.deviceType;
			if (boundType == 22) {
				WiFiService wifiService = manager.wiFiService;
				int connectionKey = manager.getMonitorKey();
				Log.d("Delta.WiFiService", "removeMonitoringTag");
				SocketSession session = wifiService.socketMap.get(connectionKey);
				if (session == null) {
					Log.w("Delta.WiFiService", "removeMonitoringTag unknown connectionKey.");
				} else {
					boolean removed;
					synchronized (session) {
						Log.d(session.tag, "removeCycleCommandAction::" + tagId);
						removed = false;
						// The Wi-Fi session keeps the tag's command both in the live cycle queue
						// and in the pause backup. Both are searched under the session lock, so
						// resumeMonitor cannot restore a deleted tag.
						for (int i = 0; i < session.cycleQueue.size(); i++) {
							int id = (Integer) session.cycleQueue.get(i).getArgument(30);
							Log.d(session.tag, "findID::" + id);
							if (id == tagId) {
								session.cycleQueue.remove(i);
								Log.d(session.tag, "Delete at cycleCommandActionQueue");
								removed = true;
							}
						}
						if (session.pauseCycleBackup != null) {
							Log.d(session.tag, "cycleCommandActionQueueBackupForPause != null");
							for (int i = 0; i < session.pauseCycleBackup.size(); i++) {
								Log.d(session.tag, "for loop iteration: " + i + " ");
								if (((Integer) session.pauseCycleBackup.get(i).getArgument(30))
										.intValue() == tagId) {
									Log.d(session.tag, "if idTemp == singleRegisterId in the for loop");
									session.pauseCycleBackup.remove(i);
									Log.d(session.tag, "Delete at cycleCommandActionQueueBackupForPause");
									removed = true;
								}
							}
						}
					}
					if (removed) {
						Log.d("Delta.WiFiService", "wiFiSocket.removeCycleCommandAction(singleRegisterId)");
					} else {
						Log.w("Delta.WiFiService", "removeMonitoringTag unknown singleRegisterId.");
					}
				}
			} else if (boundType == 33) {
				TextUtil.logInt("deleteBcsConnection, index: ", tagId, "c");
				// While monitoring, the Bluetooth classic queue is paused around the removal and
				// then all registers are started again.
				if (manager.connectionState != ConnectionState.Monitoring) {
					manager.bluetoothClassicService.removeMonitoringTag(tagId);
				} else {
					manager.pauseMonitor();
					manager.bluetoothClassicService.removeMonitoringTag(tagId);
					manager.startMonitorAll();
				}
			} else if (boundType == 44) {
				BluetoothLeService bleService = manager.bluetoothLeService;
				Log.d(BluetoothLeService.TAG, "removeMonitoringTag()");
				if (bleService.connectedDevice == null) {
					Log.e(BluetoothLeService.TAG, "bluetooth device is null");
				}
				bleService.messageQueue.removeRegister(tagId);
			}
		}
		// Indices shift down after removal, so a selection to the right of the deleted register
		// moves left by one. Example: selected 3, delete 1, selected becomes 2.
		if (index < graphicalRegIndex) {
			graphicalRegIndex = graphicalRegIndex - 1;
		}
		// The count still includes the register being removed. Example: with 4 registers, deleting
		// index 3 while it is selected gives 3 == 4 - 1, so the selection moves to 2.
		if (graphicalRegIndex == ConnectionManager.getInstance().getRegisterCount() - 1) {
			graphicalRegIndex = graphicalRegIndex - 1;
		}
		TextUtil.logBuilderInt(new StringBuilder().append("Monitor.deleteRegister graphicalReg: "), graphicalRegIndex,
				tag);
		if (graphicalRegIndex >= 0) {
			Log.d(tag,
					new StringBuilder()
							.append("Monitor.deleteRegister graphicalReg: label: ")
							.append(ConnectionManager.getInstance().getRegister(graphicalRegIndex).label).toString());
		}
		LineGraph graph = lineGraph;
		if (graph != null) {
			Log.d("Delta.LineGraph", "LineGraph.removeSeries[" + index + "]");
			if (!graph.isValidIndex(index)) {
				TextUtil.logIntError("LineGraph.removeSeries Invalid index: ", index, "Delta.LineGraph");
			} else {
				// The graph's selectedRegion follows the same two shift rules as
				// graphicalRegIndex, so both stay in step.
				graph.resetSeries(index);
				graph.seriesList.set(index, null);
				graph.seriesList.remove(index);
				if (index < graph.selectedRegion) {
					graph.selectedRegion--;
				}
				int registerCount = ConnectionManager.getInstance().getRegisterCount();
				if (graph.selectedRegion == registerCount - 1) {
					graph.selectedRegion--;
				}
			}
		}
		// The tag number must be read before removeRegister, since the register is gone afterwards.
		// It keys the stored tag setting.
		int dbID = ConnectionManager.getInstance().getRegister(index).tagNumber;
		ConnectionManager.getInstance().removeRegister(index);
		if (!keepTagSetting) {
			TagUtils.removeTagSetting(this, dbID);
		}
	}

	/**
	 * Builds the per-activity state. In the tags-and-past-first-launch case, it also loads
	 * settings, fills ConnectionManager's register list once per process, and creates the static
	 * lineGraph and the handler.
	 */
	public void init() {
		Log.d(tag, "Monitor.init");
		aboutDialog = new AboutDialog();
		progressHelpers = new LinkedList<ProgressHelper>();
		// The Wi-Fi failure broadcast can show the no-Wi-Fi dialog on any screen, first launch
		// included, so its list always exists.
		noWifiDialogs = new LinkedList<NoWifiDialog>();
		// The net error list exists only when tags exist and first launch is over; the clean
		// methods check for null for that case.
		if (hasTags && !AppState.isFirstLaunch(this)) {
			netErrorDialogs = new LinkedList<ActionDialog>();
			if (connectionSettings == null) {
				connectionSettings = ConnectionSettings.load(getSharedPreferences("DeltaSmartVIEWer.pref",
						Context.MODE_PRIVATE));
				connectionSettings.modified.state = 0;
				AppState.resetModifiedState(this, true);
			}
			// A non-null tag list means registers were already loaded by an earlier screen, so
			// they are not added twice.
			boolean init = (ConnectionManager.getInstance().dataTags != null);
			if (!init) {
				ConnectionManager manager = ConnectionManager.getInstance();
				Log.d("c", "init");
				if (manager.dataTags == null) {
					manager.dataTags = new LinkedList<>();
				}
				manager.addMultipleRegisters(this);
			}
			if (!ConnectionManager.getInstance().isEmpty()) {
				SharedPreferences preferences = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
				int index;
				// A missing preference gives -1, meaning no selection.
				if (preferences.contains("idxGraphicalReg")) {
					index = preferences.getInt("idxGraphicalReg", 0);
				} else {
					Log.e(tag, "Monitor.getGraphicalReg No idxGraphicalReg");
					index = -1;
				}
				graphicalRegIndex = index;
			}
			// init line graph
			if (lineGraph == null) {
				// lineGraph is static, so only the first screen to reach here creates it; later
				// screens reuse it with its data.
				lineGraph = new LineGraph(this, graphicalRegIndex);
				lineGraph.setUpdatedInterval(ConnectionManager.getInstance().getMachineInfo(this).timeInMs);
			}
			if (lineHandler == null) {
				lineHandler = new LineHandler();
			}
		}
	}

	/**
	 * Starts choosing a history file. With no saved XML files, it shows an error that depends on
	 * storage state and leaves monitoring alone. Otherwise it pauses monitoring, sets LoadHistory
	 * and launches the picker with requestFileID.
	 */
	public void loadHistory(Activity activity, int requestFileID) {
		File[] files = FileUtils.listXmlFiles(activity, "History");
		// A readable storage without files reports no history. Unreadable storage reports either a
		// missing card or a load error.
		if (files == null || files.length <= 0) {
			ErrorDialog errDialog = new ErrorDialog();
			if (FileUtils.isStorageReadable()) {
				errDialog.showError(this, R.string.menu_load, R.string.no_history);
			} else {
				int messageRes;
				if (!FileUtils.isStorageExist()) {
					messageRes = R.string.no_sdcard;
				} else {
					messageRes = R.string.history_load_error;
				}
				errDialog.showError(this, 0, messageRes);
			}
			return;
		}
		if (ConnectionManager.getInstance().connectionState == ConnectionState.Monitoring) {
			setControlsEnabled(false);
			setConnectIcon(false);
			pauseMonitor();
		}
		setStatus(ConnectionState.LoadHistory);
		ActivityLauncher.launchLoadHistory(activity, requestFileID);
	}

	/**
	 * Runs on the main thread after a successful load. It deletes live registers while keeping
	 * their settings, replaces the static lineGraph with the history's graph, copies the history's
	 * machine info and registers into ConnectionManager, selects register 0, and drops
	 * historyStore.
	 */
	public void postLoadHistory() {
		Log.d(tag, "Monitor.postLoadHistory");
		HistoryStore store = historyStore;
		// Read before the null checks below, so historyStore and its document must be set when
		// this runs.
		if (store.document.registers.size() > 0) {
			store.document.graph.setChartView();
		}
		// delete all registers
		deleteAllRegisters(true);
		// lineGraph initialize with default setting
		resetLineGraph();
		// take over the line graph of the history
		HistoryStore.HistoryDocument graphData = historyStore.document;
		LineGraph historyGraph;
		if (graphData == null || (historyGraph = graphData.graph) == null) {
			Log.e("Delta.History", "History.getLineGraph lineGraph: null");
			historyGraph = null;
		}
		// From here on, updateCurrentValue and every screen draw the history graph, which may be
		// null when the document had none.
		lineGraph = historyGraph;
		// copy machineInfo of the history into the connection
		ConnectionManager manager = ConnectionManager.getInstance();
		HistoryStore.HistoryDocument infoData = historyStore.document;
		DeviceSettings machineInfo;
		if (infoData == null || (machineInfo = infoData.settings) == null) {
			Log.e("Delta.History", "History.getMachineInfo machineInfo: null");
			machineInfo = null;
		}
		Log.d("c", "setMachineInfo");
		if (machineInfo == null) {
			Log.e("c", "setMachineInfo MachineInfo: null");
		} else {
			manager.setMachineInfo(machineInfo.deviceCode, machineInfo.address, machineInfo.port, machineInfo.slaveId,
					machineInfo.timeInMs, machineInfo.tag);
		}
		// copy all registers
		int i = 0;
		// Rereads the count on each pass. A missing document or register list gives -1, so the
		// loop ends at once without adding anything.
		while (true) {
			HistoryStore.HistoryDocument data = historyStore.document;
			LinkedList<RegisterValue> allRegisters;
			int registerCount;
			if (data != null && (allRegisters = data.registers) != null) {
				registerCount = allRegisters.size();
			} else {
				Log.e("Delta.History", "History.getRegisterCount allRegister: null");
				registerCount = -1;
			}
			if (i >= registerCount) {
				break;
			}
			final RegisterValue register;
			if (data == null) {
				Log.e("Delta.History", "History.getRegister info: null");
				register = null;
			} else if (i >= 0 && i < data.registers.size()) {
				register = data.registers.get(i);
			} else {
				Log.e("Delta.History", "History.getRegister Invalid index: " + i);
				register = null;
			}
			ConnectionManager.getInstance().addRegister(register);
			i++;
		}
		// Selects the first history register and stores it as the preference.
		setGraphicalIndex(0, true);
		// Released so the loaded document is not kept after its data has been taken over.
		historyStore = null;
	}

	public void resetLineGraph() {
		Log.d(tag, "Monitor.resetLineGraph");
		lineGraph.reset(true);
	}

	/**
	 * Stores the selection for init to read on the next launch. Negative values are refused and
	 * return false. apply writes asynchronously, so the call does not block.
	 */
	public boolean writeGraphicalIndex(int index) {
		if (index < 0) {
			TextUtil.logIntError("Monitor.writeGraphicalIndex value: ", index, tag);
			return false;
		}
		SharedPreferences.Editor editor = getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit();
		editor.putInt("idxGraphicalReg", index);
		editor.apply();
		return true;
	}

	/**
	 * Rebuilds a visible about dialog after a configuration change, so it matches the new layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(tag, "Monitor.onConfigurationChanged");
		if (aboutDialog != null && aboutDialog.isDialogShowing()) {
			aboutDialog.dismissDialog();
			aboutDialog.showDialog(this);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		Log.d(tag, "Monitor.onDestroy");
		super.onDestroy();
	}

	/**
	 * Final step of the device type check: fetch the label, then start monitoring without checking
	 * again.
	 */
	public void correctDeviceType() {
		Log.d(tag, "Monitor.correctDeviceType");
		requestPlcLabel();
		startMonitor(false);
	}

	/**
	 * Deletes from the last index down, so each deletion leaves the lower indices, which are still
	 * to be deleted, unchanged.
	 */
	public void deleteAllRegisters(boolean keepTagSetting) {
		int count = ConnectionManager.getInstance().getRegisterCount();
		Log.d(tag, "Monitor.deleteRegister (all) size: " + count);
		for (int i = count - 1; i >= 0; i--) {
			deleteRegister(i, keepTagSetting);
		}
	}

	public abstract int getMode();

	public abstract String getScreenTitle();

	/**
	 * Moves graphicalRegIndex to the nearest valid register, first to its right and then from
	 * index 0 up to it, never the current one. It stores the new index and returns false when none
	 * is valid.
	 */
	public boolean findValidTag() {
		Log.d(tag, new StringBuilder().append("Monitor.getValidTagIdx graphicalReg: ").append(graphicalRegIndex)
				.toString());
		boolean find = false;
		// prefer at right side
		int count = ConnectionManager.getInstance().getRegisterCount();
		// Example: 5 registers, selected 2, valid at 0 and 4, so 4 is picked. If only 0 were
		// valid, the left search would pick 0.
		for (int i = graphicalRegIndex + 1; i < count; i++) {
			if (ConnectionManager.getInstance().getRegister(i).valid) {
				find = true;
				graphicalRegIndex = i;
				break;
			}
		}
		if (!find) {
			// search at left side
			for (int i = 0; i < graphicalRegIndex; i++) {
				if (ConnectionManager.getInstance().getRegister(i).valid) {
					find = true;
					graphicalRegIndex = i;
					break;
				}
			}
		}
		if (!find) {
			Log.e(tag, "Monitor.getValidTagIdx no invlid tag");
		} else {
			writeGraphicalIndex(graphicalRegIndex);
			TextUtil.logBuilderInt(new StringBuilder().append("Monitor.getValidTagIdx graphicalReg has changed to "),
					graphicalRegIndex, tag);
		}
		return find;
	}

	/**
	 * Pauses reading for every register through ConnectionManager, then marks the shared state
	 * Paused.
	 */
	public void pauseMonitor() {
		Log.d(tag, "Monitor.pauseMonitor");
		ConnectionManager.getInstance().pauseMonitor();
		setStatus(ConnectionState.Paused);
	}

	/**
	 * pre reMonitor: clean all set registers, set new registers from list, set graphicalReg to 0 and find valid tag,
	 * reset lineGraph
	 */
	public void preReMonitor() {
		// None keeps startAction and realAction on the fresh start path after the rebuild.
		Log.d(tag, "Monitor.preReMonitor");
		setStatus(ConnectionState.None);
		// clean all set registers from list and delete registers
		ConnectionManager.getInstance().setMachineInfoFromPreferences(connectionSettings,
				getResources().getString(R.string.plc_label));
		deleteAllRegisters(true);
		// init registers
		ConnectionManager.getInstance().addMultipleRegisters(this);
		// This assumes addMultipleRegisters yields at least one register, since index 0 is read right
		// after.
		setGraphicalIndex(0, true);
		// This check runs only when register 0 is invalid; findValidTag then looks for another
		// one, starting to its right.
		if (!ConnectionManager.getInstance().getRegister(graphicalRegIndex).valid) {
			boolean hasValidTag = findValidTag();
			if (hasValidTag && lineGraph != null) {
				lineGraph.setSelectedRegion(graphicalRegIndex);
			}
			if (!hasValidTag) {
				handleNoValidTag();
			}
		}
		// The graph is cleared and reinitialised with the chosen index, after the registers are
		// rebuilt.
		resetLineGraph();
		lineGraph.init(this, graphicalRegIndex);
	}

	/**
	 * Trims old points once updateCurrentValue reaches dataLimit. It records the current viewport
	 * and whether the first point of the selected series is visible, removes an equal share of
	 * points from every series under the graph lock, and reports through lineHandler. It always
	 * clears outdatedDeleting at the end, exceptions included.
	 */
	public class DeleteOutdatedDataThread extends Thread {

		@Override
		public void run() {
			Log.d(tag, "DeleteOutDatedData.run");
			super.run();
			try {
				double[] viewport = lineGraph.getViewPort();
				// Without a graphical register there is no viewport; its sizes then go out as 0.
				if (viewport == null) {
					viewport = new double[4];
				}
				double xMin = viewport[0];
				double xMax = viewport[1];
				double xDiff = xMax - xMin;
				double yMin = viewport[2];
				double yMax = viewport[3];
				double yDiff = yMax - yMin;
				// With no graphical register or an empty series there is no head, so no repaint;
				// the data is trimmed all the same.
				Point head = lineGraph.getFirstNode(graphicalRegIndex);
				// A repaint is requested only when the oldest point of the selected series is
				// inside the x range, since removing it changes what is on screen.
				boolean repaint = (head != null && head.x >= xMin && head.x <= xMax);
				Log.d(tag, "DeleteOutDatedData.run repaint: " + repaint);
				// update params
				Bundle data = new Bundle();
				// Action 5 is sent before the deletion and action 4 with the viewport sizes after
				// it, so the handler sees the order: before, then after.
				data.putInt("action", 5);
				Message msg = new Message();
				msg.setData(data);
				lineHandler.sendMessage(msg);
				// delete data
				synchronized (lineGraph) {
					int count = ConnectionManager.getInstance().getRegisterCount();
					// The 5000 points are split evenly. Example: 4 registers remove 1250 points
					// each, and 3 registers remove 1666 each (integer division).
					int deleteCount = 5000 / count;
					for (int i = 0; i < count; i++) {
						lineGraph.deleteData(i, deleteCount);
					}
				}
				// invalidate screen
				Bundle dataTemp = new Bundle();
				dataTemp.putInt("action", 4);
				dataTemp.putBoolean("repaint", repaint);
				dataTemp.putDouble("x_diff", xDiff);
				dataTemp.putDouble("y_diff", yDiff);
				Message msgTemp = new Message();
				msgTemp.setData(dataTemp);
				lineHandler.sendMessage(msgTemp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reset even when an exception was caught, so new points are accepted again.
			outdatedDeleting = false;
		}

	}

	/**
	 * Handler for graph update messages from DeleteOutdatedDataThread. It runs on the looper of
	 * the thread that created it, which is the thread running init.
	 */
	public class LineHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(tag, "LineGraph.LineHandler.handleMessage");
			super.handleMessage(msg);
		}
	}

	/**
	 * Loads historyFilePath into a new HistoryStore off the main thread. It posts action 1 with
	 * the result to historyHandler, which then runs postLoadHistory on the main thread.
	 */
	public class LoadingHistoryThread extends Thread {

		@Override
		public void run() {
			Log.d(tag, "LoadingHistoryThread.run");
			super.run();
			try {
				// Assigned before loading, so postLoadHistory finds the store in the field.
				historyStore = new HistoryStore();
				boolean result = historyStore.load(MonitorActivity.this, historyFilePath);
				Bundle data = new Bundle();
				data.putInt("action", 1);
				data.putBoolean("result", result);
				Message msg = new Message();
				msg.setData(data);
				// Nothing is posted when load throws, so the load spinner then closes only through
				// its 7-second timeout.
				historyHandler.sendMessage(msg);
			} catch (Exception e) {
				Log.e(tag, "LoadingHistoryThread.run Excption");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes every register's series from lineGraph to filePath on a background thread, then posts
	 * action 0 to historyHandler to close the save spinner.
	 */
	public class SavingHistoryThread extends Thread {
		public String filePath = null;

		public SavingHistoryThread(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public void run() {
			Log.d(tag, "SavingHistoryThread.run");
			super.run();
			try {
				// A null path ends the thread without posting, so no spinner is closed.
				if (filePath == null) {
					return;
				}
				HistoryStore historyStore = new HistoryStore();
				LinkedList<LinkedList<e.a.f.c_2>> seriesGroup = new LinkedList<LinkedList<e.a.f.c_2>>();
				int count = ConnectionManager.getInstance().getRegisterCount();
				// Series are collected in register order, one list for each register index.
				for (int i = 0; i < count; i++) {
					LinkedList<e.a.f.c_2> series = lineGraph.getSeriesList(i);
					seriesGroup.add(series);
				}
				historyStore.save(MonitorActivity.this, filePath, seriesGroup);
				// save action completed
				Bundle data = new Bundle();
				data.putInt("action", 0);
				Message msg = new Message();
				msg.setData(data);
				// Sent only after save returns without an exception.
				historyHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
