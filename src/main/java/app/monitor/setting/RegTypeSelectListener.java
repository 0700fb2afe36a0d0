/*
 * Spinner listener that maps the selected item's text to a code in displayType and, only when that
 * code changes, calls the owning dialog's showAddress and showDataType.
 */
package app.monitor.setting;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.device.DataTypeCodes;
import app.model.RegisterValue;

public class RegTypeSelectListener implements AdapterView.OnItemSelectedListener {
    public final RegisterSettingDialog owner;

    public RegTypeSelectListener(RegisterSettingDialog registerSettingDialog) {
        owner = registerSettingDialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // view can be null here; skip it to avoid a NullPointerException
        if (view == null) {
            return;
        } else {
            TextView tv = (TextView) view;
            String typeStr = tv.getText().toString();
            // Every spinner label must be a key in nameToCode, because the looked-up value is
            // unboxed into a short.
            short typeCode = DataTypeCodes.nameToCode.get(typeStr);
            RegisterValue register = owner.register;
            // Selecting the item that is already stored triggers no show calls.
            if (typeCode != register.displayType) {
                register.displayType = typeCode;
                owner.showAddress();
                owner.showDataType();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.e("Delta TAG Setting", "RegType:Nothing selected");
        // This fallback sets displayType to 2 without calling the show methods.
        owner.register.displayType = 2;
    }
}
