/*
 * Reacts to three broadcasts for the USB screen. A detach clears the shared serial driver when it
 * belongs to the device that left. An attach asks UsbSerialConnector for permission. The app's
 * permission reply is compared with the last one this instance saw. Every handled path ends in
 * updateDeviceInfo, and any other action is ignored.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.velnetix.potenzadrive.USBActivity;

import app.bluetooth.UsbSerialConnector;

/**
 * Refreshes the USB screen when a device is attached or detached and when the app's USB
 * permission reply arrives. From API 34 each refresh asks for permission again and a held
 * permission is answered at once, so a reply refreshes only when the answer changed.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final int kind;
    public final USBActivity activity;
    /**
     * Null until the first reply, so that reply always refreshes; after it only a changed answer
     * does. For example, the replies true, true, false refresh on the first and the third.
     */
    public Boolean granted;

    public UsbPermissionReceiver(int kind, USBActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // The driver is dropped only when its own device left, so no dialog offers it any more.
            if (UsbSerialConnector.usbDriver != null
                    && UsbSerialConnector.usbDriver.getDevice().equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))
                UsbSerialConnector.usbDriver = null;
            activity.updateDeviceInfo(true);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // The new device's driver is picked up first, as onCreate does.
            UsbSerialConnector.requestUsbPermission(activity, false);
            activity.updateDeviceInfo(true);
        } else if ("com.velnetix.potenzadrive.obd.USB_PERMISSION".equals(action)) {
            // A reply without the extra counts as denied.
            boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // The null test comes first, so comparing the unboxed Boolean never throws
            // NullPointerException.
            if (granted == null || granted != permission) {
                granted = permission;
                activity.updateDeviceInfo(permission);
            }
        }
    }
}
