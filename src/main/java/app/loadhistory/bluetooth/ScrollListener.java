/*
 * Enables the activity's pull-to-refresh layout only when the first visible row is position 0, so
 * a downward swipe in the middle of the list scrolls it instead of refreshing. Scroll state
 * changes are ignored.
 */
package app.loadhistory.bluetooth;

import android.widget.AbsListView;

import com.renbevik.userinterface.BluetoothScanner.BluetoothScanListActivity;

public class ScrollListener implements AbsListView.OnScrollListener {
	public final BluetoothScanListActivity activity;
	
	public ScrollListener(BluetoothScanListActivity activity) {
		this.activity = activity;
	}
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // pull-to-refresh only while the list starts at its first item
        activity.refreshLayout.setEnabled(firstVisibleItem == 0);
    }

}
