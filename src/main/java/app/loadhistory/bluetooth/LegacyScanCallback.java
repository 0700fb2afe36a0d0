package app.loadhistory.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.renbevik.userinterface.BluetoothScanner.BluetoothScanListActivity;

public class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
	public final BluetoothScanListActivity activity;
	
	public LegacyScanCallback(BluetoothScanListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Switches to the UI thread because the ListView reads this list. A device already listed
		// is skipped, its address compared ignoring case.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DeviceListAdapter adapter = activity.deviceAdapter;
				for (BluetoothDeviceInfo info : adapter.otherDevices)
					if (info.address.equalsIgnoreCase(device.getAddress()))
						return;
				adapter.otherDevices.add(new BluetoothDeviceInfo(device));
				adapter.notifyDataSetChanged();
			}
		});
	}
}
