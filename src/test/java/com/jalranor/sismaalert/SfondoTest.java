/*
 * Robolectric tests for the app's background paths: the home-screen widget, the periodic worker,
 * the foreground download service, the accelerometer service, the alarm receiver and the app-open
 * ad. A fake accelerometer is registered before each test, and the app's static fields are reset
 * after it. Broadcasts are delivered, and delayed work is run, only when a test idles the main
 * looper. Every listener sample is sent by hand through the shadow SensorManager.
 */
package com.jalranor.sismaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.android.internal.appwidget.IAppWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SfondoTest extends ProvaBase {

    /**
     * Every system service below is taken from this application context, so the shadows the tests
     * inspect are the ones the app code used.
     */
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Only set by avviaSensore; stays null in the other tests, which is why ripristina checks it.
     */
    private ServiceController<ServiceSensor> sensore;
    private Sensor accelerometro;

    /**
     * Both the sensor service and the alarm receiver look up an accelerometer, and Robolectric has
     * none until one is added to the shadow SensorManager.
     */
    @Before
    public void accelerometro() {
        accelerometro = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(ctx.getSystemService(SensorManager.class)).addSensor(accelerometro);
    }

    /**
     * The app keeps its state in static fields, and these outlive a single test, so each one goes
     * back to its starting value here.
     */
    @After
    public void ripristina() {
        // The service's Timer keeps running after the test ends; it is cancelled so it cannot
        // change the static state while the next test runs.
        if (sensore != null) ReflectionHelpers.<Timer>getField(sensore.get(), "mTimer").cancel();
        ServiceSensor.RipristinaValoriIniziali();
        ServiceSensor.isOnAllarme = false;
        ServiceSensor.contatoreA = 0;
        ServiceSensor.SegnalazioneManualeInCorso = false;
        ServiceSensor.ScossaMem = 0;
        Uty.Stato = 1;
        Uty.Soglia = 0;
        Alarm.EseguiInBackground = Alarm.fatto = Alarm.ListnerRegistrato = false;
        Alarm.Stato = Alarm.statoEventoRec = 0;
        Alarm.volteEsec = 0;
        Alarm.soglia = Alarm.MaxUltimoEvento = Alarm.x_mem = Alarm.y_mem = Alarm.z_mem = 0;
        Alarm.mSensorManager = null;
        Alarm.c = null;
        Home.isFreeVersion = true;
        Home.activity = null;
        // Drops the mock WorkManager so later tests get the real one.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void widgetMostraUltimoTerremotoESpegneIlSensoreConLUltimo() {
        // every broadcast to the widget redraws it first
        impostazioni().edit().putString("UltimoTerremoto", "5.3#2026-12-17T08:00:00#Roma#12#10#41.9#12.5").commit();
        // Fields are split on '#': the first is the magnitude, the third the place, which the
        // widget shows upper-cased.
        AppWidgetManager widget = widget(7);
        alWidget(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));

        View vista = shadowOf(widget).getViewFor(7);
        assertEquals("5.3", testo(vista, R.id.TW_Magnitudo));
        assertEquals("ROMA", testo(vista, R.id.TW_Luogo));
        // 5.3 is in the top band, so the background is red.
        assertEquals(R.drawable.widget_rosso_r, sfondo(vista));

        alWidget(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling the last widget brings Uty.Stato from the 1 set in ripristina to 0.
        assertEquals(0, Uty.Stato);

        // each update keeps the one periodic worker
        WorkManagerImpl lavori = mock(WorkManagerImpl.class);
        WorkManagerImpl.setDelegate(lavori);
        for (int i = 0; i < 2; i++) alWidget(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        // KEEP leaves a periodic worker that is already queued in place, so two updates still
        // leave a single worker.
        verify(lavori, times(2)).enqueueUniquePeriodicWork(eq("WorkerBackground"), eq(ExistingPeriodicWorkPolicy.KEEP), any(PeriodicWorkRequest.class));
        verify(lavori, never()).enqueue(any(WorkRequest.class));
    }

    @Test
    public void coloreDelWidgetAiBordiDelleFasce() {
        AppWidgetManager widget = widget(3);
        // Each value sits on one side of a band edge: below 4 is green, 4 up to below 5 is yellow,
        // and 5 or more is red.
        String[] magnitudo = {"3.99", "4.0", "4.99", "5.0"};
        int[] colori = {R.drawable.widget_verde_r, R.drawable.widget_giallo_r, R.drawable.widget_giallo_r, R.drawable.widget_rosso_r};
        for (int i = 0; i < magnitudo.length; i++) {
            impostazioni().edit().putString("UltimoTerremoto", magnitudo[i] + "#2026-12-17T08:00:00#Roma#12#10#41.9#12.5").commit();
            new WidgetSisma().AggiornaWidget(ctx);
            // The magnitude is the assertion message, so a failure names the case.
            assertEquals(magnitudo[i], colori[i], sfondo(shadowOf(widget).getViewFor(3)));
        }
    }

    @Test
    public void workerScaricaEAggiornaIlWidgetUnaVoltaOgniMezzOra() throws Exception {
        posizioneEFiltri();
        AppWidgetManager widget = widget(5);
        // the job WorkManager runs this worker from stays; another of the app's goes
        JobScheduler lavori = ctx.getSystemService(JobScheduler.class);
        lavori.schedule(new JobInfo.Builder(1, new ComponentName(ctx, SystemJobService.class)).setMinimumLatency(60000).build());
        lavori.schedule(new JobInfo.Builder(2, new ComponentName(ctx, ServiceSensor.class)).setMinimumLatency(60000).build());
        // nDownload is global and earlier tests may already have raised it, so counts are taken
        // relative to this value.
        int scaricati = Uty.nDownload;
        assertEquals(ListenableWorker.Result.success(), lavora());
        assertEquals(1, lavori.getAllPendingJobs().size());
        assertNotNull(lavori.getPendingJob(1));
        // The fake server's latest event is a 4.5, and it lies inside the 275 km radius around the
        // saved position.
        assertTrue(impostazioni().getString("UltimoTerremoto", "").startsWith("4.5#"));
        assertEquals("4.5", testo(shadowOf(widget).getViewFor(5), R.id.TW_Magnitudo));
        aspetta(() -> Uty.nDownload == scaricati + 1);
        // A second run inside the half hour returns failure, and the sleep leaves time for a stray
        // download to show up in the count.
        assertEquals(ListenableWorker.Result.failure(), lavora());
        Thread.sleep(500);
        assertEquals(scaricati + 1, Uty.nDownload);
    }

    @Test
    public void servizioInPrimoPianoScaricaERidisegnaIlWidget() throws Exception {
        posizioneEFiltri();
        AppWidgetManager widget = widget(9);
        int scaricati = Uty.nDownload;
        ServiceBackgroundNew servizio = Robolectric.buildService(ServiceBackgroundNew.class).create().get();
        // The service must go to the foreground with a notification on a channel it created
        // itself.
        assertNotNull(shadowOf(servizio).getLastForegroundNotification());
        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel(ServiceBackgroundNew.CANALE));

        aspetta(() -> Uty.nDownload == scaricati + 1);
        View vista = shadowOf(widget).getViewFor(9);
        // The download has finished, but the widget still shows the initial layout's "-": the
        // redraw is posted ATTESA_DOWNLOAD ms later on the main looper.
        assertEquals("-", testo(vista, R.id.TW_Magnitudo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceBackgroundNew.ATTESA_DOWNLOAD));
        assertEquals("4.5", testo(vista, R.id.TW_Magnitudo));
        // Advancing one INTERVALLO triggers the next download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceBackgroundNew.INTERVALLO));
        aspetta(() -> Uty.nDownload == scaricati + 2);
    }

    @Test
    public void sensoreCalibraMonitoraESegnalaLaScossa() throws Exception {
        // Registration gives the device an ID, which the earthquake report must carry.
        registraDispositivo();
        impostazioni().edit().putFloat("sensibilita", 17f).commit();
        avviaSensore();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        AlarmManager sveglie = ctx.getSystemService(AlarmManager.class);
        // The repeating alarm wakes a service, not a broadcast receiver.
        assertTrue(shadowOf(shadowOf(sveglie).peekNextScheduledAlarm().operation).isService());

        // Each check of the condition sends one resting sample, so steady samples are fed until
        // the waiting phase (2) and then calibration (3) end.
        aspetta(() -> campione(9.81f) && Uty.Stato == 2);
        aspetta(() -> campione(9.81f) && Uty.Stato == 3);
        // With a sensibilita of 17, the threshold comes out at 0.085.
        assertEquals(0.085f, ServiceSensor.sogliaTerremoto, 1e-6);
        // About 50 samples of 20 over 2.5 s are not enough to raise the alarm. The second call
        // continues the shaking without a gap, so 3.3 s in total raises it.
        scuoti(2500);
        assertFalse(ServiceSensor.isOnAllarme);
        scuoti(800);
        assertTrue(ServiceSensor.isOnAllarme);
        aspetta(() -> campione(9.81f) && Uty.Stato == 1);
        Notification notifica = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(101);
        assertTrue(notifica.extras.getString(Notification.EXTRA_TITLE).startsWith("Terremoto potenza"));
        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel(notifica.getChannelId()));
        aspetta(() -> server.segnalazioni().size() == 1);
        assertEquals(impostazioni().getString("UTENTE_IDDISPOSITIVO", ""), server.segnalazioni().get(0).idDispositivo + "");

        // Destroying the service must release the wake lock, unregister its listener and cancel
        // its alarm.
        sensore.destroy();
        assertFalse(wakeLock.isHeld());
        assertFalse(shadowOf(ctx.getSystemService(SensorManager.class)).hasListener(sensore.get()));
        assertNull(shadowOf(sveglie).peekNextScheduledAlarm());
    }

    @Test
    public void calibrazioneRumorosaRicominciaLAttesa() throws Exception {
        avviaSensore();
        aspetta(() -> campione(9.81f) && Uty.Stato == 2);
        int[] n = {0};
        // Samples alternate 11.5 and 9.81 (an even counter sends 11.5), and this noise sends the
        // state back to 1.
        aspetta(() -> campione(n[0]++ % 2 == 0 ? 11.5f : 9.81f) && Uty.Stato == 1);
        // The wait doubles from its default, not from the 2 that avviaSensore set.
        assertEquals(ServiceSensor.TempoWaitPre_default * 2, ServiceSensor.TempoWaitPre);
        sensore.destroy();
    }

    @Test
    public void allarmeCalibraERegistraUnEvento() throws Exception {
        Alarm.EseguiInBackground = true;
        // One broadcast, one resting sample at 10, then ten more broadcasts move the receiver into
        // state 2.
        ricevi(1);
        campione(10f);
        ricevi(10);
        assertEquals(2, Alarm.Stato);
        campione(9.5f);
        campione(10f);
        // Calibration samples 9.5 and 10 leave a threshold of 0.5, their difference.
        assertEquals(0.5f, Alarm.soglia, 0);
        ricevi(21);
        assertEquals(4, Alarm.Stato);
        campione(12f);
        campione(12f);

        // Two samples at 12 record an event and return the receiver to state 0.
        assertEquals(0, Alarm.Stato);
        assertEquals(1, Uty.ListaEventiRilevati.size());
        View riga = new CustomListViewAdapter(ctx, R.layout.riga, Uty.ListaEventiRilevati, false).getView(0, null, new FrameLayout(ctx));
        // The expected strength is 2 less the threshold and Alarm.variabile; 2 matches the step
        // from the resting 10 up to 12.
        String potenza = (2f - (0.5f + Alarm.variabile)) + "";
        assertTrue(testo(riga, R.id.title).matches(Pattern.quote(potenza) + "  durata:\\d+ms"));
        assertEquals(Uty.ListaEventiRilevati.get(0).DataOra, testo(riga, R.id.desc));

        // a weaker event after recalibrating is recorded with its own strength
        ricevi(11);
        campione(12f);
        ricevi(21);
        campione(13f);
        campione(13f);
        // Here the step is from 12 to 13, so the strength is 1. Index 0 now holds this weaker
        // event, so new events go to the front.
        assertEquals((1f - (0.5f + Alarm.variabile)) + "", Uty.ListaEventiRilevati.get(0).Potenza);

        // background mode off: the listener goes, and comes back with it; Android makes a receiver for each broadcast
        SensorManager sensori = ctx.getSystemService(SensorManager.class);
        Alarm.EseguiInBackground = false;
        new Alarm().onReceive(ctx, new Intent(ctx, Alarm.class));
        assertTrue(shadowOf(sensori).getListeners().isEmpty());
        Alarm.EseguiInBackground = true;
        new Alarm().onReceive(ctx, new Intent(ctx, Alarm.class));
        // Exactly one listener, so turning background mode back on does not register a second one.
        assertEquals(1, shadowOf(sensori).getListeners().size());
    }

    @Test
    public void annuncioAllApertura() {
        Home.isFreeVersion = false;
        // The paid version shows no ad when the app returns to the foreground.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        sfondoEPrimoPiano(home);
        assertEquals(0, mostrati());
        Home.isFreeVersion = true;
        sfondoEPrimoPiano(home);
        sfondoEPrimoPiano(home);
        // Log entries build up over the whole test, so the total of 1 comes from the two
        // free-version returns.
        assertEquals(1, mostrati());
    }

    /** A widget bound on the launcher, showing its initial layout; updates by provider reach it as AppWidgetService does. */
    private AppWidgetManager widget(int id) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        // Only updateAppWidgetProvider is handled: its RemoteViews go to every widget bound to the
        // given provider. Every other service call returns null.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, (proxy, metodo, arg) -> {
                    if (metodo.getName().equals("updateAppWidgetProvider"))
                        manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) arg[0]), (RemoteViews) arg[1]);
                    return null;
                }));
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(ctx, WidgetSisma.class));
        // Gives the widget the initial layout, so getViewFor has views before the provider draws
        // anything.
        manager.updateAppWidget(id, new RemoteViews(ctx.getPackageName(), R.layout.widget_layout_new));
        return manager;
    }

    private void alWidget(Intent intent) {
        // The explicit component sends the intent only to WidgetSisma. Idling the main looper
        // makes sure onReceive has run before the caller asserts.
        ctx.sendBroadcast(intent.setComponent(new ComponentName(ctx, WidgetSisma.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String testo(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static int sfondo(View vista) {
        // Returns the drawable's source resource ID, so a background can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) vista.findViewById(R.id.ImageWidget_Sfondo)).getDrawable()).getCreatedFromResId();
    }

    private void posizioneEFiltri() {
        // The position is stamped with the current Unix time, 41.9#12.5#time, and the filters let
        // through any event of magnitude 1 or more within 275 km.
        impostazioni().edit().putFloat("DistanzaKm", 275).putFloat("MagnitudoMinima", 1)
                .putString("UltimaPosizioneValida", "41.9#12.5#" + Uty.GetUnixTime()).commit();
    }

    private ListenableWorker.Result lavora() throws Exception {
        // The attempt count and generation are 0, and each background task runs on its own new
        // thread. The remaining collaborators are null.
        WorkerParameters parametri = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, r -> new Thread(r).start(), null, null, null, null);
        // get throws TimeoutException if the worker has not finished after 40 seconds.
        return new WorkerBackground(ctx, parametri).startWork().get(40, TimeUnit.SECONDS);
    }

    private void registraDispositivo() throws Exception {
        // Registration works through Home.contesto. The old value is put back afterwards, and the
        // wait lasts until the saved user has an API key.
        Context prima = Home.contesto;
        Home.contesto = ctx;
        WebService.RegistraUtente(new Utente());
        aspetta(() -> DataManager.getUtente().ApiKey.length() > 0);
        Home.contesto = prima;
    }

    private void scuoti(long ms) throws InterruptedException {
        // Uses wall-clock time and real sleeps, one 20 sample every 50 ms, because the service's
        // checks run on its own Timer rather than on the looper.
        for (long fine = System.currentTimeMillis() + ms; System.currentTimeMillis() < fine; Thread.sleep(50)) campione(20f);
    }

    private void avviaSensore() {
        // Shortens both waits so the state changes happen within the test.
        ServiceSensor.TempoWaitPre = 2;
        ServiceSensor.TempoWaitCalibrazione = 2;
        // onBind answers null, so Android never calls onServiceConnected, nor onServiceDisconnected on unbinding
        shadowOf((Application) ctx).declareComponentUnbindable(new ComponentName(ctx, ServiceSensor.class));
        shadowOf((Application) ctx).setUnbindServiceCallsOnServiceDisconnected(false);
        // Only create runs: the service starts its work there and is never started or bound.
        sensore = Robolectric.buildService(ServiceSensor.class).create();
    }

    private boolean campione(float z) {
        shadowOf(ctx.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometro).setValues(new float[]{0, 0, z}).build());
        // Always returns true, so it can lead an && inside a wait condition and send one sample on
        // each check.
        return true;
    }

    private void ricevi(int volte) {
        for (int i = 0; i < volte; i++) ctx.sendBroadcast(new Intent(ctx, Alarm.class));
        // The broadcasts are all queued first and then delivered by one idle. Android makes a new
        // Alarm receiver for each one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home to the background, past the process lifecycle's delay, and back. */
    private static void sfondoEPrimoPiano(ActivityController<Home> home) {
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProcessLifecycleOwner.TIMEOUT_MS + 100));
        home.restart().resume();
    }

    private static int mostrati() {
        int n = 0;
        // Counts only entries under the AppOpenAd tag whose message starts with "show".
        for (ShadowLog.LogItem voce : ShadowLog.getLogsForTag("AppOpenAd")) if (voce.msg.startsWith("show")) n++;
        return n;
    }
}
