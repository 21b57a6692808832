/*
 * Clears the status-bar notifications of the app through the system NotificationManager, for
 * callers holding any Context.
 */
package com.jalranor.sismaalert;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    // Removes every notification this app has posted.
    public static void clearNotifications(Context contesto) {
        NotificationManager notificationManager = (NotificationManager) contesto.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
