package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Collects a notification's parts and builds it with the platform's Notification.Builder on the
 * given channel. The small icon is set on the notification field.
 */
public final class NotificationBuilder {
    /**
     * Texts longer than this are cut, as the platform keeps them.
     */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int color;
    public int priority;
    public int visibility;
    public String category;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence styleText(CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    public void addFlag(int flag) {
        notification.flags |= flag;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification built = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setColor(color)
                .setPriority(priority)
                .setVisibility(visibility)
                .setCategory(category)
                .setContentIntent(contentIntent)
                .build();
        built.flags |= notification.flags;
        return built;
    }
}
