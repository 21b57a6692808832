/*
 * Builds a platform NotificationChannel from an id, a display name and an importance level.
 */
package com.jalranor.sismaalert;

import android.app.NotificationChannel;

public final class CanaleNotifica {
    public static NotificationChannel crea(String id, CharSequence nome, int importanza) {
        return new NotificationChannel(id, nome, importanza);
    }
}
