/*
 * Draws the last saved earthquake from the SharedPreferences file "SETTINGS" into
 * widget_layout_new: magnitude, place and time, on a background colored by magnitude. A tap on the
 * background opens Home. onReceive redraws on every broadcast before super dispatches the standard
 * widget callbacks. onUpdate and onEnabled both start background monitoring: a unique 15-minute
 * periodic WorkManager job on Android 12 and later, otherwise ServiceBackgroundNew as a foreground
 * or plain service. The static helpers read and write keyed strings and floats in that same
 * preferences file.
 */
package com.jalranor.sismaalert;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetSisma extends AppWidgetProvider {

    /**
     * Action checked in onReceive; a broadcast carrying it opens Home in a new task.
     */
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    /**
     * Minutes between WorkerBackground runs; 15 is the smallest period WorkManager accepts for
     * periodic work.
     */
    private static int TempoCheckWorker =15;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
// call updateAppWidget() on every widget created


        AggiornaWidget(context);


        for (int i = 0; i < appWidgetIds.length; i++) {
            int currentWidgetId = appWidgetIds[i];


            Intent intent = new Intent(context, Home.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent;
            // Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.widget_layout_new);
            views.setOnClickPendingIntent(R.id.ImageWidget_Sfondo, pending);
            appWidgetManager.updateAppWidget(currentWidgetId, views);

        }



        //IMPOSTO IL LANCIO SERVIZIO
        Intent intent = new Intent(context, ServiceBackgroundNew.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.e("WORKER", "Avvio PeriodicWorkRequest  - MyAppWidgetProvider onUpdate()");
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(WorkerBackground.class,TempoCheckWorker, TimeUnit.MINUTES).build();
            // With KEEP an already queued "WorkerBackground" job is left as it is, so repeated
            // updates do not restart its schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WorkerBackground", ExistingPeriodicWorkPolicy.KEEP, workRequest);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a background start must use startForegroundService, and the
                // service then has to call startForeground promptly.
                context.startForegroundService(intent);
            } else {
                 context.startService(intent);
            }
        }




    }

    @Override
    public void onReceive(Context context, Intent intent) {
// aggiorno il widget ogni volta che il widget riceve un evento broadcast

        AggiornaWidget(context);



        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Only a real widget id is forwarded to onDeleted.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {

            String msg = "";
            try {
                msg = intent.getStringExtra("msg");
            } catch (NullPointerException e) {
            }
            Intent main = new Intent(context, Home.class);
            // Needed because the activity is started from a receiver context, not from an
            // activity.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);

        }
        // Lets the base class route the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and the rest, after the redraw above.
        super.onReceive(context, intent);
    }


    @Override
    public void onEnabled(Context context) {
// il widget è stato inserito per la prima volta
        super.onEnabled(context);
        Log.e("WidgetSisma", "Widget INSERITO!");
        //IMPOSTO IL LANCIO SERVIZIO
        Intent intent = new Intent(context, ServiceBackgroundNew.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.e("WORKER", "Avvio PeriodicWorkRequest  - MyAppWidgetProvider onUpdate()");
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(WorkerBackground.class,TempoCheckWorker, TimeUnit.MINUTES).build();
            // Same scheduling as onUpdate; with KEEP, whichever enqueue comes second does nothing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WorkerBackground", ExistingPeriodicWorkPolicy.KEEP, workRequest);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

    }

    @Override
    public void onDisabled(Context context) {
// L'ultimo widget viene rimosso dallo schermo
        super.onDisabled(context);

        Log.e("WidgetSisma", "Widget RIMOSSO!");
        Uty.Stato =0;

    }

    public void AggiornaWidget(Context context)
    {
        Log.e("WidgetSisma","AGGIORNAMENTO WIDGET!");


        // Time of this refresh, shown in the TWLabDebug label.
        String DataOra= Calendar.getInstance().getTime().toString();

        // Creo una nuova instanza del RemoteView
        AppWidgetManager appWidgetManager =AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_new);
        ComponentName thisWidget = new ComponentName(context, WidgetSisma.class);
        String UltimoTerremoto=WidgetSisma.CaricaImpostazioni(context,"UltimoTerremoto");
        Log.e("WidgetSisma","UltimoTerremoto"+UltimoTerremoto);

        if (UltimoTerremoto != null) {
            // CaricaImpostazioni returns "" for a missing key, so with no saved earthquake the
            // length test fails and the widget is not updated at all.
            if (UltimoTerremoto.length()>5) {
                TerremotoClass ultimaScossa = Uty.CaricaUltimoTerremoto(WidgetSisma.CaricaImpostazioni(context, "UltimoTerremoto"));

                String TerremotoSegnalato = WidgetSisma.CaricaImpostazioni(context, "Test");
                views.setTextViewText(R.id.TWLabDebug, DataOra);
                //MOSTRO ULTIMO TERREMOTO
                boolean isGpsOk = isPermessiGpsOk(context);

                if (ultimaScossa != null) {
                    Log.e("WidgetSisma","ultimaScossa="+ultimaScossa.Magnitudo);
                    // One decimal place, e.g. 3.46 shows as "3.5".
                    views.setTextViewText(R.id.TW_Magnitudo, "" + String.format("%.1f", ultimaScossa.Magnitudo));
                    int NumeroRcolor = 0;
                    // Color bands: below 4 is green, 4 up to below 5 is yellow, 5 and above is
                    // red; e.g. 4.0 and 4.9 are yellow, 5.0 is red.
                    if (ultimaScossa.Magnitudo < 4) {
                        NumeroRcolor = R.drawable.widget_verde_r;
                    } else {
                        if (ultimaScossa.Magnitudo >= 4 && ultimaScossa.Magnitudo < 5) {
                            NumeroRcolor = R.drawable.widget_giallo_r;
                        } else {
                            if (ultimaScossa.Magnitudo >= 5) {
                                NumeroRcolor = R.drawable.widget_rosso_r;
                            }
                        }
                    }
                    views.setImageViewResource(R.id.ImageWidget_Sfondo, NumeroRcolor);
                    // Replaces the place text on the loaded object when the permission check
                    // reports false.
                    if (!isGpsOk){ultimaScossa.Paese="Enable PERMISSION GPS";}
                    views.setTextViewText(R.id.TW_Luogo, ultimaScossa.Paese.toUpperCase());
                    views.setTextViewText(R.id.TW_DataORa, "" + ultimaScossa.DataOra);
                }

                // Aggiorno i dati al widget
                try {
                    // Updating by ComponentName applies these views to every instance of this
                    // widget.
                    appWidgetManager.updateAppWidget(thisWidget, views);
                } catch (Exception e) {
                    Log.e("WdigetSisma","Eccezione:"+e.toString());
                }
            }
        }
    }

    public static void SalvaImpostazioni(Context context,String Chiave, String value)
    {
        try {
            SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Chiave, value);
            // commit writes synchronously and its boolean result is ignored; an exception is
            // swallowed by the empty catch.
            editor.commit();
        } catch (Exception ex) {
        }


    }
    public static String CaricaImpostazioni(Context context,String key) {
        String Valore = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            // A missing key yields "", which AggiornaWidget treats as nothing saved.
            Valore = prefs.getString(key, "");

        } catch (Exception ex) {
        }
        return Valore;
    }

    public static float CaricaImpostazioniFloat(Context context,String key) {
        float Valore =0;
        try {
            SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            // A missing key yields the value -10000; an exception, such as a value stored under
            // another type, yields 0.
            Valore = prefs.getFloat(key, -10000);

        } catch (Exception ex) {
            Valore=0;
        }
        return Valore;
    }

    public static void SalvaImpostazioniFloat(Context context,String Chiave, float value)
    {
        try {
            SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(Chiave, value);
            editor.commit();
        } catch (Exception ex) {
        }


    }

    public boolean isPermessiGpsOk(Context context)
    {
        return true;
    }


}
