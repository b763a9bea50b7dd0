/*
 * Drives the engine's life cycle from session state changes: onStateChanged reads
 * ObdSessionState.state, then either startEngine connects over one of three interfaces and starts
 * the sound, or stopEngine reports why the session ended and tears everything down. A failure
 * before a connection sets the state back to 0 and, where the user can help, opens a system screen
 * through launch; that screen's result comes back through onActivityResult. Worker threads live in
 * UsbSerialConnector's static fields and are created only while those fields are null, so
 * stopEngine clearing them is what allows a later start.
 */
package w2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velnetix.potenzadrive.FMODService;
import com.velnetix.potenzadrive.ForegroundService;
import com.velnetix.potenzadrive.OBDIIHandler;
import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;

import java.util.Objects;

import app.bluetooth.UsbSerialConnector;
import app.obd.LicenseChecker;
import app.obd.ObdCommunicationThread;
import app.obd.ObdSessionState;
import l2.SoundState;
import settings.AppSettings;
import util.ActivityUtils;

/**
 * The vehicle screen's callbacks. As Runnables (run on each change, also from the worker thread,
 * so the work moves to the UI thread): kind 0 follows the session state, starting or stopping the
 * engine (worker, sound, ForegroundService), kind 1 shows the lite edition's points. Kind 4 is
 * the system performance panel's repaint (notifyChange). As result callbacks, kinds 2 (Bluetooth
 * enable request or Wi-Fi settings) and 3 (the app's settings for the Bluetooth permission) hand
 * the result to AppSettings.handleLaunchMode.
 */
public final class VehicleCallback implements ActivityResultCallback<ActivityResult>, Runnable {
    public final VehicleActivity activity;
    public final int kind;

    public VehicleCallback(VehicleActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // The launch fields set in launch() tell handleLaunchMode which request this result code
        // answers.
        AppSettings.handleLaunchMode(activity, result.getResultCode());
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            // A screen that is gone (the callback of a rotated or closed one) paints nothing.
            if (activity.isDestroyed()) return;
            switch (kind) {
                case 0:
                    onStateChanged();
                    break;
                case 1:
                    // Points are shown out of 100 and the bar takes the same number; 42, for
                    // example, shows "42 / 100".
                    activity.pointsTextView.setText(String.valueOf(ObdSessionState.points).concat(" / 100"));
                    activity.pointsProgressBar.setProgress(ObdSessionState.points);
                    break;
                default:
                    VehicleActivity.isPendingUpdate = false;
                    if (SystemPerformanceHelper.instance != null) SystemPerformanceHelper.instance.update();
            }
        });
    }

    public void notifyChange() {
        // Works the same as run(): the repaint is still posted to the UI thread.
        run();
    }

    private void onStateChanged() {
        int state = ObdSessionState.state;
        VehicleActivity.status = state;
        if (state == 0) {
            stopEngine();
        } else if (state == 1) {
            // State 1 starts the engine only while AppSettings.busy is 0; state 2 and above only
            // update the engine button.
            if (AppSettings.busy == 0) startEngine();
        } else {
            AppSettings.setEngineButtonState(activity, activity.engineButton, state);
        }
        // The panel is repainted for every state, so its status text keeps up even when no engine
        // action ran.
        if (SystemPerformanceHelper.instance != null) SystemPerformanceHelper.instance.update();
    }

    /**
     * Connects over the saved interface like the test screen, then starts the sound with the
     * screen's settings and ForegroundService. What is missing (Bluetooth off, no Wi-Fi, no USB
     * device) sets the session back to 0 and is asked for.
     */
    private void startEngine() {
        // One saved protocol serves all three interfaces; 0 is used when none was saved.
        int protocol = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
        switch (activity.communicationInterface) {
            case 0: {
                // Any Bluetooth state other than 1 counts as unavailable: the session goes back to
                // 0 and the system enable request opens, with launch step 0.
                if (UsbSerialConnector.bluetoothState() != 1) {
                    ObdSessionState.setState(0);
                    launch(0, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    return;
                }
                String name = AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null);
                String address = AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null);
                // With no saved device, status 2 selects the no-device-assigned message in
                // stopEngine.
                if (TextUtils.isEmpty(name)) {
                    LicenseChecker.statusCode = 2;
                    ObdSessionState.setState(0);
                    return;
                }
                boolean found = false;
                // The loop does not stop at a match; found stays true once any paired device has
                // the same name and address. A device with a null name never matches, and
                // Objects.equals lets a null saved address match a null device address.
                for (BluetoothDevice device : UsbSerialConnector.bluetoothAdapter.getBondedDevices()) {
                    found |= name.equals(device.getName()) && Objects.equals(address, device.getAddress());
                }
                if (!found) {
                    LicenseChecker.statusCode = 3;
                    ObdSessionState.setState(0);
                    // A saved device that is no longer paired is forgotten, and commit writes the
                    // removal before returning.
                    AppSettings.editor.remove("key_settings_obdii_bluetooth_device_name");
                    AppSettings.editor.remove("key_settings_obdii_bluetooth_device_mac_address");
                    AppSettings.editor.commit();
                    return;
                }
                new UsbSerialConnector(BluetoothAdapter.getDefaultAdapter(), name, address);
                UsbSerialConnector.bluetoothProtocol = protocol;
                // If a worker already exists, only the settings above change and no second thread
                // starts.
                if (UsbSerialConnector.bluetoothThread == null) {
                    OBDIIHandler.setProtocol(UsbSerialConnector.bluetoothProtocol);
                    UsbSerialConnector.bluetoothThread = new Thread(new ObdCommunicationThread());
                    UsbSerialConnector.bluetoothThread.start();
                }
                break;
            }
            case 1: {
                if (UsbSerialConnector.networkTransport(activity) != 1) {
                    ObdSessionState.setState(0);
                    launch(1, new Intent("android.settings.WIFI_SETTINGS"));
                    return;
                }
                // The address and port are stored as hex strings.
                String hexAddress = AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", "C0A8000A");
                StringBuilder address = new StringBuilder();
                for (int i = 0; i < 8; i += 2) {
                    address.append(i == 0 ? "" : ".").append(Integer.parseInt(hexAddress.substring(i, i + 2), 16));
                }
                UsbSerialConnector.wifiAddress = address.toString();
                // The port is one hex number too; "1F90", for example, parses to 8080.
                UsbSerialConnector.wifiPort = Integer.parseInt(AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", "88B8"), 16);
                UsbSerialConnector.wifiProtocol = protocol;
                if (UsbSerialConnector.wifiThread == null) {
                    OBDIIHandler.setProtocol(UsbSerialConnector.wifiProtocol);
                    UsbSerialConnector.wifiThread = new Thread(new ObdCommunicationThread());
                    UsbSerialConnector.wifiThread.start();
                }
                break;
            }
            case 2: {
                // Without a ready USB device, the session goes back to 0 and USB permission is
                // requested.
                if (!UsbSerialConnector.isUsbReady()) {
                    ObdSessionState.setState(0);
                    UsbSerialConnector.requestUsbPermission(activity, true);
                    return;
                }
                // 38400 baud, 8 data bits, 1 stop bit, no parity.
                UsbSerialConnector.baudRate = 38400;
                UsbSerialConnector.dataBits = 8;
                UsbSerialConnector.stopBits = 1;
                UsbSerialConnector.parity = 0;
                UsbSerialConnector.usbProtocol = protocol;
                if (UsbSerialConnector.usbThread == null) {
                    OBDIIHandler.setProtocol(UsbSerialConnector.usbProtocol);
                    UsbSerialConnector.usbThread = new Thread(new ObdCommunicationThread());
                    UsbSerialConnector.usbThread.start();
                }
                break;
            }
            default:
                // Any other interface value starts nothing and leaves the engine button as it was.
                return;
        }
        // This is reached only when the chosen interface passed its checks.
        AppSettings.setEngineButtonState(activity, activity.engineButton, 1);
        SoundState.mode = 1;
        VehicleActivity.isPlaying = true;
        FMODService.start(activity, VehicleActivity.vehicleId);
        // Focus is asked for once and kept in the activity's field, so a restart does not request
        // it again while it is held.
        if (!activity.audioFocus) activity.audioFocus = AudioFocusHelper.request();
        FMODService.requestAudioStream(true);
        // Every start resends all sound settings from the activity's fields.
        FMODService.setRPM(activity.rpmIdle, activity.rpmRedline);
        FMODService.setDrivingMode(activity.drivingMode);
        FMODService.setExhaustPosition(activity.exhaustPosition);
        FMODService.setVolume(activity.volume);
        activity.startService(new Intent(activity, ForegroundService.class));
    }

    /**
     * Stops the worker, the sound and ForegroundService, and tells why the session ended
     * (LicenseChecker.statusCode, then cleared).
     */
    private void stopEngine() {
        AppSettings.setEngineButtonState(activity, activity.engineButton, 0);
        int message = 0, followUp = 0;
        // Codes 7, 8 and 12 also set a second message; code 0 or any unlisted code leaves both at
        // 0, so nothing is shown.
        switch (LicenseChecker.statusCode) {
            case 1: message = R.string.vehicleactivity_bluetooth_not_supported; break;
            case 2: message = R.string.vehicleactivity_bluetooth_no_device_assigned; break;
            case 3: message = R.string.vehicleactivity_bluetooth_unpaired_device; break;
            case 4: message = R.string.vehicleactivity_wifi_no_device_assigned; break;
            case 5: message = R.string.vehicleactivity_usb_no_device_attached; break;
            case 6: message = R.string.vehicleactivity_usb_no_support; break;
            case 7: message = R.string.vehicleactivity_no_connection; followUp = R.string.vehicleactivity_engine_off; break;
            case 8: message = R.string.vehicleactivity_lost_connection; followUp = R.string.vehicleactivity_engine_off; break;
            case 9: message = R.string.vehicleactivity_lost_connection; break;
            case 10: message = R.string.vehicleactivity_unstable_connection; break;
            case 11: message = R.string.vehicleactivity_broken_connection; break;
            case 12: message = R.string.vehicleactivity_elm327; followUp = R.string.vehicleactivity_elm327_details; break;
        }
        if (message != 0) ActivityUtils.showMessage(1, activity, activity.getString(message));
        if (followUp != 0) {
            String text = activity.getString(followUp);
            // The second message is delayed 1750 ms on the main thread so it appears after the
            // first; its text is read now.
            new Handler(Looper.getMainLooper()).postDelayed(() -> ActivityUtils.showMessage(1, activity, text), 1750L);
        }
        // Cleared so that a later stop without a new reason shows no old message.
        LicenseChecker.statusCode = 0;
        ObdCommunicationThread.stop();
        // Clearing all three lets the next startEngine create a new worker for whichever interface
        // it uses.
        UsbSerialConnector.bluetoothThread = null;
        UsbSerialConnector.wifiThread = null;
        UsbSerialConnector.usbThread = null;
        // The audio stream is released only if a start had set isPlaying.
        if (VehicleActivity.isPlaying) FMODService.requestAudioStream(false);
        VehicleActivity.isPlaying = false;
        SoundState.mode = 0;
        activity.stopService(new Intent(activity, ForegroundService.class));
        VehicleActivity.resetStatusFields(false);
    }

    /**
     * Opens an outside screen the engine start needs; its return goes to handleLaunchMode.
     */
    private void launch(int step, Intent intent) {
        // These fields are set before the launch, because the result returns to handleLaunchMode
        // with only its result code; step 0 is the Bluetooth enable request and step 1 is the
        // Wi-Fi settings.
        AppSettings.launchMode = 1;
        AppSettings.launchStep = step;
        AppSettings.launchHandled = false;
        activity.permissionLauncher.launch(intent);
    }
}
