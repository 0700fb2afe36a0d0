/*
 * Keeps one shared manager for talking to a controller over one of three transports: the WiFi
 * service when deviceType is 22, Classic Bluetooth at 33 and BLE at 44. It also keeps an ordered
 * list of register tags to read or write. Callers fill machineInfo, either directly or from saved
 * preferences, add tags, and then create a connection of a numbered type. setKey records that
 * connection's key in machineInfo for the current transport, and validConnection later treats a
 * positive stored key as an open connection. Monitoring either sends one command per tag over a
 * WiFi socket session, or groups enabled tags into batched coil and register requests for a
 * Bluetooth service. Pause, interval and delete calls act on the same stored keys and service
 * queues, so the services and deviceType must be set before any of them does anything.
 */
package app.command;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Messenger;
import android.util.Log;

import app.command.devicetype.MessengerHolder;
import app.protocol.socket.CommunicateService;
import app.protocol.socket.SocketSession;
import app.device.AppState;
import app.device.DeviceSpec;
import app.device.ProtocolMessages;
import app.device.RegisterUtils;
import app.device.TagUtils;
import app.model.ConnectionState;
import app.model.DeviceSettings;
import app.model.PendingCommand;
import app.model.RegisterValue;
import app.settings.ConnectionSettings;

import com.renbevik.Communication.Services.BluetoothClassicService;
import com.renbevik.Communication.Services.BluetoothLeService;
import com.renbevik.Communication.Services.WiFiService;
import com.renbevik.smartviewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * All state lives in public fields that other code reads and writes directly. Every
 * transport-specific method switches on deviceType to choose the service field and the key fields
 * it uses.
 */
@SuppressLint(value={"NewApi"})
public class ConnectionManager {

    // Created on the first getInstance call, with no synchronization around the check and the
    // assignment.
    public static ConnectionManager instance = null;
    public ConnectionState connectionState = ConnectionState.None;
    // The starting value 11 matches none of 22, 33 or 44. Until it is changed, every deviceType
    // switch falls through: isServiceNull reports true, getMonitorKey gives -1 and
    // createConnection does nothing.
    public short deviceType = 11;
    // These are assigned from outside. Each one is dereferenced only when deviceType selects it,
    // after isServiceNull or an explicit null check.
    public BluetoothLeService bluetoothLeService = null;
    public BluetoothClassicService bluetoothClassicService = null;
    public WiFiService wiFiService = null;
    public PendingCommand pendingCommand = null;
    // Stays null until the first addRegister. List positions are the indexes that every register
    // method takes, and a removal shifts the later tags down by one.
    public LinkedList<RegisterValue> dataTags = null;
    // Holds the device code, address, port and slave id used to open sockets, plus the
    // per-transport monitor and download keys and the shared PLC-info key.
    public DeviceSettings machineInfo = null;

    // Lazily creates the single manager. Other methods also call getInstance() on themselves to
    // reach the same object.
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    // Configures the Classic Bluetooth service for a connection type instead of opening a socket.
    // It sets the type, the protocol and the device type code, then records a key so
    // validConnection accepts the type. It returns false, changing nothing, when the service or
    // machineInfo is null.
    public final boolean createBcsConnection(short connectionType) {
        Log.d("c", "createBcsConnection, connectionType: " + getConnectionTypeString(connectionType));
        if (this.bluetoothClassicService != null && this.machineInfo != null) {
            BluetoothClassicService service = this.bluetoothClassicService;
            Log.d(BluetoothClassicService.TAG, "setConnectionType");
            // The monitor type (1) is kept in backupConnectionType only when switching to
            // SET_VALUE (3) or LOAD_PLC_INFO (2). Any other switch leaves the backup as it was.
            boolean isSetValueOrPlcInfo = connectionType == 3 || connectionType == 2;
            short previousType = service.connectionType;
            if (previousType == 1 && isSetValueOrPlcInfo) {
                service.backupConnectionType = previousType;
            }
            service.connectionType = connectionType;
            int deviceCode = this.machineInfo.deviceCode;
            // Integer division by 10000 keeps the leading digits of the device code. For example,
            // 12345 gives 1 and 25000 gives 2, both choosing protocol 2, while 30000 gives 3 and
            // any negative code gives 0 or less, both choosing protocol 1.
            int category = deviceCode / 10000;
            if (category != 1 && category != 2) {
                service.protocolType = 1;
            } else {
                service.protocolType = 2;
            }
            // Only the deviceTypeCode of the DeviceSpec built from the device code is kept; the
            // spec object itself is discarded.
            service.deviceType = new DeviceSpec(deviceCode, false).deviceTypeCode;
            // The stored value is always 3, whatever the type. Being positive, it makes
            // validConnection report this type as connected from now on.
            this.setKey(3, connectionType);
            return true;
        }
        Log.e("c", "service or machine info null");
        return false;
    }

    // Opens or reopens a WiFi socket for a connection type and returns its key, or 0 when nothing
    // was created. SET_VALUE is refused here because its key belongs to a single tag and goes
    // through prepareSetValue.
    public final int createWiFiConnection(short connectionType) {
        Log.d("c", "createWiFiConnection type: " + connectionType);
        int connectionKey = 0;
        if (connectionType == 3) {
            Log.e("c", "createWiFiConnection Plz call createWiFiConnection(index, type) for SET_VALUE");
            return 0;
        } else if (this.wiFiService == null) {
            Log.e("c", "createWiFiConnection wiFiService: null, type: " + connectionType);
            return 0;
        } else {
            if (this.machineInfo != null) {
                // With no positive stored key for this type, a fresh socket is created. Otherwise
                // the socket under the existing key is recreated, so the key the rest of the code
                // holds can stay the same.
                if (!this.validConnection(connectionType)) {
                    connectionKey = this.wiFiService.createSocketDefault(this.machineInfo.deviceCode, this.machineInfo.address, this.machineInfo.port, this.machineInfo.slaveId);
                } else {
                    int key = 0;
                    // validConnection has already returned true, so the type is 1, 2 or 4. The
                    // switch reads back the stored monitor, PLC-info or download key.
                    switch (connectionType) {
                        case 0: {
                            Log.e("c", "getKey invalid type: nop");
                            break;
                        }
                        case 1: {
                            key = this.getMonitorKey();
                            break;
                        }
                        case 2: {
                            if (this.machineInfo == null) {
                                Log.e("c", "getPLCInfoKey machineInfo: null");
                            } else {
                                key = this.machineInfo.plcInfoKey;
                            }
                            break;
                        }
                        case 3: {
                            Log.e("c", "getKey Plz call getKey(index, type) for SET_VALUE");
                            break;
                        }
                        case 4: {
                            key = this.getDownloadKey();
                            break;
                        }
                        default: {
                            Log.e("c", "getKey invalid type: default");
                        }
                    }
                    connectionKey = this.wiFiService.recreateSocket(key, this.machineInfo.deviceCode, this.machineInfo.address, this.machineInfo.port, this.machineInfo.slaveId);
                }
                // The returned key replaces the stored one. A failed create therefore records 0,
                // and the next validConnection call sees the type as unconnected.
                this.setKey(connectionKey, connectionType);
            } else {
                Log.e("c", "createWiFiConnection machineInfo: null");
                return 0;
            }
        }
        return connectionKey;
    }

    // Does the same configuration as createBcsConnection for the BLE service. The differences are
    // that the monitor type is backed up before any switch, and that the device type code goes
    // into requestId.
    public final boolean createBleConnection(short connectionType) {
        Log.d("c", "createBleConnection, connectionType: " + getConnectionTypeString(connectionType));
        if (this.bluetoothLeService != null && this.machineInfo != null) {
            BluetoothLeService service = this.bluetoothLeService;
            Log.d(BluetoothLeService.TAG, "setConnectionType");
            short previousType = service.connectionType;
            // Unlike the Classic Bluetooth path, the backup is taken whenever the previous type
            // was monitor (1), whatever the new type is.
            if (previousType == 1) {
                service.backupConnectionType = previousType;
            }
            service.connectionType = connectionType;
            int deviceCode = this.machineInfo.deviceCode;
            Log.d(BluetoothLeService.TAG, "setDeviceTypeCode");
            int category = deviceCode / 10000;
            if (category != 1 && category != 2) {
                service.protocolType = 1;
            } else {
                service.protocolType = 2;
            }
            service.requestId = new DeviceSpec(deviceCode, false).deviceTypeCode;
            // The constant 2 is recorded as this type's key; being positive, it marks the type as
            // connected for validConnection.
            this.setKey(2, connectionType);
            return true;
        }
        Log.e("c", "createBleConnection service or machineInfo is NULL");
        return false;
    }

    // Maps connection type codes 0 to 4 to names for logging. Any other value yields null, which
    // string concatenation prints as "null".
    public final String getConnectionTypeString(short type) {
        Log.d("c", "getConnectionTypeString");
        String connectionType = null;
        switch (type) {
            case 0: {
                connectionType = "JUST_BIND";
                break;
            }
            case 1: {
                connectionType = "MONITOR_DATA";
                break;
            }
            case 2: {
                connectionType = "LOAD_PLC_INFO";
                break;
            }
            case 3: {
                connectionType = "SET_VALUE";
                break;
            }
            case 4: {
                connectionType = "DOWNLOAD_FILE";
            }
        }
        return connectionType;
    }

    // Stores a connection key for a type. Monitor (1) and download (4) keys are kept separately
    // for each transport, chosen by deviceType, while the PLC-info key (2) is a single field
    // shared by all transports. SET_VALUE keys are stored per tag in prepareSetValue instead.
    public final void setKey(int connectionKey, short type) {
        switch (type) {
            case 0: {
                Log.e("c", "setKey invalid type: nop");
                break;
            }
            case 1: {
                if (this.machineInfo == null) {
                    Log.e("c", "setMonitorKey machineInfo: null");
                    break;
                }
                // With an unrecognised deviceType, the monitor key is dropped without a log,
                // unlike the download case below.
                switch (this.deviceType) {
                    case 22: {
                        this.machineInfo.wifiMonitorKey = connectionKey;
                        break;
                    }
                    case 33: {
                        this.machineInfo.bcsMonitorKey = connectionKey;
                        break;
                    }
                    case 44: {
                        this.machineInfo.bleMonitorKey = connectionKey;
                    }
                }
                break;
            }
            case 2: {
                if (this.machineInfo == null) {
                    Log.e("c", "setPLCInfoKey machineInfo: null");
                    break;
                }
                // Shared across transports, so switching deviceType keeps whatever PLC-info key
                // the previous transport left here.
                this.machineInfo.plcInfoKey = connectionKey;
                break;
            }
            case 3: {
                Log.e("c", "setKey Plz call setKey(index, type) for SET_VALUE");
                break;
            }
            case 4: {
                Log.d("c", "setDownloadKey");
                if (this.machineInfo == null) {
                    Log.e("c", "setDownloadKey machineInfo: null");
                    break;
                }
                switch (this.deviceType) {
                    case 22: {
                        this.machineInfo.wifiDownloadKey = connectionKey;
                        break;
                    }
                    case 33: {
                        this.machineInfo.bcsDownloadKey = connectionKey;
                        break;
                    }
                    case 44: {
                        this.machineInfo.bleDownloadKey = connectionKey;
                        break;
                    }
                    default: {
                        Log.e("c", "select service error");
                    }
                }
                break;
            }
            default: {
                Log.e("c", "setKey invalid type: default");
            }
        }
    }

    // Returns true only for monitor, PLC-info or download types whose stored key is positive.
    // connectionKey starts at 1 so that only the key read in the switch can make the result false;
    // types 0, 3 and unknown ones are rejected through validate instead.
    public boolean validConnection(short type) {
        int connectionKey = 1;
        boolean validate = true;
        switch (type) {
            case 0: {
                Log.e("c", "validConnection invalid Key (" + type + ")");
                validate = false;
                break;
            }
            case 1: {
                connectionKey = this.getMonitorKey();
                break;
            }
            case 2: {
                if (this.machineInfo == null) {
                    Log.e("c", "getPLCInfoKey machineInfo: null");
                    connectionKey = 0;
                } else {
                    connectionKey = this.machineInfo.plcInfoKey;
                }
                break;
            }
            case 3: {
                Log.e("c", "validConnection Plz call validConnection(index, type) for SET_VALUE");
                validate = false;
                break;
            }
            case 4: {
                Log.d("c", "validDownloadKey");
                connectionKey = this.getDownloadKey();
                break;
            }
            default: {
                Log.w("c", "validConnection Not process this Key (" + type + ")");
                validate = false;
            }
        }
        // Keys of 0 and -1 both count as unconnected. For example, getMonitorKey returns -1 for an
        // unknown deviceType, and deleteConnection writes -1 after closing.
        if (connectionKey > 0) {
            return validate;
        }
        return false;
    }

    // Returns the monitor key for the current transport: 0 when machineInfo is null and -1 when
    // deviceType is unrecognised. Both values fail validConnection's positive check.
    public final int getMonitorKey() {
        int key;
        if (this.machineInfo == null) {
            key = 0;
        } else {
            switch (this.deviceType) {
                case 22: {
                    key = this.machineInfo.wifiMonitorKey;
                    break;
                }
                case 33: {
                    key = this.machineInfo.bcsMonitorKey;
                    break;
                }
                case 44: {
                    key = this.machineInfo.bleMonitorKey;
                    break;
                }
                default: {
                    key = -1;
                }
            }
        }
        return key;
    }

    // Creates machineInfo on first use and then overwrites its connection fields. Keys already
    // stored in an existing machineInfo are left untouched.
    public void setMachineInfo(int deviceCode, String address, int port, short slaveId, int timeInMs, String tag) {
        Log.d("c", "setMachineInfo");
        if (this.machineInfo == null) {
            Log.w("c", "setMachineInfo machineInfo: null");
            this.machineInfo = new DeviceSettings();
        }
        this.machineInfo.deviceCode = deviceCode;
        this.machineInfo.address = address;
        this.machineInfo.port = port;
        this.machineInfo.slaveId = slaveId;
        // A null tag keeps the previous label instead of clearing it.
        if (tag != null) {
            this.machineInfo.tag = tag;
        }
        this.machineInfo.timeInMs = timeInMs;
    }

    // Copies saved connection settings into machineInfo. The device section's deviceType is used
    // as the device code, and the update interval is converted to milliseconds by
    // AppState.getTimeInMs.
    public void setMachineInfoFromPreferences(ConnectionSettings preferencesSetting, String tag) {
        if (preferencesSetting == null) {
            Log.e("c", "setMachineInfo preferencesSetting: null");
            return;
        }
        int deviceCode = preferencesSetting.device.deviceType;
        ConnectionSettings.ConnectionParams wifi = preferencesSetting.connection;
        this.setMachineInfo(deviceCode, wifi.address, wifi.port, wifi.slaveId, AppState.getTimeInMs(preferencesSetting.update.interval), tag);
    }

    // Loads machineInfo from the app preferences on first use only, labelling it with the
    // plc_label string. After that the cached object is returned even if the preferences change.
    public DeviceSettings getMachineInfo(Context context) {
        if (this.machineInfo == null) {
            Log.w("c", "getMachineInfo machineInfo: null");
            this.machineInfo = new DeviceSettings();
            // Mode 0 is Context.MODE_PRIVATE. If load returns null, setMachineInfoFromPreferences
            // only logs, and the blank DeviceSettings created above is kept and returned.
            ConnectionSettings preferencesSetting = ConnectionSettings.load(context.getSharedPreferences("DeltaSmartVIEWer.pref", 0));
            String tag = context.getResources().getString(R.string.plc_label);
            this.setMachineInfoFromPreferences(preferencesSetting, tag);
        }
        return this.machineInfo;
    }

    // Reuses one PendingCommand object and only replaces its code after the first call.
    public void setPendingCommand(short state) {
        if (this.pendingCommand == null) {
            this.pendingCommand = new PendingCommand(state);
        } else {
            this.pendingCommand.code = state;
        }
    }

    // Expects dataTags to be non-null and the index to be in range; otherwise the LinkedList call
    // throws. The slot is set to null and then removed, so the list ends up one shorter, with
    // every later tag moved down one index.
    public void removeRegister(int idxRegs) {
        Log.d("c", "removeReg[" + idxRegs + "]");
        this.dataTags.set(idxRegs, null);
        this.dataTags.remove(idxRegs);
    }

    public void addRegister(RegisterValue regReading) {
        Log.d("c", "addReg reg: " + regReading.label + ", id: " + regReading.id);
        if (this.dataTags == null) {
            this.dataTags = new LinkedList<>();
        }
        this.dataTags.add(regReading);
    }

    // False when dataTags is null, because getRegisterCount then reports 0.
    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.getRegisterCount();
    }

    // Returns null for an index out of range instead of throwing.
    public RegisterValue getRegister(int idxRegs) {
        if (!this.isValidIndex(idxRegs)) {
            return null;
        }
        return this.dataTags.get(idxRegs);
    }

    // Linear scan that returns the first tag with this id, so with duplicate ids the later ones
    // are never found. Returns -1 when no tag matches or the list is empty.
    public int findIndexById(int id) {
        for (int index = 0; index < this.getRegisterCount(); ++index) {
            if (this.dataTags.get(index).id == id) {
                return index;
            }
        }
        return -1;
    }

    public int getRegisterCount() {
        int result;
        Log.d("c", "getRegisterCount");
        result = this.dataTags == null ? 0 : this.dataTags.size();
        Log.d("c", "count = " + result);
        return result;
    }

    // Unlike getMonitorKey, this returns -1 when machineInfo is null and 0 for an unrecognised
    // deviceType. Both still fail the positive check in validConnection.
    public int getDownloadKey() {
        int key;
        Log.d("c", "getDownloadKey");
        if (this.machineInfo == null) {
            key = -1;
        } else {
            switch (this.deviceType) {
                case 22: {
                    key = this.machineInfo.wifiDownloadKey;
                    break;
                }
                case 33: {
                    key = this.machineInfo.bcsDownloadKey;
                    break;
                }
                case 44: {
                    key = this.machineInfo.bleDownloadKey;
                    break;
                }
                default: {
                    key = 0;
                }
            }
        }
        return key;
    }

    // Rebuilds tags from preferences by probing saved indexes 0 to maxIndex, skipping indexes with
    // no saved tag. It stops once the list holds registerAmount entries. For example, with
    // maxIndex 9, registerAmount 3 and tags saved at 0, 2 and 5, it adds three tags and stops
    // after index 5.
    public void addMultipleRegisters(Activity mainActivity) {
        Log.d("c", "addReg (all)");
        SharedPreferences settings = mainActivity.getSharedPreferences("DeltaSmartVIEWer.pref", 0);
        int idxMax = settings.getInt("maxIndex", -1);
        int size = settings.getInt("registerAmount", -1);
        // A missing key reads as -1, so absent preferences, or a saved count of zero, add nothing.
        if (size <= 0 || idxMax < 0) {
            Log.e("c", "addReg idxMax: " + idxMax + ", size: " + size);
        } else {
            Log.d("c", "addReg size: " + size + ", idxMax: " + idxMax);
            int index = 0;
            while (index <= idxMax) {
                RegisterValue regReading = TagUtils.getTagSetting(mainActivity, index);
                if (regReading != null) {
                    // machineInfo must already be set here, because its device code is
                    // dereferenced for each tag that is found.
                    regReading.adjustMode(this.machineInfo.deviceCode);
                    this.addRegister(regReading);
                }
                // The count includes tags that were already in the list, so a list that is not
                // empty reaches registerAmount sooner and loads fewer saved tags.
                if (this.getRegisterCount() == size) {
                    break;
                }
                ++index;
            }
        }
    }

    public boolean isEmpty() {
        if (this.getRegisterCount() <= 0) {
            return true;
        }
        return false;
    }

    // Returns 0 for an index out of range, which callers cannot tell apart from a tag whose id is
    // 0.
    public int getId(int index) {
        if (!this.isValidIndex(index)) {
            Log.e("c", "getId INVALID index: " + index);
            return 0;
        }
        return this.dataTags.get(index).id;
    }

    // Reads back the per-tag SET_VALUE key, which prepareSetValue stores in the tag's
    // decimalPlaces field. Returns 0 for an index out of range.
    public final int getSetValueKey(int index) {
        if (!this.isValidIndex(index)) {
            Log.e("c", "getSetValueKey index: " + index);
            return 0;
        }
        return this.dataTags.get(index).decimalPlaces;
    }

    // Dispatches to the connection routine for the current transport and discards its result.
    // Nothing happens for an unrecognised deviceType.
    public void createConnection(short type) {
        Log.d("c", "createConnection type: " + type);
        switch (this.deviceType) {
            case 22: {
                this.createWiFiConnection(type);
                break;
            }
            case 33: {
                this.createBcsConnection(type);
                break;
            }
            case 44: {
                this.createBleConnection(type);
                break;
            }
        }
    }

    // Opens a DOWNLOAD_FILE (4) connection on the current transport. WiFi counts as created when a
    // non-zero key comes back, and an unrecognised deviceType returns false.
    public boolean createDownloadConnection() {
        short type = this.deviceType;
        Log.d("c", "createConnection, bound to: " + type);
        boolean created = false;
        switch (type) {
            case 22: {
                if (this.createWiFiConnection((short) 4) != 0) {
                    created = true;
                }
                break;
            }
            case 33: {
                created = this.createBcsConnection((short) 4);
                break;
            }
            case 44: {
                created = this.createBleConnection((short) 4);
                break;
            }
        }
        return created;
    }

    // isPlc selects which connection is deleted and its key reset to -1: true the monitor one, false
    // the download one. WiFi needs that key valid first; Bluetooth needs the monitor key valid, or
    // nothing is deleted.
    public void deleteConnection(boolean isPlc) {
        Log.d("c", "deleteConnection");
        switch (this.deviceType) {
            case 22: {
                Log.d("c", "deleteConnection");
                if (this.wiFiService == null) {
                    Log.e("c", "deleteConnection wiFiService: null");
                    break;
                }
                // Requires a positive stored key of the selected kind. A connection already
                // deleted has key -1, so a second delete stops here.
                if (!this.validConnection(isPlc ? (short) 1 : (short) 4)) {
                    Log.w("c", "deleteConnection wifiKey: 0");
                    break;
                }
                WiFiService service = this.wiFiService;
                // The WiFi socket map is keyed by the same monitor or download key that setKey
                // stored earlier.
                int connectionKey = isPlc ? this.getMonitorKey() : this.getDownloadKey();
                Log.d("Acme.WiFiService", "deleteASocket");
                boolean success = false;
                if (!service.socketMap.containsKey(connectionKey)) {
                    Log.w("Acme.WiFiService", "delete socket fail.");
                } else {
                    // The null put before removal leaves the map without this key either way. On
                    // failure the stored key is left as it was. The session is closed and its timer
                    // thread ended.
                    SocketSession session = service.socketMap.get(connectionKey);
                    session.closeSocket();
                    session.finalize();
                    service.socketMap.put(connectionKey, null);
                    service.socketMap.remove(Integer.valueOf(connectionKey));
                    success = true;
                }
                if (success) {
                    if (isPlc) {
                        this.setKey(-1, (short)1);
                        break;
                    }
                    this.setKey(-1, (short)4);
                    break;
                }
                Log.e("c", "socket could not be deleted");
                break;
            }
            case 33: {
                Log.d("c", "deleteBcsConnection");
                if (this.bluetoothClassicService == null) {
                    Log.e("c", "deleteBcsConnection already null");
                    break;
                }
                if (!this.validConnection((short) 1)) {
                    Log.w("c", "bluetooth MonitorConnectionKey: 0");
                    break;
                }
                BluetoothClassicService service = this.bluetoothClassicService;
                Log.d(BluetoothClassicService.TAG, "deleteBcsSocket");
                boolean success = false;
                // Classic Bluetooth looks up the service's own connectionKey rather than a key
                // stored in machineInfo. It only removes the map entry and drops the socket
                // reference; no session is closed here.
                if (!service.socketMap.containsKey(service.connectionKey)) {
                    Log.w(BluetoothClassicService.TAG, "delete socket fail.");
                } else {
                    service.socketMap.put(service.connectionKey, null);
                    service.socketMap.remove(Integer.valueOf(service.connectionKey));
                    service.bluetoothSocket = null;
                    success = true;
                }
                if (success) {
                    if (isPlc) {
                        this.setKey(-1, (short)1);
                        break;
                    }
                    this.setKey(-1, (short)4);
                }
                break;
            }
            case 44: {
                Log.d("c", "deleteBleConnection");
                if (this.bluetoothLeService == null) {
                    Log.e("c", "BLE connection already null");
                    break;
                }
                if (!this.validConnection((short) 1)) {
                    Log.w("c", "bluetooth MonitorConnectionKey: 0");
                    break;
                }
                // BLE closes its GATT connection without a success check, so the stored key is
                // always reset to -1 once the monitor key was valid.
                this.bluetoothLeService.disconnectAndCloseGatt();
                if (isPlc) {
                    this.setKey(-1, (short)1);
                    break;
                }
                this.setKey(-1, (short)4);
                break;
            }
        }
    }

    // Checks that a tag can be written and, on WiFi, opens or reopens that tag's own SET_VALUE
    // socket, storing the key in the tag's decimalPlaces field. Returns true only when that key is
    // positive. On Bluetooth it returns true after the checks without creating anything.
    public final boolean prepareSetValue(int idxRegs) {
        Log.d("c", "preSetValue[" + idxRegs + "]");
        if (this.isServiceNull()) {
            return false;
        }
        // getRegister gives null for an index outside the list, which the index check below reports.
        RegisterValue reg = this.getRegister(idxRegs);
        if (reg != null && !reg.valid) {
            Log.w("c", "preSetValue INVALID tag[" + idxRegs + "]: " + reg.displayText);
            return false;
        }
        if (!this.isValidIndex(idxRegs)) {
            Log.e("c", "preSetValue Invalid index: " + idxRegs);
            return false;
        }
        // Only WiFi keeps a socket per tag for writes, so the other transports stop here.
        if (this.deviceType != 22) {
            return true;
        }
        Log.d("c", "createConnection[" + idxRegs + "] type: 3");
        int connectionKey;
        if (!this.isValidIndex(idxRegs)) {
            Log.e("c", "createConnection Invalid reg idx: " + idxRegs);
            connectionKey = 0;
        } else {
            RegisterValue register = this.dataTags.get(idxRegs);
            if (!register.valid) {
                Log.w("c", "createConnection INVALID tag[" + idxRegs + "]: " + register.displayText);
                connectionKey = 0;
            } else if (this.wiFiService == null) {
                Log.e("c", "createConnection wiFiService: null, type: 3");
                connectionKey = 0;
            } else if (this.machineInfo != null) {
                // A stored key of 0 or less means no socket yet, so a default one is created.
                // Otherwise the existing key is reused through recreateSocket.
                if (this.getSetValueKey(idxRegs) <= 0) {
                    connectionKey = this.wiFiService.createSocketDefault(this.machineInfo.deviceCode, this.machineInfo.address, this.machineInfo.port, this.machineInfo.slaveId);
                } else {
                    connectionKey = this.wiFiService.recreateSocket(this.getSetValueKey(idxRegs), this.machineInfo.deviceCode, this.machineInfo.address, this.machineInfo.port, this.machineInfo.slaveId);
                }
                if (!this.isValidIndex(idxRegs)) {
                    Log.e("c", "setSetValueKey index: " + idxRegs);
                } else {
                    RegisterValue target = this.dataTags.get(idxRegs);
                    if (!target.valid) {
                        Log.w("c", "setSetValueKey INVALID tag[" + idxRegs + "]: " + target.displayText);
                    } else {
                        // The new key overwrites decimalPlaces. The next call therefore reuses it,
                        // or creates a fresh socket if 0 came back.
                        target.decimalPlaces = connectionKey;
                    }
                }
            } else {
                Log.e("c", "createConnection machineInfo: null");
                connectionKey = 0;
            }
        }
        return connectionKey > 0;
    }

    // Starts monitoring every tag. On Bluetooth, enabled and valid tags are split into coils,
    // words and double words and sent as batched requests. On WiFi, startMonitor runs for each
    // index in turn. The list size is read once at the start.
    public boolean startMonitorAll() {
        boolean monitorSucceed = true;
        int size = this.getRegisterCount();
        Log.d("c", "startMonitor (all) size: " + size);
        if (this.deviceType == 33 || this.deviceType == 44) {
            Log.d("c", "startMonitorBluetooth");
            ArrayList<RegisterValue> registerList = new ArrayList<RegisterValue>();
            for (int index = 0; index < size; ++index) {
                RegisterValue registerValue = this.dataTags.get(index);
                // Tags that are disabled or invalid are left out of the Bluetooth batches. On
                // WiFi, startMonitor rejects invalid tags but still sends disabled ones.
                if (registerValue.enabled && registerValue.valid) {
                    registerList.add(registerValue);
                }
            }
            Log.d("c", "monitorByBluetooth");
            ArrayList<RegisterValue> coilsList = RegisterUtils.filterCoils(registerList);
            ArrayList<RegisterValue> twoRegsList = RegisterUtils.filterWords(registerList);
            ArrayList<RegisterValue> doubleWordsList = RegisterUtils.filterDoubleWords(registerList);
            monitorSucceed = false;
            // Fails only when no tag fell into any of the three groups, for example when the list
            // is empty or every tag is disabled.
            if (!coilsList.isEmpty() || !twoRegsList.isEmpty() || !doubleWordsList.isEmpty()) {
                this.monitorMultipleCoils(coilsList);
                this.monitorMultipleRegisters(twoRegsList, doubleWordsList);
                monitorSucceed = true;
            }
        } else {
            Log.d("c", "startMonitorWiFi");
            for (int index = 0; index < size; ++index) {
                // A failure is logged and the loop goes on, so the other tags are still monitored
                // and the result is false if any one of them failed.
                if (this.startMonitor(index)) continue;
                Log.e("c", "startMonitor[" + index + "] Error!");
                monitorSucceed = false;
            }
        }
        return monitorSucceed;
    }

    // Sends word and double-word registers in batches of up to limit, with words first, and
    // recurses on whatever is left. With limit 50, 30 words and 40 double words give one batch of
    // 30 words and 20 double words, then a batch of the other 20. With 60 words and 10 double
    // words, the batches are 50 words, then 10 words and 10 double words.
    public final void monitorMultipleRegisters(ArrayList<RegisterValue> twoRegsList, ArrayList<RegisterValue> doubleWordsList) {
        Log.d("c", "monitorMultipleRegisters");
        int twoRegsListSize = twoRegsList.size();
        int doubleWordsListSize = doubleWordsList.size();
        if (twoRegsListSize == 0 && doubleWordsListSize == 0) {
            Log.i("c", "WORD and DWORD lists has no elements");
            return;
        }
        int registerAmount = twoRegsListSize + doubleWordsListSize;
        ArrayList<RegisterValue> newRegisterList = new ArrayList<>();
        Messenger messenger = MessengerHolder.getInstance(null).getMessenger();
        // Classic Bluetooth uses a fixed 50. BLE uses the device's register limit and records it
        // in batchSize.
        int limit = this.deviceType == 33 ? 50 : this.getRegisterLimit();
        if (this.deviceType != 33) {
            this.batchSize = limit;
        }
        // The test is strict, so exactly limit registers goes to the split below. For example, 20
        // words and 30 double words send all 50 there, and the recursion on two empty lists then
        // returns at once.
        if (registerAmount < limit) {
            for (int i = 0; i < registerAmount; ++i) {
                newRegisterList.add(i < twoRegsListSize ? twoRegsList.get(i) : doubleWordsList.get(i - twoRegsListSize));
            }
            if (this.deviceType == 33) {
                this.bluetoothClassicService.monitorRegisters(newRegisterList, messenger);
            } else {
                this.bluetoothLeService.monitorRegisters(newRegisterList, messenger);
            }
            return;
        }
        // All words fit, so the double words fill the remaining room. limit is reduced by the word
        // count and used as the cutoff index into the double-word list.
        if (twoRegsListSize < limit) {
            for (int i = 0; i < twoRegsListSize; ++i) {
                newRegisterList.add(twoRegsList.get(i));
            }
            ArrayList<RegisterValue> remainingList = new ArrayList<>();
            limit -= twoRegsListSize;
            for (int i = 0; i < doubleWordsListSize; ++i) {
                RegisterValue regValue = doubleWordsList.get(i);
                if (i < limit) {
                    newRegisterList.add(regValue);
                    continue;
                }
                remainingList.add(regValue);
            }
            if (this.deviceType == 33) {
                this.bluetoothClassicService.monitorRegisters(newRegisterList, messenger);
            } else {
                this.bluetoothLeService.monitorRegisters(newRegisterList, messenger);
            }
            // Only double words remain, so the word list passed on is empty.
            this.monitorMultipleRegisters(new ArrayList<>(), remainingList);
            return;
        }
        // The words alone fill a batch. Words past the limit are carried over together with every
        // double word.
        ArrayList<RegisterValue> newWordsList = new ArrayList<>();
        for (int i = 0; i < twoRegsListSize; ++i) {
            RegisterValue regValue = twoRegsList.get(i);
            if (i < limit) {
                newRegisterList.add(regValue);
                continue;
            }
            newWordsList.add(regValue);
        }
        if (this.deviceType == 33) {
            this.bluetoothClassicService.monitorRegisters(newRegisterList, messenger);
        } else {
            this.bluetoothLeService.monitorRegisters(newRegisterList, messenger);
        }
        this.monitorMultipleRegisters(newWordsList, doubleWordsList);
    }

    // Sends coils in batches and recurses on the rest: 50 per batch on Classic Bluetooth, and the
    // device's coil limit on BLE. For example, 120 coils on Classic Bluetooth give calls of 50, 50
    // and 20.
    public final void monitorMultipleCoils(ArrayList<RegisterValue> coilsList) {
        Log.d("c", "monitorMultipleCoils");
        int coilsListSize = coilsList.size();
        if (coilsListSize <= 0) {
            Log.w("c", "No coils to monitor");
            return;
        }
        Messenger messenger = MessengerHolder.getInstance(null).getMessenger();
        if (this.deviceType == 33) {
            if (coilsListSize <= 50) {
                this.bluetoothClassicService.monitorCoils(coilsList, messenger);
            } else {
                ArrayList<RegisterValue> newCoilsList = new ArrayList<RegisterValue>();
                ArrayList<RegisterValue> remainingCoilsList = new ArrayList<RegisterValue>();
                int i = 0;
                while (i < coilsListSize) {
                    RegisterValue coilValue = coilsList.get(i);
                    if (i < 50) {
                        newCoilsList.add(coilValue);
                    } else {
                        remainingCoilsList.add(coilValue);
                    }
                    ++i;
                }
                this.bluetoothClassicService.monitorCoils(newCoilsList, messenger);
                this.monitorMultipleCoils(remainingCoilsList);
            }
        } else {
            // The BLE coil limit is stored in the shared batchSize field and read back as the
            // cutoff in this call.
            this.batchSize = this.getCoilLimit();
            if (coilsListSize <= this.batchSize) {
                this.bluetoothLeService.monitorCoils(coilsList, messenger);
            } else {
                ArrayList<RegisterValue> newCoilsList = new ArrayList<RegisterValue>();
                ArrayList<RegisterValue> remainingCoilsList = new ArrayList<RegisterValue>();
                int i = 0;
                while (i < coilsListSize) {
                    if (i < this.batchSize) {
                        newCoilsList.add(coilsList.get(i));
                    } else {
                        remainingCoilsList.add(coilsList.get(i));
                    }
                    ++i;
                }
                this.bluetoothLeService.monitorCoils(newCoilsList, messenger);
                this.monitorMultipleCoils(remainingCoilsList);
            }
        }
    }

    // Written by monitorMultipleCoils and, on BLE, by monitorMultipleRegisters; each call
    // overwrites the last value. The coil split reads it back straight after setting it.
    public int batchSize;

    // Starts monitoring one tag. dataTags must be non-null and the index in range, because get is
    // called without a check. A missing monitor connection is created first. WiFi then sends one
    // command per tag, Classic Bluetooth restarts all monitoring, and BLE adds the tag to a cycle
    // command.
    public boolean startMonitor(int idxRegs) {
        Log.d("c", "startMonitor[" + idxRegs + "]");
        if (this.isServiceNull()) {
            return false;
        }
        RegisterValue reg = this.dataTags.get(idxRegs);
        if (!reg.valid) {
            Log.w("c", "startMonitor INVALID tag[" + idxRegs + "]: " + reg.displayText);
            return false;
        }
        if (!this.validConnection((short) 1)) {
            Log.w("c", "startMonitor monitorConnectionKey: 0");
            this.createConnection((short) 1);
        }
        RegisterValue dataTag = this.dataTags.get(idxRegs);
        short dataClass = dataTag.format;
        long monitorId = dataTag.machineAddr;
        // The WiFi monitor key field is read whatever the transport. Only the WiFi branch below
        // uses it.
        int connectionKey = this.machineInfo.wifiMonitorKey;
        Messenger syncMessenger = MessengerHolder.getInstance(null).getMessenger();
        switch (this.deviceType) {
            case 22: {
                // format 0 sends a single-bit coil read and format 1 a register read chosen by
                // dataType. Any other format sends nothing but still returns true.
                switch (dataClass) {
                    case 0: {
                        WiFiService service = this.wiFiService;
                        int id = dataTag.id;
                        Log.d("Acme.WiFiService", "monitorABitCoilData");
                        Log.d(CommunicateService.TAG, "monitorABitCoilData");
                        HashMap<Integer, Object> params = new HashMap<>();
                        // Each command is built as a map of numbered parameters. The command code,
                        // the tag's machine address, the mode, a count, the session's device type,
                        // the tag id and the session's slave id each go in their own slot.
                        params.put(0, 11);
                        params.put(1, monitorId);
                        params.put(29, dataTag.mode);
                        params.put(2, 1);
                        // The session is looked up by the monitor key. Execution reaches this
                        // point even when createConnection above did not produce a valid key.
                        SocketSession session = service.socketMap.get(connectionKey);
                        params.put(12, session.getDeviceType());
                        params.put(30, id);
                        params.put(31, session.getSlaveId());
                        service.sendCommand(connectionKey, new CommandPackage(2, params, syncMessenger, connectionKey), syncMessenger, true);
                        session.setHasPendingCommands(true);
                        return true;
                    }
                    case 1: {
                        short dataType = dataTag.dataType;
                        switch (dataType) {
                            case 2: {
                                WiFiService service = this.wiFiService;
                                int id = dataTag.id;
                                Log.d("Acme.WiFiService", "monitorAWordRegisterData");
                                Log.d(CommunicateService.TAG, "monitorAWordRegisterData");
                                HashMap<Integer, Object> params = new HashMap<>();
                                params.put(0, 10);
                                params.put(1, monitorId);
                                params.put(29, dataTag.mode);
                                params.put(2, 1);
                                params.put(30, id);
                                SocketSession session = service.socketMap.get(connectionKey);
                                params.put(12, session.getDeviceType());
                                params.put(31, session.getSlaveId());
                                service.sendCommand(connectionKey, new CommandPackage(1, params, syncMessenger, connectionKey), syncMessenger, true);
                                session.setHasPendingCommands(true);
                                return true;
                            }
                            case 3:
                            case 12: {
                                WiFiService service = this.wiFiService;
                                int id = dataTag.id;
                                Log.d("Acme.WiFiService", "monitorTwoWordRegisterData");
                                Log.d(CommunicateService.TAG, "monitorTwoWordRegisterData");
                                HashMap<Integer, Object> params = new HashMap<>();
                                params.put(0, 15);
                                params.put(1, monitorId);
                                params.put(29, dataTag.mode);
                                int regIndex = getInstance().findIndexById(id);
                                // The tag is found again by id, and displayType 11 asks for 1
                                // register instead of 2. With duplicate ids, the first tag
                                // carrying that id decides the length.
                                int dataLength = getInstance().getRegister(regIndex).displayType == 11 ? 1 : 2;
                                params.put(2, dataLength);
                                params.put(30, id);
                                SocketSession session = service.socketMap.get(connectionKey);
                                params.put(12, session.getDeviceType());
                                params.put(31, session.getSlaveId());
                                service.sendCommand(connectionKey, new CommandPackage(6, params, syncMessenger, connectionKey), syncMessenger, true);
                                session.setHasPendingCommands(true);
                                return true;
                            }
                            default: {
                                Log.e("c", "startMonitor [" + idxRegs + "] data type isn't matched: " + dataType);
                                return false;
                            }
                        }
                    }
                    default: {
                        return true;
                    }
                }
            }
            // Classic Bluetooth cannot add a single tag, so it pauses all cycle commands and
            // rebuilds them from the whole list through startMonitorAll, whatever index was
            // passed.
            case 33: {
                this.pauseMonitor();
                this.startMonitorAll();
                return true;
            }
            case 44: {
                BluetoothLeService service = this.bluetoothLeService;
                Log.d(BluetoothLeService.TAG, "addMonitoringTag");
                if (service.connectedDevice == null) {
                    Log.e(BluetoothLeService.TAG, "bluetooth device is null");
                }
                // A missing connected device is only logged. The tag is still queued below.
                if (dataClass == 0) {
                    Log.d(BluetoothLeService.TAG, "addCoil");
                    // Either a new cycle command is created with this tag as its first entry, or
                    // the tag is appended to the existing coil command. The coil limit is passed
                    // along so the service can cap it.
                    if (service.messageQueue.needToCreatePackage(21)) {
                        ArrayList<RegisterValue> tags = new ArrayList<>();
                        tags.add(dataTag);
                        HashMap<Integer, Object> params = new HashMap<>();
                        params.put(0, 21);
                        params.put(2, 1);
                        params.put(35, service.getSlaveId());
                        params.put(32, tags);
                        params.put(36, getInstance().getCoilLimit());
                        Messenger messenger = MessengerHolder.getInstance(null).getMessenger();
                        service.messageQueue.addCycleCommand(new CommandPackage(12, params, messenger));
                        return true;
                    }
                    service.messageQueue.addDeviceToPackage(dataTag, 21);
                    return true;
                }
                if (dataClass == 1) {
                    short dataType = dataTag.dataType;
                    // Register types other than 2, 3 and 12 are skipped but reported as success.
                    if (dataType != 2 && dataType != 3 && dataType != 12) {
                        Log.d(BluetoothLeService.TAG, "dataType: " + dataType + "not supported yet");
                        return true;
                    }
                    Log.d(BluetoothLeService.TAG, "addRegister");
                    if (service.messageQueue.needToCreatePackage(22)) {
                        ArrayList<RegisterValue> tags = new ArrayList<>();
                        tags.add(dataTag);
                        HashMap<Integer, Object> params = new HashMap<>();
                        params.put(0, 22);
                        params.put(2, 1);
                        params.put(35, service.getSlaveId());
                        params.put(32, tags);
                        params.put(36, getInstance().getRegisterLimit());
                        Messenger messenger = MessengerHolder.getInstance(null).getMessenger();
                        service.messageQueue.addCycleCommand(new CommandPackage(13, params, messenger));
                        return true;
                    }
                    service.messageQueue.addDeviceToPackage(dataTag, 22);
                }
                return true;
            }
            default: {
                Log.e("c", "startMonitor [" + idxRegs + "] data class isn't matched: " + dataClass);
                return false;
            }
        }
    }

    // Requires machineInfo to be set; the limit comes from ProtocolMessages for its device code.
    public int getCoilLimit() {
        return ProtocolMessages.maxCoilSize(this.machineInfo.deviceCode);
    }

    public int getRegisterLimit() {
        return ProtocolMessages.maxRegisterSize(this.machineInfo.deviceCode);
    }

    // Stops the cyclic reads on the current transport. WiFi backs up and then clears its session's
    // cycle queue. Classic Bluetooth pauses its command queue. BLE also drops a GATT connection
    // that is currently communicating and reconnects it when a refresh is pending.
    public void pauseMonitor() {
        Log.d("c", "pauseMonitor");
        if (!this.isServiceNull()) {
            // Only WiFi needs a valid monitor key here, because only WiFi looks up its session by
            // that key.
            if (this.deviceType == 22 && !this.validConnection((short) 1)) {
                Log.e("c", "pauseMonitor monitorKey: 0");
                return;
            }
            switch (this.deviceType) {
                case 22: {
                    WiFiService service = this.wiFiService;
                    int connectionKey = this.getMonitorKey();
                    Log.d("Acme.WiFiService", "pauseMonitorCommunication");
                    if (!service.socketMap.containsKey(connectionKey)) {
                        Log.e("Acme.WiFiService", "unknown connectionKey");
                    } else {
                        SocketSession session = service.socketMap.get(connectionKey);
                        // The session is locked while its queue is backed up and cleared, so the
                        // backup and the clear happen as one step for other code that locks the
                        // session. Java locks are reentrant, so the inner block on the same
                        // session does not block.
                        synchronized (session) {
                            Log.d(session.tag, "pauseAllCycleCommandAction::cycleCommandActionQueueSize==" + session.cycleQueue.size());
                            if (session.paused) {
                                Log.w(session.tag, "No Resume before Pause");
                            }
                            // The backup is taken before the clear. Without it the cleared cycle
                            // commands would be lost for a later resume. A second pause without a
                            // resume backs up the already-empty queue.
                            session.backupCycleQueueForPause();
                            synchronized (session) {
                                Log.d(session.tag, "clearAllCycleCommandAction");
                                session.cycleQueue.clear();
                                session.cycleIndex = 0;
                                session.hasPendingCommands = false;
                            }
                            session.paused = true;
                        }
                        // The map entry is written back under the same key, so its mapping is
                        // unchanged.
                        service.socketMap.put(connectionKey, session);
                    }
                    break;
                }
                case 33: {
                    BluetoothClassicService service = this.bluetoothClassicService;
                    Log.d(BluetoothClassicService.TAG, "pauseMonitorCommunication");
                    BluetoothClassicService.communicating = false;
                    service.commandQueue.pauseAllCycleCommands();
                    break;
                }
                case 44: {
                    BluetoothLeService service = this.bluetoothLeService;
                    Log.d(BluetoothLeService.TAG, "pauseMonitorCommunication");
                    service.resetTimerHandler();
                    service.messageQueue.pauseAllCycleCommands();
                    // Marks the disconnect as requested by monitoring before dropping GATT, so the
                    // service can tell it apart from a disconnect it did not ask for.
                    if (service.isCommunicating()) {
                        service.setCommunicating(false);
                        service.resetFirstMessageSent();
                        service.monitorDisconnectRequested = true;
                        service.disconnectGatt();
                    }
                    // A pending refresh is consumed here. The disconnect flag is cleared and GATT
                    // is reconnected, whether or not it was dropped just above.
                    if (AppState.refreshRequested) {
                        AppState.refreshRequested = false;
                        if (service.monitorDisconnectRequested) {
                            service.monitorDisconnectRequested = false;
                        }
                        service.reconnectGatt();
                    }
                }
            }
        }
    }

    // Returns true as soon as one tag is valid, and false for an empty list. Tags are only checked
    // for validity; enabled is not considered.
    public boolean hasMonitoredRegister() {
        boolean valid = false;
        int size = this.getRegisterCount();
        // The loop body is empty. The assignment in the condition stores each tag's validity and
        // ends the loop at the first valid one.
        for (int i = 0; i < size && !(valid = this.dataTags.get(i).valid); ++i) {
        }
        return valid;
    }

    // Reports whether the service for the current transport is missing. An unrecognised deviceType
    // counts as missing, so callers that check first do nothing for it.
    public final boolean isServiceNull() {
        boolean isNull = true;
        switch (this.deviceType) {
            case 22: {
                if (this.wiFiService != null) {
                    isNull = false;
                }
                break;
            }
            case 33: {
                if (this.bluetoothClassicService != null) {
                    isNull = false;
                }
                break;
            }
            case 44: {
                if (this.bluetoothLeService != null) {
                    isNull = false;
                }
                break;
            }
        }
        Log.d("c", "isServiceNull(), isNull: " + isNull);
        return isNull;
    }

    // Sets the cycle time for monitoring on the current transport, with a minimum of 100 ms. For
    // example, 50 becomes 100 and 250 stays 250. A monitor connection is created first if none is
    // valid.
    public void setMonitorInterval(int milliSeconds) {
        Log.d("c", "setMonitorFrequency time: " + milliSeconds);
        if (this.isServiceNull()) {
            return;
        }
        // On WiFi the monitor key is read again after this, so a socket created here is the one
        // whose interval is set.
        if (!this.validConnection((short) 1)) {
            Log.w("c", "setMonitorFrequency wifiMonitorKey: 0");
            this.createConnection((short)1);
        }
        switch (this.deviceType) {
            case 22: {
                WiFiService service = this.wiFiService;
                int connectionKey = this.getMonitorKey();
                Log.d("Acme.WiFiService", "setMonitorDataInterval");
                if (!service.socketMap.containsKey(connectionKey)) {
                    Log.e("Acme.WiFiService", "unknown connectionKey");
                } else {
                    // Values below 100 ms are raised to 100 ms rather than rejected.
                    if (milliSeconds < 100) {
                        Log.w("Acme", "millisecond < Com.Setting.MIN_CYCLE_COMMAND_TIME");
                        milliSeconds = 100;
                    }
                    SocketSession session = service.socketMap.get(connectionKey);
                    synchronized (session) {
                        session.cycleIntervalMs = milliSeconds;
                    }
                    service.socketMap.put(connectionKey, session);
                }
                break;
            }
            case 33: {
                BluetoothClassicService service = this.bluetoothClassicService;
                Log.d(BluetoothClassicService.TAG, "setMonitorDataInterval");
                if (milliSeconds < 100) {
                    Log.w("Acme", "milliSeconds < Com.Setting.MIN_CYCLE_COMMAND_TIME");
                    milliSeconds = 100;
                }
                CommandQueue manager = service.commandQueue;
                // The interval is written under the queue's lock, like other code that locks the
                // same queue.
                synchronized (manager) {
                    Log.d("a", "setCycleCommandIntervalTime");
                    manager.cycleIntervalMs = milliSeconds;
                }
                break;
            }
            case 44: {
                BluetoothLeService service = this.bluetoothLeService;
                Log.d(BluetoothLeService.TAG, "setMonitorDataInterval");
                if (milliSeconds < 100) {
                    Log.w("Acme", "millisecond < Com.Setting.MIN_CYCLE_COMMAND_TIME");
                    milliSeconds = 100;
                }
                CommandQueue manager = service.messageQueue;
                synchronized (manager) {
                    Log.d("a", "setCycleCommandIntervalTime");
                    manager.cycleIntervalMs = milliSeconds;
                }
            }
        }
    }
}
