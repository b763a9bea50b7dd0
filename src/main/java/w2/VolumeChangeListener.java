/*
 * Maps a picker index to a decibel volume, then on every change saves it, switches the icon and
 * sets the sound engine's volume, in that order. iconFor is static, so the popup can pick its
 * starting icon the same way.
 */
package w2;

import android.widget.ImageView;
import android.widget.NumberPicker;

import com.velnetix.potenzadrive.FMODService;
import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;

import settings.AppSettings;

/**
 * The volume popup's picker: its value indexes VehicleActivity.volumeDbValues (10 dB down to
 * -10 dB). Each change is stored (key_my_car_volume), shown by the icon of its band and handed to
 * the sound engine.
 */
public final class VolumeChangeListener implements NumberPicker.OnValueChangeListener {
    public final VehicleActivity activity;
    public final NumberPicker picker;
    public final ImageView icon;

    public VolumeChangeListener(VehicleActivity activity, NumberPicker picker, ImageView icon) {
        this.activity = activity;
        this.picker = picker;
        this.icon = icon;
    }

    /**
     * The icon bands, as the popup opens with them: 6 and up max, 0 to 5 high, -5 to -1 low,
     * below -5 min.
     */
    public static int iconFor(int volume) {
        // Bands are checked from the top down: 6 gives max, 0 gives high, -1 to -5 give low, and
        // -6 gives min.
        return volume >= 6 ? R.drawable.volume_max : volume >= 0 ? R.drawable.volume_high : volume >= -5 ? R.drawable.volume_low : R.drawable.volume_min;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // The entry is parsed from a string, so an entry such as "-3" gives a volume of -3.
        activity.volume = Integer.parseInt(VehicleActivity.volumeDbValues[newValue]);
        AppSettings.editor.putInt("key_my_car_volume", activity.volume);
        AppSettings.editor.apply();
        icon.setImageResource(iconFor(activity.volume));
        FMODService.setVolume(activity.volume);
    }
}
