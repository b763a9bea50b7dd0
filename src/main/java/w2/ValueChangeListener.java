/*
 * Turns a picker change into an rpm number and saves it without waiting for the write. It then
 * pushes both limits to the sound engine, so the engine always gets idle and redline together even
 * when only one of them changed.
 */
package w2;

import android.widget.NumberPicker;

import com.velnetix.potenzadrive.FMODService;
import com.velnetix.potenzadrive.RPMActivity;
import com.velnetix.potenzadrive.VehicleActivity;

import settings.AppSettings;

/**
 * The rpm popup's pickers: kind 0 idle, 1 redline. The picker value indexes RPMActivity's rpm
 * lists; each change is stored (key_tune_rpm_idle / _redline) and handed to the sound engine.
 */
public final class ValueChangeListener implements NumberPicker.OnValueChangeListener {
    public final VehicleActivity activity;
    public final NumberPicker picker;
    public final int kind;

    public ValueChangeListener(VehicleActivity activity, NumberPicker picker, int kind) {
        this.activity = activity;
        this.picker = picker;
        this.kind = kind;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        if (kind == 0) {
            // The list entries are strings; an entry that is not a whole number would throw
            // NumberFormatException here.
            activity.rpmIdle = Integer.parseInt(RPMActivity.idleRpmValues[newValue]);
            AppSettings.editor.putInt("key_tune_rpm_idle", activity.rpmIdle);
        } else {
            activity.rpmRedline = Integer.parseInt(RPMActivity.redlineRpmValues[newValue]);
            AppSettings.editor.putInt("key_tune_rpm_redline", activity.rpmRedline);
        }
        AppSettings.editor.apply();
        // apply() writes in the background, so the sound engine update does not wait for storage.
        FMODService.setRPM(activity.rpmIdle, activity.rpmRedline);
    }
}
