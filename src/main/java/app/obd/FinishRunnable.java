/*
 * Keeps the MainActivity given at construction and calls finish on it when the posted runnable
 * runs, closing that screen.
 */
package app.obd;

import com.velnetix.potenzadrive.MainActivity;

/**
 * Closes the main screen; posted 3.5 s after the "version not supported" message of edition 3.
 */
public final class FinishRunnable implements Runnable {
    public final MainActivity activity;

    public FinishRunnable(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
