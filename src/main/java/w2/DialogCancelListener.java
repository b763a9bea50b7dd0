/*
 * Handles a popup's cancel by clearing the shared static dialogType and dialog. This is the same
 * reset as ClickListener's closeDialog, but without dismiss, because a cancelled dialog is already
 * closing. Only kind 0 also leaves the screen through onBackPressed.
 */
package w2;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.VehicleActivity;

/**
 * Cancel (back or a tap outside) of a vehicle screen popup: kind 0 the disclaimer, which leaves
 * the screen like its cancel button; 1 rpm, 2 pop-bang, 3 volume, 4 tips, 5 reward and 6 the
 * Bluetooth permission popup, which are only closed.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final VehicleActivity activity;
    public final int kind;

    public DialogCancelListener(VehicleActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        VehicleActivity.dialogType = 0;
        VehicleActivity.dialog = null;
        if (kind == 0) {
            activity.onBackPressed();
        }
    }
}
