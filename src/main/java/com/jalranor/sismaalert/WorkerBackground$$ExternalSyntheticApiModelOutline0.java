package com.jalranor.sismaalert;

import android.app.NotificationChannel;

public final class WorkerBackground$$ExternalSyntheticApiModelOutline0 {
    /**
     * Builds a NotificationChannel, a class that exists only from API 26.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
