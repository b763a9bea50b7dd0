/*
 * One broadcast receiver serves several screens, and the kind given at construction picks which
 * owner activity it casts to and what each broadcast does. Kinds 0, 2, 3, 4 and any other value
 * only ask the Bluetooth, adapter, test, settings or USB screen to load its ads. Kind 1 belongs to
 * the main screen and reads LicenseChecker.flags: 1 or 2 loads ads, while 0 updates the network
 * icon of the open license popup from the current connectivity. The owner must be the activity
 * type that matches the kind, or the cast throws ClassCastException.
 */
package app.obd;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.velnetix.potenzadrive.BluetoothActivity;
import com.velnetix.potenzadrive.MainActivity;
import com.velnetix.potenzadrive.OBDIIAdapterActivity;
import com.velnetix.potenzadrive.OBDIITestActivity;
import com.velnetix.potenzadrive.SettingsActivity;
import com.velnetix.potenzadrive.USBActivity;
import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;

public final class BroadcastDispatchReceiver extends BaseReceiver {
    /**
     * Selects the branch taken in onReceive and is fixed for the receiver's lifetime.
     */
    public final int kind;
    public final BaseActivity owner;

    public BroadcastDispatchReceiver(BaseActivity baseActivity, int kind) {
        this.kind = kind;
        this.owner = baseActivity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                BluetoothActivity bluetoothActivity = (BluetoothActivity) this.owner;
                bluetoothActivity.loadAd();
                return;
            }
            case 1: {
                // Flag values other than 0, 1 and 2 make this kind do nothing.
                byte flag = LicenseChecker.flags;
                if (flag != 0) {
                    if (flag == 1 || flag == 2) {
                        MainActivity mainActivity = (MainActivity) this.owner;
                        mainActivity.loadAds();
                    }
                } else {
                    try {
                        // getActiveNetworkInfo returns null when no network is active, and that
                        // null is the disconnected case handled below.
                        NetworkInfo activeNetInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                                .getActiveNetworkInfo();
                        ImageView netIcon;
                        // The icon is looked up only while a dialog is active, the popup view
                        // exists and the dialog type is 1; otherwise it stays null and no icon is
                        // changed.
                        if (MainActivity.activeDialog != null && ((MainActivity) this.owner).licensePopupView != null
                                && MainActivity.alertDialogType == 1) {
                            netIcon = (ImageView) ((MainActivity) this.owner).licensePopupView.findViewById(R.id.network_available);
                        } else {
                            netIcon = null;
                        }
                        // A network that is present but not connected leaves the icon as it is;
                        // only a missing network sets the disabled icon.
                        if (activeNetInfo != null) {
                            if (activeNetInfo.isConnected() && MainActivity.activeDialog != null
                                    && ((MainActivity) this.owner).licensePopupView != null
                                    && MainActivity.alertDialogType == 1 && netIcon != null) {
                                netIcon.setImageResource(R.drawable.network_enable);
                            }
                        } else if (MainActivity.activeDialog != null && ((MainActivity) this.owner).licensePopupView != null
                                && MainActivity.alertDialogType == 1) {
                            if (netIcon != null) {
                                netIcon.setImageResource(R.drawable.network_disable);
                            }
                            // Losing the network also moves LicenseChecker from mode 1 to mode 2;
                            // other modes are left unchanged.
                            if (LicenseChecker.currentMode == 1) {
                                LicenseChecker.updateMode(2);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure here, including a failed cast of the owner, is printed and
                        // dropped, so the receiver does not throw.
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 2: {
                OBDIIAdapterActivity obdiiActivity = (OBDIIAdapterActivity) this.owner;
                obdiiActivity.loadAd();
                return;
            }
            case 3: {
                OBDIITestActivity testActivity = (OBDIITestActivity) this.owner;
                testActivity.setupAds();
                return;
            }
            case 4: {
                SettingsActivity settingsActivity = (SettingsActivity) this.owner;
                settingsActivity.setupAds();
                return;
            }
            default: {
                // Any kind above 4, or below 0, lands here and treats the owner as a USBActivity.
                USBActivity usbActivity = (USBActivity) this.owner;
                usbActivity.setupAds();
                return;
            }
        }
    }
}
