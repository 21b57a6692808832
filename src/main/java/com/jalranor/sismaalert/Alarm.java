/*
 * Turns repeated broadcasts into an accelerometer-based shake detector, with its state machine
 * held in static fields. Each broadcast received while EseguiInBackground is true counts up
 * volteEsec, registers the sensor listener once, and moves Stato from startup through calibration
 * to detection. When background mode is off, the next broadcast unregisters the listener instead.
 * Sensor callbacks compare each sample with the previous one: during calibration the largest
 * change becomes the threshold soglia. During detection, a change above soglia plus variabile
 * starts an event that plays alarm sounds; when the change drops back, the event is recorded
 * through Uty and Stato returns to 0 to recalibrate.
 */
package com.jalranor.sismaalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.Date;

public class Alarm extends BroadcastReceiver implements SensorEventListener {

    /**
     * Read on every broadcast; false makes the next broadcast tear down the listener instead of
     * counting.
     */
    public static boolean EseguiInBackground = false;
    /**
     * Context from the latest broadcast, used by InizializzaAudio when an event starts.
     */
    public static Context c;
    private SoundManager soundManager;
    
    public static SensorManager mSensorManager;
    public static Sensor mAccelerometer;
    public static int Stato = 0;
    //0 = SHUTDOWN
    //1 = IDLE
    //2 = CALIBRAZIONE
    //3 = WAINING CALIBRAZIONE
    //4=  DETECTION ON
    //5= IN EVENTO
    //6= waining on event

    public static boolean ListnerRegistrato = false;
    /**
     * Kept static so that unregistering in onReceive reaches the instance SetupSensore registered.
     */
    private static Alarm ascoltatore;

    public static float x = 0, y = 0, z = 0;
    /**
     * Previous sample per axis; each callback compares against these and then overwrites them, so
     * the first sample is compared with zero.
     */
    public static float x_mem = 0, y_mem = 0, z_mem = 0;
    public static float x_d = 0, y_d = 0, z_d = 0;
    /**
     * Largest per-sample change seen during calibration; detection triggers above soglia +
     * variabile, e.g. 0.5 + 0.3 = 0.8.
     */
    public static float soglia = 0;
    public static float variabile = 0.3f;
    public static float totale_diff = 0;
    public static float MaxUltimoEvento = 0;//massima percepita durante l'ultimo evento
    public static Date TempoInizio;
    public static Date TempoFine;
    public static long TempoDurata;
    /**
     * 0 means no event in progress and 1 an event running; 2 is set only briefly before being
     * reset to 0 on the same path.
     */
    public static int statoEventoRec = 0;
    public static int valutazioni = 0;
    public static boolean fatto = false;
    public static long checkInterval = 100;
    public static long volteEsec = 0;//conta quante volte esegue in background


    public Alarm() {
        super();
        soundManager = new SoundManager();
    }

    /**
     * Must run after onReceive has set c; registers the sound ids, of which 99 and 100 are played
     * when an event begins.
     */
    public void InizializzaAudio() {
        soundManager.initSound(c);
        soundManager.addSound(1, R.raw.bip);
        soundManager.addSound(2, R.raw.bipok);
        soundManager.addSound(3, R.raw.biperror);
        soundManager.addSound(99, R.raw.allarme);
        soundManager.addSound(100, R.raw.ultrasuono);
    }


    @Override
    public void onReceive(Context ctx, Intent intent) {
        c = ctx;
        if (EseguiInBackground == false) {
        	if(ListnerRegistrato) {
        		  // Each broadcast gets a new receiver: the registered one is the listener to remove.
        		  mSensorManager.unregisterListener(ascoltatore);
                  ListnerRegistrato = false;
                  fatto = false;
        	}
          
            return;
        }
        // Counts broadcasts since the last state change; the transitions below reset it.
        volteEsec++;

        // fatto is static, so the listener is registered only once until background mode ends.
        if (fatto == false)
            SetupSensore(ctx);


        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        wl.release();
        
        // w keeps the count from before any reset below, so one broadcast can pass several checks:
        // with Stato 0 and w = 11, Stato becomes 1 and then 2 in the same call, and state 2 then
        // needs more than 20 further broadcasts to reach 4.
        int w = (int)volteEsec;
        if(Stato == 0 && w>10)
        {
        	Stato = 1;
        	volteEsec=0;
        }
        if(Stato == 1 && w>10)
        {
        	Stato = 2;
        	volteEsec=0;
        }
        if(Stato == 2 && w>20)
        {
        	Stato = 4;
        	volteEsec=0;
        }
        Toast.makeText(ctx,"Avvio monitor SimsoAlert " + Stato +" v=" + volteEsec, Toast.LENGTH_LONG).show();

    }

    /**
     * Registers this instance for accelerometer updates at the normal delay and records it in the
     * shared flags so onReceive can unregister it later.
     */
    public void SetupSensore(Context ctx) {
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        ascoltatore = this;
        ListnerRegistrato = true;
        fatto = true;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        x = event.values[0];
        y = event.values[1];
        z = event.values[2];
        valutazioni++;

        // Truncating before differencing means the stored previous values and the differences both
        // use the truncated readings.
        x = (float) Uty.TruncateDouble(x);
        y = (float) Uty.TruncateDouble(y);
        z = (float) Uty.TruncateDouble(z);

        //calibrazione
        x_d = Math.abs(x - x_mem);
        y_d = Math.abs(y - y_mem);
        z_d = Math.abs(z - z_mem);
        x_mem = x;
        y_mem = y;
        z_mem = z;
        // Sum of per-axis absolute changes, e.g. changes of 0.1, 0.2 and 0.05 give 0.35; this one
        // value drives both calibration and detection.
        totale_diff = (float) Uty.TruncateDouble(x_d + y_d + z_d);

        // Calibration only raises soglia and returns, so no detection runs while Stato is 2.
        if(Stato == 2) {//modalità calibrazione
            if(totale_diff>soglia)
                soglia = totale_diff;
            return;
        }

        //stato = detection
        if(Stato==4 || Stato == 5)
            {
            if( totale_diff>(soglia + variabile) ) {//inizia/è un terremoto

                // Start time and sounds are set only on the first above-threshold sample of an
                // event.
                if (statoEventoRec == 0) {//se non risulta ancora nessun inizio del terremoto
                    TempoInizio = new Date();
                    statoEventoRec = 1;//primo step inizio terremoto
                    InizializzaAudio();
                    soundManager.playSound(99);
                    soundManager.playSound(100);
                }

                //memorizza il suo valore massimo
                {//calcolo del valore attenuato
                    // Excess over the trigger level, e.g. 1.2 - 0.8 = 0.4; the largest excess of
                    // the event is kept.
                    float MagnitudoEvento = totale_diff - (soglia + variabile);
                    if (MagnitudoEvento > MaxUltimoEvento)
                        MaxUltimoEvento = MagnitudoEvento;
                }
            }
            else// sotto soglia
            {
                // The first sample back under the trigger level ends the event, so one quiet
                // sample between shakes splits them into separate events.
                if(statoEventoRec == 1)//fine del terremoto (in precedenza era a 1) quindi da registrare
                    {
                    TempoFine = new Date();
                    TempoDurata = TempoFine.getTime() - TempoInizio.getTime();
                    statoEventoRec = 2;
                    // Records the start time text, the peak excess and the duration in ms, then
                    // clears the peak for the next event.
                    Uty.RegistraEvento(TempoInizio.toString(), MaxUltimoEvento, TempoDurata);
                    MaxUltimoEvento = 0;

                    //riavvia la stazione
                    Stato = 0;
                    // With Stato 0 and volteEsec 0, onReceive restarts its count and recalibrates;
                    // soglia is not cleared here, so recalibration can only keep or raise it.
                    statoEventoRec=0;
                    volteEsec = 0;//per poi farlo ripartire automaticamente
                }
            }
        }

    }
}
