/*
 * Runs as a WorkManager job that, at most once per 30-minute window kept in the "SETTINGS"
 * preferences, cancels the app's other JobScheduler jobs, starts an earthquake download, waits up
 * to 30 seconds for the stored "UltimoTerremoto" value and then repaints the home-screen widget
 * from it. The constructor fills the static contesto field that the static preference helpers
 * read, so those helpers depend on a worker having been built first. doWork writes the next
 * allowed minute before downloading, and AggiornaWidget reads only what the download left in
 * preferences.
 */
package com.jalranor.sismaalert;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.Calendar;

public class WorkerBackground extends Worker
{
    /**
     * Added to a minute count in doWork, so the window between runs is 30 minutes.
     */
    private static int MinutiLancioWorker = 30;
    private static final String TAG = "WorkerBackground";
    /**
     * Static, and overwritten with the application context by every constructor; while it is null,
     * the helpers' catch blocks turn the NullPointerException into an empty string, a 0 or a
     * silent no-op.
     */
    private static Context contesto;

    public WorkerBackground(@NonNull Context contesto, @NonNull WorkerParameters params)
    {
        super(contesto, params);
        this.contesto=getApplicationContext();
    }

    @Override
    public Result doWork()
    {
        Log.e("WORKER","Ricezione doWork()");

        // On API 23 and up, every JobScheduler job of this app is cancelled before the work
        // starts, except WorkManager's own, which run this worker.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            JobScheduler tm = contesto.getSystemService(JobScheduler.class);
            for (JobInfo lavoro : tm.getAllPendingJobs())
                if (!lavoro.getService().getClassName().equals(SystemJobService.class.getName())) tm.cancel(lavoro.getId());
        }


        // Minutes elapsed past the stored next-run minute: a stored 1,000,000 and a current
        // 1,000,010 give 10, so the work runs. A missing key reads as -10000 and a failed read as
        // 0, and both let the first run through.
        int differenza = (int)Uty.getTotalMinuteFrom2000() - (int)CaricaImpostazioniFloat("MinutiProssimoLancioWorker");

        if (differenza>0)
        {
            Log.e("WORKER","Tempo check passato");
            // Written before the download, so a run starting within the next 30 minutes sees a
            // future minute and returns failure; with the current minute at 1,000,010 this stores
            // 1,000,040.
            SalvaImpostazioniFloat("MinutiProssimoLancioWorker", (int)Uty.getTotalMinuteFrom2000() + MinutiLancioWorker);

            // The loop below polls the download count and the stored last earthquake instead of
            // relying on this call to have stored it already.
            int scaricati = Uty.nDownload;
            // scaricati holds the download counter from before this call, so the wait loop can
            // tell that a newer download has ended.
            Uty.ScaricaDatiTerremotiDaServer(contesto, 1, true);

            // Attendo fino a 30 secondi che arrivi l'ultimo terremoto scaricato
            for (int s=0;s<30;s++)
            {
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); };
                String UltimoTerremoto = CaricaImpostazioni("UltimoTerremoto");
                // Stops once this download has ended and a stored value longer than 5 characters
                // exists. After 30 tries the widget is refreshed with whatever is stored.
                if (Uty.nDownload > scaricati && UltimoTerremoto!="" && UltimoTerremoto.length()>5) break;
            }

            AggiornaWidget();
            return Result.success();
        }
        else
        {
            // Reached while the current minute has not passed the stored one, so nothing is
            // downloaded and the widget is left as it is.
            return Result.failure();
        }
    }

    /**
     * Sends the views to every widget of the WidgetSisma provider; when the stored text is null or
     * at most 5 characters nothing is sent, and when parsing yields null only the refresh-time
     * label changes.
     */
    public void AggiornaWidget()
    {
        String szLog = Calendar.getInstance().getTime().toString();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(contesto);
        RemoteViews remoteViews = new RemoteViews(contesto.getPackageName(), R.layout.widget_layout_new);
        ComponentName widgetPrivider = new ComponentName(contesto, WidgetSisma.class);

        String ultimoterremoto_string = CaricaImpostazioni("UltimoTerremoto");
        Log.e(TAG,"UltimoTerremoto" + ultimoterremoto_string);

        if (ultimoterremoto_string != null && ultimoterremoto_string.length() > 5)
        {

            TerremotoClass ultimaScossa = Uty.CaricaUltimoTerremoto(CaricaImpostazioni("UltimoTerremoto"));

            remoteViews.setTextViewText(R.id.TWLabDebug,szLog);

            boolean PermessiGpsAbilitati = isPermessiGpsOk(contesto);

            if (ultimaScossa != null)
            {
                Log.e("WidgetSisma", "ultimaScossa=" + ultimaScossa.Magnitudo);
                // One decimal in the default locale, so 3.46 shows as 3.5.
                remoteViews.setTextViewText(R.id.TW_Magnitudo, "" + String.format("%.1f", ultimaScossa.Magnitudo));

                int ImmagineDaCaricare = 0;
                // Colour bands: below 4 green, from 4 up to but excluding 5 yellow, 5 and above
                // red; 4.0 and 4.99 are yellow, 5.0 is red.
                if (ultimaScossa.Magnitudo < 4) ImmagineDaCaricare = R.drawable.widget_verde_r;
                if (ultimaScossa.Magnitudo >= 4 && ultimaScossa.Magnitudo < 5) ImmagineDaCaricare = R.drawable.widget_giallo_r;
                if (ultimaScossa.Magnitudo >= 5) ImmagineDaCaricare = R.drawable.widget_rosso_r;

                remoteViews.setImageViewResource(R.id.ImageWidget_Sfondo, ImmagineDaCaricare);

                if(!PermessiGpsAbilitati)
                   ultimaScossa.Paese="Enable PERMISSION GPS";

                remoteViews.setTextViewText(R.id.TW_Luogo, ultimaScossa.Paese.toUpperCase());
                remoteViews.setTextViewText(R.id.TW_DataORa, "" + ultimaScossa.DataOra);
            }

            try
            {
                // Passing the ComponentName updates all placed instances at once; an exception is
                // only logged, so doWork still returns success.
                appWidgetManager.updateAppWidget(widgetPrivider, remoteViews);
            }
            catch (Exception ex) {Log.e("WdigetSisma","Eccezione:"+ex.toString());}

        }

    }


    public static void SalvaImpostazioni(String ChiaveImpostazione,String ValoreImpostazione)
    {
        try
        {
            // All four helpers share the private "SETTINGS" file; commit writes synchronously and
            // its boolean result is ignored.
            SharedPreferences.Editor editor = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
            editor.putString(ChiaveImpostazione, ValoreImpostazione);
            editor.commit();
        }catch (Exception e){}
    }

    public static String CaricaImpostazioni(String ChiaveImpostazione)
    {
        try
        {
            SharedPreferences prefs = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            return prefs.getString(ChiaveImpostazione, "");
        }catch (Exception e){return "";}
    }

    public static float CaricaImpostazioniFloat(String ChiaveImpostazione)
    {
        try
        {
            SharedPreferences prefs = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            // Two fallbacks: -10000 when the key was never saved, 0 when the read throws, for
            // example when contesto is null or the key holds a non-float value.
            return prefs.getFloat(ChiaveImpostazione, -10000);
        }catch (Exception e){return 0;}
    }

    public static void SalvaImpostazioniFloat(String ChiaveImpostazione,float ValoreImpostazione)
    {
        try
        {
            SharedPreferences.Editor editor = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
            editor.putFloat(ChiaveImpostazione, ValoreImpostazione);
            editor.commit();
        }catch (Exception e){}
    }


    //I permessi GPS sono sempre considerati concessi.
    public boolean isPermessiGpsOk(Context contesto)
    {
        return true;
    }

}
