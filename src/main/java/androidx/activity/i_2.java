package androidx.activity;

import com.velnetix.potenzadrive.MainActivity;

/**
 * Closes the main screen; posted 3.5 s after the "version not supported" message of edition 3.
 */
public final class i_2 implements Runnable {
    public final MainActivity activity;

    public i_2(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
