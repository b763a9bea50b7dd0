/*
 * Listens for Bluetooth adapter state broadcasts and keeps BluetoothActivity in step with them.
 * When the adapter is off or changing state, it refreshes the device info as unavailable. It also
 * closes whichever popup dialogState flags as open and then clears the flags. When the adapter is
 * on, it only refreshes the info as available. Broadcasts with any other action are ignored.
 */
package app.obd;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnetix.potenzadrive.BluetoothActivity;

public final class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * The screen whose device info is refreshed. Dialogs are reached through its static fields,
     * not this instance.
     */
    public final BluetoothActivity activity;

    public BluetoothStateReceiver(BluetoothActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // A missing extra yields Integer.MIN_VALUE, which no case matches. OFF, TURNING_ON and
            // TURNING_OFF refresh the info as unavailable; ON refreshes it as available.
            switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    this.activity.updateDeviceInfo(false);
                    // Each bit of dialogState marks which dialog is open
                    if ((BluetoothActivity.dialogState & 1) == 1) {
                        // The dialog may be null or already closed, so it is dismissed only while
                        // it is showing.
                        if (!(BluetoothActivity.alertDialog == null || !BluetoothActivity.alertDialog.isShowing())) {
                            BluetoothActivity.alertDialog.dismiss();
                        }
                    } else if ((BluetoothActivity.dialogState >> 1 & 1) == 1) {
                        if (!(BluetoothActivity.dialog == null || !BluetoothActivity.dialog.isShowing())) {
                            BluetoothActivity.dialog.dismiss();
                        }
                    } else if ((BluetoothActivity.dialogState >> 2 & 1) == 1) {
                        if (!(BluetoothActivity.alertDialog == null || !BluetoothActivity.alertDialog.isShowing())) {
                            BluetoothActivity.alertDialog.dismiss();
                        }
                    } else if ((BluetoothActivity.dialogState >> 3 & 1) == 1) {
                        if (!(BluetoothActivity.dialog == null || !BluetoothActivity.dialog.isShowing())) {
                            BluetoothActivity.dialog.dismiss();
                        }
                    } else if ((BluetoothActivity.dialogState >> 4 & 1) == 1) {
                        if (BluetoothActivity.dialog != null && BluetoothActivity.dialog.isShowing()) {
                            BluetoothActivity.dialog.dismiss();
                        }
                    } else {
                        // With none of bits 0 to 4 set, nothing is closed and dialogState keeps
                        // its value.
                        break;
                    }
                    // The flag is cleared even when the flagged dialog turned out not to be
                    // showing, so a stale flag does not outlive the adapter change.
                    BluetoothActivity.dialogState = 0;
                    break;
                }
                case BluetoothAdapter.STATE_ON: {
                    this.activity.updateDeviceInfo(true);
                    break;
                }
            }
        }
    }
}
