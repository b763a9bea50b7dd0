/*
 * Drives the countdown shown while the test screen waits between button presses. Every 200 ms tick
 * stores the remaining time in AppSettings.remainingMillis and, while
 * AppSettings.buttonWaitStarted is set, may show a "Wait N seconds" message. When the countdown
 * ends it clears the busy flag, the press count and the wait flag. The timer and the button
 * handling coordinate only through these AppSettings fields.
 */
package app.obd;

import android.app.Activity;
import android.os.CountDownTimer;

import com.velnetix.potenzadrive.OBDIITestActivity;

import settings.AppSettings;
import util.ActivityUtils;

public final class PressWaitTimer extends CountDownTimer {
    public final Activity activity;
    /**
     * Set to true in the constructor and never changed; onTick checks it before doing anything.
     */
    public final boolean running;

    public PressWaitTimer (long duration, OBDIITestActivity activity){
        super(duration, 200);
        this.running = true;
        this.activity = activity;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        // The wait, the press count and the wait flag are always reset at the end. The prompt
        // appears only if the button was pressed during the wait.
        if (AppSettings.buttonWaitStarted) {
            ActivityUtils.showMessage(0, this.activity, "Press button again");

        }
        AppSettings.busy = 0;
        AppSettings.pressCount = 0;
        AppSettings.buttonWaitStarted = false;
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millisUntilFinished) {
        if (this.running) {
            int remaining = AppSettings.remainingMillis = (int) millisUntilFinished;
            if (AppSettings.buttonWaitStarted) {
                // floorMillis and roundedMillis are the remaining time floored and rounded to
                // whole seconds; e.g. 3450 ms gives 3000 for both.
                int floorMillis = (int) (Math.floor(remaining / 1000.0F) * 1000.0);
                int roundedMillis = (int) (Math.round(AppSettings.remainingMillis / 1000.0F) * 1000.0F);
                // Works out to the remaining milliseconds themselves, floorMillis plus (remaining
                // minus floorMillis).
                int currentMillis = floorMillis + (int) (Math.floor((float) AppSettings.remainingMillis) - floorMillis);
                String s = " seconds";
                StringBuilder builder;
                // At 4700 ms or more every tick reports; e.g. 5300 ms rounds to 5000 and shows
                // "Wait 5 seconds".
                if (currentMillis >= 4700) {
                    builder = new StringBuilder("Wait ");
                    builder.append((int) (roundedMillis / 1000.0F));
                    // The singular "second" is used only when rounding gives exactly 1000 ms.
                    if (roundedMillis == 1000) {
                        s = " second";
                    }
                } else {
                    // below this, only report close to a whole second
                    if (currentMillis < 900 || currentMillis > roundedMillis + 100 || currentMillis < roundedMillis - 100) {
                        // Skips this tick's message; e.g. 2950 ms rounds to 3000 and is within
                        // 100, so "Wait 3 seconds" shows, 2500 ms rounds to 3000 but is 500 away,
                        // so it is skipped, and nothing under 900 ms is ever shown.
                        return;
                    }
                    builder = new StringBuilder("Wait ");
                    builder.append((int) (roundedMillis / 1000.0F));
                    if (roundedMillis == 1000) {
                        s = " second";
                    }
                }
                ActivityUtils.showMessage(0, this.activity, builder.append(s).toString());
            }
        }
    }
}
