/*
 * Edits one monitored tag in a settings dialog. The show methods fill the dialog's controls from
 * the fields of register: the address in a radix from RegisterUtils.getDataFormat, the data class
 * radios, the register type spinner or the holding/input radios, and the data type spinner.
 * Callers must set register, deviceNumber, activity and rootView first, because every method reads
 * them directly. When the dialog shows, DialogShowListener takes over OK and Cancel. OK runs
 * checkAndApplyAddress, which writes into register, and only on success stores a new tag under
 * fresh "reg<N>_" keys or rewrites an existing tag's label in preferences and in the visible list.
 */
package app.monitor.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.MonitorListActivity;

import app.device.DataTypeMaps;
import app.device.DeviceSpec;
import app.device.DataTypeCodes;
import app.device.RegisterUtils;
import app.device.TagUtils;
import app.model.RegisterValue;
import app.settings.AppSettings;

public class RegisterSettingDialog {
    /**
     * Shared state of the dialog: the show methods read it, checkAndApplyAddress writes its
     * address, subIndex and label, and showDataType and showModbusRegType may also change its
     * dataType and mode.
     */
    public RegisterValue register;
    /**
     * Selects the DeviceSpec, the address radix through getDataFormat, and the special 0 to 0xFFFF
     * address rule for device 40101.
     */
    public int deviceNumber;
    /**
     * True stores a new tag under the next free index; false rewrites only the label of the tag
     * stored at register.tagNumber.
     */
    public boolean isAdding;                                   // 新增Tag 或是 更新Tag;
    /**
     * Used for toasts, preferences, strings, the layout inflater and the list updates, so it must
     * be set before the dialog shows.
     */
    public MonitorListActivity activity = null;
    /**
     * The dialog's inflated layout; every control lookup in this class goes through it, so it must
     * be set before any show method or validation runs.
     */
    public View rootView = null;

    /**
     * Attached as the dialog's OnShowListener because AlertDialog creates its buttons only when
     * shown, so getButton can return them here.
     */
    public class DialogShowListener implements DialogInterface.OnShowListener {
        @Override
        public void onShow(DialogInterface dialog) {
            Log.d("Acme TAG Setting", "show dialog");
            final AlertDialog thisDialog = (AlertDialog)dialog;
            // OK按鈕
            Button b = thisDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Putting the listener on the button itself replaces AlertDialog's default handling,
            // which would close the dialog on any click; here it closes only after the input
            // passes validation.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View presentView) {
                    Log.d("Acme TAG Setting", "okay clicked");
                    // checkAndApplyAddress writes registerAddress, subIndex and label into register only
                    // when it returns true. Nothing is saved for invalid input.
                    if (checkAndApplyAddress(RegisterSettingDialog.this)) {
                        if (isAdding) {
                            SharedPreferences prefs = activity.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // maxIndex is the highest index used so far and defaults to -1, so the
                            // first stored tag gets index 0; with maxIndex 2, nextIndex is 3.
                            int maxIndex = prefs.getInt("maxIndex", -1);
                            int nextIndex = maxIndex + 1;
                            // For example, with nextIndex 3 the keys become "reg3_dataClass",
                            // "reg3_label" and so on. The stored names differ from the fields:
                            // dataClass is format, registerType is displayType, modbusRegType is
                            // mode, registerAddr1 is registerAddress and registerAddr2 is subIndex.
                            final String keyPrefix = "reg" + nextIndex + "_";
                            editor.putInt(keyPrefix + "dataClass", register.format);
                            editor.putInt(keyPrefix + "registerType", register.displayType);
                            editor.putInt(keyPrefix + "modbusRegType", register.mode);
                            editor.putInt(keyPrefix + "registerAddr1", register.registerAddress);
                            editor.putInt(keyPrefix + "registerAddr2", register.subIndex);
                            editor.putInt(keyPrefix + "dataType", register.dataType);
                            editor.putString(keyPrefix + "label", register.label);
                            editor.putInt("maxIndex", nextIndex);
                            // registerAmount is a separate count of stored tags, defaulting to 0,
                            // and is raised by one for each added tag, apart from maxIndex.
                            editor.putInt("registerAmount", prefs.getInt("registerAmount", 0) + 1);
                            // apply() updates the preferences in memory at once and writes them to
                            // disk in the background.
                            editor.apply();

                            Log.d(activity.TAG3, "MonitorList.addRegister from shared preference");

                            // The new tag is rebuilt from preferences by the maxIndex just stored,
                            // so the list receives the tag in its stored form rather than the
                            // dialog's register object.
                            RegisterValue reg = TagUtils.getTagSetting(activity, AppSettings.getInstance().prefs.getInt("maxIndex", -1));

                            activity.addRegister(reg);

                        } else { // update
                            SharedPreferences prefs = activity.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // In edit mode, register.tagNumber must hold the stored index of this
                            // tag, because it selects the "reg<N>_" key prefix. Only the label is
                            // written here.
                            final String keyPrefix = "reg" + register.tagNumber + "_";
                            editor.putString(keyPrefix + "label", register.label);
                            editor.apply();

                            Log.d(activity.TAG3, "MonitorList.updateRegLabel id: " + register.id + ", newLabel:" + register.label);
                            // The list row is found by register.id. Its "reg_label" text carries a
                            // trailing ", " and is updated in place; notifyDataSetChanged redraws
                            // the list.
                            int rowIndex = RegisterUtils.findRegisterIndex(register.id);
                            activity.items.get(rowIndex).put("reg_label", register.label + ", ");
                            activity.adapter.notifyDataSetChanged();
                        }
                        // Reached only on valid input; when validation fails the dialog stays open
                        // and checkAndApplyAddress has already shown a toast.
                        thisDialog.dismiss();
                    }
                }
            });
            // CANCEL按鈕
            Button n = thisDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Cancel writes nothing to preferences, but any dataType or mode changes made to
            // register by the show methods remain.
            n.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View presentView) {
                    Log.d("Acme TAG Setting", "cancel clicked");
                    thisDialog.dismiss();
                }
            });
        }
    }

    // 確認地址格式在資料暫存器範圍內
    // 若無錯誤則應用設定並回傳true,否則回傳false
    public static boolean checkAndApplyAddress(RegisterSettingDialog dialog) {
        Log.d("Acme TAG Setting", "checkAddrAndApplySetting");
        boolean isCorrect = true;
		EditText addrEdit = dialog.rootView.findViewById(R.id.editText_AddressVal);
		EditText labelEdit = dialog.rootView.findViewById(R.id.editText_LabelVal);
        int intMain = 0;
        int intSub = 0;
        String strMain;
        String strSub;
        // The text is split at the last dot: "100.3" gives main "100" and sub "3". Without a dot
        // the sub part is "00", which parses to 0 in every radix and passes the octal and hex "00"
        // check. An empty field gives main "", which fails to parse in formats 1 to 4.
        String str = addrEdit.getText().toString();
        int decimalPos = str.lastIndexOf(".");

        if (decimalPos != -1) {
            strMain = str.substring(0, decimalPos);
            strSub = str.substring(decimalPos + 1, str.length());
        } else {
            strMain = str;
            strSub = "00";
        }

        // The same format value that showAddress uses, so the entry is parsed in the radix it was
        // shown in.
        short format  = RegisterUtils.getDataFormat(dialog.deviceNumber, dialog.register.displayType, dialog.register.format);
        switch (format) {
			case 1: // decimal
            case 2: { // decimal with bit index
                try {
                    // Integer.valueOf accepts a sign, so "-5" parses here and is rejected by the
                    // range checks below. A dotted entry such as "100.3" is also accepted in plain
                    // decimal format 1.
                    intMain = Integer.valueOf(strMain);
                    intSub = Integer.valueOf(strSub);
                } catch (NumberFormatException e){
                    Toast.makeText(dialog.activity, R.string.toast_address_format_error, Toast.LENGTH_SHORT).show();
                    isCorrect = false;

                    e.printStackTrace();
                    return false;
                }
                break;
            }
            case 3: { // octal
                try {
                    // Octal and hex addresses take no sub index: the part after a dot must be
                    // written exactly as "00". "12.00" passes, while "12.0" parses but fails the
                    // string check.
                    intMain = Integer.parseInt(strMain,8);
                    intSub = Integer.parseInt(strSub, 8);
                    if(!strSub.equals("00")){
                        Toast.makeText(dialog.activity, R.string.toast_address_format_error, Toast.LENGTH_SHORT).show();
                        isCorrect = false;

                        return false;
                    }
                }
                catch (NumberFormatException e){
                    Toast.makeText(dialog.activity, R.string.toast_address_format_error, Toast.LENGTH_SHORT).show();
                    isCorrect = false;
                    e.printStackTrace();
                    return false;
                }
				break;
            }
            case 4: { // hexadecimal
                try {
                    intMain = Integer.parseInt(strMain,16);
                    intSub = Integer.parseInt(strSub, 16);
                    if(!strSub.equals("00")){
                        Toast.makeText(dialog.activity, R.string.toast_address_format_error, Toast.LENGTH_SHORT).show();
                        isCorrect = false;

                        return false;
                    }
                }
                catch (NumberFormatException e){
                    Toast.makeText(dialog.activity, R.string.toast_address_format_error, Toast.LENGTH_SHORT).show();
                    isCorrect = false;
                    e.printStackTrace();
                    return false;
                }
				break;
            }
            // An unknown format shows no toast and leaves both parts at 0, so validation goes on
            // with main address 0.
            default:
                Log.e("Acme TAG Setting", "unknown dataFormat");
        }
		
        // The sub index must be 0 to 15, one of 16 positions; "100.16" is rejected with the format
        // toast.
        if (intSub < 0 || intSub > 15) {
            Toast.makeText(dialog.activity, R.string.toast_address_format_error, Toast.LENGTH_SHORT).show();
            isCorrect = false;
        } else {
            int registerAmount = 0;

            // The spec for deviceNumber supplies the area size that the displayType switch below
            // picks as the upper bound.
            DeviceSpec deviceSpec = new DeviceSpec(dialog.deviceNumber, false);
            Log.d("DeviceSpec", "getRegisterSize");
            // displayType codes 1 to 13 select the matching area size of the device. An unknown
            // code gives 0, so any address is reported out of range.
            switch (dialog.register.displayType) {
                case 1:
                    Log.d("DeviceSpec", "Reg_M");
                    registerAmount = deviceSpec.dataRegisterCapacity;
                    break;
                case 2:
                    Log.d("DeviceSpec", "Reg_D");
                    registerAmount = deviceSpec.programSteps;
                    break;
                case 3:
                    Log.d("DeviceSpec", "Reg_L");
                    registerAmount = deviceSpec.stepCapacity;
                    break;
                case 4:
                    Log.d("DeviceSpec", "Reg_X");
                    registerAmount = deviceSpec.bitDeviceSize;
                    break;
                case 5:
                    Log.d("DeviceSpec", "Reg_Y");
                    registerAmount = deviceSpec.wordDeviceSize;
                    break;
                case 6:
                    Log.d("DeviceSpec", "Reg_SM");
                    registerAmount = deviceSpec.indexRegisterCapacity;
                    break;
                case 7:
                    Log.d("DeviceSpec", "Reg_SR");
                    registerAmount = deviceSpec.timerCapacity;
                    break;
                case 8:
                    Log.d("DeviceSpec", "Reg_S");
                    registerAmount = deviceSpec.pointerCapacity;
                    break;
                case 9:
                    Log.d("DeviceSpec", "Reg_T");
                    registerAmount = deviceSpec.counterCapacity;
                    break;
                case 10:
                    Log.d("DeviceSpec", "Reg_C");
                    registerAmount = deviceSpec.auxiliaryRelayCapacity;
                    break;
                case 11:
                    Log.d("DeviceSpec", "Reg_HC");
                    registerAmount = deviceSpec.stateCapacity;
                    break;
                case 12:
                    Log.d("DeviceSpec", "Reg_E");
                    registerAmount = deviceSpec.highSpeedCounterCount;
                    break;
                case 13:
                    Log.d("DeviceSpec", "Reg_F");
                    registerAmount = deviceSpec.pulseOutputCount;
                    break;
                default:
                    Log.e("Acme", "getRegisterSize unknown regType");
                    registerAmount = 0;
            }

            // Device 40101 skips the size table and accepts main addresses from 0 up to 0xFFFF
            // (65535) inclusive.
            if(dialog.deviceNumber == 40101) {
                // Only this range is checked for device 40101; displayType plays no part.
                if(intMain < 0 || intMain > 0xFFFF){
                    isCorrect = false;
                    Toast.makeText(dialog.activity, R.string.toast_address_range_error, Toast.LENGTH_SHORT).show();
                }
            }
            else if (intMain < 0 || intMain >= registerAmount) {
                Log.d("Acme TAG Setting", "Out of range::"+intMain+","+registerAmount);
                isCorrect = false;
                Toast.makeText(dialog.activity, R.string.toast_address_range_error, Toast.LENGTH_SHORT).show();
            }

            // register is written only when every check passed, so a rejected entry leaves its
            // fields unchanged.
            if (isCorrect) {
                dialog.register.registerAddress = intMain;
                // intSub is 0 to 15 here, so the byte cast keeps its value.
                dialog.register.subIndex = (byte)intSub;
                dialog.register.label = labelEdit.getText().toString();
            }
        }
        
        return isCorrect;
    }

    /**
     * Toggles the data class, register type, address and data type controls. The label field is
     * left as it is, and the label is the only value the update path saves.
     */
    public final void setControlsEnabled(boolean enable) {
        RadioGroup rDataClass = this.rootView.findViewById(R.id.radioGroup_DataClass);
        RadioButton rRegister = this.rootView.findViewById(R.id.radioButton_Register);
        RadioButton rCoil = this.rootView.findViewById(R.id.radioButton_Coil);

        Spinner sRegType = this.rootView.findViewById(R.id.spinner_RegisterType);
        RadioGroup rRegType = this.rootView.findViewById(R.id.radioGroup_RegisterType);
        RadioButton rHolding = this.rootView.findViewById(R.id.radioButton_Holding);
        RadioButton rInput = this.rootView.findViewById(R.id.radioButton_Input);
        EditText eAddress = this.rootView.findViewById(R.id.editText_AddressVal);

        Spinner sDataType = this.rootView.findViewById(R.id.spinner_DataType);

        rDataClass.setEnabled(enable);
        rRegister.setEnabled(enable);
        rCoil.setEnabled(enable);

        sRegType.setEnabled(enable);
        rRegType.setEnabled(enable);
        rHolding.setEnabled(enable);
        rInput.setEnabled(enable);
        eAddress.setEnabled(enable);

        sDataType.setEnabled(enable);
    }

    /**
     * The address is shown in the same radix that checkAndApplyAddress parses, so it survives a
     * round trip. For example, registerAddress 26 shows as "1a" in hex, and format 2 shows
     * "registerAddress.subIndex", such as "100.3".
     */
    public final void showAddress() {
        Log.d("Acme TAG Setting", "showAddress");
        String addr = "";
		int registerFormat = RegisterUtils.getDataFormat(deviceNumber, register.displayType, register.format);
        EditText addrEdit = rootView.findViewById(R.id.editText_AddressVal);
		TextView registerAddrLabel = rootView.findViewById(R.id.textView_Address);

        String title = activity.getString(R.string.device_number)+" ";

		switch (registerFormat) {
        case 1: // decimal
            // Formats 1 and 3 allow digits only, so an octal entry can still include 8 or 9 and
            // fail to parse later.
            addrEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            addrEdit.setHint(R.string.hint_addr_dec);
            addr = Integer.toString(register.registerAddress);
            title += "(Dec)";
            break;
        case 2: // decimal with bit index
            // Format 2 sets no hint; the decimal flag lets the user type the dot before the sub
            // index.
            addrEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            addr = Integer.toString(register.registerAddress) + "." + Byte.toString(register.subIndex);
            title += "(Dec)";
            break;
        case 3: // octal
            addrEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            addrEdit.setHint(R.string.hint_addr_oct);
            addr = Integer.toOctalString(register.registerAddress);
            title += "(Oct)";
            break;
        case 4: // hexadecimal
            // Hex uses a text keyboard so that the letters a to f can be typed.
            addrEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            addrEdit.setHint(R.string.hint_addr_hex);
            addr = Integer.toHexString(register.registerAddress);
            title += "(Hex)";
            break;
        default:
            // An unknown format leaves the field empty and the title with no radix suffix.
            Log.e("Acme TAG Setting", "Unknown dataFormat");
            addrEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }

		registerAddrLabel.setText(title);

        addrEdit.setText(addr);
    }

	public final void showDataClass() {
        Log.d("Acme TAG Setting", "showDataClass");
        RadioGroup radioGroup = rootView.findViewById(R.id.radioGroup_DataClass);
        // format 1 checks Register; every other value, including 0, checks Coil.
        int radioId = register.format == 1 ? R.id.radioButton_Register : R.id.radioButton_Coil;
        radioGroup.check(radioId);
	}

    public final void showDataType() {
        Log.d("Acme TAG Setting", "showDataType");
        ArrayAdapter<String> adapter = new SpinnerItemAdapter<String>(activity, R.layout.spinner_item);
        Spinner spinner = rootView.findViewById(R.id.spinner_DataType);
        boolean enable = true;
        // displayType 8 to 13 have one fixed data type and lock the spinner. Other types offer
        // BOOL alone for format 0, or WORD, DWORD and REAL otherwise.
        switch (register.displayType){
			case 8:
				adapter.add("STEP");
                enable = false;
                break;
            case 9:
                adapter.add("TIMER");
                enable = false;
                break;
            case 10:
			case 11:
                adapter.add("COUNTER");
                enable = false;
                break;
            case 12:
            case 13:
                adapter.add("WORD");
                enable = false;
                break;
            default:
                //一般暫存器
                if (register.format == 0) {
                    adapter.add("BOOL");
                    enable = false;
                } else {
                    adapter.add("WORD");
                    adapter.add("DWORD");
                    adapter.add("REAL");
                    enable = true;
                }
        }
        spinner.setEnabled(enable);

        spinner.setAdapter(adapter);
        // getPosition returns -1 when the name for register.dataType is not in this list,
        // including when dataTypeNameByCode has no entry for it. For example, a DWORD tag switched
        // to format 0 finds only BOOL.
        int position = adapter.getPosition(DataTypeMaps.dataTypeNameByCode.get(register.dataType));

        // 沒有對應項目, 表示選了原本清單的內容之外的項目
        // 此時將變數換成清單的第0項並重新更新顯示
        if(position == -1){
            String str = adapter.getItem(0);
            // The fallback changes register.dataType itself, so the reset holds even if the dialog
            // is later cancelled.
            register.dataType = DataTypeMaps.dataTypeCodeByName.get(str);
            position = 0;
        }

        spinner.setSelection(position);
		adapter.notifyDataSetChanged();
    }

	public final void showModbusRegType() {
        Log.d("Acme TAG Setting", "showModbusRegType");
        // Device 40101 has no mode 0; it is turned into holding (1) before the radios are set.
        if (deviceNumber == 40101 && register.mode == 0) {
            register.mode = 1;
        }
        RadioGroup radioGroup = rootView.findViewById(R.id.radioGroup_RegisterType);
        int radioId;
        switch (register.mode){
            case 1: // holding register
                radioId = R.id.radioButton_Holding;
                break;
            case 2: // input register
                radioId = R.id.radioButton_Input;
                break;
            // A mode other than 1 or 2 leaves the radio group as it was, with nothing checked by
            // this method.
            default:
                Log.w("Acme TAG Setting", "unknown modbusRegType in showModbusRegType");
                return;
        }
        radioGroup.check(radioId);
	}

	public final void showRegType() {
        Log.d("Acme TAG Setting", "showRegType");
        ArrayAdapter<String> adapter = new SpinnerItemAdapter<String>(activity, R.layout.spinner_item);

		Spinner dropdownSpinner = rootView.findViewById(R.id.spinner_RegisterType);
        RadioGroup radioButtonSpinner = rootView.findViewById(R.id.radioGroup_RegisterType);

		DeviceSpec deviceSpec = new DeviceSpec(deviceNumber, false);
		// series 4 picks holding/input through radio buttons instead of the dropdown
		if (deviceSpec.series == 4) {
			radioButtonSpinner.setVisibility(View.VISIBLE);
			dropdownSpinner.setVisibility(View.INVISIBLE);
			// Here any mode other than 1 checks Input, while showModbusRegType leaves unknown
			// modes unchecked.
			radioButtonSpinner.check(register.mode==1?R.id.radioButton_Holding:R.id.radioButton_Input);
		} else {
			radioButtonSpinner.setVisibility(View.INVISIBLE);
			dropdownSpinner.setVisibility(View.VISIBLE);
			// The list of area names depends on the series and on whether format is 1, the
			// Register class, or not.
			if (register.format != 1) {
                switch (deviceSpec.series){
                    // Series 2 adds its names but does not call setEnabled, so the dropdown keeps
                    // whatever enabled state it already had.
                    case 2:
                        adapter.add("M");
                        adapter.add("D");
						adapter.add("X");
						adapter.add("Y");
						adapter.add("SM");
                        adapter.add("S");
                        adapter.add("T");
                        adapter.add("C");
                        break;
                    case 3:
                        adapter.add("X");
                        adapter.add("Y");
                        adapter.add("M");
                        adapter.add("S");
                        adapter.add("T");
                        adapter.add("C");
                        dropdownSpinner.setEnabled(true);
                        break;
                    case 1:
                        adapter.add("M");
                        adapter.add("D");
                        adapter.add("L");
						adapter.add("X");
						adapter.add("Y");
						adapter.add("SM");
                        adapter.add("S");
                        adapter.add("T");
                        adapter.add("C");
                        dropdownSpinner.setEnabled(true);
                        break;
                    default:
                        // An unknown series gets a single blank entry and a disabled dropdown.
                        adapter.add(" ");
                        dropdownSpinner.setEnabled(false);
                }
            } else {
                switch (deviceSpec.series){
                    case 1:
                        adapter.add("D");
                        adapter.add("L");
						adapter.add("X");
						adapter.add("Y");
						adapter.add("SR");
                        adapter.add("T");
                        adapter.add("C");
                        adapter.add("HC");
                        adapter.add("E");
                        dropdownSpinner.setEnabled(true);
                        break;
                    case 2:
						adapter.add("D");
						adapter.add("X");
						adapter.add("Y");
						adapter.add("SR");
                        adapter.add("T");
                        adapter.add("C");
                        adapter.add("HC");
                        adapter.add("E");
                        break;
					case 3:
						adapter.add("D");
						adapter.add("E");
						adapter.add("F");
                        adapter.add("T");
                        adapter.add("C");
                        dropdownSpinner.setEnabled(true);
                        break;
					default:
                        adapter.add(" ");
                        dropdownSpinner.setEnabled(false);
                }
            }
        }

		dropdownSpinner.setAdapter(adapter);
        // The entry is chosen by the name that DataTypeCodes.codeToName gives for
        // register.displayType.
        dropdownSpinner.setSelection(adapter.getPosition(DataTypeCodes.codeToName.get(register.displayType)));
	}

	/**
	 * Used for both spinners. For each drop-down row it inflates spinner_item again and writes the
	 * item's text into android.R.id.text1.
	 */
	public class SpinnerItemAdapter<T> extends ArrayAdapter<T> {

        public SpinnerItemAdapter(Context context, int textViewResourceId){
            super(context, textViewResourceId);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused; attachToRoot is
            // false, so the spinner attaches the row itself.
            View view = activity.getLayoutInflater().inflate(R.layout.spinner_item,
                    parent, false);
            TextView tv = view.findViewById(android.R.id.text1);

            T item = getItem(position);
            CharSequence charSequence;
            // A CharSequence item is shown as it is, any other item through toString(), and a null
            // item leaves the row's text as the layout has it.
            if(item instanceof CharSequence){
                charSequence = (CharSequence)item;
            }else if(item != null){
                charSequence = item.toString();
            }else{
                return view;
            }
            tv.setText(charSequence);

            return view;
        }

    }
}
