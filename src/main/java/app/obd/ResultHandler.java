/*
 * Receives activity results, with kind 0 for the Wi-Fi screen and any other kind for the settings
 * screen. onActivityResult only casts the raw result and passes it on. handleResult ignores the
 * result's contents and acts on current state.
 */
package app.obd;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velnetix.potenzadrive.SettingsActivity;
import com.velnetix.potenzadrive.WiFiActivity;
import app.bluetooth.UsbSerialConnector;
import ui.BaseActivity;
import logging.DebugFileWriter;

public final class ResultHandler implements ActivityResultCallback {
    public final int kind;
    public final BaseActivity owner;
    public ResultHandler(BaseActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                handleResult((ActivityResult) result);
                break;
            }
            default: {
                handleResult((ActivityResult) result);
                break;
            }
        }
    }

    public final void handleResult(ActivityResult result) {
        switch (kind) {
            case 0: {
                WiFiActivity wiFiActivity = (WiFiActivity) owner;
                // The IP address dialog is shown and the device info refreshed only when
                // networkTransport returns 1.
                if (UsbSerialConnector.networkTransport(wiFiActivity.hostActivity) == 1) {
                    wiFiActivity.showIpAddressDialog();
                    wiFiActivity.updateDeviceInfo(true);
                }
                break;
            }
            default: {
                // Files are exported only for flags 0 or 1; for other values the result is
                // dropped.
                if (LicenseChecker.flags == 0 || LicenseChecker.flags == 1) {
                    DebugFileWriter.exportFiles(((SettingsActivity) owner).activityCopy);
                }
                break;
            }
        }
    }
}
