/*
 * Fills caller-supplied string adapters with device choices and timeout labels, and checks typed
 * text for an IP address, port or unit id. The two device fill methods map a numeric selection
 * code onto one of the name arrays held by a single shared DeviceModels instance and append that
 * array's entries. The fill methods add to whatever the adapter already holds, so a caller wanting
 * a fresh list must clear it first. The validators return false on any parse failure instead of
 * throwing.
 */
package device.catalog;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.renbevik.smartviewer.R;

public class DeviceAdapters {
    /**
     * One DeviceModels instance shared by every call; its arrays are public and mutable, so
     * editing an entry changes what all later fills add.
     */
    public static DeviceModels models = new DeviceModels();

    /**
     * Only selectedValue 1 consults subSelection, choosing a whole family (0 everything, 1 AH, 2
     * AS, 3 ES); any other subSelection under 1, or any selectedValue not listed, adds nothing
     * because there is no default branch. Codes above 100 pick a single series, e.g. 303 adds the
     * five EH names.
     */
    public static void fillTypeAdapter(short subSelection, short selectedValue, ArrayAdapter<String> typeAdapter) {
        Log.d("b","getTypeAdapter");
        switch (selectedValue) {
            case 1:      //All parent types
                if (subSelection == 0) {          // Any
                    typeAdapter.addAll(models.allPortNames);
                } else if (subSelection == 1) {   // AH5 series
                    typeAdapter.addAll(models.ah5Ports);
                } else if (subSelection == 2) {   // AS series
                    typeAdapter.addAll(models.asPorts);
                } else if (subSelection == 3) {   // ES
                    typeAdapter.addAll(models.esGroupPorts);
                }
                break;
            case 101:  // AH500
                typeAdapter.addAll(models.ah500Ports);
                break;
            case 102:  // AH510
                typeAdapter.addAll(models.ah510Ports);
                break;
            case 103:  // AH520
                typeAdapter.addAll(models.ah520Ports);
                break;
            case 104:  // AH530
                typeAdapter.addAll(models.ah530Ports);
                break;
            case 105:  // AH501
                typeAdapter.addAll(models.ah501Ports);
                break;
            case 106:  // AH511
                typeAdapter.addAll(models.ah511Ports);
                break;
            case 107:  // AH521
                typeAdapter.addAll(models.ah521Ports);
                break;
            case 108:  // AH531
                typeAdapter.addAll(models.ah531Ports);
                break;
            case 109:  // AH560
                typeAdapter.addAll(models.ah560Ports);
                break;
            case 110:   //AH-EMC
                typeAdapter.addAll(models.ahEmcPorts);
                break;
            case 201:   // AS300
                typeAdapter.addAll(models.as3Ports);
                break;
            case 301:   // ES
                typeAdapter.addAll(models.esOnlyPorts);
                break;
            case 302:   // ES2
                typeAdapter.addAll(models.es2Ports);
                break;
            case 303:   // EH
                typeAdapter.addAll(models.ehPorts);
                break;
            case 304:   // Slim Series 1
                typeAdapter.addAll(models.ssPorts);
                break;
            case 305:   // Slim Series 2
                typeAdapter.addAll(models.ss2Ports);
                break;
            case 202:   // AS200
                typeAdapter.addAll(models.as218Ports);
                break;
            case 401:   // Modbus device
                typeAdapter.addAll(models.modbusModels);
                break;
        }
    }

    /**
     * Values 0 to 3 add the matching model list, e.g. 2 adds Any, AS200 series and AS300 series;
     * value 4 adds one literal entry equal to the only item of modbusModels; anything else logs an
     * error and leaves the adapter unchanged.
     */
    public static void fillSubSerialAdapter(short selectedValue, ArrayAdapter<String> subTypeAdapter) {
        Log.d("b","prepareSubSerialAdapter");
        switch (selectedValue) {
            case 0:     // ANY
                subTypeAdapter.addAll(models.allModelNames);
                break;
            case 1:     // AH500
                subTypeAdapter.addAll(models.ah5Models);
                break;
            case 2:     // AS200
                subTypeAdapter.addAll(models.asModels);
                break;
            case 3:     // ES
                subTypeAdapter.addAll(models.esModels);
                break;
            case 4:     // Modbus device
                subTypeAdapter.add("Modbus Device");
                break;
            default:
                Log.e("b","Unknown monitorSetting.deviceType.serial");
        }
    }

    public static boolean isValidIpAddress(String stringToCheck){
        try {
            // Digits and dots only, since parseInt below would also take a sign.
            if (!stringToCheck.matches("[0-9.]*"))
                return false;
            String tmp = stringToCheck.substring(0, stringToCheck.indexOf('.'));
            if (tmp.length() > 3)
                return false;
            else if (Integer.parseInt(tmp) > 255)
                return false;
            stringToCheck = stringToCheck.substring(stringToCheck.indexOf('.') + 1);
            tmp = stringToCheck.substring(0, stringToCheck.indexOf('.'));
            if (tmp.length() > 3)
                return false;
            else if (Integer.parseInt(tmp) > 255)
                return false;
            stringToCheck = stringToCheck.substring(stringToCheck.indexOf('.') + 1);
            tmp = stringToCheck.substring(0, stringToCheck.indexOf('.'));
            if (tmp.length() > 3)
                return false;
            else if (Integer.parseInt(tmp) > 255)
                return false;
            stringToCheck = stringToCheck.substring(stringToCheck.indexOf('.') + 1);
            // The final part is whatever remains after three cuts; unlike the earlier parts, a
            // value of 0 is rejected here.
            if (stringToCheck.length() > 3)
                return false;
            else if (Integer.parseInt(stringToCheck) > 255 || Integer.parseInt(stringToCheck) == 0)
                return false;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts 0 to 65535 inclusive; anything parseInt cannot read, including empty text and values
     * beyond int range, returns false through the catch.
     */
    public static boolean isValidPort(String stringToCheck){
        try {
            if (Integer.parseInt(stringToCheck) > 65535 || Integer.parseInt(stringToCheck) < 0)
                return false;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Same scheme as isValidPort with the range 0 to 255.
     */
    public static boolean isValidUnitId(String stringToCheck){
        try {
            if (Integer.parseInt(stringToCheck) > 255 || Integer.parseInt(stringToCheck) < 0)
                return false;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends twelve labels from half a second to thirty seconds, each suffixed with the localized
     * sec string; adapter positions follow this order, so inserting a value shifts every later
     * position.
     */
    public static void fillTimeoutOptions(Context context, ArrayAdapter<String> timeoutAdapter) {
        String sec = context.getResources().getString(R.string.sec);
        timeoutAdapter.add("0.5 " + sec);
        timeoutAdapter.add("1 " + sec);
        timeoutAdapter.add("1.5 " + sec);
        timeoutAdapter.add("2 " + sec);
        timeoutAdapter.add("2.5 " + sec);
        timeoutAdapter.add("3 " + sec);
        timeoutAdapter.add("5 " + sec);
        timeoutAdapter.add("10 " + sec);
        timeoutAdapter.add("15 " + sec);
        timeoutAdapter.add("20 " + sec);
        timeoutAdapter.add("25 " + sec);
        timeoutAdapter.add("30 " + sec);
    }
}
