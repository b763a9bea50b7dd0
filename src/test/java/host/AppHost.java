package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import elm327.Elm327Adapter;

/**
 * The host's part of the README's start command (not a test): starts the OBD-II adapter
 * stand-in on 127.0.0.1 and points the Wi-Fi adapter settings at it, launches the manifest's
 * launcher activity, lets the splash's delay pass, and prints each screen that shows with its
 * texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // The port returned, not the 0 passed in, is what gets written to the preferences.
        int port = Elm327Adapter.start(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE).edit()
                .putInt("key_settings_communication_interface", 1)
                .putString("key_settings_obdii_wifi_device_ip_address", "7F000001")
                .putString("key_settings_obdii_wifi_device_port", Integer.toHexString(port).toUpperCase())
                .commit();
        System.out.println("OBD-II adapter stand-in listening on 127.0.0.1:" + port);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            // The activity class comes from the intent's component name, and the intent itself is
            // handed over so the screen sees any extras it was started with.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder texts = new StringBuilder();
            collectTexts(screen.getWindow().getDecorView(), texts);
            System.out.println("Showing " + screen.getClass().getSimpleName() + ":" + texts);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
            // Only the first activity started by this screen is followed; a null result ends the
            // loop.
            next = shadowOf(screen).getNextStartedActivity();
        }
        Elm327Adapter.stop();
    }

    /**
     * Depth-first in child order. A view that is not VISIBLE is skipped together with its whole
     * subtree, and so are empty texts.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
