/*
 * Holds the state of one value-entry dialog and turns what the user entered into a write to the
 * selected data tag. getSettingValue reads either the true/false radio group (valueKind 0) or the
 * number field (valueKind 1). The OK button sends a coil write itself for kind 0, while kind 1 and
 * the Enter key go through setValue, which parses by registerType into a word, a double word or
 * raw float bits. Each write runs only if ConnectionManager.prepareSetValue agrees, and deviceType
 * picks one of three services. DismissListener clears all fields so the instance can be reused.
 */
package app.monitor.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.renbevik.smartviewer.R;

import app.command.ConnectionManager;
import app.command.devicetype.SetValueHandler;
import app.device.DataConverter;
import app.device.DialogUtils;
import app.model.RegisterValue;
import app.history.MonitorActivity;

public class SetValueDialog {
    public MonitorActivity context = null;
    public AlertDialog dialog = null;
    /**
     * Set once the OK and Cancel handlers have been installed, so a repeated onShow does not
     * install them again.
     */
    public boolean listenerAttached = false;
    /**
     * Position in ConnectionManager.dataTags of the tag being written; -1 when no dialog is
     * active.
     */
    public int index = -1;
    public String savedValue = null;
    /**
     * Selects the input read: 0 for the radio group, 1 for the number field.
     */
    public int valueKind = 0;
    /**
     * Selects how setValue parses the text: 2 as a word, 3 as a double word, 12 as a float; any
     * other value is rejected.
     */
    public short registerType = 0;

    /**
     * Logs the button id and does nothing else.
     */
    public class NopClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            Log.d("Delta.SetValue", "SetValueDialog.Nop.onClick which: " + id);
        }
    }

    public class EnterKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the key-down event is handled, so one Enter press does not submit twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        Log.d("Delta.SetValue", "SetValueDialog.onEnterKeyListener.onKey");
                        Dialog d = (Dialog) dialog;
                        String value = getSettingValue(SetValueDialog.this, d);
                        // On success the dialog closes; on failure it stays open with the whole
                        // entry selected and an error toast shown.
                        if (setValue(SetValueDialog.this, value)) {
                            d.dismiss();

                        } else {
                            EditText editText = d.findViewById(R.id.setvalue_input_num);
                            editText.setSelection(0, value.length());
                            DialogUtils.showToast(context, R.string.set_value_error_msg);
                        }
                        break;
                }
            }
            // Returning false leaves the key event unconsumed, even after the dialog has been
            // dismissed.
            return false;
        }
    }

    /**
     * Installs the OK and Cancel click handlers once the dialog is shown, since the buttons can
     * only be fetched at that point.
     */
    public class ShowListener implements DialogInterface.OnShowListener {
        @Override
        public void onShow(DialogInterface dialog) {
            Log.d("Delta.SetValue", "SetValueDialog.ShowListener.onShow");
            AlertDialog d = (AlertDialog) dialog;
            // onShow can run again for the same dialog; the flag is cleared only by
            // DismissListener.
            if (listenerAttached) return;
            // Replacing the positive button's click listener stops AlertDialog from dismissing on
            // its own, so the dialog can stay open after invalid input.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Delta.SetValue", "SetValueDialog.ShowListener.onShow.(OK)onClick");
                    String value = getSettingValue(SetValueDialog.this, d);
                    switch (valueKind) {
                        case 0: {
                            // getSettingValue only yields "true" or "false" here, so the parse is
                            // exact.
                            boolean coil = Boolean.valueOf(value);
                            ConnectionManager connectionManager = ConnectionManager.getInstance();
                            int itemIndex = index;
                            Log.d("c", "setCoilValue[" + itemIndex + "] value: " + coil);
                            // The dialog is dismissed whether or not prepareSetValue allowed the
                            // write.
                            if (connectionManager.prepareSetValue(itemIndex)) {
                                RegisterValue register = connectionManager.dataTags.get(itemIndex);
                                int id = register.id;
                                // A new Messenger wrapping a SetValueHandler for this register id
                                // receives the result of this one write.
                                Messenger messenger = new Messenger(new SetValueHandler(id));
                                short deviceType = connectionManager.deviceType;
                                // Only the Wi-Fi service takes the key from getSetValueKey; any
                                // device type other than 22, 33 or 44 sends nothing.
                                if (deviceType == 22) {
                                    connectionManager.wiFiService.writeBitCoilData(connectionManager.getSetValueKey(itemIndex), register.machineAddr,
                                            register.mode, coil, id, messenger);
                                } else if (deviceType == 33) {
                                    connectionManager.bluetoothClassicService.writeBitCoilData(register.machineAddr, register.mode,
                                            coil, id, messenger);
                                } else if (deviceType == 44) {
                                    connectionManager.bluetoothLeService.writeCoil(register.machineAddr, register.mode,
                                            coil, id, messenger);
                                }
                            }
                            d.dismiss();
                            return;
                        }
                        // Numeric input keeps the dialog open on failure, the same as the Enter
                        // key path.
                        case 1:
                            if (setValue(SetValueDialog.this, value)) {
                                d.dismiss();

                            } else {
                                EditText editText = d.findViewById(R.id.setvalue_input_num);
                                editText.setSelection(0, value.length());
                                DialogUtils.showToast(context, R.string.set_value_error_msg);
                            }
                            // There is no default case, so any other valueKind makes OK do nothing
                            // and the dialog stays open.
                            return;
                    }
                }
            });
            // Cancel dismisses explicitly because the default button handler has been replaced.
            d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Delta.SetValue", "SetValueDialog.ShowListener.onShow.(cancel)onClick");
                    d.dismiss();
                }
            });
            listenerAttached = true;
        }
    }

    /**
     * Resets every field to its starting value so the same instance can serve the next dialog
     * without stale index, kind or context.
     */
    public class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.d("Delta.SetValue", "SetValueDialog.DismissListener.onDismiss");
            SetValueDialog.this.dialog = null;
            context = null;
            listenerAttached = false;
            index = -1;
            savedValue = null;
            valueKind = 0;
            registerType = 0;
        }
    }

    /**
     * Returns "true" only when the true radio button is checked, so no checked button gives
     * "false"; returns the raw field text for kind 1 and null for any other kind.
     */
    public static String getSettingValue(SetValueDialog setValueDialog, Dialog d) {
        String value = null;
        switch (setValueDialog.valueKind) {
            case 0:
                RadioGroup radioGroup = d.findViewById(R.id.setvalue_input_bool);
                boolean coil = radioGroup.getCheckedRadioButtonId() == R.id.setvalue_coil_true;
                value = ((coil) ? Boolean.TRUE : Boolean.FALSE).toString();
                break;
            case 1:
                EditText editText = d.findViewById(R.id.setvalue_input_num);
                value = editText.getText().toString();
                break;
            default:
                Log.e("Delta.SetValue", "SetValueDialog.getSettingValue:data class isn't matched: " + setValueDialog.valueKind);
                break;
        }
        return value;
    }

    /**
     * Returns true once the text parses and passes its range check, even if prepareSetValue then
     * refuses the write; returns false on a parse error, an out-of-range value or an unhandled
     * registerType.
     */
    public static boolean setValue(SetValueDialog setValueDialog, String value) {
        short registerType = setValueDialog.registerType;
        if (registerType == 2) {
            Integer integer;
            try {
                // Integer.valueOf rejects decimals and blank text, so "12.5" or "" returns false.
                integer = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                Log.e("Delta.SetValue", "SetValueDialog.setInteger: NumberFormatException");
                return false;
            }
            // A value that fails isValidWordValue skips this block and reaches the final return
            // false.
            if (DataConverter.isValidWordValue(integer)) {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                int itemIndex = setValueDialog.index;
                Log.d("c", "setIntegerValue[" + itemIndex + "] value: " + integer);
                if (connectionManager.prepareSetValue(itemIndex)) {
                    RegisterValue register = connectionManager.dataTags.get(itemIndex);
                    int id = register.id;
                    Messenger messenger = new Messenger(new SetValueHandler(register.id));
                    short deviceType = connectionManager.deviceType;
                    if (deviceType == 22) {
                        connectionManager.wiFiService.writeWordRegisterData(connectionManager.getSetValueKey(itemIndex), register.machineAddr,
                                register.mode, integer, id, messenger);
                    } else if (deviceType == 33) {
                        connectionManager.bluetoothClassicService.writeWordRegisterData(register.machineAddr, register.mode,
                                integer, id, messenger);
                    } else if (deviceType == 44) {
                        connectionManager.bluetoothLeService.writeOneWordRegister(register.machineAddr, register.mode,
                                integer, id, messenger);
                    }
                }
                return true;
            }
        } else if (registerType == 3) {
            Double doubleInput;
            try {
                doubleInput = Double.valueOf(value);
            } catch (NumberFormatException e) {
                return false;
            }
            if (DataConverter.isValidDWordValue(doubleInput)) {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                int itemIndex = setValueDialog.index;
                // longValue truncates toward zero: "12.9" becomes 12 and "-3.7" becomes -3.
                long longValue = doubleInput.longValue();
                Log.d("c", "setLongValueValue[" + itemIndex + "] value: " + longValue);
                if (connectionManager.prepareSetValue(itemIndex)) {
                    RegisterValue register = connectionManager.dataTags.get(itemIndex);
                    int id = register.id;
                    Messenger messenger = new Messenger(new SetValueHandler(id));
                    short deviceType = connectionManager.deviceType;
                    if (deviceType == 22) {
                        connectionManager.wiFiService.writeTwoWordRegisterData(connectionManager.getSetValueKey(itemIndex), register.machineAddr,
                                register.mode, longValue, id, messenger);
                    } else if (deviceType == 33) {
                        connectionManager.bluetoothClassicService.writeTwoWordRegisterData(register.machineAddr, register.mode,
                                longValue, id, messenger);
                    } else if (deviceType == 44) {
                        connectionManager.bluetoothLeService.writeTwoWordRegister(register.machineAddr, register.mode,
                                longValue, id, messenger);
                    }
                }
                return true;
            }
        } else if (registerType == 12) {
            Double doubleInput;
            try {
                doubleInput = Double.valueOf(value);
            } catch (NumberFormatException e) {
                return false;
            }
            if (DataConverter.isValidFloatValue(doubleInput)) {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                int itemIndex = setValueDialog.index;
                // Narrowing to float can round: 0.1 becomes the nearest float, not exactly 0.1.
                float floatValue = doubleInput.floatValue();
                // the float is sent as its raw bits in a double word
                Log.d("h", "floatToDoubleWord");
                // The IEEE-754 bit pattern is sent, not the number: 1.0f gives 0x3F800000, or
                // 1065353216.
                int floatToRawIntBits = Float.floatToRawIntBits(floatValue);
                long longValue;
                if (floatToRawIntBits != Float.NaN) {
                    // Widening int to long sign-extends, so a negative float such as -1.0f
                    // (0xBF800000) becomes the negative long -1082130432.
                    longValue = floatToRawIntBits;
                } else {
                    Log.e("h", "CommonFunction.floatToDoubleWord value=NaN");
                    longValue = 0L;
                }
                Log.d("c", "setFloatValue[" + itemIndex + "] value: " + longValue);
                if (connectionManager.prepareSetValue(itemIndex)) {
                    RegisterValue register = connectionManager.dataTags.get(itemIndex);
                    int id = register.id;
                    Messenger messenger = new Messenger(new SetValueHandler(id));
                    short deviceType = connectionManager.deviceType;
                    if (deviceType == 22) {
                        connectionManager.wiFiService.writeTwoWordRegisterData(connectionManager.getSetValueKey(itemIndex), register.machineAddr,
                                register.mode, longValue, id, messenger);
                    } else if (deviceType == 33) {
                        connectionManager.bluetoothClassicService.writeTwoWordRegisterData(register.machineAddr, register.mode,
                                longValue, id, messenger);
                    } else if (deviceType == 44) {
                        connectionManager.bluetoothLeService.writeTwoWordRegister(register.machineAddr, register.mode,
                                longValue, id, messenger);
                    }
                }
                return true;
            }
        } else {
            Log.e("Delta.SetValue", "SetValueDialog.setRegisterValue:register type is illeagel: " + registerType);
        }
        // Reached after an unknown registerType or a value that failed its range check.
        return false;
    }

}
