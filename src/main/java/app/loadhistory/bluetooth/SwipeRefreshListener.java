/*
 * Forwards a pull-to-refresh gesture from the SwipeRefreshLayout to the scan activity's
 * startRefresh, using the activity it was built with.
 */
package app.loadhistory.bluetooth;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renbevik.userinterface.BluetoothScanner.BluetoothScanListActivity;

public class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	public final BluetoothScanListActivity activity;

	public SwipeRefreshListener(BluetoothScanListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.startRefresh();
	}
}
