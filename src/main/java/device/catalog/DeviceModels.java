/*
 * Holds the fixed name lists that DeviceAdapters copies into adapters: model-family lists that
 * start with an Any entry, and port lists at three levels of grouping. Several arrays repeat the
 * contents of others by hand, so a name added to one detailed list must also be added to every
 * list that aggregates it.
 */
package device.catalog;

/**
 * Every array is an instance field, so each new DeviceModels carries its own copies;
 * DeviceAdapters reads a single static one.
 */
public class DeviceModels {
    /**
     * Index 0 is Any and index 1 is Modbus Device, followed by the AH, AS and ES families in that
     * order.
     */
    public String[] allModelNames =    {"Any", "Modbus Device", "AH500 series", "AH510 series", "AH520 series", "AH530 series",
                                            "AH501 series", "AH511 series", "AH521 series", "AH531 series", "AH560 series",
                                            "AH-MC series", "AS200 series", "AS300 series",
                                            "ES series", "ES2 series", "EH series", "Slim series 1", "Slim series 2"};
    public String[] ah5Models =         {"Any", "AH500 series", "AH510 series", "AH520 series", "AH530 series", "AH501 series"
                                            , "AH511 series", "AH521 series", "AH531 series", "AH560 series", "AH-MC series"};
    public String[] asModels =          {"Any", "AS200 series", "AS300 series"};
    public String[] esModels =          {"Any", "ES series", "ES2 series", "EH series", "Slim series 1", "Slim series 2"};
    public String[] modbusModels =      {"Modbus Device"};

    /**
     * Modbus Device followed by ah5Ports, asPorts and esGroupPorts concatenated, 54 names in all.
     */
    public String[] allPortNames =      {"Modbus Device"
                                            , "AH500-RS2", "AH500-EN", "AH510-RS2", "AH510-EN", "AH520-RS2", "AH520-EN", "AH530-RS2", "AH530-EN"
                                            , "AH501-RS2", "AH501-EN", "AH511-RS2", "AH511-EN", "AH521-RS2", "AH521-EN", "AH531-RS2", "AH531-EN"
                                            , "AH560-EN2", "AH08EMC", "AH10EMC", "AH20EMC"
                                            , "AS218TX", "AS218PX", "AS218RX", "AS228T", "AS228P", "AS228R"
                                            , "AS300N", "AS320T", "AS320P", "AS324MT", "AS332T", "AS332P"
                                            , "ES", "EX", "SS", "EC", "EH", "SA", "SC", "SX", "SV", "EH2-L", "EH2"
                                            , "ES2", "EX2", "SS2", "SX2", "SV2", "EH3-L", "EH3", "SA2", "MC", "SE"};
    /**
     * The ten per-series AH arrays below joined in declaration order, 20 names.
     */
    public String[] ah5Ports = {"AH500-RS2", "AH500-EN", "AH510-RS2", "AH510-EN", "AH520-RS2", "AH520-EN", "AH530-RS2", "AH530-EN"
                                            , "AH501-RS2", "AH501-EN", "AH511-RS2", "AH511-EN", "AH521-RS2", "AH521-EN", "AH531-RS2", "AH531-EN"
                                            , "AH560-EN2", "AH08EMC", "AH10EMC", "AH20EMC"};
    public String[] ah500Ports = {"AH500-RS2", "AH500-EN"};
    public String[] ah510Ports = {"AH510-RS2", "AH510-EN"};
    public String[] ah520Ports = {"AH520-RS2", "AH520-EN"};
    public String[] ah530Ports = {"AH530-RS2", "AH530-EN"};
    public String[] ah501Ports = {"AH501-RS2", "AH501-EN"};
    public String[] ah511Ports = {"AH511-RS2", "AH511-EN"};
    public String[] ah521Ports = {"AH521-RS2", "AH521-EN"};
    public String[] ah531Ports = {"AH531-RS2", "AH531-EN"};
    public String[] ah560Ports = {"AH560-EN2"};
    public String[] ahEmcPorts = {"AH08EMC", "AH10EMC", "AH20EMC"};

    /**
     * Same 21 names as esOnlyPorts, es2Ports, ehPorts, ssPorts and ss2Ports together, but
     * interleaved rather than concatenated, so the order differs from the sub-lists.
     */
    public String[] esGroupPorts = {"ES", "EX", "SS", "EC", "EH", "SA", "SC", "SX", "SV", "EH2-L", "EH2"
            , "ES2", "EX2", "SS2", "SX2", "SV2", "EH3-L", "EH3", "SA2", "MC", "SE"};
    public String[] esOnlyPorts = {"ES", "EX", "EC"};
    public String[] es2Ports = {"ES2", "EX2"};
    public String[] ehPorts = {"EH", "EH2-L", "EH2", "EH3-L", "EH3"};
    public String[] ssPorts = {"SS", "SA", "SC", "SX", "SV"};
    public String[] ss2Ports = {"SS2", "SX2", "SV2", "SA2", "MC", "SE"};


    /**
     * as218Ports followed by as3Ports.
     */
    public String[] asPorts = {"AS218TX", "AS218PX", "AS218RX", "AS228T", "AS228P", "AS228R"
            , "AS300N", "AS320T", "AS320P", "AS324MT", "AS332T", "AS332P"};
    public String[] as218Ports = {"AS218TX", "AS218PX", "AS218RX", "AS228T", "AS228P", "AS228R"};
    public String[] as3Ports = {"AS300N", "AS320T", "AS320P", "AS324MT", "AS332T", "AS332P"};
}
