/*
 * Dispatches every vehicle screen button by the kind given at construction. Most kinds forward to
 * the activity, while the popup buttons go through closeDialog, which resets the shared static
 * dialogType and dialog. The engine button drives ObdSessionState through pressEngineButton, gated
 * by AppSettings.busy, the chosen interface and its permission. The watch-ad button shows AdUtils'
 * loaded rewarded ad or starts a load.
 */
package w2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;

import a.PointsRewardListener;
import app.bluetooth.UsbSerialConnector;
import app.obd.AdCallback;
import app.obd.AdUtils;
import app.obd.LicenseChecker;
import app.obd.ObdSessionState;
import settings.AppSettings;
import util.ActivityUtils;

/**
 * Click handler of the vehicle screen. Kind 0 the win button (reward popup), 1 the disclaimer's
 * cancel (leaves the screen), 2 the engine button, 3, 4 and 6 the Return of the rpm, pop-bang and
 * volume popups, 5 the favourite star, 7 and 8 the reward popup's watch-ad and download buttons, 9
 * and 10 the Bluetooth permission popup's cancel and accept (the app's settings), 11 opens the
 * system performance panel, 12 to 14 open the rpm, pop-bang and volume popups.
 */
public final class ClickListener implements View.OnClickListener {
    /**
     * The ad unit handed both to AdCallback and to AdUtils.loadRewarded.
     */
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public final VehicleActivity activity;
    public final int kind;

    public ClickListener(VehicleActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.showRewardDialog();
                break;
            case 1:
                // The popup is closed before leaving, so the static dialog does not outlive the
                // screen.
                closeDialog();
                activity.onBackPressed();
                break;
            case 2:
                pressEngineButton();
                break;
            case 5:
                activity.updateFavorite(VehicleActivity.vehicleId, true);
                break;
            case 7:
                closeDialog();
                watchRewardedAd();
                break;
            case 8:
                closeDialog();
                try {
                    // The store app's market URI is tried first; if no app handles it,
                    // ActivityNotFoundException falls back to the store's web page.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getString(R.string.app_package_name_premium))));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.app_package_name_premium))));
                }
                break;
            case 10:
                closeDialog();
                // The three launch fields are set before the settings screen opens, so they are
                // already in place when bluetoothPermissionLauncher's result comes back.
                AppSettings.launchMode = 1;
                AppSettings.launchStep = 2;
                AppSettings.launchHandled = false;
                activity.bluetoothPermissionLauncher.launch(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        .setData(Uri.fromParts("package", activity.getPackageName(), null)));
                break;
            case 11:
                // The flag is set first, so after a rotation BackgroundRunnable reopens the panel.
                VehicleActivity.showSystemPerformance = true;
                activity.setBlurBackground(activity, VehicleActivity.verticalViewPager, true);
                if (SystemPerformanceHelper.instance != null) SystemPerformanceHelper.instance.update();
                break;
            case 12:
                activity.showRpmDialog();
                break;
            case 13:
                activity.showPopBangDialog();
                break;
            case 14:
                activity.showVolumeDialog();
                break;
            default:
                // 3, 4, 6 and 9 only close their popup.
                closeDialog();
        }
    }

    /**
     * With no dialog showing, only the type is reset.
     */
    private void closeDialog() {
        VehicleActivity.dialogType = 0;
        if (VehicleActivity.dialog != null) {
            VehicleActivity.dialog.dismiss();
            VehicleActivity.dialog = null;
        }
    }

    /**
     * During the wait after a stop (busy) a press only marks the wait as pressed. Otherwise a
     * running engine stops, and a stopped one starts once the interface allows it: Bluetooth needs
     * its permission from API 31 (asked for, or the popup once the system no longer asks), USB a
     * device with permission.
     */
    private void pressEngineButton() {
        // Checked before the session state, so while busy even a running session is not stopped
        // again.
        if (AppSettings.busy != 0) {
            AppSettings.buttonWaitStarted = true;
            return;
        }
        // Any non-zero state counts as running and is set back to 0.
        if (ObdSessionState.state != 0) {
            ObdSessionState.setState(0);
            return;
        }
        switch (activity.communicationInterface) {
            case 0:
                // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so the check is
                // skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    // A stored 0 asks the system for the permission; any other value shows the
                    // app's own popup instead.
                    if (AppSettings.prefs.getInt("key_bluetooth_permission_force", 0) == 0) {
                        activity.requestBluetoothPermission();
                    } else {
                        activity.showBluetoothPermissionDialog();
                    }
                    return;
                }
                ObdSessionState.setState(1);
                break;
            case 1:
                // Interface 1 starts without a permission check, and an interface value outside 0
                // to 2 does nothing.
                ObdSessionState.setState(1);
                break;
            case 2:
                // && short-circuits, so hasPermission is reached only when isUsbReady returns
                // true.
                if (UsbSerialConnector.isUsbReady() && UsbSerialConnector.usbManager.hasPermission(UsbSerialConnector.usbDriver.getDevice())) {
                    ObdSessionState.setState(1);
                } else if (UsbSerialConnector.requestUsbPermission(activity, true) == 1) {
                    // No serial driver: 6 when a USB device is attached, 5 when none is.
                    LicenseChecker.statusCode = UsbSerialConnector.usbManager != null && !UsbSerialConnector.usbManager.getDeviceList().isEmpty() ? 6 : 5;
                    ObdSessionState.setState(0);
                }
                break;
        }
    }

    /**
     * Below 100 points a loaded rewarded ad is shown and its reward adds points; without one, a
     * load starts when a network is there, and the user is told so.
     */
    private void watchRewardedAd() {
        int points = AppSettings.prefs.getInt("key_my_car_points", 0);
        // At 100 points or more the press ends here, with the reward popup already closed.
        if (points >= 100) return;
        RewardedAd rewardedAd = AdUtils.rewardedAd;
        if (rewardedAd != null) {
            // A new callback is set before every show, so it is in place for that ad's full-screen
            // events.
            rewardedAd.setFullScreenContentCallback(new AdCallback(activity, AD_UNIT_ID, 1));
            // The listener receives the point count read before the ad is shown.
            rewardedAd.show(activity, new PointsRewardListener(points));
        } else if (ActivityUtils.getInternetState(activity) == 1) {
            AdUtils.loadRewarded(activity, AD_UNIT_ID);
            ActivityUtils.showMessage(0, activity, activity.getString(R.string.vehicleactivity_reward_load_ad));
        } else {
            ActivityUtils.showMessage(0, activity, activity.getString(R.string.vehicleactivity_reward_internet));
        }
    }
}
