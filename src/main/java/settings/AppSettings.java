/*
 * Holds static state that screens share within one process: the preferences pair, the OBD-II
 * refresh handler, the engine button's wait and the outside-screen wait. handleLaunchMode and the
 * engine button helpers act on that state directly, and release clears the refresh and the wait
 * when a session ends.
 */
package settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velnetix.potenzadrive.OBDIITestActivity;
import com.velnetix.potenzadrive.obd.R;

import app.obd.PressWaitTimer;
import util.ActivityUtils;

/**
 * App-wide statics. SplashActivity opens prefs and editor on "potenza_drive_saved_preferences";
 * every screen reads that file through them.
 */
public final class AppSettings {
    /**
     * Static and null until opened, so listeners that use editor depend on that having happened
     * first.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    /**
     * The UI handler of the running OBD-II session and the refresh it has pending.
     */
    public static Handler handler;
    public static Runnable pendingRunnable;

    /**
     * The engine button's wait after a stop: busy while it runs, buttonWaitStarted once the
     * button is pressed during it, and the milliseconds still to wait.
     */
    public static int busy;
    public static int pressCount;
    public static boolean buttonWaitStarted;
    public static int remainingMillis;
    public static CountDownTimer countDownTimer;

    /**
     * When the garage first saw the current new release, in seconds since the epoch.
     */
    public static long releaseEpoch;

    /**
     * The vehicle screen's engine start while it waits on an outside screen: launchMode is 1 while
     * one is open, launchStep says which (0 the Bluetooth enable request, 1 the Wi-Fi settings, 2
     * the app's settings for the Bluetooth permission), launchHandled is set once its return has
     * been handled. They outlive a recreated screen.
     */
    public static int launchMode;
    public static int launchStep;
    public static boolean launchHandled;

    private AppSettings() {
    }

    /**
     * Handles the return from the outside screen of launchStep, with the launcher's result code; a
     * recreated screen passes RESULT_OK (-1). When what was missing is there now (Bluetooth on, a
     * network, the permission), the wait ends and the engine button is pressed again. A RESULT_OK
     * while it is still missing keeps waiting, since the outside screen may still be open.
     */
    public static void handleLaunchMode(Activity activity, int resultCode) {
        // Nothing is done unless a wait is open, so once a return has been handled, later calls
        // are ignored.
        if (launchMode != 1) return;
        boolean ready;
        switch (launchStep) {
            case 0: {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A device without Bluetooth has no adapter, and that counts as not ready.
                ready = adapter != null && adapter.isEnabled();
                break;
            }
            case 1:
                // Only internet state 1 counts as ready.
                ready = ActivityUtils.getInternetState(activity) == 1;
                break;
            default:
                // Below Android 12 (API 31, S) there is no runtime BLUETOOTH_CONNECT permission,
                // so it counts as granted.
                ready = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        }
        // Example: Bluetooth still off with RESULT_OK keeps the wait open; still off with
        // RESULT_CANCELED (0) ends it without a click; on ends it and clicks.
        if (!ready && resultCode == Activity.RESULT_OK) return;
        launchMode = 0;
        launchHandled = true;
        View engineButton = activity.findViewById(R.id.button_engine_start_stop);
        // performClick runs the engine button's own handler, so the restart goes through the same
        // path as a tap; without the button in this layout the wait still ends.
        if (ready && engineButton != null) engineButton.performClick();
    }

    /**
     * The window setup each screen runs after setContentView: the screen stays on while the app
     * shows it.
     */
    public static void initialize(Activity activity) {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible and needs no wake-lock
        // permission.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Paints the engine start/stop button: state 0 is stopped (start), any other state runs
     * (stop).
     */
    public static void setEngineButtonState(Activity activity, View button, int state) {
        if (button == null) return;
        button.setActivated(state != 0);
        button.setBackgroundColor(ContextCompat.getColor(activity, state == 0 ? R.color.colorEngineStart : R.color.colorEngineStop));
        // Only text views get the label; other views are only coloured and activated.
        if (button instanceof TextView) ((TextView) button).setText(state == 0 ? R.string.engine_start : R.string.engine_stop);
    }

    /**
     * Paints the test screen's engine button stopped; with millis above 0 the button then waits
     * that long (busy) before it takes a new start.
     */
    public static void resetEngineButton(OBDIITestActivity activity, int millis) {
        // setEngineButtonState ignores a missing button, so the wait below still starts.
        setEngineButtonState(activity, activity.findViewById(R.id.button_engine_start_stop), 0);
        if (millis > 0) {
            busy = 1;
            // busy is set before the timer starts; start returns the timer, so countDownTimer
            // holds the running instance.
            countDownTimer = new PressWaitTimer(millis, activity).start();
        }
    }

    /**
     * Drops the pending refresh and the engine button's wait.
     */
    public static void release() {
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
            // The handler is nulled, so a second release skips the removal.
            handler = null;
        }
        pendingRunnable = null;
        busy = 0;
        pressCount = 0;
        buttonWaitStarted = false;
    }
}
