/*
 * Builds the foreground service's notification channel at high importance and then strips its
 * sound and vibration.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The notification channel of ForegroundService.
 */
public final class ChannelHelper {
    private ChannelHelper() {
    }

    /**
     * configure must run before the channel is handed to
     * NotificationManager.createNotificationChannel, since the platform keeps a created channel's
     * sound and vibration.
     */
    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The notification only tells that the engine sound runs: it makes no sound and does not
     * vibrate over it.
     */
    public static void configure(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
