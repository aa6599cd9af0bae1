/*
 * Builds a notification for a channel and creates such a channel. The enums name the auto-cancel
 * choice and one of two importance levels, and channel creation reports success as a boolean.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.content.Context;

public interface NotificationUtil {

    enum AutoCancel {
        AUTO_CANCEL,
        NO_AUTO_CANCEL
    }

    enum NotificationLevel {
        IMPORTANCE_DEFAULT,
        IMPORTANCE_WARN
    }

    Notification createNotification(Context context, String channelId, int smallIcon, String contentTitle,
                                    String contentText, AutoCancel autoCancel);

    boolean createNotificationChannel(Context context, String channelId, String channelName, NotificationLevel importance);
}
