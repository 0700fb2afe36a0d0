/*
 * Plain holder with public fields and no behaviour; the numbers start at 0 and address and tag at
 * null until a caller assigns them.
 */
package app.model;

/**
 * The connected machine as ConnectionManager keeps it (also called MachineInfo by callers): device
 * code, IP address, port, slave id, PLC label (tag), polling interval in ms, and the connection key
 * of each transport and job.
 */
public class DeviceSettings {
    public int deviceCode;
    public String address;
    public int port;
    public short slaveId;
    public String tag;
    public int timeInMs;

    public int plcInfoKey;
    public int wifiMonitorKey;
    public int bcsMonitorKey;
    public int bleMonitorKey;
    public int wifiDownloadKey;
    public int bcsDownloadKey;
    public int bleDownloadKey;
}
