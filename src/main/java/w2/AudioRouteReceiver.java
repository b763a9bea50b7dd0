/*
 * All receiver instances share one static state. refresh reads the wired-headset and A2DP flags
 * into route, and onReceive skips the refresh once released is set.
 */
package w2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.velnetix.potenzadrive.VehicleActivity;

/**
 * Follows where the engine sound plays: headset plugs and Bluetooth A2DP changes refresh route
 * (0 the speaker, 1 a wired headset, 2 Bluetooth). The vehicle screen sets the statics before the
 * first refresh and sets released when it goes, after which nothing is read.
 */
public final class AudioRouteReceiver extends BroadcastReceiver {
    public static VehicleActivity activity;
    public static Context context;
    public static AudioManager audioManager;
    /**
     * volatile, so a release set on another thread is seen by the next onReceive.
     */
    public static volatile boolean released;
    public static int route;

    @SuppressWarnings("deprecation")
    public void refresh() {
        // refresh clears released itself, so calling it directly resumes updates.
        released = false;
        // Without a manager, route keeps its last value.
        if (audioManager == null) return;
        // A wired headset wins over Bluetooth, so with both on, route is 1.
        route = audioManager.isWiredHeadsetOn() ? 1 : audioManager.isBluetoothA2dpOn() ? 2 : 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!released) refresh();
    }
}
