/*
 * Handles the check box and buttons of the dialog held in MainActivity.activeDialog, chosen by
 * action. Action 0 only copies the check box into the activity. Action 1 closes the dialog and
 * stores the check box state. Any other action opens the premium app's store page, then does the
 * same closing and storing. Every action except 0 expects activeDialog to be non-null.
 */
package app.obd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.velnetix.potenzadrive.MainActivity;
import com.velnetix.potenzadrive.obd.R;

import settings.AppSettings;

public final class ClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;
    public final CheckBox checkBox;

    public ClickListener(MainActivity activity, CheckBox checkBox, int action) {
        this.action = action;
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // The value is kept in memory only; nothing is written to settings here.
                activity.checkBoxRead = checkBox.isChecked();
                break;
            case 1: {
                MainActivity.alertDialogType = 0;
                AppSettings.editor.putBoolean("key_main_rating_read", checkBox.isChecked()); // save in permanent storage
                AppSettings.editor.apply();
                MainActivity.activeDialog.dismiss();
                MainActivity.activeDialog = null;
                break;
            }
            default: {
                try {
                    // The store app's market scheme is tried first; the web address is used only
                    // when no activity can handle that scheme.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getString(R.string.app_package_name_premium))));
                } catch (ActivityNotFoundException e) {
                    // no store app available, fall back to the web page
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.app_package_name_premium))));
                }
                // The dialog is dismissed only after one of the intents has started; the check box
                // can still be read afterwards because this listener holds it.
                MainActivity.activeDialog.dismiss();
                MainActivity.activeDialog = null;
                AppSettings.editor.putBoolean("key_main_rating_read", checkBox.isChecked()); // save in permanent storage
                AppSettings.editor.apply();
            }
        }
    }
}
