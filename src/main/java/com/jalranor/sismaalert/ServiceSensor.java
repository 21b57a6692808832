/*
 * Runs a background Android service that samples the accelerometer, decides from sustained shaking
 * whether to raise an earthquake alarm, and mirrors its state on an app widget. Sensor callbacks
 * and a one-second TimerTask, whose body is posted to a Handler, both run on the main thread and
 * share public static fields: the callback measures the sample rate, tracks each shaking event and
 * sets isOnAllarme, and the next tick plays the alarm, posts a notification and reports to the
 * server. The tick also drives the state in Uty.Stato (1 waits before calibrating, 2 calibrates, 3
 * monitors, 0 keeps detection off) and counts down periodic downloads, hourly user updates and a
 * manual-alert window. Settings come from the SETTINGS preferences through static helpers, which
 * need onCreate to have set contesto first.
 */
package com.jalranor.sismaalert;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as its own accelerometer listener in onCreate, so onSensorChanged below receives
 * every sample while the service lives.
 */
public class ServiceSensor extends Service implements SensorEventListener{
    /**
     * Period of the tick in milliseconds; every countdown decremented by the tick (TempoWaitPre,
     * TempoWaitCalibrazione, contatoreA, contatoreManuale and the download timers) is therefore
     * counted in seconds.
     */
    public static final long NOTIFY_INTERVAL = 1000;
    /**
     * Created with the service on the main thread; the timer thread posts each tick here so that
     * tick logic never runs at the same time as onSensorChanged.
     */
    private Handler mHandler = new Handler();

    /**
     * Samples per second, measured once over the first 25 seconds after DT_IP; it stays 0 until
     * then, and while it is 0 nDatiRicevuti keeps counting.
     */
    public static float DatiAlSecondo=0;

    /**
     * Filled in by the service connection in onCreate when the binder arrives and cleared on
     * disconnect.
     */
    public static ServiceSensor m_service;
    /**
     * While true the tick plays the alarm and reports once, then runs contatoreManuale down to 0
     * and clears this flag itself.
     */
    public static boolean SegnalazioneManualeInCorso=false;
    /**
     * Recomputed on every sample from the "sensibilita" setting; see onSensorChanged for the
     * formula.
     */
    public static float sogliaTerremoto=0;
    /**
     * True from the first sample with a positive shake value until 6 seconds pass with none; the
     * fields below describe that one event.
     */
    public static boolean isTerremotoInCorso = false;
    /**
     * Millisecond time of the event's first positive sample; the alarm needs more than 3000 ms
     * between this and DataUltimoFuoriPicco.
     */
    public static long DataInizioEvento = 0;
    /**
     * Number of positive samples in the current event, compared against a rate-scaled threshold
     * and cleared only when the event ends quietly.
     */
    public static int fuoriPicco=0;
    public static long DataUltimoFuoriPicco=0;
    /**
     * Highest shake value seen in the event, shown in the alarm notification and then zeroed by
     * the tick.
     */
    public static float ScossaMem=0;
    /**
     * Seconds timestamp of the first sample seen in state 3; false alarms within 240 seconds of it
     * raise AggiustamentoInCorso.
     */
    public static long DataInizioON=0;
    /**
     * Handshake flag: set by onSensorChanged, consumed and cleared by the next tick, which does
     * the sound, notification and reporting.
     */
    public static boolean isOnAllarme=false;
    /**
     * Millisecond start of the sample-rate window; 0 means the next sample starts a new window.
     */
    public static long DT_IP=0;
    public static int nDatiRicevuti=0;
    /**
     * Raised elsewhere; the tick clears it and plays sound 5 only if the "INGV_Audio" setting is
     * "OK".
     */
    public static boolean AvvisoNuovoTerremotoINGV=false;
    public static int ContatoreAvviaServizio;

    /**
     * Blink phase shared by the bell bar: it goes 1, 2, then back to 0, so each colour lasts one
     * tick.
     */
    private static int lamp=0;
    /**
     * Bell bar colour chosen by the tick and pushed by AggiornaWidget on the next sample; starts
     * grey like colorOff.
     */
    private int colorBoxCampanella=  Color.argb(255,115,123,127);
    /**
     * Manual-alert bar colour, alternated by the tick while SegnalazioneManualeInCorso is true.
     */
    private int colorBoxSegnManuale=  Color.argb(255,115,123,127);

    private int colorOff=  Color.argb(255,115,123,127);
    private int colorOn=  Color.argb(255,40,192,198);

    private int colorVerde= Color.argb(255,33,235,81);
    private int colorVerdeScuro= Color.argb(255,4,145,37);
    private int colorGiallo= Color.argb(255,237,223,7);
    private int colorRosso= Color.argb(255,247,88,45);

    public static String serv="";

    /**
     * Application context set at the start of onCreate; until then the static preference helpers
     * fail inside their try blocks and fall back to defaults.
     */
    public static Context contesto;
    /**
     * When true at the end of calibration, the confirmation sound is skipped once and the flag is
     * cleared.
     */
    public static boolean Silent=false;
    /**
     * Both flags are overwritten from preferences on every widget refresh, so writes elsewhere
     * last only until the next sample.
     */
    public static boolean InviaDati=false;
    public static boolean UtilizzaUltrasuoni=false;
    public static boolean isDebug=false;
    /**
     * Text sent to the server at tick 5 of each 30-tick cycle when longer than 5 characters;
     * isResetLogServer then asks onSensorChanged to empty it.
     */
    private static String LogServer ="";
    private static boolean isResetLogServer=false;
    public static String TestoDebug="";
    public static long DataDebug=0;
    /**
     * Grows by 0.01 per false alarm during the first 4 minutes of monitoring and stops growing
     * once it reaches 0.3; RipristinaValoriIniziali resets it.
     */
    public static float AggiustamentoInCorso=0;
    /**
     * Counts onCreate calls; shown in TestoDebug.
     */
    public static int Crea=0;

    //acc
    private Sensor mAccelerometer;
    /**
     * Running value: each sample scales it by 0.9 and adds the change in acceleration magnitude
     * since the previous sample.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    /**
     * First positive shake value of the current event, reported in the false-alarm log.
     */
    public static double valoreAccTemp=0;


    /**
     * Wall-clock time of the last alarm, also formatted into its notification.
     */
    public static Date TempoCongelato;

    //TIMERS
    public static int TempoWaitCalibrazione_default=120;//il tempo di calibrazione iniziale
    /**
     * Live countdown for state 2; reset to the default by RipristinaValoriIniziali and on every
     * alarm.
     */
    public static int TempoWaitCalibrazione=TempoWaitCalibrazione_default;
    public static int TempoWaitPre_default=30; //il tempo prima di calibrare dopo eventi
    /**
     * Live countdown for state 1; failed calibrations set it to twice the default (60 s) and
     * alarms to four times (120 s).
     */
    public static int TempoWaitPre=TempoWaitPre_default;
    public static int contatoreManuale_default=120;
    /**
     * Seconds left in a manual alert; equal to the default only before its first tick, which is
     * how the tick knows to sound the alarm once.
     */
    public static int contatoreManuale=contatoreManuale_default;

    public static int nEventiSensore=0;
    private static int TempoUpdateUserOnline=15;//il tempo di update utente 1h+15 secondi
    private static int TempoDownloadInfoINGV=10;//il tempo di download dati 5m + 10secondi
    /**
     * Cycles 1 to 30: tick 5 picks RandomNum and flushes LogServer, ticks 6 to 30 add RandomNum to
     * the shown user count, and tick 30 wraps to 0.
     */
    private static int TempoRandomUO=0;//il tempo di reset del tempo utente e generatore di random
    /**
     * Offset from 0 to 3 added to a non-zero online-user count on the widget.
     */
    private static int RandomNum=0;//random offset utenti online
    private static int nTick=0;
    /**
     * Online-user count shown on the widget, copied from Uty.NUtentiOnline each tick and possibly
     * raised by RandomNum.
     */
    private static int nUtenti=0;

    /**
     * Plays sounds by the ids registered in InizializzaAudio.
     */
    private SoundManager soundManager= new SoundManager();
    private Timer mTimer = null;
    private String lastStatus="";
    /**
     * Alarm repeat counter: set to 50 on an alarm and decremented each tick; the alarm sound plays
     * again at 40, 30, 20 and 10, four repeats ten seconds apart.
     */
    public static int contatoreA=0;

    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;

    /**
     * Returns no binder, so clients binding to this service receive none from here.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; the 5-second alarm
     * from StartService also lands here, but all setup happens once in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Must come first: getUtente, the preference helpers and the server calls below all use
        // contesto.
        contesto = getApplicationContext();
        Crea++;
        // Initial fetch of earthquake data and online-user count; later fetches come from the tick
        // every 300 seconds.
        if(isOnline()){
            Uty.ScaricaDatiTerremotiDaServer(contesto,2,false);
            WebService.getNUtentiOnline(getUtente(),contesto);
        }
        // Sounds are registered before the timer starts, since the first tick can already play
        // them.
        InizializzaAudio();
        AggiornaWidget();

        //ATTIVO L'ACCELEROMETRO
        createWakeLocks();
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Requests one sample per 100 ms (the period is in microseconds); the Handler made here on
        // the main thread delivers samples there, the same thread as the tick.
        mSensorManager.registerListener(this, mAccelerometer, 100 * 1000,new Handler());

        //LANCIO IL TIMER
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        // First tick runs at once, then every NOTIFY_INTERVAL ms at a fixed rate.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);

        //LANCIO LA SVEGLIA
        Intent serviziodiservizio = new Intent(this, ServiceSensor.class);
        // On connect the wake locks are released and the service reference is stored; on
        // disconnect the partial lock is taken again and the reference cleared.
        m_serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (fullWakeLock.isHeld()) {
                    fullWakeLock.release();
                }
                if (partialWakeLock.isHeld()) {
                    partialWakeLock.release();
                }
                WebService.ScriviLogSuServer(ServiceSensor.getUtente(),"SERVIZIO CONNESSO ");
                MyBinder binder = (MyBinder) service;
                m_service = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                WebService.ScriviLogSuServer(ServiceSensor.getUtente(),"SERVIZIO DISCCONNESSO ");
                partialWakeLock.acquire();
                m_service = null;
            }
        };
        // BIND_AUTO_CREATE binds to this same service class, tying its lifetime to the connection
        // as well as to startService calls.
        bindService(serviziodiservizio, m_serviceConnection, Context.BIND_AUTO_CREATE);
        // Schedules the repeating alarm that keeps sending start intents to this service.
        StartService();
        // Keeps the CPU running for sensor sampling; any failure to acquire is ignored.
        try {
            partialWakeLock.acquire();
        }catch (Exception ee){

        }
    }
    /**
     * Returns all countdowns, Uty thresholds, rate measurement and event tracking to their start
     * values without touching Uty.Stato; with DT_IP and DatiAlSecondo at 0 the next 25 seconds of
     * samples measure the rate again.
     */
    public static void RipristinaValoriIniziali(){
        //rimetto DT_IP=0
        TempoWaitPre=TempoWaitPre_default;
        TempoWaitCalibrazione=TempoWaitCalibrazione_default;
        Uty.SogliaTerraNorm_temp=0;
        Uty.SogliaTerraNorm=0;
        Uty.SogliaTerraNorm_n=0;
        Uty.Soglia_Acc=0;
        Uty.mAccelNativa=0;
        DT_IP=0;nDatiRicevuti=0;DatiAlSecondo=0;DataDebug=0;
        isTerremotoInCorso=false;DataInizioEvento=0;DataUltimoFuoriPicco=0;
        fuoriPicco=0;valoreAccTemp=0;
        DataInizioON=0;
        AggiustamentoInCorso=0;
    }
    /**
     * The full lock also wakes the screen when acquired (ACQUIRE_CAUSES_WAKEUP); the partial lock
     * only keeps the CPU on.
     */
    protected void createWakeLocks(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SismaAlert:FullWakeLock");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SismaAlert:PartialWakeLock");
    }
    // Kept so that onDestroy cancels the same repeating alarm.
    private PendingIntent pendingIntent;
    /**
     * now using AlarmManager instead of handler which waits for you to wake from sleep mode :
     */
    public void StartService() {
        // The current time as the trigger makes the first alarm fire immediately.
        Calendar cal = Calendar.getInstance();
        Intent alarmIntent = new Intent(this, ServiceSensor.class);
        // FLAG_IMMUTABLE exists from API 23; request code 0 with FLAG_UPDATE_CURRENT makes each
        // call reuse one PendingIntent, so calling again replaces the alarm instead of adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getService(contesto, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getService(contesto, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // fetch every 5 seconds
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),  5*1000, pendingIntent);
    }
    /**
     * Ids used by the tick: 3 on a failed calibration, 4 on a good one, 5 for the remote-data
     * sound, 99 for the alarm and 100 for the ultrasound option.
     */
    public void InizializzaAudio(){
        soundManager.initSound(getBaseContext());
        soundManager.addSound(1, R.raw.bip);
        soundManager.addSound(2, R.raw.bipok);
        soundManager.addSound(3, R.raw.biperror);
        soundManager.addSound(4, R.raw.bipok_basso);
        soundManager.addSound(99, R.raw.allarme);
        soundManager.addSound(100, R.raw.ultrasuono);
        soundManager.addSound(5, R.raw.bip_ingv);
    }
    /**
     * Runs on the Timer thread and only posts its body to mHandler, so each tick's work happens on
     * the main thread.
     */
    class TimeDisplayTimerTask extends TimerTask {
        @Override
        public void run() {

            mHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    nTick++;
                    // Overwritten again by AggiornaWidget on each sample, so on the widget only
                    // the latter text shows.
                    TestoDebug= "Avvio="+Crea+" id="+getUtente().IDDISPOSITIVO;

                    //SERVE PER DARE UN FEEDBACK ALL'UTENTE
                    if (Uty.Stato==1) {
                        lamp++;
                        if (lamp==1) {
                            colorBoxCampanella = colorRosso;
                        }else if (lamp==2) {
                            colorBoxCampanella = colorOff;
                            lamp=0;
                        }

                        TempoWaitPre--;
                        if(TempoWaitPre==0) {
                            Uty.Soglia=0;
                            Uty.Stato=2;
                            //trovo SogliaTerra Norm
                            Uty.SogliaTerraNorm=Uty.SogliaTerraNorm_temp/Uty.SogliaTerraNorm_n;
                            Uty.SogliaTerraNorm_n=0;

                            if (Uty.isDebugWriteToServer)
                                WebService.ScriviLogSuServer(getUtente(), "AVVIO CALIBRAZIONE SogliaTerra="+Uty.SogliaTerraNorm+"  nEventiACCAlsec="+DatiAlSecondo);
                        }
                    } else if (Uty.Stato==2) {
                        lamp++;
                        if (lamp==1) {
                            colorBoxCampanella = colorGiallo;
                        } else if (lamp==2) {
                            colorBoxCampanella = colorOff;
                            lamp=0;
                        }

                        TempoWaitCalibrazione--;

                        if (TempoWaitCalibrazione==0) {
                            if (Silent) Silent=false; else soundManager.playSound(4);

                            // A calibrated level above 0.50 means retry: back to state 1 with a
                            // 60-second wait. The return ends this whole tick, so alarm, counters
                            // and timers below wait one more second.
                            if (Uty.Soglia_Acc > 0.50){
                                //calibrazione non riuscita: si riparte con un'attesa piu lunga
                                Uty.Stato=1;
                                TempoWaitPre=TempoWaitPre_default*2;
                                TempoWaitCalibrazione=TempoWaitCalibrazione_default;
                                soundManager.playSound(3);
                                WebService.ScriviLogSuServer(getUtente(), "SOGLIA ACC TROPPO SBALLATA ="+Uty.Soglia_Acc);
                                return;
                            }else{
                                Uty.Stato = 3;
                                // Combined threshold computed here only for the log line.
                                float sogliaTotale = sogliaTerremoto + Uty.Soglia_Acc;
                                if (Uty.isDebugWriteToServer)
                                    WebService.ScriviLogSuServer(getUtente(), "MONITORAGGIO sogliaTotale=" + sogliaTotale + " sogliaACC=" + Uty.Soglia_Acc + " sogliaImpostazioni=" + sogliaTerremoto);
                            }
                        }
                    } else if (Uty.Stato==3){
                        lamp++;
                        if (lamp==1) {
                            colorBoxCampanella = colorVerde;
                        } else if (lamp==2) {
                            colorBoxCampanella = colorOn;
                            lamp=0;
                        }
                    }

                    // Acts on the flag set by onSensorChanged: monitoring restarts from state 1
                    // with a 120-second wait and a full calibration.
                    if (isOnAllarme){
                        Uty.Stato=1;
                        TempoWaitPre=TempoWaitPre_default*4;//aumento tempo calibrazione di servizio se decido terremoto
                        TempoWaitCalibrazione=TempoWaitCalibrazione_default;
                        isOnAllarme=false;
                        soundManager.playSound(99);
                        contatoreA=50;
                        if (UtilizzaUltrasuoni){
                            soundManager.playSound(100);
                        }
                        TempoCongelato =new Date();
                        String DataLetta=(String) DateFormat.format("dd-MM-yyyy HH:mm",TempoCongelato);
                        // ScossaMem is read here before being zeroed a few lines below.
                        showNotification(""+ ScossaMem,DataLetta);

                        if (Uty.isDebugWriteToServer)
                            WebService.ScriviLogSuServer(getUtente(), "TERREMOTO RILEVATO - "+ScossaMem+" "+DataLetta);

                        // Zeroed so the next event's peak starts from the samples that follow.
                        ScossaMem=0;
                        WebService.ScossaRilevata(getUtente(),contesto);

                    }


                    if (contatoreA>0)
                        contatoreA--;

                    // contatoreA is 49 after the alarm tick, so these checks replay the alarm 9,
                    // 19, 29 and 39 ticks later.
                    if (contatoreA==40||contatoreA==30||contatoreA==20||contatoreA==10){
                        soundManager.playSound(99);
                    }

                    if (AvvisoNuovoTerremotoINGV){
                        // Cleared before the setting is checked, so one raised flag gives at most
                        // one sound.
                        AvvisoNuovoTerremotoINGV =false;
                        if (CaricaImpostazioni("INGV_Audio").equals("OK")){
                            soundManager.playSound(5);
                        }
                    }

                    // Starts at 10, so the first periodic download runs 10 seconds after start,
                    // then every 300 seconds.
                    TempoDownloadInfoINGV--;
                    if (TempoDownloadInfoINGV==0) {
                        TempoDownloadInfoINGV=300;//cioe 5 min
                        if (isOnline()) {
                            Uty.ScaricaDatiTerremotiDaServer(contesto,2,false);
                            WebService.getNUtentiOnline(getUtente(),contesto);
                        }
                    }

                    //************************************GESTIONE UTENTE ONLINE******
                    TempoUpdateUserOnline--;
                    // First update after 15 ticks, then every 3600; the boolean tells the server
                    // whether the device is monitoring (state 3).
                    if (TempoUpdateUserOnline==0) {
                        TempoUpdateUserOnline=3600;
                        if (isOnline()) {
                            if (Uty.Stato==3) {
                                WebService.AggiornaUtente(getUtente(),true);
                            } else {
                                WebService.AggiornaUtente(getUtente(),false);
                            }
                        }
                    }
                    TempoRandomUO++;

                    nUtenti = Uty.NUtentiOnline;
                    // Example cycle: at tick 5 RandomNum becomes, say, 2; on ticks 6 to 30 a count
                    // of 40 users shows as 42; at tick 30 the cycle restarts.
                    if (TempoRandomUO>=5) {
                        if(TempoRandomUO==5){
                            RandomNum = new Random().nextInt(4);
                            // Sent only with debug writes on; the buffer is emptied later in
                            // onSensorChanged, not here.
                            if (Uty.isDebugWriteToServer && LogServer.length()>5) {
                                WebService.ScriviLogSuServer(getUtente(), LogServer);
                                isResetLogServer=true;
                            }
                        }else {
                            if (nUtenti > 0)
                                nUtenti = nUtenti + RandomNum;
                        }
                    }
                    if (TempoRandomUO==30)
                        TempoRandomUO=0;

                    // The first tick of a manual alert, seeing the counter still at its default,
                    // plays the alarm and reports; the 120 ticks after it blink the bar and end
                    // the alert.
                    if (SegnalazioneManualeInCorso) {
                        if (contatoreManuale==contatoreManuale_default) {
                            soundManager.playSound(99);
                            WebService.ScossaRilevata(getUtente(),contesto);
                        }
                        contatoreManuale--;
                        lampManuale++;
                        if (lampManuale==1) {
                            colorBoxSegnManuale = colorOn;
                        } else if (lampManuale==2) {
                            colorBoxSegnManuale = colorVerde;
                            lampManuale=0;
                        }

                        if (contatoreManuale==0) {
                            contatoreManuale=contatoreManuale_default;
                            SegnalazioneManualeInCorso = false;
                        }
                    }
                }

            });
        }

    }
    private static int lampManuale=0;
    public static final String CANALE_ALLARME = "SismaAlertAllarme";

    /**
     * Builds the alarm notification; reusing id 101 makes each new alarm replace the previous
     * notification, and tapping it opens Home.
     */
    private void showNotification(String magnitudo, String datasscr) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(CanaleNotifica.crea(CANALE_ALLARME, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        // Channel id CANALE_ALLARME must match the channel just created, or the notification won't
        // show on Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANALE_ALLARME);
        builder.setContentTitle("Terremoto potenza  " + magnitudo);
        builder.setContentText("Data e ora: " + datasscr);
        builder.setTicker("Alert!");
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.sisma_alert_bn);
        Intent notificationIntent;
        PendingIntent contentIntent;
        // Both branches open Home; they differ only in FLAG_IMMUTABLE, which exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationIntent = new Intent(this, Home.class);
            contentIntent = PendingIntent.getActivity(contesto, 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            notificationIntent = new Intent(this, Home.class);
            contentIntent = PendingIntent.getActivity(contesto, 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(contentIntent);
        notificationManager.notify(101, builder.build());
    }

    /**
     * Static so onDestroy can unregister the listener registered in onCreate.
     */
    private static SensorManager mSensorManager;

@Override
    public void onSensorChanged(SensorEvent event) {
        float valoreACC_X = event.values[0];
        float valoreACC_Y = event.values[1];
        float valoreACC_Z = event.values[2];

        // Rate measurement: the first sample stamps DT_IP, samples are counted while DatiAlSecondo
        // is 0, and after 25 seconds the rate is count/25, e.g. 250 samples gives 10 per second;
        // once non-zero the count stops, so the value stays fixed.
        if (DT_IP==0) DT_IP=Uty.GetUnixTimeMillisec();
        if (DatiAlSecondo==0) nDatiRicevuti++;
        if (Uty.GetUnixTimeMillisec() -DT_IP >25*1000) {
            DatiAlSecondo = nDatiRicevuti / 25f;
        }

        nEventiSensore++;
        
        // The widget is redrawn on every sample, about ten times a second at the requested rate,
        // which is how tick colour changes reach the screen.
        AggiornaWidget();

        // State 0 keeps rate measurement and widget updates but skips all shake detection.
        if (Uty.Stato==0) return;

        mAccelLast = mAccelCurrent;
        //mAccelCurrent e' il modulo dell'accelerazione
        mAccelCurrent = (float)Math.sqrt(valoreACC_X*valoreACC_X + valoreACC_Y* valoreACC_Y + valoreACC_Z* valoreACC_Z);
        float delta = mAccelCurrent - mAccelLast;
        mAccel = mAccel * 0.9f + delta;
                // A positive result counts as an out-of-peak sample; zero or less counts as quiet.
                float ValoreAccSommato =Uty.CalcolaScossa(valoreACC_X,valoreACC_Y,valoreACC_Z);
                            // The tick has already sent LogServer, so clearing it here starts a
                            // new buffer.
                            if (isResetLogServer) {
                                isResetLogServer=false;
                                LogServer ="";
                            }

                                if(Uty.Stato==3 && DataInizioON==0)
                                    DataInizioON=Uty.GetUnixTime();

                float sogliaImpostazioni=CaricaImpostazioniFloat("sensibilita");
                // Higher sensibilita lowers the threshold: 10 gives (20-10)/40+0.01 = 0.26 and 20
                // gives 0.01; a missing setting reads -10000 and gives 250.51.
                sogliaTerremoto=(float) ((20.0f-sogliaImpostazioni)/40f+0.01);

                           // Each positive sample extends the event, counts as one peak and may
                           // raise the stored maximum; the first one of an event also records its
                           // start.
                           if (ValoreAccSommato>0){
                                DataUltimoFuoriPicco = Uty.GetUnixTimeMillisec();
                                if (!isTerremotoInCorso) {
                                    isTerremotoInCorso=true;
                                    valoreAccTemp = ValoreAccSommato;
                                    DataInizioEvento = Uty.GetUnixTimeMillisec();
                                    WebService.ScriviLogSuServer(getUtente(), "INIZIO VALUTAZIONE DI TERREMOTO" );
                                }
                                fuoriPicco++;
                                if (ValoreAccSommato>ScossaMem) ScossaMem=ValoreAccSommato;

                                // Alarm rule: the event spans more than 3 s and its peak count
                                // exceeds DatiAlSecondo*(4 - s/5); at 10 samples per second and s
                                // = 10 that means over 20 peaks. While DatiAlSecondo is still 0
                                // the count part is met by any peak. Event state is not cleared
                                // here, so further peaks keep setting the flag.
                                if (DataUltimoFuoriPicco - DataInizioEvento > 3000 & fuoriPicco>DatiAlSecondo*(4-sogliaImpostazioni/5)){

                                    isOnAllarme=true;//L'allarme partira nel timer task
                                    WebService.ScriviLogSuServer(getUtente(), "!!!! TERREMOTO !!!! -> nPicchi=" + fuoriPicco +" M="+ScossaMem);
                                }

                            } else {
                                // A quiet sample ends an event only after 6000 ms without peaks;
                                // shorter gaps leave the event and its peak count running.
                                long DTP = Uty.GetUnixTimeMillisec();
                                if (isTerremotoInCorso) {
                                    if (DTP - DataUltimoFuoriPicco > 6000 ) {
                                        isTerremotoInCorso=false;
                                        DataInizioEvento=0;
                                        DataUltimoFuoriPicco=0;
                                        ScossaMem=0;
                                        // Within 240 seconds of DataInizioON the false alarm
                                        // raises AggiustamentoInCorso by 0.01, while it is still
                                        // under 0.3.
                                        if (Uty.GetUnixTime()-DataInizioON<4*60 && AggiustamentoInCorso<0.3)
                                            AggiustamentoInCorso=AggiustamentoInCorso+0.01f;
                                        WebService.ScriviLogSuServer(getUtente(), "AZZERATO isTerremotoInCorso -> FALSO ALLARME scossa="+valoreAccTemp+"->(soglia="+sogliaTerremoto+"+sogliaAcc="+ Uty.Soglia_Acc+"+aggiustamento="+AggiustamentoInCorso+")="+(sogliaTerremoto+Uty.Soglia_Acc+AggiustamentoInCorso)+"  fuoripicco="+fuoriPicco+" di "+DatiAlSecondo/2f);
                                        // Peak count and first value are cleared after the log
                                        // line, which reports them.
                                        fuoriPicco=0;
                                        valoreAccTemp=0;
                                    }
                                }
                            }
    }public boolean isOnline() {
        // A connecting network also counts as online, so callers may still see requests fail.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();

    }
        /**
         * Accuracy changes are ignored; only sample values matter here.
         */
        @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {}

    /**
     * Rebuilds the whole widget view on each call and pushes it to every WidgetSisma instance; it
     * also refreshes the UtilizzaUltrasuoni and InviaDati flags from preferences.
     */
    private void AggiornaWidget(){
            ComponentName thiswidget = new ComponentName(this, WidgetSisma.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout);

            // The blink colour set here is overridden further down when Uty.Stato is 0.
            remoteViews.setInt(R.id.BarraCampanella,"setBackgroundColor",colorBoxCampanella);

            // Earthquake details and the user count are written only when a last earthquake exists
            // with magnitude above 0; otherwise those views keep what they already showed.
            if(Uty.UltimoTerremoto!=null){
                if (Uty.UltimoTerremoto.Magnitudo>0) {
                    remoteViews.setTextViewText(R.id.TestoMagnitudo, "" + Uty.UltimoTerremoto.Magnitudo);
                    remoteViews.setTextViewText(R.id.TestoLuogo, "" + Uty.UltimoTerremoto.Paese);

                    Uty.distFromMyPos(Uty.UltimoTerremoto.Latitudine, Uty.UltimoTerremoto.Longitudine, contesto);
                    Date dataEvento = null;
                    // Placeholder stays when the date is missing, fails to convert, or is no later
                    // than 1000 ms after the epoch.
                    String dataTesto = "--/--/-- --:--";
                    if (Uty.UltimoTerremoto.DataOra != null) {
                        dataEvento = Uty.ConvertToDate(Uty.UltimoTerremoto.DataOra, true);
                        if (dataEvento != null) {
                            if (dataEvento.getTime() > 1000)
                                dataTesto = (String) DateFormat.format("dd-MM-yyyy HH:mm", dataEvento);

                        }
                    }
                    remoteViews.setTextViewText(R.id.testoOra, dataTesto);
                    // Magnitude bar colour: below 4 dark green, from 4 up to 5 yellow, 5 and above
                    // red.
                    if (Uty.UltimoTerremoto.Magnitudo < 4)
                        remoteViews.setInt(R.id.BarraMagnitudo, "setBackgroundColor", colorVerdeScuro);
                    else if (Uty.UltimoTerremoto.Magnitudo >= 4 && Uty.UltimoTerremoto.Magnitudo < 5)
                        remoteViews.setInt(R.id.BarraMagnitudo, "setBackgroundColor", colorGiallo);
                    else if (Uty.UltimoTerremoto.Magnitudo >= 5)
                        remoteViews.setInt(R.id.BarraMagnitudo, "setBackgroundColor", colorRosso);
                    remoteViews.setTextViewText(R.id.TWNUtentiOnline, "" + nUtenti);
                }
            }


            // Any value other than "OK", including a missing one, turns the option off.
            if (CaricaImpostazioni("UtilizzaUltrasuoni").equals("OK"))
                UtilizzaUltrasuoni=true;
            else
                UtilizzaUltrasuoni=false;
            if (CaricaImpostazioni("InviaDati").equals("OK"))
                InviaDati=true;
            else
                InviaDati=false;


            TestoDebug="d:"+ Uty.nDownload+" - ["+ Uty.ListaTerremoti.size()+"]";
            // In debug mode the debug text takes the magnitudo bar's place.
            if (isDebug) remoteViews.setTextViewText(R.id.BarraMagnitudo, TestoDebug);

            //ButtOn
            if (Uty.Stato==0){
                remoteViews.setImageViewResource(R.id.ButtOn, R.drawable.on_off);
                remoteViews.setInt(R.id.BarraCampanella,"setBackgroundColor",colorOff);
            }else{
                remoteViews.setImageViewResource(R.id.ButtOn, R.drawable.on_on);
            }

            if (SegnalazioneManualeInCorso){
                //ButtUltrasuoni
                remoteViews.setImageViewResource(R.id.ButtUltrasuoni, R.drawable.segnala_on);
                remoteViews.setInt(R.id.BarraUltrasuoni,"setBackgroundColor",colorBoxSegnManuale);
            }else{
                remoteViews.setImageViewResource(R.id.ButtUltrasuoni, R.drawable.segnala_off);
                remoteViews.setInt(R.id.BarraUltrasuoni,"setBackgroundColor",colorOff);
            }
            // The online-user text colour follows the same on/off colour as the InviaDati bar.
            if (InviaDati){
                //ButtInviaDati
                remoteViews.setImageViewResource(R.id.ButtInviaDati, R.drawable.inviadati_on);
                remoteViews.setInt(R.id.BarraInviaDati,"setBackgroundColor",colorOn);
                remoteViews.setTextColor(R.id.TWNUtentiOnline,colorOn);
            }else{
                remoteViews.setImageViewResource(R.id.ButtInviaDati, R.drawable.inviadati_off);
                remoteViews.setInt(R.id.BarraInviaDati,"setBackgroundColor",colorOff);
                remoteViews.setTextColor(R.id.TWNUtentiOnline,colorOff);
            }

            // Nothing reaches the widget until this call; every setter above only fills
            // remoteViews.
            manager.updateAppWidget(thiswidget, remoteViews);

    }



    /**
     * Kept so onDestroy can unbind the same connection onCreate bound.
     */
    private ServiceConnection m_serviceConnection;


    //permetto di salvare valori generici nelle preferenze
    public static void SalvaImpostazioni(String ParametroDaSalvare, String Valore){
        // commit writes synchronously; any failure, such as contesto still being null, is
        // swallowed and nothing is saved.
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(ParametroDaSalvare, Valore);
            editor.commit();
        }catch (Exception e){

        }
    }
    //permetto di caricare valori generici dalle preferenze
    public static String CaricaImpostazioni(String ParametroDaLeggere){
        // A missing key and any failure both give "", so callers treat anything but "OK" as off.
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            return settings.getString(ParametroDaLeggere, "");
        }catch (Exception e){
            return "";
        }

    }
    //permetto di caricare valori float dalle preferenze
    public static float CaricaImpostazioniFloat(String ParametroDaLeggere){
        // A missing key gives -10000 but a failure gives 0; the sensitivity formula in
        // onSensorChanged turns these into very different thresholds.
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            return settings.getFloat(ParametroDaLeggere, -10000);
        }catch (Exception e){
            return 0;
        }

    }
    //permetto di salvare valori float nelle preferenze
    public static void SalvaImpostazioniFloat(String ParametroDaSalvare, float Valore){
        // Same behaviour as SalvaImpostazioni for float values: synchronous commit, errors
        // ignored.
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(ParametroDaSalvare, Valore);
            editor.commit();
        }catch (Exception e){

        }
    }
    /**
     * Builds a fresh Utente from the UTENTE_ keys each call, so every server call that uses it
     * rereads eight preferences; string fields come back as "" when a key is missing.
     */
    public static Utente getUtente()
    {
        Utente u = new Utente();
        u.CountryCode = CaricaImpostazioni("UTENTE_CountryCode");
        u.IDDISPOSITIVO = Uty.ConvertToint(CaricaImpostazioni("UTENTE_IDDISPOSITIVO"));
        u.KeyNotifiche = CaricaImpostazioni("UTENTE_KeyNotifiche");
        u.IsNotificheAttive = Uty.ConvertToint(CaricaImpostazioni("UTENTE_IsNotificheAttive"));
        u.ApiKey = CaricaImpostazioni("UTENTE_ApiKey");
        u.Lat = Uty.ConvertToDouble(CaricaImpostazioni("UTENTE_Lat"));
        u.Lon = Uty.ConvertToDouble(CaricaImpostazioni("UTENTE_Lon"));

        u.BitArray = Uty.ConvertToint(CaricaImpostazioni("UTENTE_BitArray"));
        return u;
    }

    /**
     * Undoes what onCreate set up: listener, timer, binding, repeating alarm and CPU wake lock,
     * with super.onDestroy last.
     */
    @Override
    public void onDestroy() {
        // What onCreate started ends with the service.
        mSensorManager.unregisterListener(this);
        mTimer.cancel();
        unbindService(m_serviceConnection);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pendingIntent);
        partialWakeLock.release();
        WebService.ScriviLogSuServer(getUtente(),"WAKE LOCK - RILASCIATO ");
        super.onDestroy();
    }

    /**
     * Hands a bound client this very service instance; onServiceConnected casts the binder to this
     * type to get it.
     */
    public class MyBinder extends Binder{
        public ServiceSensor getService() {
            return ServiceSensor.this;
        }
    }


}
