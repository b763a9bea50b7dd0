/*
 * Resets BluetoothActivity.dialogState to 0 when a dialog is cancelled without a button, for
 * example by back press or an outside touch. BluetoothStateReceiver then no longer treats any
 * popup as open. Every kind, including unlisted ones, does the same.
 */
package app.obd;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.BluetoothActivity;

public final class ResetDialogStateListener implements DialogInterface.OnCancelListener {

    /**
     * Stored per caller, but every value leads to the same reset.
     */
    public final int kind;

    public ResetDialogStateListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                BluetoothActivity.dialogState = 0;
                break;
            case 1:
                BluetoothActivity.dialogState = 0;
                break;
            case 2:
                BluetoothActivity.dialogState = 0;
                break;
            case 3:
                BluetoothActivity.dialogState = 0;
                break;
            case 4:
                BluetoothActivity.dialogState = 0;
                break;
            default:
                BluetoothActivity.dialogState = 0;
                break;
        }
    }
}
