/*
 * Feeds LE scan results into the scan activity's device list, adding each device whose address is
 * not yet in otherDevices and then refreshing the adapter. A failed scan stops scanning through
 * the activity and shows a toast; batch results are only logged.
 */
package app.loadhistory.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;
import android.widget.Toast;

import com.renbevik.smartviewer.R;
import com.renbevik.userinterface.BluetoothScanner.BluetoothScanListActivity;

import java.util.List;

public class ScanResultCallback extends ScanCallback {
	private static final String TAG = "BtScanListActivity";

	public final BluetoothScanListActivity activity;
	
	public ScanResultCallback(BluetoothScanListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		Log.d(TAG, "onBatchScanResults");
		super.onBatchScanResults(results);
	}

	@Override
	public void onScanFailed(int errorCode) {
		Log.d(TAG, "onScanFailed");
		
		BluetoothScanListActivity.stopScanFromActivity(activity);
		Toast.makeText(activity.getApplicationContext(), R.string.toast_scan_failed, Toast.LENGTH_LONG).show();
		super.onScanFailed(errorCode);
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		
		BluetoothDevice device = result.getDevice();
		boolean found = false;
		
		// Addresses are compared ignoring case; the loop keeps going after a match, which only
		// sets found again.
		for (BluetoothDeviceInfo btDevInfo : activity.deviceAdapter.otherDevices) {
	        if(btDevInfo.address.equalsIgnoreCase(device.getAddress()))      //比較裝置
	            found = true;
	    }
		
		// The new BluetoothDeviceInfo reads the name, address and UUIDs from the device at this
		// point.
		if (!found) {        
			DeviceListAdapter adapter = activity.deviceAdapter;
			adapter.otherDevices.add(new BluetoothDeviceInfo(device));
			adapter.notifyDataSetChanged();
        }
		
		// Logged for every result, including devices that are already listed.
		Log.d(TAG, "onReceive ADD name:" + device.getName() + " device_number:" 
				+ device.getAddress());
		
		super.onScanResult(callbackType, result);
	}

}
