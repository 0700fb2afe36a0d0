/*
 * Radio-group listener that sets the owning dialog's register mode to 1 for the Holding button or
 * 2 for the Input button.
 */
package app.monitor.setting;

import android.util.Log;
import android.widget.RadioGroup;

import com.renbevik.smartviewer.R;

public class HoldingInputListener implements RadioGroup.OnCheckedChangeListener {

    public final RegisterSettingDialog owner;

    public HoldingInputListener(RegisterSettingDialog registerSettingDialog) {
        owner = registerSettingDialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // check which radio button of the group is selected
        switch (checkedId) {
            case R.id.radioButton_Holding:
                owner.register.mode = 1;
                break;
            case R.id.radioButton_Input:
                owner.register.mode = 2;
                break;
            // Unlike CoilRegisterListener, nothing is refreshed afterwards, and an unknown id
            // leaves mode unchanged.
            default:
                Log.e("Delta TAG Setting", "Unknown radio button2");
                break;
        }
    }
}
