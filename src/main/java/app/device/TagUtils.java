/*
 * Each tag is stored as seven preference entries in the shared "DeltaSmartVIEWer.pref" file, with
 * keys built from "reg<index>_" plus a field name, and a separate "registerAmount" entry holds the
 * tag count. removeTagSetting deletes the seven keys for one index and decrements the count.
 * getTagSetting reads the same keys back into a RegisterValue, adding the device code from
 * ConnectionManager. Both methods check each key with contains before using it, so one missing
 * entry stops the work: removal returns false and reading returns null.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.command.ConnectionManager;
import app.model.RegisterValue;

/**
 *
 * Utility class for Tag related operations.
 *
 */
public class TagUtils {

    /**
     * Removes tag's settings from preference file
     *
     * @param context The application context.
     * @param index The tag index.
     *
     * @return boolean true if succeed, false if not
     */
    public static final boolean removeTagSetting(final Context context, int index) {
        Log.d("q", "Utilities.removeTagSetting "+"index: "+index);

        // Verify
        if (index < 0) {
            Log.e("q", "Utilities.removeTagSetting " + "Invalid index: "+index);
            return false;
        }

        // Setup search key for the register number
        String filterStr = "reg"+index+"_";
        // For index 3 the prefix is "reg3_", giving keys such as "reg3_dataClass" and
        // "reg3_label".
        Log.d("q", "Utilities.removeTagSetting " + "tagHeader: " + filterStr);

        // Get preference setting
        SharedPreferences preference = context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        // Removals are only queued on this editor and written by the commit at the end, so an
        // early return for a missing key leaves every stored key in place.
        SharedPreferences.Editor editor = preference.edit();

        // Verify and remove keys for the register
        String key = filterStr+"dataClass";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.removeTagSetting " + "NO " + key);
            return false;
        }
        editor.remove(key);

        key = filterStr+"registerType";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.removeTagSetting " + "NO" + key);
            return false;
        }
        editor.remove(key);

        key = filterStr+"modbusRegType";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.removeTagSetting " + "NO " + key);
            return false;
        }
        editor.remove(key);

        key = filterStr+"registerAddr1";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.removeTagSetting " + "NO " + key);
            return false;
        }
        editor.remove(key);

        key = filterStr+"registerAddr2";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.removeTagSetting " + "NO " + key);
            return false;
        }
        editor.remove(key);

        key = filterStr+"dataType";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.getTagSetting " + "NO " + key);
            return false;
        }
        editor.remove(key);

        key = filterStr+"label";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.getTagSetting " + "NO " + key);
            return false;
        }
        editor.remove(key);

        // Update number of registers
        key = "registerAmount";
        if (!preference.contains(key)) {
            Log.e("q", "Utilities.getTagSetting " + "NO " + key);
            return false;
        }
        // The default of 0 is never used, because the contains check above returns first when the
        // count is absent.
        int size = preference.getInt(key, 0);
        // The count drops by one, for example from 5 to 4, and is saved in the same commit as the
        // key removals.
        editor.putInt(key, --size);

        // commit writes synchronously and returns whether the write succeeded, which becomes this
        // method's result.
        return editor.commit();
    }

    /**
     * Reads the settings of a tag from the preference file.
     *
     * @param context The application context.
     * @param tagNumber The tag number.
     *
     * @return Tag's settings, or null if a setting is missing.
     */
    public static final RegisterValue getTagSetting(final Context context, final int tagNumber) {
        // Unlike removal, the number is not range-checked here: a negative number gives a prefix
        // such as "reg-1_" and is looked up like any other.
        Log.d("q", "Utilities.getTagSetting " + "regNumber: "+tagNumber);

        // Setup search key for the register number
        String filterStr = "reg"+tagNumber+"_";

        // Get preference settings
        SharedPreferences preference = context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);

        // Verify and read keys for the register
        String key = filterStr+"dataClass";
        if (!preference.contains(key)) {
            Log.w("q", "Utilities.getTagSetting NO "+key);
            return null;
        }
        // Each stored int is narrowed to short. The default passed to getInt is never used, since
        // contains was checked first.
        short dataClass =  (short)preference.getInt(key, 1);

        key = filterStr+"registerType";
        if (!preference.contains(key)) {
            Log.w("q", "Utilities.getTagSetting NO "+key);
            return null;
        }
        short registerType =  (short)preference.getInt(key, 2);

        key = filterStr+"modbusRegType";
        if (!preference.contains(key)) {
            Log.w("q", "Utilities.getTagSetting NO "+key);
            return null;
        }
        short modbusRegType =  (short)preference.getInt(key, 1);

        key = filterStr+"registerAddr1";
        if (!preference.contains(key)) {
            Log.w("q", "Utilities.getTagSetting NO "+key);
            return null;
        }
        int registerAddr1 = preference.getInt(key, 0);

        key = filterStr+"registerAddr2";
        if (!preference.contains(key)) {
            Log.w("q", "Utilities.getTagSetting NO "+key);
            return null;
        }
        // The cast to byte keeps only the low 8 bits of the stored int, so a stored 300 is read as
        // 44.
        byte registerAddr2 = (byte)preference.getInt(key, 0);

        key = filterStr+"dataType";
        if (!preference.contains(key)) {
            Log.w("q", "Utilities.getTagSetting NO "+key);
            return null;
        }
        short dataType = (short)preference.getInt(key, 2);

        key = filterStr+"label";
        if (!preference.contains(key)) {
            Log.w("q", "Utilities.getTagSetting NO "+key);
            return null;
        }
        String label = preference.getString(key, "<NO LABEL>");

        // The device code comes from the machine info ConnectionManager holds at call time, not
        // from the preference file.
        return new RegisterValue(dataClass, registerType, modbusRegType, registerAddr1, registerAddr2, dataType, label, tagNumber, ConnectionManager.getInstance().getMachineInfo(context).deviceCode);
    }
}
