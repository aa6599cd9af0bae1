/*
 * Implements the same notification contract with the framework Notification.Builder, which takes
 * no channel id. channelId is therefore ignored when building, and no channel is created.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.content.Context;

public class NotificationUtilOld implements NotificationUtil {
    @Override
    public Notification createNotification(Context context, String channelId, int smallIcon, String contentTitle,
                                           String contentText, AutoCancel autoCancel) {
        Notification.Builder builder = new Notification.Builder(context);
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
        // Does nothing and reports false, meaning no channel was created.
        return false;
    }
}
