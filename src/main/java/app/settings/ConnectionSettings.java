/*
 * Groups connection, device, refresh and modified-state settings into nested objects, fills them
 * with defaults, and overlays stored preference values in load. compareSettings reduces the
 * difference between this object and another to one short code.
 */
package app.settings;

import android.content.SharedPreferences;
import android.util.Log;

import app.device.DeviceSpec;

public class ConnectionSettings {

    public ConnectionParams connection;
    public DeviceSettings device;
    public UpdateSettings update;
    public ModifiedState modified;
    /**
     * Never set in this class; compareSettings reads only the argument's flags.
     */
    public short flags;

    /**
     * These defaults stay in place for every preference key that is missing in load.
     */
    public ConnectionSettings() {
        this.connection = new ConnectionParams();
        this.connection.address = "192.168.1.1";
        this.connection.port = 502;
        this.connection.slaveId = 0;
        this.connection.classicSlaveId = 0;
        this.connection.leSlaveId = 0;

        this.device = new DeviceSettings();
        this.device.serialCode = 0;
        this.device.variantCode = 1;
        this.device.deviceType = 10402;

        this.update = new UpdateSettings();
        this.update.interval = 1;

        this.modified = new ModifiedState();
        this.modified.state = 0;
    }

    public static ConnectionSettings load(SharedPreferences prefs) {
        Log.d("SettingsActivity static", "getSettingsFromPreferences");

        ConnectionSettings ds = new ConnectionSettings();
        ds.connection.address = prefs.getString("ip", ds.connection.address);
        ds.connection.port = prefs.getInt("port", ds.connection.port);
        // Stored ints are narrowed to short, so values outside the short range wrap.
        ds.connection.slaveId = (short) prefs.getInt("slaveID", ds.connection.slaveId);
        ds.connection.classicSlaveId = (short) prefs.getInt("classicSlaveID", ds.connection.classicSlaveId);
        ds.connection.leSlaveId = (short) prefs.getInt("leSlaveID", ds.connection.leSlaveId);

        // A missing key or a stored 0 keeps the constructor's device defaults. Any other value is
        // kept as stored, without the getDeviceTypeCode mapping that AppSettings applies, and also
        // refreshes serialCode and variantCode from DeviceSpec.
        int deviceType = prefs.getInt("deviceType", 0);
        if (deviceType != 0) {
            ds.device.deviceType = deviceType;
            DeviceSpec spec = new DeviceSpec(deviceType, false);
            ds.device.serialCode = spec.series;
            ds.device.variantCode = spec.modelCode;
        }

        // Routed through setUpdateInterval, which narrows the value to short.
        ds.setUpdateInterval(prefs.getInt("updateInterval", ds.update.interval));
        ds.modified.state = (short) prefs.getInt("modifiedState", ds.modified.state);

        return ds;
    }

    /**
     * Connection and device-type differences return 4 and are checked first, so they win over an
     * interval change (2). Only the argument's flags decide between 5 and 0. serialCode,
     * variantCode and modified.state are not compared.
     */
    public short compareSettings(ConnectionSettings cs) {
        if (!connection.address.equals(cs.connection.address)) {
            return 4;
        }
        if (connection.port != cs.connection.port) {
            return 4;
        }
        if (connection.slaveId != cs.connection.slaveId) {
            return 4;
        }
        if (connection.classicSlaveId != cs.connection.classicSlaveId) {
            return 4;
        }
        if (connection.leSlaveId != cs.connection.leSlaveId) {
            return 4;
        }
        if (device.deviceType != cs.device.deviceType) {
            return 4;
        }
        if (update.interval != cs.update.interval) {
            return 2;
        }
        // Example: identical settings give 5 when cs.flags is 1 and 0 when it is 0; a change to
        // interval alone gives 2 whatever the flags.
        return cs.flags != 0 ? (short) 5 : 0;
    }

    public void setUpdateInterval(int interval) {
        update.interval = (short) interval;
    }

    /**
     * Inner, non-static classes, so each instance is tied to the ConnectionSettings that created
     * it.
     */
    public class ConnectionParams {
        public String address;
        public int port;
        public short slaveId;
        public short classicSlaveId;
        public short leSlaveId;
    }

    public class DeviceSettings {
        public short serialCode;
        public short variantCode;
        public int deviceType;
    }

    public class UpdateSettings {
        public short interval;
    }

    public class ModifiedState {
        public short state;
    }
}
