/*
 * Backs a ListView that shows paired devices and other devices as two sections, each under a
 * header row. Positions count headers and devices together: headerPositions marks the header rows,
 * getItem maps any other position into the right list, and getView inflates or recycles a header
 * row or a device row by that split. The two lists and headerPositions are filled from outside and
 * must agree with each other for the position arithmetic to hold.
 */
package app.loadhistory.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.history.BaseConnectActivity;

import com.renbevik.smartviewer.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class DeviceListAdapter extends BaseAdapter {
	public static class DeviceViewHolder {
		public TextView nameView;
		public TextView addressView;
		public TextView supportView;
	}
	
	public static class HeaderViewHolder {
		public TextView titleView;
	}
	
	public LayoutInflater inflater;

	public ArrayList<BluetoothDeviceInfo> pairedDevices = new ArrayList<BluetoothDeviceInfo>();
	public ArrayList<BluetoothDeviceInfo> otherDevices = new ArrayList<BluetoothDeviceInfo>();
	/**
	 * Header row positions. The TreeSet keeps them sorted and unique, and its size is subtracted
	 * when mapping positions into otherDevices.
	 */
	public TreeSet<Integer> headerPositions = new TreeSet<Integer>();

	public DeviceListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// With 2 paired devices, 3 others and headers {0, 3}, this gives 2 + 2 + 3 = 7 rows.
		return headerPositions.size() + pairedDevices.size() + otherDevices.size();
	}

	@Override
	public BluetoothDeviceInfo getItem(int position) {
		
		// Assumes the headers sit at 0 and at pairedDevices.size() + 1, so headerPositions holds
		// two entries here. With 2 paired devices, position 4 maps to 4 - 2 - 2 = index 0 of
		// otherDevices.
		if (!pairedDevices.isEmpty()) {//已配對清單不為空
			if (position == 0 || position == pairedDevices.size() + 1) {
				return null;
			} else if (position > 0 && position <= pairedDevices.size()) {
				return pairedDevices.get(position - 1);
			} else if (position > pairedDevices.size() + 1) {
				position = position - pairedDevices.size();
				position = position - headerPositions.size();
				return otherDevices.get(position);
			}
		} else {//已配對清單為空
			// There is only one header, at 0, so position 1 maps to 1 - 1 = index 0 of
			// otherDevices.
			if (position == 0) {
				return null;
			} else {
				position = position - headerPositions.size();
				return otherDevices.get(position);
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 1 for headers and 0 for devices, matching getViewTypeCount, so a recycled
		// convertView carries the holder type cast below.
		return headerPositions.contains(position) ? 1 : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		boolean header = headerPositions.contains(position);
		
		if (view == null) {
			Object tag;
			if (header) {
				view = inflater.inflate(R.layout.adapters_list_header, parent,
						false);

				HeaderViewHolder holder = new HeaderViewHolder();
				tag = holder;
				
				// The header at 0 gets the paired title only when paired devices exist; every
				// other header gets the other-devices title.
				if (position == 0 && pairedDevices.size() > 0) {
					holder.titleView = (TextView) view
							.findViewById(R.id.title_adapters);
					holder.titleView
							.setText(R.string.title_paired_devices);

				} else {
					holder.titleView = (TextView) view
							.findViewById(R.id.title_adapters);
					holder.titleView
							.setText(R.string.title_other_devices);
				}

			} else {
				BluetoothDeviceInfo item = this.getItem(position);
				if (item == null) {
					return view;
				}

				view = inflater.inflate(R.layout.adapters_list_item, parent,
						false);

				DeviceViewHolder holder = new DeviceViewHolder();
				tag = holder;

				holder.nameView = (TextView) view
						.findViewById(R.id.listview_device_name);
				holder.nameView.setText(item.name);
				
				holder.addressView = (TextView) view
						.findViewById(R.id.listview_device_address);
				holder.addressView.setText(item.displayAddress);
				
				holder.supportView = (TextView) view
						.findViewById(R.id.listview_device_support);
				
				// The type label is shown when protocolMode is 44 or the device is Low Energy;
				// otherwise the SPP status string is shown.
				if (BaseConnectActivity.protocolMode == 44
						|| item.device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					holder.supportView.setText(item.getTypeName());
				} else {
					holder.supportView.setText(item.getSppStatusResId());
				}
			}

			// Storing the holder as the tag lets the recycle branch below reuse the found views
			// without calling findViewById again.
			view.setTag(tag);
		} else {
			if (header) {
				if (position == 0 && pairedDevices.size() > 0) {
					((HeaderViewHolder) view.getTag()).titleView
							.setText(R.string.title_paired_devices);

				} else {
					((HeaderViewHolder) view.getTag()).titleView
							.setText(R.string.title_other_devices);
				}
			} else {
				if (this.getItem(position) == null) {
					return view;
				}

				BluetoothDeviceInfo item = this.getItem(position);
				DeviceViewHolder holder = (DeviceViewHolder) view.getTag();

				holder.nameView.setText(item.name);
				holder.addressView.setText(item.displayAddress);
				
				if (BaseConnectActivity.protocolMode == 44
						|| item.device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					holder.supportView.setText(item.getTypeName());
				} else {
					holder.supportView.setText(item.getSppStatusResId());
				}
			}
		}
		return view;
	}

}
