/*
 * Ties a tap in the device list to the shared preferences editor and the Bluetooth screen's
 * refresh; both arrays must be in the list's row order.
 */
package h;

import android.view.View;
import android.widget.AdapterView;

import com.velnetix.potenzadrive.BluetoothActivity;

import settings.AppSettings;

/**
 * Row click of the paired Bluetooth devices list: closes the list, saves the chosen device's name
 * and MAC address and shows it on the screen. Row i is index i of both sorted arrays.
 */
public final class PairedDeviceClickListener implements AdapterView.OnItemClickListener {
    public final BluetoothActivity activity;
    public final String[] names;
    public final String[] macAddresses;

    public PairedDeviceClickListener(BluetoothActivity activity, String[] names, String[] macAddresses) {
        this.activity = activity;
        this.names = names;
        this.macAddresses = macAddresses;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The screen's static dialog marker goes back to 0 before the static dialog is dismissed,
        // so alertDialog must still be set when a row is tapped.
        BluetoothActivity.dialogState = 0;
        BluetoothActivity.alertDialog.dismiss();
        // position indexes both arrays directly, so the arrays must be at least as long as the
        // list.
        AppSettings.editor.putString("key_settings_obdii_bluetooth_device_name", names[position]);
        AppSettings.editor.putString("key_settings_obdii_bluetooth_device_mac_address", macAddresses[position]);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // updateDeviceInfo already sees both new values.
        AppSettings.editor.apply();
        activity.updateDeviceInfo(true);
    }
}
