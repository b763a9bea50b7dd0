/*
 * Ends or starts the OBD session held in ObdSessionState in response to system broadcasts. Kind 0
 * handles Wi-Fi state changes, and any other kind handles USB attach, detach and permission
 * results. States 1 and 2 are treated as a live session and are dropped to 0 when the link goes
 * away, while a granted USB permission moves state 0 to 1. A detach during a session also sets
 * LicenseChecker.statusCode to 8. When LicenseChecker.flags is 2, the detach also stops the test
 * shown by OBDIITestActivity.
 */
package app.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiManager;

import com.velnetix.potenzadrive.OBDIITestActivity;

import app.bluetooth.UsbSerialConnector;

public final class ConnectionStateReceiver extends BroadcastReceiver {

    /**
     * 0 handles Wi-Fi state broadcasts, and any other value handles the USB actions.
     */
    public final int kind;

    public ConnectionStateReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                {
                    // Wi-Fi disabling, disabled or unknown
                    int wifiStateExtra = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
                    // A missing extra defaults to the unknown state, so it can end the session.
                    if (wifiStateExtra == WifiManager.WIFI_STATE_DISABLING || wifiStateExtra == WifiManager.WIFI_STATE_DISABLED
                            || wifiStateExtra == WifiManager.WIFI_STATE_UNKNOWN) {
                        int state = ObdSessionState.state;
                        // Only a live session (1 or 2) is ended, so repeated Wi-Fi-off broadcasts
                        // leave state 0 untouched.
                        if (state == 1 || state == 2) {
                            ObdSessionState.setState(0);
                        }
                    }
                    return;
                }
            default:
                {
                    String action = intent.getAction();
                    // Attaching a device changes nothing here, because the session is started only
                    // by the permission result further down.
                    if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) return;
                    if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                        // The lock is this receiver instance, so it only excludes other code that
                        // synchronizes on the same receiver.
                        synchronized (this) {
                            int state = ObdSessionState.state;
                            if (state == 1 || state == 2) {
                                LicenseChecker.statusCode = 8;
                                ObdSessionState.setState(0);
                                // With flags 2, the test screen is also moved to stage 9 and
                                // marked not running. updateProgress is then called with the
                                // inverse of refreshFlag.
                                if (LicenseChecker.flags == 2) {
                                    OBDIITestActivity.testStage = 9;
                                    OBDIITestActivity.setTestRunning(false);
                                    OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                                }
                            }
                        }
                    }
                    if ("com.velnetix.potenzadrive.obd.USB_PERMISSION".equals(action)) {
                        synchronized (this) {
                            UsbDevice device = intent.getParcelableExtra("device");
                            if (intent.getBooleanExtra("permission", false)) {
                                // A grant without a device extra, or one that arrives while the
                                // state is not 0, leaves the session as it is.
                                if (!(device == null || ObdSessionState.state != 0)) {
                                    ObdSessionState.setState(1);
                                }
                            } else {
                                // A denial drops the cached usbManager and usbDriver when
                                // isUsbReady is true, and ends any live session.
                                if (UsbSerialConnector.isUsbReady()) {
                                    UsbSerialConnector.usbManager = null;
                                    UsbSerialConnector.usbDriver = null;
                                }
                                int state = ObdSessionState.state;
                                if (state == 1 || state == 2) {
                                    ObdSessionState.setState(0);
                                }
                            }
                        }
                    }
                    return;
                }
        }
    }
}
