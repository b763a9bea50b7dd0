/*
 * Cancel handler for the USB screen's dialogs, with the mode chosen at construction picking the
 * follow-up. Every mode resets USBActivity.dialogState to 0. Modes other than 0 and 1 also restore
 * the activity's baudRate from the saved preference, defaulting to 38400, so a value picked but
 * not confirmed is dropped.
 */
package app.obd;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.USBActivity;

import settings.AppSettings;

public final class UsbCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final USBActivity activity;

    public UsbCancelListener(USBActivity usbActivity, int mode) {
        this.mode = mode;
        this.activity = usbActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                USBActivity.dialogState = 0;
                return;
            case 1:
                USBActivity.dialogState = 0;
                return;
            default:
                USBActivity.dialogState = 0;
                USBActivity usbActivity = this.activity;
                // The key and default are the same ones the baud-rate save and reset buttons in
                // UsbClickListener use.
                usbActivity.baudRate = AppSettings.prefs.getInt("key_settings_obdii_usb_baudrate", 38400);
                return;
        }
    }
}
