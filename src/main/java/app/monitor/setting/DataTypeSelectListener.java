/*
 * Spinner listener that maps the selected item's text to a data type code and stores it in the
 * owning dialog's register, with a fixed fallback when nothing is selected.
 */
package app.monitor.setting;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.device.DataTypeMaps;
import app.model.RegisterValue;

public class DataTypeSelectListener implements AdapterView.OnItemSelectedListener {

    public final RegisterSettingDialog owner;

    public DataTypeSelectListener(RegisterSettingDialog registerSettingDialog) {
        owner = registerSettingDialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With no view there is no text to read, so the selection is ignored and dataType keeps
        // its current value.
        if (view == null) {
            return;
        } else {
            TextView tv = (TextView) view;
            String dataTypeStr = tv.getText().toString();
            // Every label the spinner shows must be a key in the map, because the looked-up value
            // is unboxed into a short.
            short dataTypeCode = DataTypeMaps.dataTypeCodeByName.get(dataTypeStr);
            Log.d("Delta TAG Setting","dataTypeStr==" + dataTypeStr);
            RegisterValue register = owner.register;
            if (dataTypeCode != register.dataType) {
                register.dataType = dataTypeCode;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.e("Delta TAG Setting", "DataType:Nothing selected");
        // No selection resets dataType to the fixed code 2 rather than keeping the previous value.
        owner.register.dataType = 2;
    }
}
