/*
 * One class for three views that share one CheckBox. The box and its label keep
 * activity.isDisclaimerChecked in step with the box. Accepting stores the flag when the box is
 * ticked, drops the shared static dialog, and recreates the activity with dialogType 16 and
 * tipsPage 0, so the tips start from their first page.
 */
package w2;

import android.view.View;
import android.widget.CheckBox;

import com.velnetix.potenzadrive.VehicleActivity;

import settings.AppSettings;

/**
 * The disclaimer popup's "don't show this message again" checkbox: kind 0 is the checkbox itself,
 * 1 its text (which toggles it), 2 the accept button. Accepting with the box checked stores
 * key_my_car_disclaimer_read, so the disclaimer no longer shows; then the tips pages follow (the
 * screen is recreated with the tips popup due, as after a rotation).
 */
public final class CheckBoxListener implements View.OnClickListener {
    public final VehicleActivity activity;
    public final CheckBox checkBox;
    public final int kind;

    public CheckBoxListener(VehicleActivity activity, CheckBox checkBox, int kind) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                // A CheckBox toggles itself before its click listener runs, so isChecked already
                // holds the new state.
                activity.isDisclaimerChecked = checkBox.isChecked();
                break;
            case 1:
                // The label is not the checkbox, so the toggle is done here by hand.
                checkBox.toggle();
                activity.isDisclaimerChecked = checkBox.isChecked();
                break;
            default:
                // The box is read directly rather than isDisclaimerChecked; the two agree as long
                // as every change went through kinds 0 and 1.
                if (checkBox.isChecked()) {
                    AppSettings.editor.putBoolean("key_my_car_disclaimer_read", true);
                    AppSettings.editor.apply();
                }
                if (VehicleActivity.dialog != null) {
                    VehicleActivity.dialog.dismiss();
                    // Cleared along with the dismissal, so later dialog != null checks find no
                    // popup.
                    VehicleActivity.dialog = null;
                }
                VehicleActivity.dialogType = 16;
                activity.tipsPage = 0;
                activity.recreate();
        }
    }
}
