package app.util.firmware;

import android.util.Log;

public class FirmwareVersion {
    public static int model;
    public static int machineId;
    public static int revision;

    // Bits 13-15 of the version word
    public static int variantMask;
    public static int variant = -1;

    public static int memoryLimit;
    public static int major;
    public static int minor;

    public static char lastWord;
    public static char revisionByte;

    public static boolean hasSubRoutinePasswordSupport() {
        Log.d("a", "hasSubRoutinePasswordSupport");

        if ((machineId == 8 || machineId == 3) && compareVersions(major, minor, GREATER_THAN_OR_EQUAL, 1, 12288))
            return true;

        if (machineId != 15 && machineId != 16 && machineId != 1005 && machineId != 17 && machineId != 18 &&
                machineId != 19 && machineId != 24 && machineId != 22 && machineId != 20 && machineId != 21 &&
                machineId != 23 && machineId != 1004)
        {
            return false;
        }

        return true;
    }

    public static boolean hasUnlockTimeSupport() {
        Log.d("a", "hasUnlockTimeSupport");
        if (((machineId == 12 || machineId == 14) && compareVersions(major, minor, GREATER_THAN_OR_EQUAL, 1, 28672)) ||
                (machineId == 5 && compareVersions(major, minor, GREATER_THAN_OR_EQUAL, 1, 20480)) ||
                (machineId == 2 && compareVersions(major, minor, GREATER_THAN_OR_EQUAL, 1, 28672)) ||
                ((machineId == 8 || machineId == 3) && compareVersions(major, minor, GREATER_THAN_OR_EQUAL, 1, 4096)) ||
                (machineId == 15 || machineId == 16 || machineId == 1005 || machineId == 17 || machineId == 18 ||
                        machineId == 23 || machineId == 19 || machineId == 22 || machineId == 20 || machineId == 21 ||
                        machineId == 1004))
        {
            return true;
        }
        return false;
    }

    public static boolean hasPlcIdSupport() {
        Log.d("a", "hasPlcIdSupport");

        if ((machineId == 8 || machineId == 3) && compareVersions(major, minor, GREATER_THAN_OR_EQUAL, 1, 12288))
            return true;

        if (machineId != 15 && machineId != 16 && machineId != 1005 && machineId != 17 && machineId != 18 &&
                machineId != 19 && machineId != 23 && machineId != 22 && machineId != 20 && machineId != 21 && machineId != 24 && machineId != 1004) {
            return false;
        }
        else {
            return true;
        }
    }

    public static boolean compareVersions(int major1, int minor1, int oper, int major2, int minor2) {
        Log.d("a", "compareVersions");

        switch (oper) {
            case FirmwareVersion.EQUALS:
                if(major1 == major2 && minor1 == minor2) {
                    return true;
                }
                return false;
            case FirmwareVersion.GREATER_THAN:
                if(major1 > major2 || (major1 == major2 && minor1 > minor2)) {
                    return true;
                }
                return false;
            case FirmwareVersion.GREATER_THAN_OR_EQUAL:
                if(major1 > major2 || (major1 == major2 && minor1 >= minor2)) {
                    return true;
                }
                return false;
            case FirmwareVersion.LESS_THAN:
                if(major1 < major2 || (major1 == major2 && minor1 < minor2)) {
                    return true;
                }
                return false;
            case FirmwareVersion.LESS_THAN_OR_EQUAL:
                if(major1 < major2 || (major1 == major2 && minor1 <= minor2)) {
                    return true;
                }
                return false;
            case FirmwareVersion.NOT_EQUALS:
                if(major1 != major2 || minor1 != minor2) {
                    return true;
                }
                return false;
        }

        return false;
    }

    public static boolean setMachineSeriesInfo(int model) {
        Log.d("a", "getMachineSeriesInformation");
        boolean validModel = true;

        switch (model) {
            case 0:
                memoryLimit = 7584;
                break;
            case 1:
                memoryLimit = 15840;
                break;
            case 2:
            case 4:
                memoryLimit = 31744;
                break;
            case 5:
                memoryLimit = 15840;
                break;
            case 7:
                memoryLimit = 60000;
                break;
            case 10:
            case 14:
                memoryLimit = 31744;
                break;
            default:
                memoryLimit = -1;
                validModel = false;
                break;
        }

        return validModel;
    }

    public static void parseVersion(char[] data) {
        Log.d("a", "getVersion");

        // The version word is built from data[4] (high byte) and data[3] (low byte)
        lastWord = (char)((data[4] << 8) + data[3]);
        lastWord = (char)(lastWord & 0x0000ffff);

        FirmwareVersion.revision = lastWord & 0xff;
        revisionByte = (char)(lastWord & 0xff);

        major = (char)(lastWord >> 12);
        minor = (char)((lastWord >> 8 & 0xf) << 12);
        variantMask = (char)(lastWord & 57344);
        switch(variantMask) {
            case '\u8000':
                Log.d("a", "case 0x8000");
                variant = 1;
                break;
            case '\u6000':
                Log.d("a", "case 0x6000");        //0x6000
                variant = 2;
                break;
            case '\u4000':
                Log.d("a", "case 0x4000");        //0x4000
                variant = 0;
                break;
            default:
                Log.d("a", "case default");
                variant = -1;
        }

        switch(lastWord & '\u0f00') {
            case '\u0000':
                memoryLimit = 3616;
                break;
            case '\u0400':
                memoryLimit = 7580;
                break;
            case '\u0800':
                memoryLimit = 15840;
                break;
            case '\u0c00':
                memoryLimit = 31744;
                break;
            case '\u0d00':
                memoryLimit = 60000;
                break;
            case '\u0e00':
                memoryLimit = 120000;
                break;
            default:
                memoryLimit = 0;
                break;
        }
    }

    public static void parseEmbuVersion(char[] data) {
        Log.d("a", "getEmbuVersion");

        // Big-endian 16-bit words starting at data[3]:
        // major, minor, machine type, model and a trailing word
        lastWord = (char)(data[3] << 8);
        lastWord = (char)(lastWord + data[4]);

        FirmwareVersion.revision = lastWord;
        revisionByte = (char)lastWord;

        major = (char)lastWord;
        lastWord = (char)(data[5] << 8);
        lastWord = (char)(lastWord + data[6]);
        minor = (char)lastWord;
        lastWord = (char)(data[7] << 8);
        lastWord = (char)(lastWord + data[8]);
        char machineType = lastWord;
        lastWord = (char)(data[9] << 8);
        lastWord = (char)(lastWord + data[10]);
        model = (char)lastWord;
        lastWord = (char)(data[11] << 8);
        lastWord = (char)(lastWord + data[12]);

        if (machineType == 1) {
            switch (model) {
                case 0:
                case 1:
                case 2:
                case 3:
                    variant = 0;
                    memoryLimit = 7580;
                    break;
                case 4:
                    variant = 2;
                    memoryLimit = 31744;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    variant = 1;
                    memoryLimit = 15840;
                    break;
                case 9:
                case 10:
                case 11:
                    variant = 2;
                    memoryLimit = 31744;
                    break;
                case 12:
                case 13:
                case 15:
                case 19:
                    variant = 4;
                    memoryLimit = 31744;
                    break;
                case 14:
                    variant = 5;
                    memoryLimit = 15840;
                    break;
                case 16:
                case 17:
                case 18:
                    variant = 7;
                    memoryLimit = 60000;
                    break;
                case 21:
                    variant = 10;
                    memoryLimit = 31744;
                    break;
                case 23:
                    variant = 14;
                    memoryLimit = 31744;
                    break;
                default:
                    variant = -1;
                    memoryLimit = -1;
            }

            switch (model) {
                case 0:
                case 3:
                    machineId = 10;
                    return;
                case 1:
                    machineId = 4;
                    return;
                case 2:
                    machineId = 6;
                    return;
                case 4:
                    machineId = 2;
                    return;
                case 5:
                    machineId = 1;
                    return;
                case 6:
                    machineId = 12;
                    return;
                case 7:
                    machineId = 5;
                    return;
                case 8:
                    machineId = 14;
                    return;
                case 9:
                    machineId = 8;
                    return;
                case 10:
                    machineId = 15;
                    return;
                case 11:
                    machineId = 3;
                    return;
                case 12:
                    machineId = 16;
                    return;
                case 13:
                    machineId = 17;
                    return;
                case 14:
                    machineId = 18;
                    return;
                case 15:
                    machineId = 19;
                    return;
                case 16:
                    machineId = 20;
                    return;
                case 17:
                    machineId = 21;
                    return;
                case 18:
                    machineId = 22;
                    return;
                case 19:
                    machineId = 23;
                    return;
                case 20:
                default:
                    break;
                case 21:
                    machineId = 1004;
                    return;
                case 23:
                    machineId = 1005;
                    return;
            }

            machineId = -1;
        }
    }

    private static final int EQUALS = 0;
    private static final int GREATER_THAN = 1;
    private static final int GREATER_THAN_OR_EQUAL = 2;
    private static final int LESS_THAN = 3;
    private static final int LESS_THAN_OR_EQUAL = 4;
    private static final int NOT_EQUALS = 5;
}
