/*
 * Builds notifications and notification channels through the AndroidX compat classes.
 * createNotification attaches the channel id to the builder and sets auto-cancel only for
 * AUTO_CANCEL. createNotificationChannel maps the level to an importance and registers a channel
 * with no sound.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evbetia.player.app.conf.AppContext;

public class NotificationUtil26 implements NotificationUtil {

    @Override
    public Notification createNotification(Context context, String channelId, int smallIcon, String contentTitle,
                                           String contentText, AutoCancel autoCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        if (AutoCancel.AUTO_CANCEL == autoCancel) {
            builder.setAutoCancel(true);
        }
        return builder.setSmallIcon(smallIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .build();
    }

    @Override
    public boolean createNotificationChannel(Context context, String channelId, String channelName, NotificationLevel importance) {
        int notificationImportance;
        // Only IMPORTANCE_WARN gets high importance; every other level, null included, falls back
        // to default.
        if (NotificationLevel.IMPORTANCE_WARN == importance) {
            notificationImportance = NotificationManagerCompat.IMPORTANCE_HIGH;
        } else {
            notificationImportance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
        }

        // Any exception is logged and reported as false instead of thrown. True means the create
        // call returned normally.
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // setSound(null, null) turns off the channel's sound.
            NotificationChannelCompat notificationChannel = new NotificationChannelCompat.Builder(channelId, notificationImportance)
                    .setName(channelName)
                    .setSound(null, null)
                    .build();

            notificationManager.createNotificationChannel(notificationChannel);
            return true;
        } catch (Exception e) {
            AppContext.logger().error(NotificationUtil26.class, "can't create notification channel", e);
        }

        return false;
    }
}
