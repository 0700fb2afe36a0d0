/*
 * Binds one of three communication services (WiFi, Bluetooth classic or Bluetooth LE), chosen by
 * the static protocolMode, and publishes the bound service and its type code into the
 * ConnectionManager singleton. bindForCommand stores the command as pending, marks the shared
 * ServiceConnectionHandler as connected and calls bindService. The handler's onServiceConnected
 * later stores the service, calls the subclass hook onServiceBound and clears the pending command.
 * ConnectionManager.deviceType records which service is bound, with 11 for none: switching
 * protocol unbinds first, and a failed bind or a lost service resets it to 11. onCreate must run
 * before any bind because it creates the handler, and onDestroy releases the binding.
 */
package app.history;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.command.ConnectionManager;
import app.device.ActivityLauncher;
import app.device.DialogUtils;
import app.model.ConnectionState;
import app.model.PendingCommand;
import app.settings.AppSettings;

import common.util.TextUtil;

import com.renbevik.Communication.Services.BluetoothClassicService;
import com.renbevik.Communication.Services.BluetoothLeService;
import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseConnectActivity extends Activity {
    public static final String TAG = BaseConnectActivity.class.getSimpleName();
    /**
     * Holds the last dialog shown by showSelectServiceDialog or showErrorDialog;
     * beautifyConnectDialog styles whichever dialog is held here, so this must be assigned before
     * that call.
     */
    public AlertDialog connectDialog = null;
    public View dialogView;
    /**
     * Static, so the handler and every subclass share one selection; onStart reloads it from
     * preferences. bindForCommand acts on 11, 22, 33 and 44. Any other value binds nothing, though
     * a different recorded service is still unbound first.
     */
    public static short protocolMode;
    /**
     * Created in onCreate; while it is null the bind methods log an error and bind nothing.
     */
    public ServiceConnectionHandler serviceHandler = null;


    /**
     * One handler per activity; connected tells unbindAll whether there is anything to unbind: it
     * is set when a bind is requested, since bindService registers the connection even when the
     * request fails, and cleared when unbindAll releases it.
     */
    public class ServiceConnectionHandler implements ServiceConnection {
        public boolean connected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(BaseConnectActivity.TAG, "onServiceConnected");
            this.connected = true;
            if (BaseConnectActivity.protocolMode == 22) {
                WiFiService.LocalBinder binder = (WiFiService.LocalBinder) service;
                if (binder.getService() == null) {
                    BaseConnectActivity.this.reportServiceUnavailable();
                    return;
                }
                ConnectionManager.getInstance().wiFiService = binder.getService();
                ConnectionManager.getInstance().deviceType = 22;
            } else if (BaseConnectActivity.protocolMode == 33) {
                BluetoothClassicService.LocalBinder binder = (BluetoothClassicService.LocalBinder) service;
                if (binder.getService() == null) {
                    BaseConnectActivity.this.reportServiceUnavailable();
                    return;
                }
                ConnectionManager.getInstance().bluetoothClassicService = binder.getService();
                ConnectionManager.getInstance().deviceType = 33;
            } else if (BaseConnectActivity.protocolMode == 44) {
                BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
                if (binder.getService() == null) {
                    BaseConnectActivity.this.reportServiceUnavailable();
                    return;
                }
                ConnectionManager.getInstance().bluetoothLeService = binder.getService();
                ConnectionManager.getInstance().deviceType = 44;
            }


            // The subclass hook runs before pendingCommand is cleared, so it can still read the
            // command that caused the bind; it also runs when protocolMode matches none of the
            // three branches and no service was stored.
            BaseConnectActivity.this.onServiceBound();
            ConnectionManager.getInstance().pendingCommand = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(BaseConnectActivity.TAG, "onServiceDisconnected");
            // Reset to 11 so the next bindForCommand binds again instead of assuming a live
            // service. The binding itself stays registered, so connected is kept for unbindAll.
            ConnectionManager.getInstance().connectionState = ConnectionState.None;
            ConnectionManager.getInstance().deviceType = 11;
        }
    }


    /**
     * Binds the service for protocolMode and queues command to run once it connects. If deviceType
     * already records the same type, nothing is bound and the command is not queued. Example: with
     * deviceType 33 and protocolMode 44, the classic binding is released; deviceType stays 33
     * after unbindAll, so the LE branch still binds and sets deviceType to 44 on success.
     */
    public void bindForCommand(short command) {
        Log.d(BaseConnectActivity.TAG, "bindAService");
        // 11 hands control to the subclass through onProtocolUnset instead of binding anything.
        if (protocolMode == 11) {
            onProtocolUnset();
        } else {
            short currentType = ConnectionManager.getInstance().deviceType;
            // Only a recorded type that differs from the selection causes an unbind; 11 means
            // nothing is recorded.
            if (currentType != 11 && protocolMode != currentType) {
                unbindAll();
            }
            if (protocolMode == 22) {

                bindWiFiService(command);
            } else if (protocolMode == 33) {
                TextUtil.logNumber("bindClassicService command: ", command, TAG);
                if (this.serviceHandler == null) {
                    Log.e(TAG, "bindClassicService mServiceHandler: null");
                } else if (ConnectionManager.getInstance().deviceType != 33) {
                    Intent intent = new Intent(this, BluetoothClassicService.class);
                    // With no service instance yet, a new PendingCommand is stored directly;
                    // otherwise the ConnectionManager setter receives the code.
                    if (ConnectionManager.getInstance().bluetoothClassicService == null) {
                        Log.d(TAG, "getInstance().getBcService(): null");
                        ConnectionManager.getInstance().pendingCommand = new PendingCommand(command);
                    } else {
                        ConnectionManager.getInstance().setPendingCommand(command);
                    }
                    this.serviceHandler.connected = true;
                    // deviceType is set as soon as the request succeeds, before onServiceConnected
                    // arrives, so a second call for the same protocol in between binds nothing.
                    if (bindService(intent, this.serviceHandler, Context.BIND_AUTO_CREATE)) {
                        ConnectionManager.getInstance().deviceType = 33;
                    } else {
                        // On failure the connection is released and deviceType is reset to 11, so
                        // a later call tries again.
                        unbindAll();
                        ConnectionManager.getInstance().deviceType = 11;
                    }
                }
            } else if (protocolMode == 44) {
                TextUtil.logNumber("bindLeService command: ", command, TAG);
                if (this.serviceHandler == null) {
                    Log.e(TAG, "bindClassicService mServiceHandler: null");
                } else if (ConnectionManager.getInstance().deviceType != 44) {
                    // Follows the same sequence as the classic branch, for BluetoothLeService and
                    // type 44.
                    Intent intent = new Intent(this, BluetoothLeService.class);
                    if (ConnectionManager.getInstance().bluetoothLeService == null) {
                        Log.d(TAG, "getLeService() = null");
                        ConnectionManager.getInstance().pendingCommand = new PendingCommand(command);
                    } else {
                        ConnectionManager.getInstance().setPendingCommand(command);
                    }
                    this.serviceHandler.connected = true;
                    if (bindService(intent, this.serviceHandler, Context.BIND_AUTO_CREATE)) {
                        ConnectionManager.getInstance().deviceType = 44;
                    } else {
                        unbindAll();
                        ConnectionManager.getInstance().deviceType = 11;
                    }
                }
            }
        }
    }


    /**
     * Called by bindForCommand when protocolMode is 11, in place of any binding.
     */
    public abstract void onProtocolUnset();


    /**
     * Called from onServiceConnected after the service is stored in ConnectionManager and before
     * pendingCommand is cleared.
     */
    public abstract void onServiceBound();

    /**
     * Follows the same steps as the Bluetooth branches of bindForCommand, for WiFiService and type
     * 22. Called directly, it skips the unbind of a different recorded service that bindForCommand
     * performs.
     */
    public void bindWiFiService(short command) {
        Log.d(BaseConnectActivity.TAG, "bindWiFiService");

        if (serviceHandler == null) {
            Log.e(BaseConnectActivity.TAG, "bindWiFiService serviceHandler: null");
        } else if (ConnectionManager.getInstance().deviceType != 22) {
            Intent i = new Intent(this, WiFiService.class);
            if (ConnectionManager.getInstance().wiFiService == null) {
                Log.d(BaseConnectActivity.TAG, "getInstance().getWiFiService(): null");
                ConnectionManager.getInstance().pendingCommand = new PendingCommand(command);
            } else {
                ConnectionManager.getInstance().setPendingCommand(command);
            }
            serviceHandler.connected = true;
            if (bindService(i, serviceHandler, BIND_AUTO_CREATE)) {
                ConnectionManager.getInstance().deviceType = 22;
                Log.d(BaseConnectActivity.TAG, "bound by wifi success");
            } else {
                unbindAll();
                ConnectionManager.getInstance().deviceType = 11;
            }
        }
    }

    /**
     * Tells the user that no connection type is selected. The positive button opens settings
     * through ActivityLauncher; the negative button only closes the dialog. Button styling runs
     * after show() and only on API 21 and above.
     */
    public void showSelectServiceDialog() {
        Log.d(TAG, "selectServiceDialog");
        dialogView = DialogUtils.createTitleView(BaseConnectActivity.this, R.string.no_connection_type_selected);
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseConnectActivity.this);
        builder.setCustomTitle(dialogView);
        builder.setMessage(R.string.message_select_connection_type);
        builder.setPositiveButton(R.string.menu_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ActivityLauncher.launchSettings(BaseConnectActivity.this, 2);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        connectDialog = builder.create();
        connectDialog.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            beautifyConnectDialog();
        }
    }

    public void beautifyConnectDialog() {
        DialogUtils.beautifyButtons(connectDialog, getApplicationContext());
    }

    /**
     * Called when a bound service's binder returns no instance; a short toast asks the user to
     * pick another connection type.
     */
    public void reportServiceUnavailable() {
        Log.d(BaseConnectActivity.TAG, "serviceNotAvailable");
        Toast.makeText(getApplicationContext(), R.string.message_select_another_connection_type, Toast.LENGTH_SHORT).show();
    }


    /**
     * unbindService throws on a connection that is not bound, hence the connected check, cleared
     * once the binding is released.
     */
    public void unbindAll() {
        Log.d(BaseConnectActivity.TAG, "unbindService: " + this.serviceHandler);
        if (this.serviceHandler != null && this.serviceHandler.connected) {
            unbindService(this.serviceHandler);
            this.serviceHandler.connected = false;
        }
    }

    /**
     * Builds and shows the caller's dialog and keeps it in connectDialog; unlike
     * showSelectServiceDialog, it styles the buttons without an API-level check.
     */
    public void showErrorDialog(AlertDialog.Builder builder) {
        Log.d(BaseConnectActivity.TAG, "showErrorDialog");

        // create dialog
        connectDialog = builder.create();
        // show dialog
        connectDialog.show();
        beautifyConnectDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // permitAll lifts every thread-policy check for this thread, so the file writes below on
        // the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Preferences load before the handler and super.onCreate so AppSettings.prefs is ready for
        // onStart, which reads the protocol from it.
        AppSettings.getInstance().loadPreferences(this.getApplicationContext());
        this.serviceHandler = new ServiceConnectionHandler();
        super.onCreate(savedInstanceState);
        boolean canWrite = false;
        String sampleTxt = "hello Test text ";

        // The sample file is written only when external storage is mounted: on API 23+ only if the
        // write permission is already granted, and on older versions straight into a text folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Storage is ready for persistent storage.

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A permission request made here is answered after onCreate returns, so on a first
                // run canWrite stays false and nothing is written during this call.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    canWrite = true;
                else {
                    // When the system asks for a rationale, only a toast is shown and no request
                    // is made.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "Write External Storage permission allows us to create files. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                }

                if (canWrite) {
                    String sdcardPath = "sdcard/";
                    String logName = "log.txt";
                    String logContent = "******Log*******";
                    File logFile = new File(sdcardPath + logName);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(logFile)) {
                        fileOutputStream.write(logContent.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                File myNewFolder = new File(externalStorageDirectory.getAbsolutePath() + "/text/");
                // The result of mkdir is ignored; if the folder is missing, the stream below
                // throws an IOException that is only printed.
                myNewFolder.mkdir();
                String fileName = "sample.txt";
                File file = new File(myNewFolder, fileName);
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    fout.write(sampleTxt.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Fine location is requested on every API level when it is not granted; the request is
        // asynchronous and onCreate does not wait for it.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 786);
        }

    }


    @Override
    public void onDestroy() {
        // Releases the binding before the activity goes; ConnectionManager.deviceType is not reset
        // here.
        this.unbindAll();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Reread on every start so that a value saved while the activity was stopped applies on
        // return; a missing key gives 11.
        protocolMode = (short) AppSettings.getInstance().prefs.getInt("ProtocolModeShort", 11);
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
