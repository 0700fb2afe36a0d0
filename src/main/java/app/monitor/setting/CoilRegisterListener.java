/*
 * Radio-group listener that sets the owning dialog's register format to 1 for the Register button
 * or 0 for the Coil button, then calls the dialog's three show methods.
 */
package app.monitor.setting;

import android.util.Log;
import android.widget.RadioGroup;

import com.renbevik.smartviewer.R;

public class CoilRegisterListener implements RadioGroup.OnCheckedChangeListener {

    public final RegisterSettingDialog owner;

    public CoilRegisterListener(RegisterSettingDialog registerSettingDialog) {
        owner = registerSettingDialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // check which radio button of the group is selected
        switch (checkedId) {
            case R.id.radioButton_Register:
                owner.register.format = 1;
                break;
            case R.id.radioButton_Coil:
                owner.register.format = 0;
                break;
            // An unknown id leaves format as it was, but the show calls below still run.
            default:
                Log.e("Delta TAG Setting", "Unknown radio button");
                break;
        }
        owner.showDataType();
        owner.showRegType();
        owner.showAddress();
    }
}
