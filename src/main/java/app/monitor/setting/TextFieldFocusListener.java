/*
 * Focus listener that copies the edited text into the owning dialog's register label when the
 * field loses focus, and only logs when it gains focus.
 */
package app.monitor.setting;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class TextFieldFocusListener implements View.OnFocusChangeListener {

    public final RegisterSettingDialog owner;

    public TextFieldFocusListener(RegisterSettingDialog registerSettingDialog) {
        owner = registerSettingDialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) view;
            // Text typed without a later focus change is never copied into label.
            owner.register.label = editText.getText().toString();
            Log.d("Delta TAG Setting", "Out");
        } else {
            Log.d("Delta TAG Setting", "IN");
        }
    }
}
