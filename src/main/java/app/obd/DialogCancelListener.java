/*
 * Cancel handler picked by caseId: case 0 resets OBDIIAdapterActivity.alertDialogState to 0 when
 * its dialog is cancelled, and any other id does nothing.
 */
package app.obd;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.OBDIIAdapterActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final int caseId;

    public DialogCancelListener(int caseId) {
        this.caseId = caseId;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (caseId) {
            case 0: {
                OBDIIAdapterActivity.alertDialogState = 0;
                break;
            }
            default:
                break;
        }
    }
}
