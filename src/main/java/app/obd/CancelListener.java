/*
 * Resets MainActivity's shared alertDialogType to 0 whenever a dialog is cancelled, whatever the
 * case id; case 0 also sets the activity's whatsNewShown flag to false.
 */
package app.obd;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.MainActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {

    public final int caseId;
    public final MainActivity activity;

    public CancelListener(MainActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (caseId) {
            case 0: {
                MainActivity.alertDialogType = 0;
                activity.whatsNewShown = false;
                break;
            }
            default: {
                MainActivity.alertDialogType = 0;
            }
        }
    }
}
