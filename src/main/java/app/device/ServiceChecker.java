/*
 * Reports whether the link chosen by BaseConnectActivity's static protocolMode can be used right
 * now. Mode 22 needs the Wi-Fi network to be connected, modes 33 and 44 need a Bluetooth adapter
 * that exists and is enabled, and any other mode is reported as unusable.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.history.BaseConnectActivity;
import common.util.TextUtil;

public class ServiceChecker {

    private static final String TAG = "n";

    /**
     * This funtion verify whether the service is available for use.
     * @return if following condition are ok, it will return TRUE.
     * Wifi - connected.
     * Bluetooth - supported and enabled.
     */
    public static boolean isServiceUsable(Context pContext) {

        boolean isUsable = false;

        short deviceType = BaseConnectActivity.protocolMode;

        if (deviceType == 22) {
            Log.d(TAG, "checkWifi");
            ConnectivityManager connManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The Wi-Fi state is read once, when the call is made, so a later drop is not
            // reflected in the result.
            isUsable = mWifi.isConnected();

        } else if (deviceType == 33 || deviceType == 44) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Support means getDefaultAdapter is non-null, and the && below short-circuits, so
            // isEnabled is only called on an adapter that exists.
            boolean isSupported = BluetoothAdapter.getDefaultAdapter() != null;
            TextUtil.logBoolean("isBluetoothSupported: ", isSupported, TAG);
            if (isSupported && adapter.isEnabled()) {
                isUsable = true;
            }
            TextUtil.logBoolean("isBluetoothUsable: ", isUsable, TAG);
        }

        TextUtil.logBoolean("checkService, Result: ", isUsable, TAG);
        return isUsable;
    }
}
