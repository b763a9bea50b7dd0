/*
 * Handles the check box and confirm button of the adapter screen's popup. Action 0 stores the
 * check box under a settings key and closes the popup. Action 1 copies the box into
 * activity.checkBoxChecked. Any other action flips the box based on that flag.
 */
package app.obd;

import android.view.View;
import android.widget.CheckBox;

import com.velnetix.potenzadrive.OBDIIAdapterActivity;

import settings.AppSettings;

public final class SettingsClickListener implements View.OnClickListener {

    public final int action;
    public final OBDIIAdapterActivity activity;
    public final CheckBox checkBox;

    public SettingsClickListener(OBDIIAdapterActivity activity, CheckBox checkBox, int action) {
        this.action = action;
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                OBDIIAdapterActivity.alertDialogState = 0;
                AppSettings.editor.putBoolean("key_settings_important_read", checkBox.isChecked()); // save in permanent storage
                AppSettings.editor.apply();
                OBDIIAdapterActivity.popupDialog.dismiss();
                OBDIIAdapterActivity.popupDialog = null;
                break;
            case 1:
                activity.checkBoxChecked = checkBox.isChecked();
                break;
            default:
                // Toggling from the activity's flag, not from the box's own state, keeps the two
                // equal: with checkBoxChecked false, the box becomes checked and the flag becomes
                // true.
                checkBox.setChecked(!activity.checkBoxChecked);
                activity.checkBoxChecked = checkBox.isChecked();
        }
    }
}
