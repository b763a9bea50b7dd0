/*
 * Click handler shared by the Wi-Fi screen's buttons, with mode picking the action. Mode 0 fills
 * the address pickers with defaults, 1 closes the dialog, 2 and 3 continue to the next dialog when
 * networkTransport reports 1 and otherwise open Wi-Fi settings or return to the interface choice,
 * 4 saves the fast-communication checkbox, and any other mode saves the picked address and port.
 * Closing modes reset WiFiActivity.dialogState to 0 before dismissing, and the address and port
 * are stored in preferences as upper-case hex strings.
 */
package app.obd;

import android.content.Intent;
import android.view.View;

import com.velnetix.potenzadrive.WiFiActivity;

import app.bluetooth.UsbSerialConnector;
import settings.AppSettings;

public final class WiFiClickListener implements View.OnClickListener {
    public final int mode;
    public final WiFiActivity activity;

    public WiFiClickListener(WiFiActivity wiFiActivity, int mode) {
        this.mode = mode;
        this.activity = wiFiActivity;
    }

    @Override
    public final void onClick(View view) {
        WiFiActivity wiFiActivity = this.activity;
        switch (this.mode) {
            case 0:
                wiFiActivity.ipOctet1Picker.setValue(192);
                wiFiActivity.ipOctet2Picker.setValue(168);
                wiFiActivity.ipOctet3Picker.setValue(0);
                wiFiActivity.ipOctet4Picker.setValue(10);
                wiFiActivity.portTensOfThousandsPicker.setValue(3);
                wiFiActivity.portThousandsPicker.setValue(5);
                wiFiActivity.portHundredsPicker.setValue(0);
                wiFiActivity.portTensPicker.setValue(0);
                wiFiActivity.portUnitsPicker.setValue(0);
                return;
            case 1:
                WiFiActivity.dialogState = 0;
                WiFiActivity.popupDialog.dismiss();
                return;
            case 2:
                // A networkTransport result of 1 is the only one that proceeds; any other value
                // opens the system Wi-Fi settings through the activity's result launcher.
                if (UsbSerialConnector.networkTransport(wiFiActivity.hostActivity) == 1) {
                    wiFiActivity.showIpAddressDialog();
                } else {
                    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                    wiFiActivity.activityLauncher.launch(intent);
                }
                return;
            case 3:
                // Same check as mode 2, but a failed check goes back to choosing the communication
                // interface.
                if (UsbSerialConnector.networkTransport(wiFiActivity.hostActivity) == 1) {
                    wiFiActivity.showProtocolDialog();
                } else {
                    wiFiActivity.showCommunicationInterfaceDialog();
                }
                return;
            case 4:
                AppSettings.editor.putBoolean("key_settings_obdii_device_fast_communication", wiFiActivity.fastConnectionCheckBox.isChecked());
                AppSettings.editor.apply();
                return;
            default: {
                WiFiActivity.dialogState = 0;
                WiFiActivity.popupDialog.dismiss();
                // IP address as eight upper-case hex digits
                String ipAddress = String.format("%02x", wiFiActivity.ipOctet1Picker.getValue()).toUpperCase()
                        .concat(String.format("%02x", wiFiActivity.ipOctet2Picker.getValue()).toUpperCase())
                        .concat(String.format("%02x", wiFiActivity.ipOctet3Picker.getValue()).toUpperCase())
                        .concat(String.format("%02x", wiFiActivity.ipOctet4Picker.getValue()).toUpperCase());
                // The port is rebuilt from its five digit pickers, tens of thousands down to
                // units; e.g. 3, 5, 0, 0, 0 gives 35000.
                int tensOfThousands = wiFiActivity.portTensOfThousandsPicker.getValue() * 10000;
                int thousands = wiFiActivity.portThousandsPicker.getValue() * 1000 + tensOfThousands;
                int hundreds = wiFiActivity.portHundredsPicker.getValue() * 100 + thousands;
                int tens = wiFiActivity.portTensPicker.getValue() * 10 + hundreds;
                String port = Integer.toHexString(wiFiActivity.portUnitsPicker.getValue() + tens).toUpperCase();
                AppSettings.editor.putString("key_settings_obdii_wifi_device_ip_address", ipAddress);
                AppSettings.editor.putString("key_settings_obdii_wifi_device_port", port);
                AppSettings.editor.apply();
                // The address and port are saved either way; device info is refreshed only when
                // networkTransport reports 1.
                if (UsbSerialConnector.networkTransport(wiFiActivity.hostActivity) == 1) {
                    wiFiActivity.updateDeviceInfo(true);
                }
                // Clearing the pending fields after saving matches the cancel path in
                // WiFiCancelListener mode 0.
                wiFiActivity.ipAddress = null;
                wiFiActivity.portNumber = null;
                return;
            }
        }
    }
}
