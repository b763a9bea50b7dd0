/*
 * Click handler shared by the USB screen's buttons, with mode picking the action. Modes 0 and 1
 * step through the setup dialogs after checking USB permission, 2 saves the fast-communication
 * checkbox, 3 saves the picked baud rate and closes the dialog, 4 resets the picker to 38400, and
 * any other mode just closes the dialog. Closing modes reset USBActivity.dialogState to 0 before
 * dismissing, and settings go through AppSettings.editor and are applied at once.
 */
package app.obd;

import android.view.View;
import android.widget.NumberPicker;

import com.velnetix.potenzadrive.USBActivity;

import app.bluetooth.UsbSerialConnector;
import settings.AppSettings;

import java.util.Arrays;

public final class UsbClickListener implements View.OnClickListener {
    public final int mode;
    public final USBActivity activity;

    public UsbClickListener(USBActivity usbActivity, int mode) {
        this.mode = mode;
        this.activity = usbActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        USBActivity usbActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Status 0 when isUsbReady is true and the manager already has permission for the
                // driver's device; otherwise status 1.
                if (UsbSerialConnector.isUsbReady()
                        && UsbSerialConnector.usbManager.hasPermission(UsbSerialConnector.usbDriver.getDevice())) {
                    usbActivity.deviceStatus = 0;
                } else {
                    usbActivity.deviceStatus = 1;
                }
                // With status 0 the request is skipped by short-circuit; with status 1 the
                // baud-rate dialog opens only if requestUsbPermission, called with true, returns
                // 1.
                if (usbActivity.deviceStatus == 0
                        || UsbSerialConnector.requestUsbPermission(usbActivity.activityCopy, true) == 1) {
                    usbActivity.showBaudRateDialog();
                }
                return;
            case 1:
                // Here a 0 from requestUsbPermission moves on to the protocol dialog, and any
                // other result goes back to the baud-rate dialog.
                if (UsbSerialConnector.requestUsbPermission(usbActivity.activityCopy, false) == 0) {
                    usbActivity.showProtocolDialog();
                } else {
                    usbActivity.showBaudRateDialog();
                }
                return;
            case 2:
                AppSettings.editor.putBoolean("key_settings_obdii_device_fast_communication", usbActivity.fastConnectionBox.isChecked());
                AppSettings.editor.apply();
                return;
            case 3:
                USBActivity.dialogState = 0;
                USBActivity.deviceDialog.dismiss();
                // The picker value indexes baudRates, so each entry must parse as an integer or
                // parseInt throws.
                AppSettings.editor.putInt("key_settings_obdii_usb_baudrate",
                        Integer.parseInt(USBActivity.baudRates[usbActivity.baudRatePicker.getValue()]));
                AppSettings.editor.apply();
                if (UsbSerialConnector.isUsbReady()) {
                    // The rate is saved either way; device info is refreshed only when isUsbReady
                    // is true.
                    usbActivity.updateDeviceInfo(true);
                }
                return;
            case 4: {
                NumberPicker baudRatePicker = usbActivity.baudRatePicker;
                String[] baudRates = USBActivity.baudRates;
                baudRatePicker.setValue(Arrays.asList(baudRates).indexOf(String.valueOf(38400)));
                // baudRate is read back from the picker after setting it, so it matches the value
                // the picker actually holds.
                usbActivity.baudRate = Integer.parseInt(baudRates[usbActivity.baudRatePicker.getValue()]);
                return;
            }
            default:
                USBActivity.dialogState = 0;
                USBActivity.deviceDialog.dismiss();
                return;
        }
    }
}
