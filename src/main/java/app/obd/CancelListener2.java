package app.obd;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.OBDIIAdapterActivity;

public final class CancelListener2 implements DialogInterface.OnCancelListener {

    public final int caseId;

    public CancelListener2(int caseId) {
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
