/*
 * Wraps a BluetoothDevice with the name, address and service UUIDs read at construction, and maps
 * that data to a status string resource and a type label for display. The detecting flag is set
 * from outside and takes priority over the UUID list when choosing the status.
 */
package app.loadhistory.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import com.renbevik.smartviewer.R;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothDeviceInfo {

	public final String TAG = BluetoothDeviceInfo.class.getSimpleName();

	public BluetoothDevice device;

	public String name;
	public String address;
	public String displayAddress;
	public ArrayList<UUID> uuids = new ArrayList<UUID>();
	public boolean detecting = false;

	public BluetoothDeviceInfo(BluetoothDevice device) {
		super();
		this.device = device;

		// A null device leaves name, address and displayAddress null and the UUID list empty.
		if (device != null) {
			name = device.getName();
			address = device.getAddress();
			displayAddress = device.getAddress();
			loadUuids(device);
		}
	}

	public int getSppStatusResId() {
		int stringResId;
		if (detecting) {
			// 偵測Service中
			stringResId = R.string.spp_detecting;
		} else if (uuids != null && !uuids.isEmpty()) {
			// 已偵測完成
			if (supportsSpp())
				stringResId = R.string.spp_support;
			else
				stringResId = R.string.spp_no_support;
		} else {
			// 無法查詢
			stringResId = R.string.spp_not_detected;
		}
		return stringResId;
	}

	public boolean supportsSpp() {

		// False for a null or empty list; otherwise true when the SPP UUID is among the loaded
		// UUIDs.
		if (uuids != null && !uuids.isEmpty()) {
			UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			UUID LOWER_SPP_UUID = UUID
					.fromString("00001101-0000-1000-8000-00805F9B34FB".toLowerCase());
			if (uuids.contains(SPP_UUID) || uuids.contains(LOWER_SPP_UUID)) {
				return true;
			}
		}

		return false;
	}

	@TargetApi(18)
	public String getTypeName() {
		String type;
		// getType needs API 18; any value other than LE, unknown or dual falls through to Classic.
		int iType = device.getType();
		if (iType == BluetoothDevice.DEVICE_TYPE_LE) {
			type = "Bluetooth Type: Low Energy";
		} else if (iType == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
			type = "Bluetooth Type: Unknown";
		} else if (iType == BluetoothDevice.DEVICE_TYPE_DUAL) {
			type = "Bluetooth Type: Dual Mode";
		} else {
			type = "Bluetooth Type: Classic";
		}

		return type;
	}

	public void loadUuids(BluetoothDevice device) {
		ParcelUuid[] uuidParcelable = device.getUuids();
		
		// getUuids can return null when the device has no UUIDs cached, and the existing list is
		// then kept unchanged.
		if (uuidParcelable != null) {
			uuids = new ArrayList<UUID>();
			for (ParcelUuid u : uuidParcelable) {
				uuids.add(u.getUuid());
				Log.d(TAG, "UUID:" + u.getUuid());
			}
		}
	}
}
