/*
 * Keeps the app running as a foreground service. Each start command builds a persistent
 * notification that reopens VehicleActivity, sets up its channel on Android 8.0 and later, and
 * promotes the service with startForeground. The notification title, the channel description and
 * the notification ID are all chosen from LicenseChecker.flags. A start intent with the action
 * "STOP_ACTION" takes the service back out of the foreground and stops it.
 */
package com.velnetix.potenzadrive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.internal.util.a_2;
import com.velnetix.potenzadrive.obd.R;

import compat.ChannelHelper;

import app.obd.LicenseChecker;

//Runs as a foreground service with a persistent notification
public class ForegroundService extends Service
{
    @Override
    public final IBinder onBind(Intent intent)
    {
        // Binding is not supported, so the service can only be started, not bound.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startID)
    {
        // SINGLE_TOP with CLEAR_TOP makes a tap return to an existing VehicleActivity at the top
        // of its task instead of stacking a new copy. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android releases.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, VehicleActivity.class)
                                                                                 .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP   |
                                                                                           Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                                                                           PendingIntent.FLAG_IMMUTABLE);

        // Uses the same CHANNEL_ID string as the channel created below, which ties the
        // notification to that channel on Android 8.0 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.CHANNEL_ID));

        notificationBuilder.setSmallIcon(R.drawable.ic_potenza_drive_logo_white);

        // The title uses the lite text for any flags value other than 0 and 3, and the premium
        // text for 0 and 3.
        notificationBuilder.setContentTitle(getString(LicenseChecker.flags != 0 && LicenseChecker.flags != 3 ? R.string.channel_description_lite :
                                                                                                               R.string.channel_description_premium));
        notificationBuilder.setColor(Color.rgb(0xFB, 0xC3, 0x10));
        notificationBuilder.setContentText(getString(R.string.channel_text));
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setCategory(Notification.CATEGORY_TRANSPORT);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so older devices skip channel setup and
        // post the notification directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Unlike the title above, flags 3 falls through to the log description here, while 0
            // gives premium and 1 gives lite.
            String channelDescription = getString(LicenseChecker.flags == 0 ? R.string.channel_description_premium :
                                                  LicenseChecker.flags == 1 ? R.string.channel_description_lite :
                                                                              R.string.channel_description_log);

            a_2.k();

            NotificationChannel channel = ChannelHelper.createChannel(getString(R.string.CHANNEL_ID), channelDescription);

            channel.setDescription(channelDescription);

            ChannelHelper.configure(channel);

            if(notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }

        else
        {
            if(notificationManager != null)
            {
                int notificationIDString =  LicenseChecker.flags == 0 ? R.string.NOTIFICATION_ID_premium :
                                            LicenseChecker.flags == 1 ? R.string.NOTIFICATION_ID_lite :
                                                                        R.string.NOTIFICATION_ID_log;

                // Integer.parseInt throws NumberFormatException if the chosen string resource is
                // not a plain integer.
                int notificationID = Integer.parseInt(getString(notificationIDString));

                // On these older devices the notification is posted here and again through
                // startForeground below with the same ID, so the second post replaces the first.
                notificationManager.notify(notificationID, notificationBuilder.build());
            }
        }

        Notification notification = notificationBuilder.build();

        int notificationIDString =  LicenseChecker.flags == 0 ? R.string.NOTIFICATION_ID_premium :
                                    LicenseChecker.flags == 1 ? R.string.NOTIFICATION_ID_lite :
                                                                R.string.NOTIFICATION_ID_log;

        int notificationID = Integer.parseInt(getString(notificationIDString));

        // Runs on every start command, including the stop request, so the service is already in
        // the foreground before the STOP_ACTION check can take it out.
        startForeground(notificationID, notification);

        // The intent is null when the system restarts the service because of START_STICKY, so it
        // is checked before the action is read.
        if(intent != null)
        {
            if(intent.getAction() != null && intent.getAction().equals("STOP_ACTION"))
            {
                // Passing true also removes the notification. stopSelf then ends the service, and
                // because the stop is explicit, START_STICKY does not bring it back.
                stopForeground(true);
                stopSelf();
            }
        }

        return START_STICKY;
    }
}
