/*
 * Moves from the splash screen to the main screen unless the user pressed back or left the screen.
 * While loadingState is 1 it keeps polling, calling ActivityUtils.sleep(200, false) between
 * checks, so on the main thread it would hold up the screen. It then starts MainActivity with a
 * shared-element transition on the logo, falls back to a plain start if that throws, and finishes
 * the splash activity. The back and leave flags are read once, before the wait, so a back press
 * during loading does not stop the navigation.
 */
package app.obd;

import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;

import com.velnetix.potenzadrive.MainActivity;
import com.velnetix.potenzadrive.SplashActivity;
import com.velnetix.potenzadrive.obd.R;

import util.ActivityUtils;

public final class SplashNavigator implements Runnable {
    public final SplashActivity activity;

    public SplashNavigator(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SplashActivity splashActivity = this.activity;
        if (!splashActivity.backPressed && !splashActivity.leftOnUserLeave) {
            // wait until loading has finished
            while (splashActivity.loadingState == 1) {
                ActivityUtils.sleep(200, false);
            }
            Intent intent = new Intent(splashActivity.splashActivityAlias, MainActivity.class);
            View logoView = splashActivity.findViewById(R.id.image_potenza_drive_logo);
            // The transition name must match the one on the main screen's logo for the
            // shared-element animation to connect.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(splashActivity.splashActivity, logoView, "transition_potenza_drive_logo");
            try {
                splashActivity.startActivity(intent, options.toBundle());
            } catch (Exception e) {
                // The fallback start has no animation, so the main screen still opens even if
                // building or using the transition fails.
                splashActivity.startActivity(intent);
            }
            splashActivity.finish();
        }
    }
}
