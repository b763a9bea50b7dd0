/*
 * Turns a picker index into an rpm. The new value indexes one of RPMActivity's string arrays, the
 * entry is parsed as an int, and it is stored through the shared AppSettings editor, which is
 * applied on every change.
 */
package ui;

import android.widget.NumberPicker;

import com.velnetix.potenzadrive.RPMActivity;

import settings.AppSettings;

/**
 * Saves the rpm a picker of the RPM screen is turned to: picker 0 the idle, 1 the redline.
 */
public final class RPMPickerListener implements NumberPicker.OnValueChangeListener {
    public final RPMActivity activity;
    public final int picker;

    public RPMPickerListener(RPMActivity activity, int picker) {
        this.activity = activity;
        this.picker = picker;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        if (picker == 0) {
            // newValue must lie within the array's bounds and the entry must be a whole number, or
            // Integer.parseInt throws NumberFormatException.
            AppSettings.editor.putInt("key_tune_rpm_idle", Integer.parseInt(RPMActivity.idleRpmValues[newValue]));
        } else {
            AppSettings.editor.putInt("key_tune_rpm_redline", Integer.parseInt(RPMActivity.redlineRpmValues[newValue]));
        }
        AppSettings.editor.apply();
    }
}
