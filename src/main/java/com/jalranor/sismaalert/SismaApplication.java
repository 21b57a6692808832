package com.jalranor.sismaalert;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Starts the app-open ads and gives WorkManager its configuration when first asked.
 */
public class SismaApplication extends Application implements Configuration.Provider {

    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
