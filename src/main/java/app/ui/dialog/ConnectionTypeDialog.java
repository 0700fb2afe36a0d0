/*
 * A DialogFragment that lists connection types and reports the chosen one to its host activity,
 * which must implement ConnectionTypeListener. onAttach stores the host as the listener.
 * onCreateDialog, which the fragment lifecycle calls later, builds the list, so the listener is
 * set before any click. The low energy item appears only on API 21 and above.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.device.DialogUtils;

import com.renbevik.smartviewer.R;

/**
 * Dialog to select connection type.
 */
public class ConnectionTypeDialog extends DialogFragment {
	
	/**
	 * Each callback receives this fragment as its argument.
	 */
	public interface ConnectionTypeListener {
		public void onWifiSelected(DialogFragment dialog);
        public void onBluetoothClassicSelected(DialogFragment dialog);
        public void onBluetoothLowEnergySelected(DialogFragment dialog);
	}
	
	// Use this instance of the interface to deliver selected connection type
    public ConnectionTypeListener listener;

    /**
     * Throws ClassCastException when the host does not implement ConnectionTypeListener, so the
     * error shows at attach time rather than on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
        	listener = (ConnectionTypeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View titleView = DialogUtils.createTitleView(getActivity(), R.string.select_connection_type);
		
		String[] items = new String[] { getString(R.string.wifi_string), getString(R.string.bluetooth_classic_string)};

		// Below API 21 the list has two items, so index 2 never reaches onClick.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items = new String[] { getString(R.string.wifi_string), getString(R.string.bluetooth_classic_string), getString(R.string.bluetooth_low_energy_string)};
		}

		builder.setCustomTitle(titleView)
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the tapped item, so the cases must follow the order of
				// items. Choosing an item also closes the dialog.
				switch (which) {
				case 0:
					listener.onWifiSelected(ConnectionTypeDialog.this);
					break;
				case 1:
					listener.onBluetoothClassicSelected(ConnectionTypeDialog.this);
					break;
				case 2:
                    listener.onBluetoothLowEnergySelected(ConnectionTypeDialog.this);
					break;
				default:
					break;						
				}
			}
		});
		
		return builder.create();
	}

}
