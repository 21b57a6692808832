/*
 * A foreground service: onCreate creates a low-importance channel where the platform has channels,
 * posts its notification through startForeground, then posts aggiorna at once. Each aggiorna run
 * starts a one-attempt download on its own thread, schedules ridisegna to redraw the widget 30 s
 * later, and reposts itself for 15 minutes on. onDestroy removes both runnables, which ends the
 * loop.
 */
package com.jalranor.sismaalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the widget fresh below API 31, where WidgetSisma starts it instead of WorkerBackground:
 * every 15 minutes it downloads the last quake and redraws the widget once the answer has had
 * time to arrive.
 */
public class ServiceBackgroundNew extends Service {

    public static final String CANALE = "SismaAlertWidget";
    public static final int ID_NOTIFICA = 102;
    /**
     * 15 * 60 * 1000 = 900000 ms between downloads. The product fits in an int before it is
     * widened to long.
     */
    public static final long INTERVALLO = 15 * 60 * 1000;
    /**
     * 30000 ms. The download gives no completion signal here, so the redraw simply waits this
     * fixed time.
     */
    public static final long ATTESA_DOWNLOAD = 30 * 1000;

    /**
     * A Handler built without a Looper binds to the thread that creates the service, which is the
     * main thread, so both runnables run there.
     */
    private Handler mHandler = new Handler();

    private final Runnable ridisegna = new Runnable() {
        @Override
        public void run() {
            new WidgetSisma().AggiornaWidget(ServiceBackgroundNew.this);
        }
    };

    private final Runnable aggiorna = new Runnable() {
        @Override
        public void run() {
            Uty.ScaricaDatiTerremotiDaServer(ServiceBackgroundNew.this, 1, true);
            mHandler.postDelayed(ridisegna, ATTESA_DOWNLOAD);
            // Reposting itself is what keeps the loop alive. Each round adds one ridisegna, and
            // since 30 s is far below 15 minutes, redraws never pile up.
            mHandler.postDelayed(this, INTERVALLO);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel and createNotificationChannel exist only from API 26. Below that the
        // builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(CanaleNotifica.crea(CANALE, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notifica = new NotificationCompat.Builder(this, CANALE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.StazioniMonitoraggio))
                .setSmallIcon(R.drawable.sisma_alert_bn)
                .build();
        // Called in onCreate, before the first download is posted, so the service is already in
        // the foreground when work starts.
        startForeground(ID_NOTIFICA, notifica);
        mHandler.post(aggiorna);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it. onCreate then
        // runs again and restarts the loop.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Both runnables must go. Otherwise the main looper would keep running downloads and
        // redraws for a destroyed service.
        mHandler.removeCallbacks(aggiorna);
        mHandler.removeCallbacks(ridisegna);
        super.onDestroy();
    }
}
