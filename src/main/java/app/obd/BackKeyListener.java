package app.obd;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.velnetix.potenzadrive.MainActivity;

/**
 * Handles the back key on a dialog of the main screen.
 */
public final class BackKeyListener implements DialogInterface.OnKeyListener {

    public final MainActivity activity;

    public BackKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Only back acts, but because every key is consumed, the dialog's own key handling,
            // such as cancel on back, never runs.
            activity.handleBackPress(true);
        }

        // every key is consumed
        return true;
    }
}
