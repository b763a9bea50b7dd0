/*
 * Counts down 2 seconds in a single interval; when it finishes, it sets the activity's
 * backPressCount back to 0. Ticks do nothing.
 */
package app.obd;

import android.os.CountDownTimer;

import com.velnetix.potenzadrive.MainActivity;

/**
 * Resets the back press state after a delay of 2 seconds.
 */
public final class ResetTimer extends CountDownTimer {

    public final MainActivity activity;

    public ResetTimer(MainActivity activity) {
        super(2000L, 2000L);
        this.activity = activity;
    }

    @Override
    public final void onFinish() {
        activity.backPressCount = 0.0F;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
