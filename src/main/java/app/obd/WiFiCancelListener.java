/*
 * Cancel handler for the Wi-Fi screen's dialogs. Every mode resets WiFiActivity.dialogState to 0,
 * and mode 0 also clears the activity's pending ipAddress and portNumber, the same two fields the
 * address save button in WiFiClickListener clears after saving.
 */
package app.obd;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.WiFiActivity;

public final class WiFiCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final WiFiActivity activity;

    public WiFiCancelListener(WiFiActivity wiFiActivity, int mode) {
        this.mode = mode;
        this.activity = wiFiActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                WiFiActivity.dialogState = 0;
                // Only this mode touches the address fields; modes 1 and above leave them as they
                // are.
                this.activity.ipAddress = null;
                this.activity.portNumber = null;
                return;
            case 1:
                WiFiActivity.dialogState = 0;
                return;
            default:
                WiFiActivity.dialogState = 0;
                return;
        }
    }
}
