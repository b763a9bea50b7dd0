/*
 * Static helpers with no state of their own: toast and sleep wrappers, a connectivity probe that
 * getCheckMode reuses, a plain-text report built from Build and the AppSettings preferences, and a
 * FileProvider share. addSample and calculateAverage work on a caller-owned fixed-size float
 * window in which zeros count as empty slots.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import java.io.File;

import settings.AppSettings;

/**
 * Helpers the screens share: toasts, pauses, the network state, the debug report and its sharing,
 * and the response-time samples of the OBD-II test.
 */
public final class ActivityUtils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ActivityUtils() {
    }

    /**
     * Shows a toast; length is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showMessage(int length, Context context, String message) {
        Toast.makeText(context, message, length).show();
    }

    /**
     * Sleeps the calling thread. With keepInterrupt an interruption is passed on to the thread,
     * so a stopping worker sees it.
     */
    public static void sleep(long millis, boolean keepInterrupt) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws. Without keepInterrupt the
            // flag stays cleared, and the caller simply resumes after a shorter pause.
            if (keepInterrupt) Thread.currentThread().interrupt();
        }
    }

    /**
     * 1 when a network is connected, else 0.
     */
    public static int getInternetState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both end as 0.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 1 : 0;
    }

    /**
     * 1 asks the licence server, which needs a network; 0 checks the device id stored after the
     * last valid check.
     */
    public static int getCheckMode(Context context) {
        // The check mode equals the network state, so offline always selects the stored-id check.
        return getInternetState(context);
    }

    /**
     * The text of a debug report: app, device, Android version and the OBD-II settings.
     */
    public static String buildReport(Context context) {
        StringBuilder report = new StringBuilder("App: ");
        // With a null context the report starts with a bare "App: " and goes straight on to the
        // device lines.
        if (context != null) {
            report.append(context.getPackageName());
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                report.append(' ').append(info.versionName).append(" (").append(info.versionCode).append(')');
            } catch (Exception e) {
                // A failed package lookup is only printed, and the report goes on without the
                // version.
                e.printStackTrace();
            }
        }
        report.append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')');
        // Without prefs the OBD-II lines are left out. A missing string key appends the text null,
        // because StringBuilder prints a null String that way.
        if (AppSettings.prefs != null) {
            report.append("\nInterface: ").append(AppSettings.prefs.getInt("key_settings_communication_interface", 0))
                    .append("\nProtocol: ").append(AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0))
                    .append("\nFast communication: ").append(AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false))
                    .append("\nBluetooth device: ").append(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))
                    .append(' ').append(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))
                    .append("\nWi-Fi device: ").append(AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", null))
                    .append(':').append(AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", null))
                    .append("\nUSB baud rate: ").append(AppSettings.prefs.getInt("key_settings_obdii_usb_baudrate", 38400));
        }
        return report.append('\n').toString();
    }

    /**
     * Offers the file through an ACTION_SEND chooser started from the launcher, with a content URI
     * of the app's FileProvider.
     */
    public static void shareFile(Activity activity, Context context, ActivityResultLauncher<Intent> launcher, File file) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the chosen receiving app open the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launcher.launch(Intent.createChooser(send, activity.getTitle()));
    }

    /**
     * Puts a sample at the end of a rolling window, dropping the oldest.
     */
    public static void addSample(float value, float[] samples) {
        if (samples.length == 0) return;
        // Shifts every slot one place left, losing index 0; for example, [1, 2, 3] with 4 becomes
        // [2, 3, 4].
        System.arraycopy(samples, 1, samples, 0, samples.length - 1);
        samples[samples.length - 1] = value;
    }

    /**
     * The rounded average of the samples taken so far (the non-zero ones), 0 with none.
     */
    public static int calculateAverage(float[] samples) {
        float sum = 0f;
        int count = 0;
        for (float sample : samples) {
            // Zero slots are skipped, so a real sample of 0 is ignored too. For example, [0, 10,
            // 11] averages 21 / 2 = 10.5, which rounds to 11.
            if (sample != 0f) {
                sum += sample;
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / count);
    }
}
