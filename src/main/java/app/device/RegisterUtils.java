/*
 * Helpers over RegisterValue lists and single registers. They filter by realDataType, check that a
 * register's address and type fit its device series, and find an enabled register by id in
 * ConnectionManager. They also format a value for display with string resources and map a display
 * type to a data format for each series. Each helper stands alone with no shared state; where a
 * series is needed, it comes from a DeviceSpec built from the device code.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.command.ConnectionManager;
import app.model.RegisterValue;
import common.util.TextUtil;

import com.renbevik.smartviewer.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RegisterUtils {

    private static final String TAG = "m";

    /**
     * @param rv
     * @return registers with real data type 0
     */
    public static ArrayList<RegisterValue> filterCoils(ArrayList<RegisterValue> rv) {
        // Each filter keeps input order and returns a new list. Any realDataType other than 0, 2,
        // 3 or 12 is picked up by none of the three.
        ArrayList<RegisterValue> pRegList_Filter = new ArrayList<>();
        for (RegisterValue pRegValue : rv) {
            if (pRegValue.realDataType == 0)
                pRegList_Filter.add(pRegValue);
        }
        return pRegList_Filter;
    }

    /**
     * @param rv
     * @return registers with real data type 3 or 12
     */
    public static ArrayList<RegisterValue> filterDoubleWords(ArrayList<RegisterValue> rv) {
        ArrayList<RegisterValue> pRegList_Filter = new ArrayList<>();
        for (RegisterValue pRegValue : rv) {
            // Type 12 is grouped with 3 here, so both are treated as double words.
            if (pRegValue.realDataType == 3 || pRegValue.realDataType == 12)
                pRegList_Filter.add(pRegValue);
        }
        return pRegList_Filter;
    }

    /**
     * @param rv
     * @return registers with real data type 2
     */
    public static ArrayList<RegisterValue> filterWords(ArrayList<RegisterValue> rv) {
        ArrayList<RegisterValue> pRegList_Filter = new ArrayList<>();
        for (RegisterValue pRegValue : rv) {
            if (pRegValue.realDataType == 2)
                pRegList_Filter.add(pRegValue);
        }
        return pRegList_Filter;
    }

    /**
     * @param sr     register value
     * @param deviceCode device code
     * @return boolean
     */
    public static final boolean isValidAddress(RegisterValue sr, int deviceCode) {
        short series = new DeviceSpec(deviceCode, false).series;

        // 40101
        if (deviceCode == 40101) {
            // For device code 40101 a register is valid only when its mode is non-zero; for every
            // other code a non-zero mode makes it invalid.
            if (sr.mode != 0) {
                return true;
            }

            return false;
        }

        if (sr.mode != 0)
        {
            Log.d(TAG, "sr.modbusRegType != Constants.ModbusRegType.NULL");
            return false;
        }
        try {
            Log.d(TAG, "try");
            // The result is discarded because the call serves only as a check: any exception it
            // throws makes the address invalid through the catch below.
            AddressConverter.devToMachineAddr(series, sr.displayType, sr.registerAddress, sr.subIndex, sr.format);
            if (series == 3) {
                // registerType holds sr.displayType and dataClass holds sr.format.
                short registerType = sr.displayType;
                short dataClass = sr.format;
                // For series 3, format 1 accepts displayType 2, 9, 10, 12 or 13, and format 0
                // accepts 1, 4, 5, 8, 9 or 10. Any other pair reaches the final return false.
                if (dataClass == 1) {
                    if ((registerType == 9) || (registerType == 10)
                            || (registerType == 2) || (registerType == 12)
                            || (registerType == 13))
                        return true;
                }
                else if (dataClass == 0) {
                    if ((registerType == 8)
                            || (registerType == 4) || (registerType == 5)
                            || (registerType == 1)
                            || (registerType == 9) || (registerType == 10))
                        return true;
                }
                else
                    Log.e(TAG, "isRight_DVP_RegisterType_DataClass::unknown dataClass");
            } else
                return true;
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Find the registration position according to the id
     *
     * @param id: reg_id
     * @return pos
     */
    public static final int findRegisterIndex(final int id) {
        // Returns the first index whose id matches and whose dataTags entry is enabled. A disabled
        // match is skipped and the scan continues, so -1 means there is no enabled match. The
        // count is read again from ConnectionManager on every pass.
        int idx = -1;
        for (int regIdx = 0; regIdx < ConnectionManager.getInstance().getRegisterCount(); regIdx++) {
            if (ConnectionManager.getInstance().getId(regIdx) == id) {
                if(ConnectionManager.getInstance().dataTags.get(regIdx).enabled) {
                    idx = regIdx;
                    break;
                }
            }
        }

        return idx;
    }

    /**
     * fun:
     *
     * @param dataVal
     * @param dataType
     * @param dataFormat
     * @return
     */
    @SuppressLint("DefaultLocale")
    public static final String formatValue(final Context context, double dataVal, short dataType, short dataFormat) {
        String formatValue;
        NumberFormat nFormat;
        Resources resources = context.getResources();

        // This default text is returned for any dataType other than 0 or 1.
        formatValue = resources.getString(R.string.current_value);

        if (dataType == 0) {
            // The comparison is exact, so only 1.0 reads as true; 0.5 and 2.0 both show the false
            // string.
            if (dataVal == 1.0D)
                formatValue = resources.getString(R.string.bool_true);
            else
                formatValue = resources.getString(R.string.bool_false);
        } else if (dataType == 1) {
            if ((dataFormat == 2) || (dataFormat == 3)) {
                nFormat = NumberFormat.getInstance(Locale.US);
                // setParseIntegerOnly affects only parsing, so formatting still prints up to three
                // fraction digits: 12345.0 shows as "12,345" and 1234.5 as "1,234.5".
                nFormat.setParseIntegerOnly(true);
                nFormat.setGroupingUsed(true);
                formatValue = nFormat.format(dataVal);
            } else {
                // Other formats print Java's default double text, so 12.0 shows as "12.0".
                formatValue = String.valueOf(dataVal);
            }
        }
        return formatValue;
    }

    public static long[] toMachineAddrs(ArrayList<RegisterValue> registers)  {
        // Each slot gets the register's machine address, in list order.
        long[] enableIds = new long[registers.size()];
        for (int idx = 0; idx < registers.size(); idx++) {
            enableIds[idx] = registers.get(idx).machineAddr;
        }
        return enableIds;
    }

    /**
     * fun: set the data format
     * @param compId:      connected device id
     * @param displayType:
     * @param format:
     * @return DataFormat_Mapping
     */
    public static short getDataFormat(int compId, short displayType, short format) {
        short series = new DeviceSpec(compId, false).series;
        short ret = 0;

        // Series 1 returns directly: displayType 1 or 6 to 12 gives 1, displayType 2 to 5 gives 2
        // when format is 0 and 1 otherwise, and anything else gives 0.
        if (series == 1) {
            switch (displayType) {
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return 1;
                case 2:
                case 3:
                case 4:
                case 5:
                    return (format == 0) ? (short) 2 : (short) 1;
                default:
                    break;
            }

        } else if (series == 2) {
            // Series 2 matches series 1 except that displayType 3 has no case and gives 0.
            switch (displayType) {
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    ret = 1;
                    break;
                case 2:
                case 4:
                case 5:
                    ret = (format == 0) ? (short) 2 : (short) 1;
                    break;
                default:
                    break;
            }
        } else if (series == 3) {
            // For series 3 the format is ignored: displayType 1, 2, 8, 9, 10, 12 or 13 gives 1, 4
            // or 5 gives 3, and anything else gives 0.
            switch (displayType) { // type
                case 1:
                case 2:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                    ret = 1;
                    break;
                case 4:
                case 5:
                    ret = 3;
                    break;
                default:
                    ret = 0;
                    break;
            }
            return ret;
        } else if (series == 4) {
            // Every series 4 displayType maps to 4; an unknown series is logged and gives 0.
            ret = 4;
        } else {
            Log.e("m", TextUtil.messageBuilder("getDataFormat error:").append(String.valueOf(series)).toString());
        }
        return ret;
    }
}
