/*
 * Handles the buttons of the OBD test screen and of its Bluetooth permission popup, with kind
 * choosing the action. Kind 0 toggles the session. From state 0 it runs the checks for the
 * selected communication interface and moves ObdSessionState to 1, and from state 1 it returns it
 * to 0. When the Bluetooth permission is missing and the system prompt is no longer used, it
 * builds the popup. That popup's cancel and accept buttons are new instances of this class with
 * kinds 2 and 3. Kind 1 opens the premium app's store listing.
 */
package app.obd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import com.velnetix.potenzadrive.OBDIITestActivity;
import com.velnetix.potenzadrive.obd.R;

import app.bluetooth.UsbSerialConnector;
import settings.AppSettings;
import ui.AlertDialogBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public final class ObdTestClickListener implements View.OnClickListener {

    /**
     * 0 is the start/stop button and 1 the store link. 2 is the popup's cancel button, and any
     * other value is its accept button.
     */
    public final int kind;
    public final OBDIITestActivity activity;

    public ObdTestClickListener(OBDIITestActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        byKind:
        {
            switch (this.kind) {
                case 0:
                    // While the button waits after a stop (busy), the click only marks the wait as
                    // pressed, so PressWaitTimer reports the seconds left.
                    if (AppSettings.busy == 0) {
                        // Every click that is not blocked by busy marks the test running and
                        // refreshes the UI first, including a click that then stops the session.
                        OBDIITestActivity.setTestRunning(true);
                        this.activity.runOnUiThread(OBDIITestActivity.updateRunnable = new TestStateRunnable(this.activity, 1));
                        int state = ObdSessionState.state;
                        // State 0 starts a connection and state 1 is set back to 0 further down.
                        // Any other state returns after the UI refresh.
                        if (state == 0) {
                            // communicationInterface 0 needs the Bluetooth permission, 1 starts
                            // with no checks and 2 needs USB permission. Any other value does
                            // nothing.
                            switch (this.activity.communicationInterface) {
                                case 0: {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        if (ContextCompat.checkSelfPermission(OBDIITestActivity.currentInstance, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                                            // pendingStep 0 means no permission step is
                                            // outstanding, so the check at the end of this case
                                            // starts the session.
                                            this.activity.pendingStep = 0;
                                            AppSettings.editor.putInt("key_bluetooth_permission_force", 0);
                                            AppSettings.editor.apply();
                                        } else {
                                            // pendingStep 1 keeps this click from starting the
                                            // session, whichever way the permission is then asked
                                            // for.
                                            this.activity.pendingStep = 1;
                                            // As on the Bluetooth settings screen, a force flag of
                                            // 0 still allows the system prompt. Any other value
                                            // shows the custom popup that leads to app settings.
                                            if (AppSettings.prefs.getInt("key_bluetooth_permission_force", 0) == 0) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                    this.activity.permissionRequested = ActivityCompat.shouldShowRequestPermissionRationale(this.activity.activity, "android.permission.BLUETOOTH_CONNECT");
                                                    ActivityCompat.requestPermissions(this.activity.activity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 0);
                                                }
                                            } else {
                                                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(OBDIITestActivity.currentInstance);
                                                View dialogView2 = this.activity.getLayoutInflater().inflate(R.layout.popup_bluetooth_permission, null);
                                                alertDialogBuilder.setView(dialogView2);
                                                OBDIITestActivity.permissionDialog = alertDialogBuilder.create();
                                                Button cancelButton2 = dialogView2.findViewById(R.id.button_cancel);
                                                cancelButton2.setOnClickListener(new ObdTestClickListener(this.activity, 2));
                                                Button button = dialogView2.findViewById(R.id.button_accept);
                                                button.setOnClickListener(new ObdTestClickListener(this.activity, 3));
                                                // Cancelling the popup without a button, by back
                                                // press or an outside touch, is handled by
                                                // DialogCancelListener kind 1.
                                                OBDIITestActivity.permissionDialog.setOnCancelListener(new DialogCancelListener(1));
                                                OBDIITestActivity.permissionDialog.show();
                                            }
                                        }
                                    } else {
                                        // Before Android 12 no runtime Bluetooth permission
                                        // exists, so nothing blocks the start.
                                        this.activity.pendingStep = 0;
                                    }
                                    if (this.activity.pendingStep != 0) return;
                                    ObdSessionState.setState(1);
                                    return;
                                }
                                case 1: {
                                    ObdSessionState.setState(1);
                                    return;
                                }
                                case 2: {
                                    // usbManager and usbDriver are read only after isUsbReady
                                    // returns true. The manager must already hold permission for
                                    // the driver's device.
                                    if (UsbSerialConnector.isUsbReady() && UsbSerialConnector.usbManager.hasPermission(UsbSerialConnector.usbDriver.getDevice())) {
                                        this.activity.pendingCount = 0;
                                    } else {
                                        this.activity.pendingCount = 1;
                                    }
                                    if (this.activity.pendingCount == 0) {
                                        ObdSessionState.setState(1);
                                        return;
                                    }
                                    // Any return other than 1 from requestUsbPermission ends the
                                    // click. A return of 1 records statusCode 6 when the manager
                                    // lists at least one device, and 5 when it is null or lists
                                    // none.
                                    if (UsbSerialConnector.requestUsbPermission(OBDIITestActivity.currentInstance, true) != 1) return;
                                    LicenseChecker.statusCode = UsbSerialConnector.usbManager != null && !UsbSerialConnector.usbManager.getDeviceList().isEmpty() ? 6 : 5;
                                    // This break leaves only the interface switch, so control
                                    // falls through to setState(0) below.
                                    break;
                                }
                                default:
                                    return;
                            }
                        } else if (state != 1) return;
                        // Reached either with state 1 or from the USB path after a permission
                        // request returned 1. In both cases the session goes to 0.
                        ObdSessionState.setState(0);
                        return;
                    }
                    AppSettings.buttonWaitStarted = true;
                    return;
                case 1:
                    try {
                        // The market: scheme is tried first. If no app can handle it,
                        // startActivity throws ActivityNotFoundException and the web listing is
                        // opened instead.
                        this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this.activity.getString(R.string.app_package_name_premium))));
                        return;
                    }
                    catch (ActivityNotFoundException activityNotFoundException) {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + this.activity.getString(R.string.app_package_name_premium))));
                        return;
                    }
                case 2:
                    break byKind;
                default:
                    // Accept button: it closes the popup, then opens this app's details page in
                    // system settings, where the permission can be granted.
                    OBDIITestActivity.permissionDialog.dismiss();
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
                    this.activity.startActivity(intent);
                    return;
            }
        }
        // Only kind 2, the popup's cancel button, reaches this line.
        OBDIITestActivity.permissionDialog.dismiss();
    }
}
