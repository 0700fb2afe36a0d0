/*
 * Singleton that keeps PLC-related options and a password in memory and persists them to shared
 * preferences. savePlcSettings updates the fields and writes all five values with one apply(); the
 * class itself never reads them back from preferences.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class PlcSettings {

    public SharedPreferences prefs;
    public boolean stopPlc = false;
    public boolean recoverPlcState = false;
    public boolean setPlcId = false;
    public boolean plcPasswordEnabled = false;

    public String password = null;
    /**
     * Not written by savePlcSettings, so these exist only in memory.
     */
    public byte[] fileBytes;
    public String fileName;

    public static PlcSettings instance;


    public void savePlcSettings(boolean stopPlc, boolean recoverPlc, boolean setPlc, boolean plcPasswordEnabled, String password, Context context) {
        this.stopPlc = stopPlc;
        this.recoverPlcState = recoverPlc;
        this.setPlcId = setPlc;
        this.plcPasswordEnabled = plcPasswordEnabled;
        this.password = password;
        // Opens the preferences file from the given context on each call; the prefs field is not
        // used here.
        SharedPreferences.Editor edit = context.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE).edit();
        edit.putBoolean("checkboxPLCPassword", plcPasswordEnabled);
        edit.putBoolean("checkStopPLC", this.stopPlc);
        edit.putBoolean("checkRecoverPLCState", recoverPlc);
        edit.putBoolean("checkboxSetPLCID", setPlc);
        // Per SharedPreferences.Editor, a null password removes the key instead of storing a
        // value.
        edit.putString("editTextPassword", password);
        edit.apply();
    }

    public static PlcSettings getInstance() {
        if (instance == null) {
            instance = new PlcSettings();
        }
        return instance;
    }
}
