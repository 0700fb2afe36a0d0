/*
 * Lets the user pick a program file, copies it into app-private storage and downloads it to a
 * connected controller over one of three transports: Wi-Fi, classic Bluetooth or Bluetooth LE.
 * onActivityResult checks the picked file's size and extension and keeps its name. startDownload
 * then checks that the selected transport is ready, or binds it first. It reads the stored copy,
 * prepares either PlcDownloader (when asSeries is set) or PlcTransfer, and starts the matching
 * service. The services answer through local broadcasts, and the system reports adapter changes;
 * two receivers turn both into messageHandler codes, which become progress updates or error
 * dialogs. The static downloading flag ties the lifecycle methods together, keeping the receivers
 * alive while a transfer runs.
 */
package com.renbevik.userinterface;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.command.ConnectionManager;
import app.core.PlcTransfer;
import app.device.ActivityLauncher;
import app.device.AppState;
import app.device.DialogUtils;
import app.device.ServiceChecker;
import app.history.BaseConnectActivity;
import app.history.DownloadFileTask;
import app.history.MonitorActivity;
import app.monitor.setting.NoWifiDialog;
import app.plc.program.PlcDownloader;
import app.plc.program.ProgramReader;
import app.settings.AppSettings;
import app.settings.PlcSettings;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import com.renbevik.Communication.Services.BluetoothClassicService;
import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The download options screen. protocolMode, connectDialog, dialogView, showErrorDialog,
 * bindForCommand and bindWiFiService are inherited from BaseConnectActivity and used throughout
 * alongside the fields declared here.
 */
public class DownloadActivity extends BaseConnectActivity {

    public final String TAG2 = DownloadActivity.class.getSimpleName();

    /**
     * Passed to the monitor settings in onStart while no download is running.
     */
    public int screenId = 9;

    /**
     * CheckBox for enabling the device password
     */
    public CheckBox passwordCheckBox;

    /**
     * CheckBox for allowing suspension of device operation and downloading the file
     */
    public CheckBox allowStopDevicesCheckBox;

    /**
     * CheckBox for recovering the device state after the download
     */
    public CheckBox allowRecoveryDevicesCheckBox;


    /**
     * CheckBox for enabling the PLC address setting
     */
    public CheckBox allowSetPlcIdCheckBox;

    /**
     * Edit Text for entering devices password (passwordEditText)
     */
    public EditText passwordEditText;

    /**
     * Detected device type, read from the settings
     */
    public int deviceType;

    /**
     * the Button for file selection
     */
    public Button browseButton;

    /**
     * Set to this activity in onCreate and then passed to DownloadFileTask, getMachineInfo and
     * savePlcSettings, so it is null until onCreate has run.
     */
    public Context context;

    /**
     * Used to Save the Name of the File Given by the user
     */
    public String fileName;
    /**
     * A new task is made for each usable start in startDownload. onPause reads its RUNNING status
     * to decide whether to keep the receivers, and progress messages and cancelDownloadTask act on
     * it. It stays null until the first start.
     */
    public DownloadFileTask downloadTask;

    /**
     * Used to identify is a service is downloading file.
     * Used to identify in onPause if a service is downloading a file.
     */
    public static boolean downloading;

    /**
     * Gets the service actions in onCreate and is registered through LocalBroadcastManager in
     * onResume, so only broadcasts sent inside this process reach serviceEventReceiver.
     */
    public IntentFilter serviceEventFilter;
    /**
     * Gets only ACTION_STATE_CHANGED in onCreate and is registered with the system in onResume for
     * bluetoothStateReceiver.
     */
    public IntentFilter bluetoothStateFilter;

    {
        // Both filters are built in an instance initializer, so they exist before onCreate adds
        // actions to them and before any lifecycle method registers them.
        serviceEventFilter = new IntentFilter();
        bluetoothStateFilter = new IntentFilter();
    }

    /**
     * Dismisses connectDialog only while it is showing and leaves the field set, unlike the
     * device-exception branch of messageHandler, which also nulls it. It is static and takes the
     * activity explicitly, so the handler calls it with DownloadActivity.this.
     */
    public static void dismissErrorDialog(DownloadActivity activity) {
        if (activity.connectDialog != null && activity.connectDialog.isShowing()) {
            Log.d(activity.TAG2, "dismissErrorDialog");
            activity.connectDialog.dismiss();
        }
    }

    /**
     * Called once a service bind has finished. The pending command is read, acted on only when it
     * is the download code, and then cleared, so a later bind for another reason does not start a
     * second download.
     */
    @Override
    public void onServiceBound() {
        short command = ConnectionManager.getInstance().pendingCommand.code;
        Log.d(TAG2, "onServiceConnected command: " + command);

        // 4 is the download command
        if (command == 4) {
            startDownload();
        }
        ConnectionManager.getInstance().pendingCommand = null;
    }

    /**
     * Every download attempt enters here: from the confirm dialog, the retry buttons,
     * onServiceBound and a granted Bluetooth enable request. First it checks that the selected
     * transport is bound and its adapter or service is available. Only then does it start the
     * progress task, open the download connection, load the stored file, prepare the transfer
     * counters and start the matching service. Each failure returns early or posts a
     * messageHandler code instead of throwing.
     */
    public final void startDownload() {
        Log.d(TAG2, "downloadFile");

        // asSeries is recomputed here, as in onStart, because below it decides whether the file is
        // parsed for PlcDownloader or handed to PlcTransfer. deviceSeries 2 sets it; any other
        // value clears it.
        AppSettings.getInstance().asSeries = AppSettings.getInstance().deviceSeries == 2;

        Log.d(TAG2, "checkConnection");

        // Set only in the branches where the transport is already bound and ready. Every other
        // branch reports an error, or starts a bind or an enable request that leads back into this
        // method later.
        boolean serviceUsable = false;

        // protocolMode 11 leads to onProtocolUnset and the select-connection dialog. When
        // protocolMode equals the bound deviceType, the transport is checked in place. Otherwise
        // the last branch binds it first and the download waits for onServiceBound.
        if (protocolMode == 11) {
            onProtocolUnset();
        } else if (protocolMode == ConnectionManager.getInstance().deviceType) {
            // The values 22, 33 and 44 select the same transports that the final dispatch uses:
            // WiFiService, BluetoothClassicService and the LE service.
            switch (protocolMode) {
                case 22:
                    // When the Wi-Fi service is not usable, the progress task is cancelled, the
                    // no-Wi-Fi dialog shown and a bind started with command 0, which
                    // onServiceBound does not treat as a download.
                    if (ServiceChecker.isServiceUsable(this)) {
                        serviceUsable = true;
                    } else {
                        cancelDownloadTask();
                        new NoWifiDialog().show(this);
                        bindWiFiService((short) 0);
                    }
                    break;
                case 33:
                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        if (!bluetoothAdapter.isEnabled()) {
                            // Asks the user to turn Bluetooth on. Request code 2 brings the answer
                            // to onActivityResult, which calls startDownload again on RESULT_OK or
                            // posts code 4 on RESULT_CANCELED.
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(intent, 2);
                        } else {
                            // For classic Bluetooth, deviceType 2 is logged and left unusable,
                            // with no dialog. Every other deviceType, including the -1 default
                            // read in onResume, goes ahead.
                            if (deviceType == 2) {
                                Log.e(TAG2, "Should not reach this branch");
                            } else {
                                serviceUsable = true;
                            }
                        }
                    } else {
                        // No adapter at all: code 16 raises the Bluetooth-not-supported dialog,
                        // and serviceUsable stays false.
                        messageHandler.sendEmptyMessage(16);
                    }
                    break;
                case 44:
                    BluetoothAdapter bluetoothAdapterLe;
                    // The LE branch reads the adapter through BluetoothManager. A null manager
                    // falls through with no message and serviceUsable still false.
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        bluetoothAdapterLe = bluetoothManager.getAdapter();
                        if (bluetoothAdapterLe != null) {
                            if (!bluetoothAdapterLe.isEnabled()) {
                                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(intent, 2);
                            } else {
                                // Only deviceType 2 or 3 may use LE. Other types leave
                                // serviceUsable false, again without a message.
                                if (deviceType == 2 || deviceType == 3) {
                                    serviceUsable = true;
                                }
                            }
                        } else {
                            messageHandler.sendEmptyMessage(16);
                        }
                    }
                    break;
                default:
                    Log.e(TAG2, "Random service selected");
                    break;
            }
        } else {
            // bind the selected service first, the download starts once it is connected
            bindForCommand((short) 4);
        }

        if (serviceUsable) {
            // Start download
            downloadTask = new DownloadFileTask(context);
            // A fresh task is built for every attempt because an AsyncTask instance can execute
            // only once. It shows progress while the service runs.
            downloadTask.execute("");

            // The field's text is stored even when the password checkbox is off. savePlcSettings
            // below receives the checkbox state separately.
            PlcSettings.getInstance().password = passwordEditText.getText().toString();

            // The PLC's settings, which the monitor screens load only when a register is monitored.
            ConnectionManager.getInstance().getMachineInfo(context);
            // A false result skips everything below and posts code 7, the communication-error
            // dialog with retry and cancel buttons.
            boolean connected = ConnectionManager.getInstance().createDownloadConnection();
            if (connected) {
                // Set before the file is read, so onPause keeps the receivers registered from here
                // on. messageHandler clears it again on the first message that is not a progress
                // value under 100.
                downloading = true;

                PlcSettings.getInstance().savePlcSettings(
                        allowStopDevicesCheckBox.isChecked(),
                        allowRecoveryDevicesCheckBox.isChecked(),
                        allowSetPlcIdCheckBox.isChecked(),
                        passwordCheckBox.isChecked(),
                        passwordEditText.getText().toString(),
                        context);

                Log.d(TAG2, "setDownloadPackerParameters");

                // Each transport keeps its own station number under a separate preference key. An
                // unknown type uses the key "-1", and getInt falls back to 0 when a key is absent,
                // so the station number is then 0.
                String connectionKey;

                final short connectionType = ConnectionManager.getInstance().deviceType;
                if (connectionType == 22) {
                    connectionKey = "slaveID";
                } else if (connectionType == 33) {
                    connectionKey = "classicSlaveID";
                } else if (connectionType == 44) {
                    connectionKey = "leSlaveID";
                } else {
                    connectionKey = "-1";
                }

                final int stationNumber = AppSettings.getInstance()
                        .prefs.getInt(connectionKey, 0);
                Log.d(TAG2, "setStationNumber: " + stationNumber);

                // Read the selected file from internal storage
                FileInputStream fileInputStream = null;
                try {
                    // onActivityResult copied the file into app-private storage under fileName. A
                    // missing copy leaves buffer null, which ends the download below.
                    fileInputStream = openFileInput(fileName);
                } catch (FileNotFoundException e) {
                    Log.e(TAG2, e.toString());
                }

                byte[] buffer;
                // buffer ends up null when the private copy is missing, when fileName is empty or
                // when reading throws. All three cases end at the file-error dialog below.
                if (fileInputStream != null) {
                    buffer = null;
                    if (!fileName.equalsIgnoreCase("")) {
                        try {
                            buffer = IOUtils.toByteArray(fileInputStream);
                            fileInputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG2, e.toString());
                        }
                    } else {
                        Log.e(TAG2, "File not selected or empty fileName");
                    }
                } else {
                    buffer = null;
                }

                if (buffer != null) {
                    // The whole file content goes into fileBytes, which ProgramReader parses
                    // below.
                    PlcSettings.getInstance().fileBytes = buffer;

                    if (AppSettings.getInstance().asSeries) {
                        // AS series files are parsed for PlcDownloader. Otherwise PlcTransfer gets
                        // messageHandler for its reports, and its sent and received counters are
                        // zeroed before the transfer.
                        PlcDownloader.getInstance().resetState();

                        // parse the program and calculate the number of messages to send
                        final PlcDownloader downloader = PlcDownloader.getInstance();
                        // The reader is attached to the downloader before the length check, so a
                        // refused file still replaces the program the downloader held before.
                        final ProgramReader program = new ProgramReader(PlcSettings.getInstance().fileBytes);
                        downloader.program = program;
                        // ProgramReader has reported a file without source or execution code; that
                        // refusal ends the download before anything is sent.
                        if (program.sourceLength == 0 || program.executionLength <= 64) {
                            return;
                        }
                        // The expected total is kept in totalMessages. Every section is
                        // counted with divideRoundUp in 224-byte steps, except the settings
                        // area, which uses 192-byte steps. The source code counts only when longer
                        // than 32 bytes, as only then is it written. Each program block is counted
                        // without its first 8 bytes, and each comment entry adds one message. There
                        // are 3 fixed messages here and 1 more after the settings area. Example:
                        // with two program blocks and five comment entries, the fixed part is
                        // 3 + 1 + 5 = 9 before the divideRoundUp results are added.
                        int messageCount = downloader.divideRoundUp(program.executionLength, 224) + 3;
                        // Example: a sourceLength of 32 adds nothing here, while 33 adds
                        // divideRoundUp(33, 224).
                        messageCount += program.sourceLength > 32 ? downloader.divideRoundUp(program.sourceLength, 224) : 0;
                        messageCount += downloader.divideRoundUp(program.planningLength, 224);
                        for (int i = 0; i < program.plcParameters.size(); i++) {
                            // Example: a 232-byte block is counted as divideRoundUp(224, 224),
                            // because its first 8 bytes are left out.
                            messageCount += downloader.divideRoundUp(program.plcParameters.get(i).length - 8, 224);
                        }
                        messageCount += program.ioModules.size();
                        messageCount += downloader.divideRoundUp(program.iLinkCom1.length, 224);
                        messageCount += downloader.divideRoundUp(program.iLinkCom2.length, 224);
                        messageCount += downloader.divideRoundUp(program.iLinkEthernet.length, 224);
                        messageCount += downloader.divideRoundUp(program.mDevice.length, 224);
                        messageCount += downloader.divideRoundUp(program.dDevice.length, 224);
                        messageCount += downloader.divideRoundUp(program.cDevice.length, 224);
                        messageCount += downloader.divideRoundUp(program.hcDevice.length, 224);
                        messageCount += downloader.divideRoundUp(program.frDevice.length, 192) + 1;
                        Log.d("a", "calculateExpectedNumberOfMessages: " + messageCount);
                        downloader.totalMessages = messageCount;

                        // The station number is narrowed to a byte, so a stored value of 300
                        // becomes 44 (300 - 256) and 255 becomes -1.
                        PlcDownloader.getInstance().deviceAddress = (byte) stationNumber;
                    } else {
                        final PlcTransfer plcTransfer = PlcTransfer.getInstance();
                        Log.d("b", "setUIHandler");
                        plcTransfer.uiHandler = messageHandler;
                        plcTransfer.retryCount = 0;
                        plcTransfer.sendPointer = 0;
                        // This is PlcTransfer's own downloading flag, separate from this
                        // activity's static field of the same name.
                        plcTransfer.downloading = true;
                        PlcTransfer.getInstance().setStationNumber(stationNumber);
                    }
                } else {
                    Log.e(TAG2, "Can not get the byte array to download");
                    // obtainMessage(2, text) puts the text in obj and leaves arg1 at 0, so
                    // messageHandler takes its normal branch, and case 2 shows that text in an
                    // error dialog.
                    messageHandler.obtainMessage(2, getString(R.string.file_io_exception)).sendToTarget();
                    return;
                }

                final ConnectionManager connectionManager = ConnectionManager.getInstance();
                Log.d("c", "download");
                // The transport is read again from ConnectionManager. The checks at the top of the
                // method already required it to equal protocolMode before execution could reach
                // here.
                final short serviceType = connectionManager.deviceType;
                if (serviceType == 22) {
                    final WiFiService wifiService = connectionManager.wiFiService;
                    // The download key is written to the static WiFiService.firstCommandKey and,
                    // together with firstCommand, set before commandLoopTask is posted on the
                    // service's work handler.
                    final int downloadKey = connectionManager.getDownloadKey();
                    Log.d("Northwind.WiFiService", "downloadProgramFile");
                    WiFiService.firstCommandKey = downloadKey;
                    Log.d("Northwind.WiFiService", "startDownloading");
                    Log.d("Northwind.WiFiService", "stopCommunicating");
                    // The pending communication runnable is removed and communicating is cleared
                    // before commandLoopTask is posted, so polling does not run ahead of the
                    // download.
                    Handler wifiHandler = wifiService.workHandler;
                    if (wifiHandler != null) {
                        wifiHandler.removeCallbacks(wifiService.communicateTask);
                    }
                    WiFiService.communicating = false;
                    wifiService.firstCommand = true;
                    WiFiService.commandLoopRunning = true;
                    wifiService.workHandler.post(wifiService.commandLoopTask);
                } else if (serviceType == 33) {
                    final BluetoothClassicService classicService = connectionManager.bluetoothClassicService;
                    Log.d(BluetoothClassicService.TAG, "startDownloadProcess");
                    // As in the Wi-Fi branch, the periodic communication runnable is removed
                    // first. Then connectionType is set to 4 and the connection is rebuilt from
                    // stored values.
                    classicService.workHandler.removeCallbacks(classicService.communicationRunnable);
                    classicService.connectionType = 4;
                    // The device is rebuilt from the name, address and UUID kept in preferences,
                    // not from any current connection. Each defaults to an empty string when
                    // missing.
                    String deviceName = AppSettings.getInstance().prefs.getString("deviceNameKey", "");
                    String deviceAddress = AppSettings.getInstance().prefs.getString("deviceAddressKey", "");
                    String deviceUuid = AppSettings.getInstance().prefs.getString("deviceUUIDKey", "");
                    // A malformed or empty stored UUID only logs, and deviceUUID keeps its previous
                    // value. An empty UUID also fails the check below.
                    try {
                        classicService.deviceUUID = UUID.fromString(deviceUuid);
                    } catch (IllegalArgumentException e) {
                        Log.e(BluetoothClassicService.TAG, "no UUID");
                    }
                    // device is cleared first, so an earlier device is not reused. It is rebuilt
                    // only when name, address and UUID are all stored; otherwise
                    // notifyNoBluetoothDevice is called.
                    classicService.bluetoothDevice = null;
                    if (!deviceName.isEmpty() && !deviceAddress.isEmpty() && !deviceUuid.isEmpty()) {
                        classicService.bluetoothDevice = classicService.bluetoothAdapter.getRemoteDevice(deviceAddress);
                        classicService.workHandler.post(classicService.connectRunnable);
                    } else {
                        classicService.notifyNoBluetoothDevice();
                    }
                } else if (serviceType == 44) {
                    // The LE service runs its own download. The file and counters prepared above
                    // are the only setup done here for it.
                    connectionManager.bluetoothLeService.download();
                } else {
                    Log.w("c", "SELECT VALID SERVICE");
                }

            } else {
                messageHandler.sendEmptyMessage(7);
            }
        }
    }

    /**
     * Handles two request codes. Code 1 comes from the file picker in browseClickListener; the
     * chosen file is checked, recorded and copied to private storage. Code 2 comes from the
     * Bluetooth enable requests in startDownload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code is RESULT_OK only if the user selects a File
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG2, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

            Uri uri;
            // A RESULT_OK without data or without a URI returns here, before the stored selection
            // or the old copy is touched.
            if (data != null) {
                uri = data.getData();
            } else {
                uri = null;
            }

            if (null == uri) return;
            String uriPath;

            Log.d(TAG2, "saveFileToInternalStorage");

            // Delete previous file with same name from Internal Storage
            String[] fileList = getFilesDir().list();

            // fileName still holds the previous selection at this point, so the private copy under
            // that name is deleted before the new name is read from the provider.
            if (fileList != null) {
                for (String f : fileList) {
                    if (f.equalsIgnoreCase(fileName)) {
                        deleteFile(fileName);
                    }
                }
            }

            // The Bundle only carries the name and size from the cursor block to the checks below;
            // it is not sent anywhere.
            Bundle extras = new Bundle();

            // Get the name and the size of the selected file
            Cursor returnCursor =
                    getContentResolver().query(uri, null, null, null, null, null);

            // The provider's SIZE and DISPLAY_NAME columns give the byte count and the name. The
            // extras get the name and size only when SIZE is not null. When the query yields no
            // row, both are stored as empty and zero; without a name nothing is saved below.
            if (returnCursor != null && returnCursor.moveToFirst()) {

                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                String sizeString;
                // A null SIZE becomes the "Unknown" marker. That skips the name lookup, so the
                // extras stay without a name and fileName becomes an empty string below.
                if (!returnCursor.isNull(sizeIndex)) {
                    sizeString = returnCursor.getString(sizeIndex);
                } else {
                    sizeString = "Unknown";
                }

                int parsedInt;
                if (!sizeString.equalsIgnoreCase("Unknown")) {
                    // The provider's size string is parsed as an int. Example: "2048" gives
                    // parsedInt 2048, and the same value is stored as FileSize.
                    parsedInt = Integer.parseInt(sizeString);

                    // return proper Name of the file instead of the name assigned while sharing the file
                    String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // An empty display name falls back to the last segment of the URI path, so the
                    // extension check still has a name to work on.
                    if (name.isEmpty()) {
                        name = uri.getLastPathSegment();
                    }
                    extras.putString("fileNameKey", name);
                    extras.putInt("FileSize", parsedInt);

                } else {
                    parsedInt = 0;
                }

                Log.d(TAG2, "File size, parsedInt: " + parsedInt);
                returnCursor.close();
            } else {
                extras.putString("fileNameKey", "");
                extras.putInt("FileSize", 0);
            }

            // fileName takes the new name before it is checked. PlcSettings.fileName and the saved
            // preference change only in the accepted case below.
            fileName = extras.getString("fileNameKey", "");
            int fileSize = extras.getInt("FileSize");
            if (!fileName.equalsIgnoreCase("")) {

                int fileSelect; // 1 if the file is empty
                // 2 if the file is not a dvz file
                // 3 if the file is not a dup file
                // -1 if no file is selected by the user
                // -2 if no error

                final String fileExtension = FilenameUtils.getExtension(fileName);
                // Zero size gives code 1 (empty file). Otherwise the extension must be DUP for the AS
                // series or DVZ for the others, compared ignoring case. Example: "main.dup" for
                // the AS series gives -2 and is stored, while "main.dvz" there gives 3, and
                // message 3 shows the extension error.
                if (fileSize > 0) {
                    if (AppSettings.getInstance().asSeries) {
                        if (fileExtension.equalsIgnoreCase("DUP")) {
                            fileSelect = -2;
                        } else {
                            fileSelect = 3;
                        }
                    } else {
                        if (fileExtension.equalsIgnoreCase("DVZ")) {
                            fileSelect = -2;
                        } else {
                            fileSelect = 2;
                        }
                    }
                } else {
                    fileSelect = 1;
                }

                // Accepted files (-2) are recorded and copied. Code 1 shows the empty-file toast.
                // Codes 2 and 3 share message 3, whose dialog picks its text from asSeries rather
                // than from the code.
                switch (fileSelect) {
                    case -2:

                        Log.d(TAG2, "File Name: " + fileName);

                        // The name goes into PlcSettings and into preferences, where onCreate
                        // reloads it and onResume shows it on the browse button.
                        PlcSettings.getInstance().fileName = fileName;
                        PlcSettings plcSettings = PlcSettings.getInstance();
                        SharedPreferences.Editor editor = plcSettings.prefs.edit();
                        editor.putString("fileNameKey", fileName);
                        editor.apply();

                        // Replaces the text of a button with the fileName
                        if (browseButton != null) {
                            browseButton.setText(fileName);
                        }

                        // Example: with 1000 bytes free and a 1000-byte file the strict comparison
                        // fails, so nothing is copied and only the two sizes are logged.
                        long freeSpace = getFilesDir().getFreeSpace();

                        // Check before storing files into the internal Storage
                        if (freeSpace > fileSize) {

                            Log.d(TAG2, "Free Space: " + freeSpace + ", File Size: " + fileSize);

                            // Save File to Internal Storage

                            byte[] fileBuffer = null;

                            try {
                                // openFileOutput creates or truncates the private file under
                                // fileName before the source is opened. A failed read therefore
                                // still leaves a file of that name, empty unless fileBuffer was
                                // filled.
                                FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
                                try {
                                    // The picked URI is opened read-only as an
                                    // AssetFileDescriptor, and its file descriptor is wrapped in a
                                    // FileInputStream for the copy.
                                    AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
                                    FileDescriptor fileDescriptor = null;
                                    if (descriptor != null) {
                                        fileDescriptor = descriptor.getFileDescriptor();
                                    }

                                    if (fileDescriptor != null) {

                                        FileInputStream inputStream = new FileInputStream(fileDescriptor);

                                        if (fileSize > 0) {
                                            // The buffer is sized from the size the provider
                                            // reported, so the copy holds at most that many bytes;
                                            // reads go on until it is full or the data ends.
                                            byte[] readBuffer = new byte[fileSize];

                                            int read;
                                            try {
                                                // IOUtils.read keeps reading until the buffer is
                                                // full or the stream ends, and returns the number of
                                                // bytes it placed in the buffer.
                                                read = IOUtils.read(inputStream, readBuffer);
                                            } catch (IOException e) {
                                                // keep what was read so far
                                                fileBuffer = readBuffer;
                                                inputStream.close();
                                                descriptor.close();
                                                throw e;
                                            }
                                            // When no byte was read, fileBuffer stays null and
                                            // nothing is written, so the private file stays empty.
                                            if (read > 0) {
                                                fileBuffer = readBuffer;
                                            }
                                            inputStream.close();
                                        }
                                    }
                                    if (descriptor != null) {
                                        descriptor.close();
                                    }
                                } catch (FileNotFoundException e) {
                                    // These toasts cover failures on the source side. An
                                    // IOException from writing or closing fos reaches the outer
                                    // catch and is only logged.
                                    Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    Toast.makeText(this, R.string.file_io_exception, Toast.LENGTH_SHORT).show();
                                }
                                if (fileBuffer != null) {
                                    fos.write(fileBuffer);
                                }
                                fos.close();
                            } catch (Exception e) {
                                Log.e(TAG2, e.toString());
                            }
                        } else {
                            Log.d(TAG2, "Free Space: " + freeSpace + ", File Size: " + fileSize);
                        }
                        break;
                    case -1:
                        Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(this, R.string.empty_file_message, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                    case 3:
                        messageHandler.sendEmptyMessage(3);
                        break;
                }

            } else {
                Log.d(TAG2, "Not saving Any File");
            }

            // The path is only logged and is not used for reading or saving.
            uriPath = uri.getPath();
            Log.d(TAG2, "Uri Path : " + uriPath);

        } else if (requestCode == 2) {
            // RESULT_OK retries the whole startDownload check now that Bluetooth is on.
            // RESULT_CANCELED posts code 4, the connection-failure dialog with a retry button. Any
            // other result code is ignored.
            if (resultCode == Activity.RESULT_OK) {

                startDownload();

            } else if (resultCode == Activity.RESULT_CANCELED) {

                messageHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Loads the saved download options into the PlcSettings singleton, finds the views and
     * attaches their listeners, and adds the actions to both filters. It also asks for permission
     * to read storage. The views are reset here; onResume then restores them from PlcSettings when
     * no download is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG2, "onCreate, protocolMode: " + protocolMode);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        context = this;

        // Load the saved download settings
        PlcSettings plcSettings = PlcSettings.getInstance();
        // PlcSettings.prefs is assigned here. onActivityResult and savePlcSettings use it later,
        // so both depend on this screen having been created first.
        plcSettings.prefs = context.getSharedPreferences("DeltaSmartVIEWer.pref", MODE_PRIVATE);
        plcSettings.plcPasswordEnabled = plcSettings.prefs.getBoolean("checkboxPLCPassword", false);
        plcSettings.stopPlc = plcSettings.prefs.getBoolean("checkStopPLC", false);
        plcSettings.recoverPlcState = plcSettings.prefs.getBoolean("checkRecoverPLCState", false);
        plcSettings.setPlcId = plcSettings.prefs.getBoolean("checkboxSetPLCID", false);
        plcSettings.password = plcSettings.prefs.getString("editTextPassword", "");
        // "FileName" is the default that onResume treats as no file chosen yet, showing the
        // file-type hint instead of a name.
        plcSettings.fileName = plcSettings.prefs.getString("fileNameKey", "FileName");

        browseButton = (Button) findViewById(R.id.browse_button);
        browseButton.setOnClickListener(browseClickListener);

        passwordCheckBox = (CheckBox) findViewById(R.id.password_checkbox);
        passwordEditText = (EditText) findViewById(R.id.password_edittext);
        passwordCheckBox.setOnCheckedChangeListener(passwordCheckListener);

        allowSetPlcIdCheckBox = (CheckBox) findViewById(R.id.allow_set_plc_id);
        allowSetPlcIdCheckBox.setChecked(false);
        allowStopDevicesCheckBox = (CheckBox) findViewById(R.id.allow_stop_devices_checkbox);
        allowStopDevicesCheckBox.setOnCheckedChangeListener(recoveryCheckListener);
        allowRecoveryDevicesCheckBox = (CheckBox) findViewById(R.id.allow_recovery_devices_checkbox);

        Button buttonDownload = (Button) findViewById(R.id.button_download);
        buttonDownload.setOnClickListener(downloadClickListener);

        Button buttonCancel = (Button) findViewById(R.id.button_bt_cancel);
        buttonCancel.setOnClickListener(monitorClickListener);

        // passwordCheckListener is already attached, so this reset runs it when the box changes
        // state. The field is also disabled directly for the case where the state does not change
        // and no callback fires.
        passwordCheckBox.setChecked(false);
        passwordEditText.setEnabled(false);

        allowStopDevicesCheckBox.setChecked(false);

        allowRecoveryDevicesCheckBox.setChecked(false);

        // Both filters get their actions only here. Registration happens in onResume, and removal
        // in onPause or onDestroy.
        bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Events broadcast by the communication services
        serviceEventFilter.addAction("com.delta.network.bluetooth.socket.connection.fail");
        serviceEventFilter.addAction("com.delta.download.success");
        serviceEventFilter.addAction("readFailed");
        serviceEventFilter.addAction("handshakeFailed");
        serviceEventFilter.addAction("com.delta.network.bluetooth.no.selected.adapter");
        serviceEventFilter.addAction("com.delta.network.bluetooth.socket.turning.off");
        serviceEventFilter.addAction("com.delta.network.bluetooth.socket.switched.off");
        serviceEventFilter.addAction("com.delta.download.percentage");
        serviceEventFilter.addAction("plc.state.running");
        serviceEventFilter.addAction("plc.type.different");
        serviceEventFilter.addAction("ids.don't.match");
        serviceEventFilter.addAction("communicationError");
        serviceEventFilter.addAction("asDownloadError");
        serviceEventFilter.addAction("noSourceCodeInFile");
        serviceEventFilter.addAction("noExecutionCodeInFile");

        // When ConnectionManager has no dataTags list yet, one is created and filled by
        // addMultipleRegisters. An existing list is kept as it is.
        if (ConnectionManager.getInstance().dataTags == null) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            Log.d("c", "init");
            if (connectionManager.dataTags == null) {
                connectionManager.dataTags = new LinkedList<>();
            }
            connectionManager.addMultipleRegisters(this);
        }

        Log.d(TAG2, "getStorageReadingPermission");
        // The request uses code 124, which onRequestPermissionsResult matches. Its result is only
        // logged, so a refusal does not block the file picker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG2, "permission not granted");
            Log.d(TAG2, "requesting permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 124);
        } else {
            Log.d(TAG2, "reading permitted");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG2, "onOptionsItemSelected id: " +
                Integer.toString(item.getItemId()) +
                item.getTitle());

        switch (item.getItemId()) {
            // The monitor menu item opens MonitorGraphActivity, the same screen as the cancel
            // button, without touching a running download.
            case R.id.monitor:
                final Intent monitorIntent = new Intent(DownloadActivity.this, MonitorGraphActivity.class);
                startActivity(monitorIntent);
                return true;
            case android.R.id.home:
                // Up navigation needs a parent activity declared in the manifest. Without one the
                // method throws instead of returning.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    navigateUpTo(upIntent);
                } else {
                    throw new IllegalArgumentException("Activity " +
                            DownloadActivity.class.getSimpleName() +
                            " does not have a parent activity name specified." +
                            " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data> " +
                            " element in your manifest?)");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While the progress task is RUNNING, the receivers stay registered and downloading is forced
     * to true, so progress and errors are still handled and onResume later leaves the views alone.
     * Otherwise backFromDownload is set and both receivers are unregistered. The options are saved
     * in both cases.
     */
    @Override
    public void onPause() {

        Log.d(TAG2, "onPause");

        boolean unregisterListeners = true;

        if (downloadTask != null) {
            if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                unregisterListeners = false;
                Log.d(TAG2, "Download Task Status: " + downloadTask.getStatus());
            }
        }

        if (unregisterListeners) {
            AppState.backFromDownload = true;

            downloading = false;

            super.onPause();

            // unregisterReceiver throws when the receiver is not registered, as when onResume
            // skipped registration during a download. The catch lets onPause reach the settings
            // save below.
            try {
                unregisterReceiver(bluetoothStateReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(serviceEventReceiver);
            } catch (Exception e) {
                Log.w(TAG2, "can not unregister broadcast receiver");
            }
        } else {
            downloading = true;

            super.onPause();
        }

        // Written through PlcSettings each time the screen pauses, whether or not a download is
        // running, so onCreate and onResume can restore the same check states and password.
        PlcSettings.getInstance().savePlcSettings(
                allowStopDevicesCheckBox.isChecked(),
                allowRecoveryDevicesCheckBox.isChecked(),
                allowSetPlcIdCheckBox.isChecked(),
                passwordCheckBox.isChecked(),
                passwordEditText.getText().toString(),
                context);
    }

    /**
     * Only when no download is running does it reload the device type and the saved options into
     * the views and register both receivers. During a download the receivers are still registered
     * from before, and the views keep their current state.
     */
    @Override
    public void onResume() {

        Log.d(TAG2, "onResume");

        if (!downloading) {
            // Read the detected deviceType
            deviceType = AppSettings.getInstance().prefs.getInt("deviceTYPEKey", -1);

            PlcSettings plcSettings = PlcSettings.getInstance();
            String savedPassword = plcSettings.password;
            // An empty saved password leaves the field's current text in place instead of clearing
            // it.
            if (!savedPassword.equals("")) {
                passwordEditText.setText(savedPassword);
            }

            fileName = plcSettings.fileName;
            // Example: the default "FileName" shows the select hint, the DUP text when asSeries is
            // set and the DVZ text otherwise. Any real name is shown as it is.
            if (!fileName.equalsIgnoreCase("FileName")) {
                browseButton.setText(fileName);
            } else {
                // No file chosen yet, show which file type to select
                int res = AppSettings.getInstance().asSeries ? R.string.select_dup_file : R.string.select_dvz_file;
                browseButton.setText(res);
            }

            // Update the CheckBox Selection
            passwordCheckBox.setChecked(plcSettings.plcPasswordEnabled);
            allowStopDevicesCheckBox.setChecked(plcSettings.stopPlc);
            allowRecoveryDevicesCheckBox.setChecked(plcSettings.recoverPlcState);
            allowSetPlcIdCheckBox.setChecked(plcSettings.setPlcId);

            // registering BroadcastReceiver
            registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceEventReceiver, serviceEventFilter);
        }

        super.onResume();
    }

    @Override
    public void onStart() {

        Log.d(TAG2, "onStart");

        // asSeries is recomputed from deviceSeries on every start. Series 2 turns it on,
        // which disables the set-PLC-ID option.
        AppSettings.getInstance().asSeries = AppSettings.getInstance().deviceSeries == 2;

        // Since onStart runs on every return to the screen, the set-PLC-ID option follows the
        // current series each time: disabled while asSeries is set, enabled otherwise.
        if (AppSettings.getInstance().asSeries) {
            allowSetPlcIdCheckBox.setEnabled(false);
        } else {
            allowSetPlcIdCheckBox.setEnabled(true);
        }

        if (!downloading) {
            MonitorActivity.topScreenId = screenId;
        }

        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d(TAG2, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d(TAG2, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.menu_download_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStop() {

        Log.d(TAG2, "onStop");

        Log.d(TAG2, "protocolMode: " + protocolMode);

        super.onStop();
    }

    /**
     * Receivers are removed here only while downloading is still set, because onPause kept them
     * registered in that case and already removed them otherwise. The progress task is cancelled
     * either way.
     */
    @Override
    public void onDestroy() {

        Log.d(TAG2, "onDestroy");

        if (downloading) {
            Log.d(TAG2, "wasDownloading");
            downloading = false;

            try {
                unregisterReceiver(bluetoothStateReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(serviceEventReceiver);
            } catch (Exception e) {
                Log.w(TAG2, "can not unregister broadcast receiver");
            }
        }
        cancelDownloadTask();

        super.onDestroy();
    }

    /**
     * arg1 is 1, not 2, so messageHandler takes its normal branch and case 20 shows the
     * select-connection dialog with a settings button.
     */
    @Override
    public void onProtocolUnset() {
        Log.d(TAG2, "showNoService");
        Message message = new Message();
        // 20: no connection type selected
        message.arg1 = 1;
        message.what = 20;
        messageHandler.sendMessage(message);
    }

    /**
     * Only code 124, from onCreate, is matched. An empty grantResults counts as not granted, and
     * neither outcome changes what the screen allows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        Log.d(TAG2, "onRequestPermissionsResult requestCode: " + requestCode);

        if (requestCode == 124) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG2, "permission granted");
            } else {
                Log.d(TAG2, "permission not granted");
            }
        }
    }

    /**
     * cancel(true) also allows the task's worker thread to be interrupted. A null task is skipped,
     * and calling it on a task that has already finished has no effect.
     */
    public final void cancelDownloadTask() {

        Log.d(TAG2, "cancelTask");

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Broadcast receiver for handling the event broadcasts from the server threads
     */
    public BroadcastReceiver serviceEventReceiver = new BroadcastReceiver() {
        // Maps each service action to a messageHandler code, most of them posted with a 100 ms
        // delay. readFailed also resets PlcDownloader before reporting code 7, handshake and
        // communication errors share code 7, and the two switch-off actions are only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {

                Log.d(TAG2, "Local broadcast Received, getAction() != null");

                switch (intent.getAction()) {
                    case "com.delta.network.bluetooth.socket.connection.fail":
                        messageHandler.sendEmptyMessageDelayed(4, 100);
                        break;
                    case "com.delta.download.success":
                        messageHandler.sendEmptyMessageDelayed(17, 100);
                        break;
                    case "readFailed":
                        PlcDownloader.getInstance().resetState();
                        messageHandler.sendEmptyMessageDelayed(7, 100);
                        break;
                    case "handshakeFailed":
                    case "communicationError":
                        messageHandler.sendEmptyMessageDelayed(7, 100);
                        break;
                    case "com.delta.network.bluetooth.no.selected.adapter":
                        messageHandler.sendEmptyMessageDelayed(101, 100);
                        break;
                    case "com.delta.network.bluetooth.socket.turning.off":
                    case "com.delta.network.bluetooth.socket.switched.off":
                        Log.e(TAG2, "handle broadcast");
                        break;
                    // Progress is handed to dispatchMessage, not queued, so handleMessage runs
                    // inside this onReceive. The Percentage extra defaults to 0 when missing.
                    case "com.delta.download.percentage":
                        final Message progressMsg = new Message();
                        progressMsg.what = 1;
                        progressMsg.obj = intent.getIntExtra("Percentage", 0);
                        messageHandler.dispatchMessage(progressMsg);
                        break;
                    // State and file errors are sent without delay: 6 for a running PLC, 5 for a
                    // type mismatch, 9 for an ID mismatch, and 24 and 25 for a file without source
                    // or execution code.
                    case "plc.state.running":
                        messageHandler.sendEmptyMessage(6);
                        break;
                    case "plc.type.different":
                        messageHandler.sendEmptyMessage(5);
                        break;
                    case "ids.don't.match":
                        messageHandler.sendEmptyMessage(9);
                        break;
                    case "noSourceCodeInFile":
                        messageHandler.sendEmptyMessage(24);
                        break;
                    case "noExecutionCodeInFile":
                        messageHandler.sendEmptyMessage(25);
                        break;
                    // A missing errorCode (-1) is ignored. Codes 27 to 30 show an LE-state toast.
                    // Code 2 forwards the Message carried in exceptionCode, and its break leaves
                    // the switch. Any other code is sent on as a handler code. Example: errorCode
                    // 31 has no toast text, so it raises the LE no-response dialog.
                    case "asDownloadError":
                        int errorCode = intent.getIntExtra("errorCode", -1);
                        if (errorCode != -1) {
                            String errorLine;
                            if (errorCode == 28) {
                                errorLine = getString(R.string.le_device_connected);
                            } else if (errorCode == 2) {
                                Message exceptionCode = intent.getParcelableExtra("exceptionCode");
                                messageHandler.sendMessage(exceptionCode);
                                break;
                            } else if (errorCode == 27) {
                                errorLine = getString(R.string.le_device_connecting);
                            } else if (errorCode == 29) {
                                errorLine = getString(R.string.le_device_disconnecting);
                            } else if (errorCode == 30) {
                                errorLine = getString(R.string.le_device_disconnected);
                            } else {
                                errorLine = "";
                            }

                            if (!errorLine.equals("")) {
                                Toast.makeText(DownloadActivity.this, errorLine, Toast.LENGTH_SHORT).show();
                            } else {
                                messageHandler.sendEmptyMessage(errorCode);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Broadcast receiver for handling the Bluetooth state change broadcasts from the system itself
     */
    public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // Only two transitions act. ON to TURNING_OFF drops the connection through
        // deleteConnection(false). TURNING_OFF to OFF sends code 30, which messageHandler checks
        // for a partial download. Every other pair is only logged.
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG2, "Broadcast Received");

            if (intent.getAction() != null) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    Log.d(TAG2, "onReceive bluetooth state changes");
                    // Missing extras read as 0, which matches none of the adapter states tested
                    // below, so such a broadcast is only logged.
                    final int lastState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                    final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    boolean lastStateWasOn = (lastState == BluetoothAdapter.STATE_ON);
                    boolean lastStateWasTurningOff = (lastState == BluetoothAdapter.STATE_TURNING_OFF);
                    boolean currentStateIsOff = (currentState == BluetoothAdapter.STATE_OFF);
                    boolean currentStateIsTurningOff = (currentState == BluetoothAdapter.STATE_TURNING_OFF);

                    if (lastStateWasOn) {
                        if (currentStateIsTurningOff) {
                            Log.d(TAG2, "onReceive bluetooth is turning OFF");
                            ConnectionManager.getInstance().deleteConnection(false);
                        } else {
                            Log.d(TAG2, "onReceive bluetooth, newState: " + currentState);
                        }
                    } else if (lastStateWasTurningOff) {
                        if (currentStateIsOff) {
                            Log.d(TAG2, "onReceive bluetooth has gone OFF");

                            // Bluetooth has gone off.
                            final Message message = new Message();
                            message.what = 30;
                            messageHandler.sendMessage(message);
                        }
                    } else {
                        Log.d(TAG2, "onReceive bluetooth state changes, lastState: " +
                                lastState + " , currentState: " + currentState);
                    }
                }
            }
        }
    };

    /**
     * Turns codes into UI on the main thread. what 1 is a progress value, what 30 a Bluetooth
     * shutdown check, arg1 2 a device exception with its code in arg2. Any other what selects an
     * error dialog, and a code with no case shows nothing.
     */
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(DownloadActivity.this);

            boolean noDialog = false;

            // Every message clears downloading first; only a progress value under 100 sets it
            // again. So both completion and any error let the next onPause unregister the
            // receivers.
            downloading = false;

            if (msg.arg1 != 2) {
                if (msg.what == 1) {
                    // download progress update
                    if (downloadTask != null) {
                        // obj holds the percentage as a boxed Integer, placed there by
                        // serviceEventReceiver from the intent's int extra.
                        final int percent = (int) msg.obj;

                        final String message;
                        if (percent < 100) {
                            downloading = true;
                            message = getString(R.string.download_message);
                        } else {
                            message = getString(R.string.download_complete);
                        }
                        // runOnUiThread runs the block at once when already on the main thread and
                        // posts it otherwise. The task's onProgressUpdate is called directly here
                        // rather than through publishProgress.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                downloadTask.onProgressUpdate(percent);
                                DownloadFileTask task = downloadTask;
                                ProgressDialog progressDialog = task.progressDialog;
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    task.progressDialog.setMessage(message);
                                }
                            }
                        });
                    }
                } else if (msg.what != 30) {
                    // Before any error dialog, the progress task is cancelled and a showing dialog
                    // dismissed, so the new dialog does not stack on an earlier one.
                    cancelDownloadTask();
                    dismissErrorDialog(DownloadActivity.this);
                    final int title = R.string.error;
                    switch (msg.what) {
                        case 2:
                            // Case 2 is the only case whose text comes from msg.obj, the String
                            // that startDownload puts there with obtainMessage.
                            alertDialog = DialogUtils.createDialogBuilderWithMessageText(DownloadActivity.this, title, (String) msg.obj);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 3:
                            // Code 3 covers both extension errors from onActivityResult. The text
                            // is chosen here again from asSeries, not from the code that was sent.
                            int fileTypeErrorMessageId = AppSettings.getInstance().asSeries ?
                                    R.string.dup_file_extension_error_message : R.string.dvz_file_extension_error_message;

                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, fileTypeErrorMessageId);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 4:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.bt_connection_fail_msg);
                            // Retry buttons call startDownloadFromDialog, which runs the whole
                            // startDownload check again, including the transport and adapter
                            // tests.
                            alertDialog.setPositiveButton(R.string.retry, retryListener);
                            break;
                        case 5:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.machine_type_no_match_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 6:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.plc_running_msg, R.string.check_allow_stop_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 7:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.communication_error_msg);
                            alertDialog.setPositiveButton(R.string.retry, retryListener);
                            alertDialog.setNegativeButton(R.string.cancel, okListener);
                            break;
                        case 8:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.no_plc_id_title, R.string.no_plc_id_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 9:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.ids_no_match_title, R.string.ids_no_match_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 10:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.pass_lock_title, R.string.pass_lock_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 11:
                            Log.d("Handler Message", "Wrong DVZ Password");
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.wrong_dvz_pass_title, R.string.wrong_file_pass_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 12:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.pass_not_match_title, R.string.pass_not_match_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 13:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.no_program_id_title, R.string.no_program_id_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 14:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.read_only_error_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 16:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.bluetooth_not_supported);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 20:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.no_connection_type_selected, R.string.message_select_connection_type);
                            // Cases 20 and 101 offer a settings button that opens the settings
                            // screen with screenId, plus a cancel button that does nothing beyond
                            // closing.
                            alertDialog.setPositiveButton(R.string.menu_setting, settingsListener);
                            alertDialog.setNegativeButton(R.string.cancel, noOpListener);
                            break;
                        case 24:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.file_error, R.string.message_no_source_code);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 25:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.file_error, R.string.message_no_execution_code);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 26:
                            Log.d("Handler Message", "Wrong DUP Password");
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.wrong_dup_pass_title, R.string.wrong_file_pass_msg);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 31:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.download_failed, R.string.le_device_no_response);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 32:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.adapter_not_le);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 56:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.connection_fail, R.string.message_function_error);
                            alertDialog.setPositiveButton(R.string.ok, okListener);
                            break;
                        case 101:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.no_adapter_selected);
                            alertDialog.setPositiveButton(R.string.menu_setting, settingsListener);
                            alertDialog.setNegativeButton(R.string.cancel, noOpListener);
                            break;
                        case 150:
                            alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, title, R.string.mtu_too_low);
                            alertDialog.setPositiveButton(R.string.retry, retryListener);
                            break;
                        default:
                            noDialog = true;
                            break;
                    }
                    if (!noDialog) {
                        DownloadActivity.this.showErrorDialog(alertDialog);
                    }
                } else {
                    // connection lost, check for a partial download
                    // Code 30 comes from bluetoothStateReceiver once the adapter has reached OFF.
                    // A dialog is raised only when PlcTransfer reports less than 100 percent, so a
                    // finished transfer passes without a message.
                    final int percent = PlcTransfer.getInstance().getProgressPercent();

                    // Example: a transfer stopped at 63 percent cancels the task and shows the
                    // partial-download dialog, while at 100 percent nothing is shown.
                    if (percent < 100) {
                        cancelDownloadTask();
                        dismissErrorDialog(DownloadActivity.this);
                        alertDialog = DialogUtils.createDialogBuilderWithMessageRes(DownloadActivity.this, R.string.connection_fail, R.string.partial_download);
                        alertDialog.setPositiveButton(R.string.ok, okListener);
                        showErrorDialog(alertDialog);
                    }
                }
            } else {
                // exception reported by the device
                cancelDownloadTask();
                // On this path connectDialog is both dismissed and set to null, so the null check
                // further down lets the new exception dialog through.
                if (connectDialog != null) {
                    if (connectDialog.isShowing()) {
                        connectDialog.dismiss();
                    }
                    connectDialog = null;
                }

                String errorMsg;
                // The exception type shown is fixed for each what value, while arg2 is shown in
                // hex. Example: what 12 with arg2 255 gives the address text, code "ff" and type
                // "02". An unlisted what 5 gives the generic text with type "5".
                switch (msg.what) {
                    case 11:
                    case 41:
                        errorMsg = getString(R.string.function_support_msg) + "\n" +
                                getString(R.string.exception_code) + Integer.toHexString(msg.arg2) + " " +
                                getString(R.string.exception_type) + "01";
                        break;
                    case 12:
                        errorMsg = getString(R.string.address_exception_msg) + "\n" +
                                getString(R.string.exception_code) + Integer.toHexString(msg.arg2) + " " +
                                getString(R.string.exception_type) + "02";
                        break;
                    case 13:
                        errorMsg = getString(R.string.date_value_exception_msg) + "\n" +
                                getString(R.string.exception_code) + Integer.toHexString(msg.arg2) + " " +
                                getString(R.string.exception_type) + "03";
                        break;
                    case 14:
                        errorMsg = getString(R.string.device_failure_exception_msg) + "\n" +
                                getString(R.string.exception_code) + Integer.toHexString(msg.arg2) + " " +
                                getString(R.string.exception_type) + "04";
                        break;
                    case 44:
                        errorMsg = getString(R.string._2_flag_exception_msg) + "\n" +
                                getString(R.string.exception_code) + Integer.toHexString(msg.arg2) + " " +
                                getString(R.string.exception_type) + "01";
                        break;
                    case 71:
                        errorMsg = getString(R.string._2_info_exception_msg) + "\n" +
                                getString(R.string.exception_code) + Integer.toHexString(msg.arg2) + " " +
                                getString(R.string.exception_type) + "01";
                        break;
                    default:
                        errorMsg = getString(R.string.exception) + "\n" +
                                getString(R.string.exception_code) + Integer.toHexString(msg.arg2) + " " +
                                getString(R.string.exception_type) + msg.what;
                        break;
                }

                if (connectDialog == null) {
                    alertDialog = DialogUtils.createDialogBuilderWithMessageText(DownloadActivity.this, R.string.exception, errorMsg);
                    alertDialog.setPositiveButton(R.string.ok, okListener);
                    DownloadActivity.this.showErrorDialog(alertDialog);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Attached to the cancel button in onCreate. It does not stop a running download; it opens
     * MonitorGraphActivity on top of this screen.
     */
    public View.OnClickListener monitorClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            final Intent monitorIntent = new Intent(DownloadActivity.this, MonitorGraphActivity.class);
            startActivity(monitorIntent);
        }
    };

    public View.OnClickListener browseClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            filePickerIntent.setType("*/*");
            filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);

            try {
                startActivityForResult(Intent.createChooser(filePickerIntent, "Select a File to Upload"), 1);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "Please install a File Manager."
                        , Toast.LENGTH_SHORT).show();
            }
        }
    };

    public View.OnClickListener downloadClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG2, "download Clicked");

            String password = passwordEditText.getText().toString();

            // Example: "abc" is refused while the password box is checked but accepted when it is
            // not. Seventeen characters are refused in both cases, and an empty field passes when
            // the box is off.
            if ((passwordCheckBox.isChecked() && password.length() < 4) ||
                    (password.length() > 16)) {
                Toast.makeText(DownloadActivity.this, R.string.incorrect_password_length, Toast.LENGTH_SHORT).show();
            } else {

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(DownloadActivity.this);

                dialogView = DialogUtils.createTitleView(DownloadActivity.this, R.string.title_attention);
                alertDialog.setCustomTitle(dialogView);

                alertDialog.setMessage(R.string.dialog_message_download_sure);

                alertDialog.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // OK follows the same path as the retry buttons. Cancel only shows a
                        // toast, and the dialog closes either way.
                        startDownloadFromDialog(DownloadActivity.this);
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Toast.makeText(getApplicationContext(), R.string.toast_cancel_download, Toast.LENGTH_SHORT).show();
                    }
                });

                // connectDialog is cleared when the confirm dialog closes, so later checks of that
                // field do not find a closed dialog.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        connectDialog = null;
                    }
                });

                showErrorDialog(alertDialog);
            }
        }
    };

    /**
     * Recovery can be chosen only while stop is checked. Unchecking stop also clears recovery and
     * disables its box, so the option cannot stay selected alone from the screen.
     */
    public CompoundButton.OnCheckedChangeListener recoveryCheckListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                allowRecoveryDevicesCheckBox.setEnabled(true);
            } else {
                allowRecoveryDevicesCheckBox.setChecked(false);
                allowRecoveryDevicesCheckBox.setEnabled(false);
            }
        }
    };

    /**
     * Checking the box enables the field and asks for the soft keyboard. Unchecking hides the
     * keyboard, using the field's window token, and then disables the field. A missing
     * InputMethodManager only skips the keyboard step.
     */
    public CompoundButton.OnCheckedChangeListener passwordCheckListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!isChecked) {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                }
                passwordEditText.setEnabled(false);
            } else {
                if (imm != null) {
                    imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                passwordEditText.setEnabled(true);
            }

        }
    };

    public DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {

            dialog.dismiss();
        }
    };

    /**
     * Reruns startDownload no matter which error raised the dialog, so every check runs again from
     * the start.
     */
    public DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {

            startDownloadFromDialog(DownloadActivity.this);
        }
    };

    /**
     * screenId is passed on so the settings screen receives the same id as the monitor settings in
     * onStart.
     */
    public DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {

            ActivityLauncher.launchSettings(DownloadActivity.this, screenId);
        }
    };

    /**
     * Cancel buttons are closed by the dialog's default button handling, so this listener adds
     * nothing.
     */
    public DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {

        }
    };

    /**
     * Static wrapper used by the confirm dialog and the retry buttons to call startDownload on a
     * given activity.
     */
    public static void startDownloadFromDialog(DownloadActivity activity) {
        activity.startDownload();
    }
}
