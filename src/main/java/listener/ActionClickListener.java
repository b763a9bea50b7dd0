/*
 * Opens one of two Tune screens when a button is tapped.
 */
package listener;

import android.content.Intent;
import android.view.View;

import com.velnetix.potenzadrive.PopBangActivity;
import com.velnetix.potenzadrive.RPMActivity;

/**
 * The Tune screen's buttons: action 0 opens the RPM screen, 1 the pop-bang screen.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;

    public ActionClickListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // Any action other than 0 opens the pop-bang screen; the tapped view's own context starts
        // the activity.
        Intent intent = new Intent(view.getContext(), action == 0 ? RPMActivity.class : PopBangActivity.class);
        view.getContext().startActivity(intent);
    }
}
