/*
 * Handles the clicks of the Bluetooth settings screen and its popups, with kind picking the
 * action. Several kinds only clear BluetoothActivity.dialogState and dismiss the shared dialog,
 * and one of them also opens the system app-details page. Kind 4 walks the runtime permission and
 * adapter checks, ending in checkBluetoothPermission, a permission request, a popup or the system
 * request to turn Bluetooth on. Kind 5 chooses which popup to open from the adapter state and the
 * saved device name. Kind 6 stores the fast-communication checkbox in shared preferences.
 */
package app.obd;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.velnetix.potenzadrive.BluetoothActivity;

import app.bluetooth.UsbSerialConnector;
import settings.AppSettings;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public final class BluetoothClickListener implements View.OnClickListener {

    public final BluetoothActivity activity;
    /**
     * Values 0, 1, 2 and any unlisted value only close the dialog. 3 also opens app settings, 4 is
     * the connect button, 5 opens protocol or error popups and 6 is the fast-communication
     * checkbox.
     */
    public final int kind;

    public BluetoothClickListener(BluetoothActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                {
                    // dialogState is cleared together with the dismiss. BluetoothStateReceiver
                    // then finds no flag set and leaves the dialogs alone on a later adapter
                    // change.
                    BluetoothActivity.dialogState = 0;
                    BluetoothActivity.dialog.dismiss();
                    return;
                }
            case 1:
                {
                    BluetoothActivity.dialogState = 0;
                    BluetoothActivity.dialog.dismiss();
                    return;
                }
            case 2:
                {
                    BluetoothActivity.dialogState = 0;
                    BluetoothActivity.dialog.dismiss();
                    return;
                }
            case 3:
                {
                    BluetoothActivity.dialogState = 0;
                    BluetoothActivity.dialog.dismiss();
                    // The app-details page in system settings is where the user can grant the
                    // permission by hand.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
                    this.activity.startActivity(intent);
                    return;
                }
            case 4:
                {
                    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so
                    // older versions go straight to the adapter check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(this.activity.context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                            // A force flag of 0 still allows the system prompt. Any other value
                            // sends the user to the app's own permission popup instead.
                            if (AppSettings.prefs.getInt("key_bluetooth_permission_force", 0) == 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // The rationale flag is read before requestPermissions. The
                                    // grant or denial arrives later in the activity's permission
                                    // callback, not in this listener.
                                    this.activity.permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.activity.activity, "android.permission.BLUETOOTH_CONNECT");
                                    ActivityCompat.requestPermissions(this.activity.activity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 0);
                                }
                                return;
                            }
                            this.activity.showPermissionPopup();
                            return;
                        }
                        // Once the permission is granted, the flag goes back to 0, so a later
                        // revocation starts again with the system prompt.
                        AppSettings.editor.putInt("key_bluetooth_permission_force", 0);
                        AppSettings.editor.apply();
                    }
                    // A bluetoothState of 1 goes on to checkBluetoothPermission. Any other value
                    // asks the system to turn the adapter on through permissionLauncher.
                    if (UsbSerialConnector.bluetoothState() == 1) {
                        this.activity.checkBluetoothPermission();
                        return;
                    }
                    Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    this.activity.permissionLauncher.launch(intent);
                    return;
                }
            case 5:
                {
                    if (UsbSerialConnector.bluetoothState() == 1) {
                        // TextUtils.isEmpty treats a missing (null) saved device name and an empty
                        // one alike, and both lead to showDeviceMissingPopup.
                        if (!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
                            this.activity.showProtocolDialog();
                            return;
                        }
                        this.activity.showDeviceMissingPopup();
                        return;
                    }
                    this.activity.showCommunicationInterfacePopup();
                    return;
                }
            case 6:
                {
                    // The checkbox state is written on every click, whether it is now checked or
                    // not, and apply saves it asynchronously.
                    AppSettings.editor.putBoolean("key_settings_obdii_device_fast_communication", this.activity.fastConnectionCheckBox.isChecked());
                    AppSettings.editor.apply();
                    return;
                }
            default:
                {
                    BluetoothActivity.dialogState = 0;
                    BluetoothActivity.dialog.dismiss();
                    return;
                }
        }
    }
}
