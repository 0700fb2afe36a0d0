/*
 * Builds a fixed capability profile for one controller model from a lookup table held in code. The
 * constructor takes either a type code or a five-digit device code. In the second case
 * getDeviceTypeCode converts it first. One switch over the type code then fills the capacity
 * fields, series and deviceCode, and deviceName is looked up from DeviceModelMaps by that
 * deviceCode. getDeviceSeries classifies a type code by numeric range alone and needs no instance.
 * The two switches map the same 54 models one to one, so adding or changing a model means editing
 * both, and possibly the ranges in getDeviceSeries.
 */
package app.device;

import android.util.Log;

/**
 * All state lives in public mutable fields that the constructor writes once. Nothing recomputes
 * them later, so a caller that changes deviceCode afterwards does not change deviceName or any
 * capacity.
 */
public final class DeviceSpec {
    /**
     * Set to 1, 2, 3 or 4 for each recognized type code, always equal to what getDeviceSeries
     * returns for that code. It stays 0 when the switch reaches default, and getDeviceSeries also
     * returns 0 for an unrecognized code. The literals assigned to this short are constants in
     * range, so they need no cast.
     */
    public short series;
    /**
     * Takes the values 101 to 110, 201, 202, 301 to 305 or 401, and several type codes share one
     * value. For example 0x0000, 0x0001 and 0x0003 all give 301, so this value alone does not
     * identify a single model. It stays 0 for an unknown code.
     */
    public short modelCode;
    /**
     * The key the constructor switches on: either the raw argument or the result of
     * getDeviceTypeCode. It is therefore -1 when an unrecognized device code was passed.
     */
    public int deviceTypeCode;
    /**
     * Never copied from the constructor argument; only the switch assigns it. A recognized device
     * code ends up equal to the argument, because each code listed in getDeviceTypeCode maps back
     * to itself. An unknown code leaves it at 0.
     */
    public int deviceCode;
    /**
     * The 0x60C3 to 0x60C5, 0xE008 to 0xE010 and 0xFFFF cases never assign this, and neither does
     * an unknown code, so they leave it at 0. Here 0 means the table gives no value, not a device
     * with no memory.
     */
    public int memorySize;
    /**
     * The explicit zero initializers on this and the following fields equal Java's int default.
     * Any field a case does not assign keeps 0: no case with series 3 sets timerCapacity,
     * stateCapacity or indexRegisterCapacity.
     */
    public int programSteps = 0;
    /**
     * Only the 0xE000 to 0xE010 cases set this, and each sets it to the same value as
     * programSteps: 16384 for 0xE006 and 262144 for 0xE00E, for example.
     */
    public int stepCapacity = 0;
    public int bitDeviceSize = 0;
    public int wordDeviceSize = 0;
    public int timerCapacity = 0;
    public int counterCapacity = 0;
    public int auxiliaryRelayCapacity = 0;
    public int stateCapacity = 0;
    /**
     * 32 for every series 1 case, 15 for every series 2 case, 1, 4 or 8 for series 3, and 0 for
     * 0xFFFF and unknown codes.
     */
    public int highSpeedCounterCount = 0;
    /**
     * Only the 0x0000 to 0x0015 cases set this, each to the same value as highSpeedCounterCount
     * (1, 4 or 8). Every other series leaves it at 0.
     */
    public int pulseOutputCount = 0;
    public int dataRegisterCapacity = 0;
    public int indexRegisterCapacity = 0;
    public int pointerCapacity = 0;
    /**
     * Looked up after the switch using this.deviceCode, not the argument. It therefore follows
     * whatever model the switch chose; for an unknown code the lookup uses deviceCode 0.
     */
    public String deviceName;

    /**
     * isDeviceTypeCode says how to read the first argument. True means it is already a switch key
     * such as 0xE006. False means it is a device code such as 10101, which getDeviceTypeCode
     * converts first. Both calls reach the same case and give identical fields: new
     * DeviceSpec(0xE006, true) and new DeviceSpec(10101, false). An unknown code does not throw;
     * the constructor logs it and leaves the defaults.
     */
    public DeviceSpec(int deviceCode, boolean isDeviceTypeCode) {
        Log.d("DeviceSpec", "DeviceSpec");
        // On this branch the parameter named deviceCode actually holds a type code. It is stored
        // only in deviceTypeCode, and the deviceCode field is set later by the switch.
        if (isDeviceTypeCode) {
            Log.d("DeviceSpec", "isDeviceTypeCode");
            this.deviceTypeCode = deviceCode;
        } else {
            Log.d("DeviceSpec", "!isDeviceTypeCode");
            // getDeviceTypeCode returns -1 for a device code it does not know, so an unknown
            // device code reaches the default branch.
            this.deviceTypeCode = DeviceSpec.getDeviceTypeCode(deviceCode);
        }
        // Each case assigns its own fields and ends in break; without a break, control would fall
        // into the next case and overwrite values with that model's. By type code: 0x0000 to
        // 0x0015 set series 3, 0x60C3 to 0x60C5 and 0xE000 to 0xE010 set 1, 0x3000 to 0x3015 set
        // 2, and 0xFFFF sets 4.
        switch (deviceTypeCode) {
            // Worked path: getDeviceTypeCode(30101) returns 0, which lands here and sets
            // deviceCode back to 30101. The cases 0x0000, 0x0001 and 0x0003 assign identical
            // capacities and differ only in deviceCode (30101, 30102, 30103).
            case 0x0000:
                Log.d("DeviceSpec", "0x0000");
                modelCode = 301;
                this.deviceCode = 30101;
                memorySize = 7584;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 2000;
                counterCapacity = 128;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 1;
                pulseOutputCount = 1;
                dataRegisterCapacity = 1536;
                pointerCapacity = 128;
                series = 3;
                break;
            case 0x0001:
                Log.d("DeviceSpec", "0x0001");
                modelCode = 301;
                this.deviceCode = 30102;
                memorySize = 7584;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 2000;
                counterCapacity = 128;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 1;
                pulseOutputCount = 1;
                dataRegisterCapacity = 1536;
                pointerCapacity = 128;
                series = 3;
                break;
            // Same capacities as 0x0000 but modelCode 304, so modelCode groups do not line up with
            // capacity groups. The cases 0x0006 to 0x0009 also use 304, with larger memory sizes.
            case 0x0002:
                Log.d("DeviceSpec", "0x0002");
                modelCode = 304;
                this.deviceCode = 30401;
                memorySize = 7584;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 2000;
                counterCapacity = 128;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 1;
                pulseOutputCount = 1;
                dataRegisterCapacity = 1536;
                pointerCapacity = 128;
                series = 3;
                break;
            case 0x0003:
                Log.d("DeviceSpec", "0x0003");
                modelCode = 301;
                this.deviceCode = 30103;
                memorySize = 7584;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 2000;
                counterCapacity = 128;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 1;
                pulseOutputCount = 1;
                dataRegisterCapacity = 1536;
                pointerCapacity = 128;
                series = 3;
                break;
            // First case of the larger profile in this series: memorySize 31744, programSteps
            // 10000, and 8 high-speed counters and pulse outputs. The cases 0x0009 to 0x000D,
            // 0x000F, 0x0013 and 0x0014 repeat these numbers with other model and device codes.
            case 0x0004:
                Log.d("DeviceSpec", "0x0004");
                modelCode = 303;
                this.deviceCode = 30301;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // 0x0006, 0x0007 and 0x0008 share memorySize 15840, programSteps 5000 and 4 counters
            // under modelCode 304. They are reached from device codes 30402, 30403 and 30404.
            case 0x0006:
                Log.d("DeviceSpec", "0x0006");
                modelCode = 304;
                this.deviceCode = 30402;
                memorySize = 15840;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 5000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 4;
                pulseOutputCount = 4;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x0007:
                Log.d("DeviceSpec", "0x0007");
                modelCode = 304;
                this.deviceCode = 30403;
                memorySize = 15840;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 5000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 4;
                pulseOutputCount = 4;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x0008:
                Log.d("DeviceSpec", "0x0008");
                modelCode = 304;
                this.deviceCode = 30404;
                memorySize = 15840;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 5000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 4;
                pulseOutputCount = 4;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // Keeps modelCode 304 but takes the 31744 and 10000 profile, unlike 0x0006 to 0x0008.
            // Memory size therefore cannot be inferred from modelCode.
            case 0x0009:
                Log.d("DeviceSpec", "0x0009");
                modelCode = 304;
                this.deviceCode = 30405;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // Reached from device code 30303, for which getDeviceTypeCode returns 10. 0x000B is
            // reached from 30302, which returns 11, so the decimal results there must be read
            // against these hex labels.
            case 0x000A:
                Log.d("DeviceSpec", "0x000A");
                modelCode = 303;
                this.deviceCode = 30303;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x000B:
                Log.d("DeviceSpec", "0x000B");
                modelCode = 303;
                this.deviceCode = 30302;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // 0x000C and 0x000D come from device codes 30201 and 30202. They are the only cases
            // with modelCode 302, and they hold the same numbers as 0x0004.
            case 0x000C:
                Log.d("DeviceSpec", "0x000C");
                modelCode = 302;
                this.deviceCode = 30201;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x000D:
                Log.d("DeviceSpec", "0x000D");
                modelCode = 302;
                this.deviceCode = 30202;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // Pairs memorySize 15840 and programSteps 5000 with 256 bit and word devices and 8
            // counters. No other case in this series uses that mix.
            case 0x000E:
                Log.d("DeviceSpec", "0x000E");
                modelCode = 305;
                this.deviceCode = 30501;
                memorySize = 15840;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 5000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x000F:
                Log.d("DeviceSpec", "0x000F");
                modelCode = 305;
                this.deviceCode = 30503;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // 0x0010, 0x0011 and 0x0012 hold the largest numbers in this series: memorySize 60000
            // and programSteps 12000. All their other values match 0x0004.
            case 0x0010:
                Log.d("DeviceSpec", "0x0010");
                modelCode = 305;
                this.deviceCode = 30504;
                memorySize = 60000;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 12000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x0011:
                Log.d("DeviceSpec", "0x0011");
                modelCode = 303;
                this.deviceCode = 30305;
                memorySize = 60000;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 12000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x0012:
                Log.d("DeviceSpec", "0x0012");
                modelCode = 303;
                this.deviceCode = 30304;
                memorySize = 60000;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 12000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // 0x0013 and 0x0014 come from device codes 30502 and 30505 and repeat the 31744 and
            // 10000 profile under modelCode 305.
            case 0x0013:
                Log.d("DeviceSpec", "0x0013");
                modelCode = 305;
                this.deviceCode = 30502;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            case 0x0014:
                Log.d("DeviceSpec", "0x0014");
                modelCode = 305;
                this.deviceCode = 30505;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 10000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // The only case in this series that combines memorySize 31744 with programSteps 12000,
            // so neither value can be derived from the other. It is reached from device code
            // 30506.
            case 0x0015:
                Log.d("DeviceSpec", "0x0015");
                modelCode = 305;
                this.deviceCode = 30506;
                memorySize = 31744;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 12000;
                counterCapacity = 256;
                auxiliaryRelayCapacity = 256;
                highSpeedCounterCount = 8;
                pulseOutputCount = 8;
                dataRegisterCapacity = 4096;
                pointerCapacity = 1024;
                series = 3;
                break;
            // 0x60C3 to 0x60C5 assign neither memorySize nor stepCapacity, so both stay 0. They
            // are reached from device codes 10602, 10601 and 10603, so the type code order here
            // does not follow the device code order.
            case 0x60C3:
                Log.d("DeviceSpec", "0x60C3");
                modelCode = 110;
                this.deviceCode = 10602;
                bitDeviceSize = 512;
                wordDeviceSize = 512;
                programSteps = 65536;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0x60C4:
                Log.d("DeviceSpec", "0x60C4");
                modelCode = 110;
                this.deviceCode = 10601;
                bitDeviceSize = 512;
                wordDeviceSize = 512;
                programSteps = 65536;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0x60C5:
                Log.d("DeviceSpec", "0x60C5");
                modelCode = 110;
                this.deviceCode = 10603;
                bitDeviceSize = 512;
                wordDeviceSize = 512;
                programSteps = 65536;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // In 0xE000 to 0xE007 the cases come in pairs with the same numbers. As the type code
            // rises, memorySize falls (262144, 131072, 65536, 16384) and modelCode falls (104,
            // 103, 102, 101).
            case 0xE000:
                Log.d("DeviceSpec", "0xE000");
                modelCode = 104;
                // Worked path: getDeviceTypeCode(10401) returns 57344, which is 0xE000, so it
                // lands here and deviceCode returns to 10401.
                this.deviceCode = 10401;
                memorySize = 262144;
                bitDeviceSize = 512;
                wordDeviceSize = 512;
                programSteps = 65536;
                stepCapacity = 65536;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE001:
                Log.d("DeviceSpec", "0xE001");
                modelCode = 104;
                this.deviceCode = 10402;
                memorySize = 262144;
                bitDeviceSize = 512;
                wordDeviceSize = 512;
                programSteps = 65536;
                stepCapacity = 65536;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE002:
                Log.d("DeviceSpec", "0xE002");
                modelCode = 103;
                this.deviceCode = 10301;
                memorySize = 131072;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 65536;
                stepCapacity = 65536;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE003:
                Log.d("DeviceSpec", "0xE003");
                modelCode = 103;
                this.deviceCode = 10302;
                memorySize = 131072;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 65536;
                stepCapacity = 65536;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // 0xE004 and 0xE005 halve the memory and steps of 0xE002 and 0xE003 to 65536 and
            // 32768, with 128 bit and word devices.
            case 0xE004:
                Log.d("DeviceSpec", "0xE004");
                modelCode = 102;
                this.deviceCode = 10201;
                memorySize = 65536;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 32768;
                stepCapacity = 32768;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE005:
                Log.d("DeviceSpec", "0xE005");
                modelCode = 102;
                this.deviceCode = 10202;
                memorySize = 65536;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 32768;
                stepCapacity = 32768;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // In 0xE006 and 0xE007, memorySize, programSteps and stepCapacity are all 16384, the
            // lowest values among the 0xE0xx cases, with 64 bit and word devices.
            case 0xE006:
                Log.d("DeviceSpec", "0xE006");
                modelCode = 101;
                this.deviceCode = 10101;
                memorySize = 16384;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 16384;
                stepCapacity = 16384;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE007:
                Log.d("DeviceSpec", "0xE007");
                modelCode = 101;
                this.deviceCode = 10102;
                memorySize = 16384;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 16384;
                stepCapacity = 16384;
                timerCapacity = 2048;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 2048;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // From 0xE008 on, memorySize is never assigned and stays 0. timerCapacity and
            // indexRegisterCapacity rise to 4096, from the 2048 used by 0xE000 to 0xE007.
            case 0xE008:
                Log.d("DeviceSpec", "0xE008");
                modelCode = 105;
                this.deviceCode = 10501;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 24576;
                stepCapacity = 24576;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // These type codes are not paired in numeric order. 0xE008 and 0xE00A share modelCode
            // 105, 0xE009 and 0xE00B share 106, 0xE00C and 0xE00F share 107, 0xE00D and 0xE010
            // share 108, and 0xE00E stands alone with 109.
            case 0xE009:
                Log.d("DeviceSpec", "0xE009");
                modelCode = 106;
                this.deviceCode = 10511;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 49152;
                stepCapacity = 49152;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // Reached from device code 10502, for which getDeviceTypeCode returns 57354, that is
            // 0xE00A. Only the case label decides which branch runs.
            case 0xE00A:
                Log.d("DeviceSpec", "0xE007");
                modelCode = 105;
                this.deviceCode = 10502;
                bitDeviceSize = 128;
                wordDeviceSize = 128;
                programSteps = 24576;
                stepCapacity = 24576;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE00B:
                Log.d("DeviceSpec", "0xE00B");
                modelCode = 106;
                this.deviceCode = 10512;
                bitDeviceSize = 256;
                wordDeviceSize = 256;
                programSteps = 49152;
                stepCapacity = 49152;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // Shares its whole profile (programSteps 98304, 512 bit and word devices) with 0xE00F,
            // which is reached from device code 10521.
            case 0xE00C:
                Log.d("DeviceSpec", "0xE00C");
                modelCode = 107;
                this.deviceCode = 10522;
                bitDeviceSize = 512;
                wordDeviceSize = 512;
                programSteps = 98304;
                stepCapacity = 98304;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE00D:
                Log.d("DeviceSpec", "0xE00D");
                modelCode = 108;
                this.deviceCode = 10532;
                bitDeviceSize = 1024;
                wordDeviceSize = 1024;
                programSteps = 131072;
                stepCapacity = 131072;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // Holds the largest numbers in the whole table: programSteps and stepCapacity of
            // 262144, and 4096 bit and word devices. It is reached from device code 10560.
            case 0xE00E:
                Log.d("DeviceSpec", "0xE00E");
                modelCode = 109;
                this.deviceCode = 10560;
                bitDeviceSize = 4096;
                wordDeviceSize = 4096;
                programSteps = 262144;
                stepCapacity = 262144;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            case 0xE00F:
                Log.d("DeviceSpec", "0xE00F");
                modelCode = 107;
                this.deviceCode = 10521;
                bitDeviceSize = 512;
                wordDeviceSize = 512;
                programSteps = 98304;
                stepCapacity = 98304;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // The upper end of the 0xE000 range that getDeviceSeries counts as series 1. A new
            // 0xE0xx case above 0xE010 needs that range widened too.
            case 0xE010:
                Log.d("DeviceSpec", "0xE010");
                modelCode = 108;
                this.deviceCode = 10531;
                bitDeviceSize = 1024;
                wordDeviceSize = 1024;
                programSteps = 131072;
                stepCapacity = 131072;
                timerCapacity = 4096;
                counterCapacity = 2048;
                auxiliaryRelayCapacity = 2048;
                stateCapacity = 64;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 32;
                series = 1;
                break;
            // 0x3000 to 0x3005 share modelCode 201 and memorySize 131040. Here the log messages
            // hold model strings rather than the hex label, but only the case value selects the
            // branch.
            case 0x3000:
                Log.d("DeviceSpec", "AS332_T");
                modelCode = 201;
                this.deviceCode = 23321;
                memorySize = 131040;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            case 0x3001:
                Log.d("DeviceSpec", "AS332_P");
                modelCode = 201;
                this.deviceCode = 23322;
                memorySize = 131040;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            // Reached from device code 23244, while its neighbours come from 23321, 23322 and
            // 23201. No arithmetic links device code to type code, so the two switches must be
            // kept in step by hand.
            case 0x3002:
                Log.d("DeviceSpec", "AS324_MT");
                modelCode = 201;
                this.deviceCode = 23244;
                memorySize = 131040;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            case 0x3003:
                Log.d("DeviceSpec", "AS320_T");
                modelCode = 201;
                this.deviceCode = 23201;
                memorySize = 131040;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            case 0x3004:
                Log.d("DeviceSpec", "AS320_P");
                modelCode = 201;
                this.deviceCode = 23202;
                memorySize = 131040;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            // The last case of the first block. The type codes 0x3006 to 0x300F have no case here
            // and reach default.
            case 0x3005:
                Log.d("DeviceSpec", "AS300_N");
                modelCode = 201;
                this.deviceCode = 23005;
                memorySize = 131040;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            // 0x3010 to 0x3015 use modelCode 202 and a smaller memorySize, 65504 against 131040.
            // Every other field matches 0x3000 to 0x3005.
            case 0x3010:
                Log.d("DeviceSpec", "AS228_T");
                modelCode = 202;
                this.deviceCode = 22281;
                memorySize = 65504;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            case 0x3011:
                Log.d("DeviceSpec", "AS228_P");
                modelCode = 202;
                this.deviceCode = 22282;
                memorySize = 65504;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            case 0x3012:
                Log.d("DeviceSpec", "AS228_R");
                modelCode = 202;
                this.deviceCode = 22283;
                memorySize = 65504;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            case 0x3013:
                Log.d("DeviceSpec", "AS218_TX");
                modelCode = 202;
                this.deviceCode = 22181;
                memorySize = 65504;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            case 0x3014:
                Log.d("DeviceSpec", "AS218_PX");
                modelCode = 202;
                this.deviceCode = 22182;
                memorySize = 65504;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            // The upper bound of the series 2 range in getDeviceSeries. A type code such as 0x3016
            // would need a new case here and a wider range there.
            case 0x3015:
                Log.d("DeviceSpec", "AS218_RX");
                modelCode = 202;
                this.deviceCode = 22183;
                memorySize = 65504;
                bitDeviceSize = 64;
                wordDeviceSize = 64;
                programSteps = 30000;
                timerCapacity = 2048;
                counterCapacity = 512;
                auxiliaryRelayCapacity = 512;
                stateCapacity = 256;
                dataRegisterCapacity = 8192;
                indexRegisterCapacity = 4096;
                pointerCapacity = 2048;
                highSpeedCounterCount = 15;
                series = 2;
                break;
            // Sets only modelCode, deviceCode and series, so every capacity field of this spec
            // stays 0. It is reached from device code 40101, which getDeviceTypeCode turns into
            // 65535.
            case 0xFFFF:
                Log.d("DeviceSpec", "0xFFFF");
                modelCode = 401;
                this.deviceCode = 40101;
                series = 4;
                break;
            // Reached by the -1 that getDeviceTypeCode returns and by any type code with no case.
            // It only logs an error, so deviceCode, series and all capacities stay 0, and series 0
            // marks an unrecognized code.
            default:
                Log.e("Delta", "Unknown Device Type");
        }
        // Runs after the switch on every path, default included, so the name always follows
        // this.deviceCode. A case that left deviceCode unset would look up 0.
        this.deviceName = DeviceModelMaps.modelNameByCode.get(this.deviceCode);
    }

    /**
     * Tests numeric ranges instead of listing codes. For each type code the constructor handles,
     * it returns the same number the constructor writes to series: 0x3012 gives 2 and 0xE00E gives
     * 1, for example. A negative input such as the -1 from getDeviceTypeCode fails every test and
     * gets 0.
     */
    public static int getDeviceSeries (int deviceTypeCode) {
        Log.d("DeviceSpec", "getDeviceSeries");

        // None of the ranges overlap, so the order of these tests does not change the result.
        if (deviceTypeCode >= 0x3000 && deviceTypeCode <= 0x3015) {
            return 2;   //  AS Series
        } else if (deviceTypeCode >= 0x0000 && deviceTypeCode <= 0x0015) {
            return 3;   //  DVP Series
        } else if ((deviceTypeCode >= 0xE000 && deviceTypeCode <= 0xE010)
                || (deviceTypeCode >= 0x60C3 && deviceTypeCode <= 0x60C5)) {
            // Both the 0xE000 to 0xE010 range and the 0x60C3 to 0x60C5 range give 1, matching the
            // series the constructor assigns to those cases.
            return 1;   //  AH Series
        } else if (deviceTypeCode == 0xFFFF) {
            return 4;   //  ModBus Series
        } else {
            // The rejected code is logged in decimal, so 0x3020 appears as 12320.
            Log.e("DeviceSpec", "deviceTypeCode: " + deviceTypeCode + " unrecognized");
            return 0;
        }
    }

    /**
     * Inverts the constructor's switch. Each decimal result equals a hex case label there: 57350
     * is 0xE006 and 12304 is 0x3010, for example. The constructor then sets deviceCode back to the
     * argument, so for each code c listed here, new DeviceSpec(c, false).deviceCode equals c.
     * Apart from logging it reads and writes no state.
     */
    public static int getDeviceTypeCode (int deviceCode) {
        Log.d("DeviceSpec", "getDeviceTypeCode");

        // Stays -1 for an unknown device code, which no type code equals.
        int deviceTypeCode = -1;

        // Results are written in decimal while the constructor uses hex. In this first block they
        // run from 0 to 21 and match 0x0000 to 0x0015, with no result of 5, just as the
        // constructor has no case 0x0005.
        switch (deviceCode) {
            /*
            DVPCPU
             */
            case 30101:
                Log.d("DeviceSpec", "DVP_ES");
                deviceTypeCode = 0;
                break;
            case 30102:
                Log.d("DeviceSpec", "DVP_EX");
                deviceTypeCode = 1;
                break;
            case 30103:
                Log.d("DeviceSpec", "DVP_EC");
                deviceTypeCode = 3;
                break;
            // 30201 and 30202 map to 12 and 13, that is 0x000C and 0x000D. Results do not follow
            // device code order, so match the two switches by value, never by position.
            case 30201:
                Log.d("DeviceSpec", "DVP_ES2");
                deviceTypeCode = 12;
                break;
            case 30202:
                Log.d("DeviceSpec", "DVP_EX2");
                deviceTypeCode = 13;
                break;
            case 30301:
                Log.d("DeviceSpec", "DVP_EH");
                deviceTypeCode = 4;
                break;
            // 30302 maps to 11 (0x000B) and 30303 to 10 (0x000A), so the order is reversed against
            // the device codes.
            case 30302:
                Log.d("DeviceSpec", "DVP_EH2");
                deviceTypeCode = 11;
                break;
            case 30303:
                Log.d("DeviceSpec", "DVP_EH2_L");
                deviceTypeCode = 10;
                break;
            // Worked path: 30304 gives 18, that is 0x0012. The constructor then sets modelCode
            // 303, memorySize 60000, programSteps 12000 and deviceCode 30304.
            case 30304:
                Log.d("DeviceSpec", "DVP_EH3");
                deviceTypeCode = 18;
                break;
            case 30305:
                Log.d("DeviceSpec", "DVP_EH3_L");
                deviceTypeCode = 17;
                break;
            case 30401:
                Log.d("DeviceSpec", "DVP_SS");
                deviceTypeCode = 2;
                break;
            case 30402:
                Log.d("DeviceSpec", "DVP_SA");
                deviceTypeCode = 6;
                break;
            case 30403:
                Log.d("DeviceSpec", "DVP_SC");
                deviceTypeCode = 7;
                break;
            case 30404:
                Log.d("DeviceSpec", "DVP_SX");
                deviceTypeCode = 8;
                break;
            case 30405:
                Log.d("DeviceSpec", "DVP_SV");
                deviceTypeCode = 9;
                break;
            // 30501 gives 14, that is 0x000E, the case with 15840 memory and 256 bit and word
            // devices.
            case 30501:
                Log.d("DeviceSpec", "DVP_SS2");
                deviceTypeCode = 14;
                break;
            case 30502:
                Log.d("DeviceSpec", "DVP_SA2");
                deviceTypeCode = 19;
                break;
            case 30503:
                Log.d("DeviceSpec", "DVP_SX2");
                deviceTypeCode = 15;
                break;
            case 30504:
                Log.d("DeviceSpec", "DVP_SV2");
                deviceTypeCode = 16;
                break;
            case 30505:
                Log.d("DeviceSpec", "DVP_MC");
                deviceTypeCode = 20;
                break;
            // 21 is 0x0015, the highest result in this block and the upper bound getDeviceSeries
            // uses for series 3.
            case 30506:
                Log.d("DeviceSpec", "DVP_SE");
                deviceTypeCode = 21;
                break;
            /*
            AHCPU
             */
            case 10101:
                // 57350 is 0xE006, so this device code lands on the 16384 memory case. Codes in
                // this block that end in 01 map to even type codes from 0xE000 to 0xE006, and
                // those ending in 02 map to the odd type code above each.
                Log.d("DeviceSpec", "AHCPU500_RS2");
                deviceTypeCode = 57350;
                break;
            case 10102:
                Log.d("DeviceSpec", "AHCPU500_EN");
                deviceTypeCode = 57351;
                break;
            case 10201:
                Log.d("DeviceSpec", "AHCPU510_RS2");
                deviceTypeCode = 57348;
                break;
            case 10202:
                Log.d("DeviceSpec", "AHCPU510_EN");
                deviceTypeCode = 57349;
                break;
            case 10301:
                Log.d("DeviceSpec", "AHCPU520_RS2");
                deviceTypeCode = 57346;
                break;
            case 10302:
                Log.d("DeviceSpec", "AHCPU520_EN");
                deviceTypeCode = 57347;
                break;
            case 10401:
                Log.d("DeviceSpec", "AHCPU530_RS2");
                deviceTypeCode = 57344;
                break;
            case 10402:
                Log.d("DeviceSpec", "AHCPU530_EN");
                deviceTypeCode = 57345;
                break;
            case 10501:
                Log.d("DeviceSpec", "AHCPU501_RS2");
                // 10501 gives 0xE008 and 10502 gives 0xE00A, while 10511 and 10512 give 0xE009 and
                // 0xE00B. This matches the way modelCodes 105 and 106 interleave in the
                // constructor.
                deviceTypeCode = 57352;
                break;
            case 10502:
                Log.d("DeviceSpec", "AHCPU501_EN");
                deviceTypeCode = 57354;
                break;
            case 10511:
                Log.d("DeviceSpec", "AHCPU511_RS2");
                deviceTypeCode = 57353;
                break;
            case 10512:
                Log.d("DeviceSpec", "AHCPU511_EN");
                deviceTypeCode = 57355;
                break;
            case 10521:
                Log.d("DeviceSpec", "AHCPU521_RS2");
                // 10521 gives 57359, that is 0xE00F, but 10522 gives 57356, that is 0xE00C.
                // Likewise 10531 gives 0xE010 and 10532 gives 0xE00D.
                deviceTypeCode = 57359;
                break;
            case 10522:
                Log.d("DeviceSpec", "AHCPU521_EN");
                deviceTypeCode = 57356;
                break;
            case 10531:
                Log.d("DeviceSpec", "AHCPU531_RS2");
                deviceTypeCode = 57360;
                break;
            case 10532:
                Log.d("DeviceSpec", "AHCPU531_EN");
                deviceTypeCode = 57357;
                break;
            case 10560:
                // 57358 is 0xE00E, the case with the largest programSteps in the table.
                Log.d("DeviceSpec", "AHCPU560_EN2");
                deviceTypeCode = 57358;
                break;
            case 10601:
                Log.d("DeviceSpec", "AH08EMC");
                // 10601, 10602 and 10603 give 24772, 24771 and 24773, that is 0x60C4, 0x60C3 and
                // 0x60C5, so the middle device code has the lowest type code.
                deviceTypeCode = 24772;
                break;
            case 10602:
                Log.d("DeviceSpec", "AH10EMC");
                deviceTypeCode = 24771;
                break;
            case 10603:
                Log.d("DeviceSpec", "AH20EMC");
                deviceTypeCode = 24773;
                break;
            /*
            ASCPU
             */
            case 23321:
                // 12288 is 0x3000. This block runs from 12288 to 12293 (0x3000 to 0x3005) and then
                // jumps to 12304 (0x3010).
                Log.d("DeviceSpec", "AS332T");
                deviceTypeCode = 12288;
                break;
            case 23322:
                Log.d("DeviceSpec", "AS332P");
                deviceTypeCode = 12289;
                break;
            case 23244:
                Log.d("DeviceSpec", "AS324MT");
                deviceTypeCode = 12290;
                break;
            case 23201:
                Log.d("DeviceSpec", "AS320T");
                deviceTypeCode = 12291;
                break;
            case 23202:
                Log.d("DeviceSpec", "AS320P");
                deviceTypeCode = 12292;
                break;
            case 23005:
                Log.d("DeviceSpec", "AS300N");
                deviceTypeCode = 12293;
                break;
            case 22281:
                Log.d("DeviceSpec", "AS228T");
                // 12304 is 0x3010, the first case with modelCode 202 and memorySize 65504.
                deviceTypeCode = 12304;
                break;
            case 22282:
                Log.d("DeviceSpec", "AS228P");
                deviceTypeCode = 12305;
                break;
            case 22283:
                Log.d("DeviceSpec", "AS228R");
                deviceTypeCode = 12306;
                break;
            case 22181:
                Log.d("DeviceSpec", "AS218TX");
                deviceTypeCode = 12307;
                break;
            case 22182:
                Log.d("DeviceSpec", "AS218PX");
                deviceTypeCode = 12308;
                break;
            case 22183:
                Log.d("DeviceSpec", "AS218RX");
                // 12309 is 0x3015, the highest value in the range getDeviceSeries counts as series
                // 2.
                deviceTypeCode = 12309;
                break;
            /*
            Modbus
             */
            case 40101:
                Log.d("DeviceSpec", "MODBUS_DEVICE");
                // 65535 is 0xFFFF, the single value getDeviceSeries maps to series 4 and the
                // constructor fills with zero capacities.
                deviceTypeCode = 65535;
                break;
            // Only logs; the method returns -1, which the constructor treats as an unknown type.
            default :
                Log.w("Delta","Unknown Device Type Code");
        }
        // Returns either -1 or one of the 54 type codes the constructor has a case for; no other
        // value can come out of this switch.
        return deviceTypeCode;
    }
}
