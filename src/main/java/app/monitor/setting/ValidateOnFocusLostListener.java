/*
 * Focus listener that calls RegisterSettingDialog.checkAndApplyAddress with its owner each time
 * the watched view loses focus; gaining focus does nothing.
 */
package app.monitor.setting;

import android.view.View;

public class ValidateOnFocusLostListener implements View.OnFocusChangeListener {

    public final RegisterSettingDialog owner;

    public ValidateOnFocusLostListener(RegisterSettingDialog registerSettingDialog) {
        owner = registerSettingDialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            RegisterSettingDialog.checkAndApplyAddress(owner) ;
        }
    }
}
