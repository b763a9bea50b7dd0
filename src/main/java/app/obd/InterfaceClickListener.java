/*
 * Handles clicks on the adapter screen. Actions 1, 3 and 5 select interface 0, 1 or 2, and actions
 * 2, 4 and any other value open the Bluetooth, Wi-Fi or USB screen. Action 0 closes the screen's
 * shared popup. Selecting an interface recolors the screen, shows a message and saves the choice.
 * Opening a screen also loads an ad when LicenseChecker.flags is 1 or 2.
 */
package app.obd;

import android.content.Intent;
import android.view.View;

import com.velnetix.potenzadrive.BluetoothActivity;
import com.velnetix.potenzadrive.OBDIIAdapterActivity;
import com.velnetix.potenzadrive.USBActivity;
import com.velnetix.potenzadrive.WiFiActivity;
import com.velnetix.potenzadrive.obd.R;

import settings.AppSettings;
import util.ActivityUtils;

/**
 * Click listener for choosing and opening the communication interfaces.
 */
public final class InterfaceClickListener implements View.OnClickListener {

    public final int action;
    public final OBDIIAdapterActivity activity;

    public InterfaceClickListener(OBDIIAdapterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // The dialog state is reset before the popup is dismissed and its static reference
                // dropped; the popup must be non-null here.
                OBDIIAdapterActivity.alertDialogState = 0;
                OBDIIAdapterActivity.popupDialog.dismiss();
                OBDIIAdapterActivity.popupDialog = null;
                break;
            case 1:
                // Because of this guard, selecting the interface that is already active does
                // nothing: no recolor, no message and no write. For example, with interface 1
                // active, this click sets 0, applies color scheme 0, shows the Bluetooth default
                // message and stores 0.
                if (activity.communicationInterface != 0) {
                    activity.communicationInterface = 0;
                    activity.applyColorScheme(0);
                    ActivityUtils.showMessage(1, activity.hostActivity, activity.getResources().getString(R.string.settingsativity_bluetooth_default));
                    AppSettings.editor.putInt("key_settings_communication_interface", activity.communicationInterface);
                    // commit writes synchronously, unlike the apply used in the other listeners,
                    // so the value is saved before the click returns.
                    AppSettings.editor.commit();
                }
                break;
            case 2: {
                Intent intent = new Intent(v.getContext(), BluetoothActivity.class);
                v.getContext().startActivity(intent);
                byte edition = LicenseChecker.flags;
                // The screen opens first either way; the ad loads only for editions 1 and 2.
                if (edition == 1 || edition == 2) {
                    activity.loadAd();
                }
                break;
            }
            case 3:
                // This follows the same pattern as action 1, for interface 1 with the Wi-Fi
                // message.
                if (activity.communicationInterface != 1) {
                    activity.communicationInterface = 1;
                    activity.applyColorScheme(1);
                    ActivityUtils.showMessage(1, activity.hostActivity, activity.getResources().getString(R.string.settingsativity_wifi_default));
                    AppSettings.editor.putInt("key_settings_communication_interface", activity.communicationInterface);
                    AppSettings.editor.commit();
                }
                break;
            case 4: {
                Intent intent = new Intent(v.getContext(), WiFiActivity.class);
                v.getContext().startActivity(intent);
                byte edition = LicenseChecker.flags;
                if (edition == 1 || edition == 2) {
                    activity.loadAd();
                }
                break;
            }
            case 5:
                if (activity.communicationInterface != 2) {
                    activity.communicationInterface = 2;
                    activity.applyColorScheme(2);
                    ActivityUtils.showMessage(1, activity.hostActivity, activity.getResources().getString(R.string.settingsativity_usb_default));
                    AppSettings.editor.putInt("key_settings_communication_interface", activity.communicationInterface);
                    AppSettings.editor.commit();
                }
                break;
            // Every action outside 0 to 5 ends up here and opens the USB screen.
            default: {
                Intent intent3 = new Intent(v.getContext(), USBActivity.class);
                v.getContext().startActivity(intent3);
                byte edition = LicenseChecker.flags;
                if (edition == 1 || edition == 2) {
                    activity.loadAd();
                }
            }
        }
    }
}
