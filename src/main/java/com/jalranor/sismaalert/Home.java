/*
 * Runs the main screen of an earthquake alert app and holds its shared state in public static
 * fields. onCreate gathers ad consent, loads ads, counts launches and may show the rules, tutorial
 * and rating screens. It then restores the last saved quake from the "SETTINGS" preferences, looks
 * up the device position and starts a one-second timer. Each timer tick is posted to the main
 * thread: it redraws the screen from preferences and the static lists in Uty, and it starts server
 * downloads once a position is known. The static preference helpers only work after onCreate has
 * set contesto. Push broadcasts are received between onResume and onPause.
 */
package com.jalranor.sismaalert;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most fields are static, so their values outlive a single instance of this activity and stay for
 * the whole process. Counters such as TerremotoSegnalato, tocchiOnda and TempoMonitorTV keep
 * counting across a recreated screen.
 */
public class Home extends Activity {

    /**
     * Replaced in onCreate by the package versionName. The build field below is replaced by
     * versionCode, and the tutorial check and the startup server log use both.
     */
    public static String versione = "1";
    public static String versioneBuild = "1";
    /**
     * Request codes passed with the phone-state and accounts permission requests in
     * PrelevaIDDispositivo. onRequestPermissionsResult has no case for either code, so their
     * results are not acted on.
     */
    public static int REQUEST_READ_PHONE_STATE = 9991;
    public static int REQUEST_GET_ACCOUNTS = 9992;
    public static String Email = "";
    /**
     * Both coordinates at -1 is the "no position yet" marker. The timer hides the
     * perceived-magnitude views while both are still -1.
     */
    public static double latitudine = -1;
    public static double longitudine = -1;

    public static boolean isFree = true;
    public static boolean isFreeVersion = true;

    public static boolean isPosizioneSimulata = false;
    /**
     * Set to true whenever a position is taken from a provider or from saved preferences. While it
     * is false, the timer retries getLocation instead of downloading data.
     */
    public static boolean isPosizioneGPSOK = false;
    public static double latitudine_simulata = -7.4746;
    public static double longitudine_simulata = 109.2696;

    public static String PosizioneAGPS = "";
    /**
     * Period of mTimer. Every countdown in this class (TerremotoSegnalato,
     * TempoDownloadInfoINGV_APP, TempoMonitorTV) counts ticks of this interval, so one unit is
     * about one second.
     */
    public static final long NOTIFY_INTERVAL = 1000; // 1 second = 1000 milliseconds


    /**
     * When true, the full station list is fetched and the stations screen opens automatically once
     * TempoMonitorTV reaches zero.
     */
    public static boolean isMonitorTV = false;

    public static boolean isAdmin = false;
    static final int WRITE_EXTERNAL_STORAGE = 992;
    /**
     * While true, CaricaUltimoTerremoto blanks the elapsed-time and seven-day counters and sets
     * the download countdown to 1, so the next tick downloads again.
     */
    public static boolean inAggiornamentoNTerr = false;

    /**
     * Set in onCreate before any preference helper runs. The static helpers read preferences
     * through it, so calling them earlier ends in their catch block, and they return their
     * fallback values.
     */
    public static Context contesto;
    public static Activity activity;
    /**
     * Countdown in timer ticks until the next server download. It starts at 1, so the first tick
     * tries a download or a location lookup right away.
     */
    public static int TempoDownloadInfoINGV_APP = 1;

    public static final int ACCESS_FINE_LOCATION = 12345;
    public static boolean isGPSEnabled = false;
    public static boolean isNetworkEnabled = false;
    public static boolean isSensoreGpsEnabled = false;

    private static final int REQUEST_PICK_APPWIDGET = 9;

    /**
     * Written to preferences only on a first install, by InizializzaParametriDefault. Boolean
     * defaults that are false are simply not written.
     */
    private static boolean Default_SegnalazioneEvento = true;
    private static boolean Default_NotifichePushEventi = true;
    private static boolean Default_Ultrasuoni = false;
    private static int Default_Sensibilita = 17;
    /**
     * Stored scaled, not as is. 9 becomes 9*25+50 = 275 km, and the magnitude default 2 becomes
     * 2/2 = 1.0.
     */
    private static int Default_INGV_Distanza = 9;
    private static int Default_INGV_Magnitudo = 2;
    private static boolean Default_INGV_AvvisaConSegnaleAcustico = false;
    public static String idBanner = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Banner unit used by LoadBannerProgram when isBannerTest is false.
     */
    public static  String BannerdID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Static, so it can be handed to the settings, stations, events and map screens through their
     * own static interstitial fields just before each is opened.
     */
    public static InterstitialAd mInterstitialAd;
    /**
     * When true, banner and interstitial requests use the fixed test unit ids instead of the
     * production ones.
     */
    public static boolean isBannerTest = false;
    private SoundManager soundManager = new SoundManager();
    private long dataUltimaVisualizzazioneInterstiziale = 0;
    /**
     * Decremented on each onResume while no interstitial is loaded. When it reaches zero it is
     * reset to the default and a new load starts. With 6, the sixth resume after a failed load
     * tries again.
     */
    private static int ContatoreCaricamentoInterstiziale = 6;
    private static int ContatoreCaricamentoInterstiziale_default  = 6;

    private static int TerremotoSegnalato = 0;

    public boolean isInVisualizzazione = false;
    boolean isOpenMap = false;
    private int TipoPagina = 0;
    public int KEY_CODE = 12345;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. The timer task relies on this to touch views from the timer thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    /**
     * Built in RegistraDispositivo during onCreate. It is registered in onResume and removed in
     * onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Counts timer ticks while isMonitorTV is set. Only an exact 0 opens the stations screen, so
     * it opens once, and the counter then goes negative.
     */
    public static int TempoMonitorTV = 20;
    /**
     * tocchiOnda counts taps on the wave image. lamp is the blink phase of the widget message: 1
     * hides it, 2 shows it and resets the phase to 0.
     */
    public static int tocchiOnda,lamp = 0;

    private FrameLayout adContainerView;
    private AdView adView;

    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SalvaImpostazioni("Test", "OK");
        // Firebase must be ready before the token fetch and the topic subscription further down.
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.home);
        // The static preference helpers need contesto, so it is assigned before the settings reads
        // that follow.
        this.contesto = this;
        this.activity = this;


        versione = getVersione();
        versioneBuild = getVersioneBuild();


        // Set tag for under age of consent. false means users are not under age
// of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // The consent update runs asynchronously. Its success callback may show a form and then
        // start the ads SDK once requests are allowed.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The form appears only if the consent state requires one. The callback runs
                    // after the form closes, or immediately if no form was needed, and consent is
                    // checked again at that point.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("ContentValues", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdkGoogle();
                                }
                            }
                    );
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("ContentValues", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdkGoogle();
        }




        // Both loaders return early if the app is not free or if consent does not yet allow ads.
        // On a first launch they usually load nothing. A later interstitial load can still come
        // from the onResume counter.
        if (isFreeVersion) {
            LoadBannerProgram();
            CaricaInterstiziale();
        }

        // CaricaImpostazioni returns an empty string for a missing key, so a device with no saved
        // token fetches one.
        String Token = CaricaImpostazioni("Token");
        if (Token == "" || Token.length() < 1) PrelevaTokenNotifichePush();

        // A missing float key reads as -10000, so the first launch resets to 0 and saves 1.
        float nLanci = CaricaImpostazioniFloat("NLanciApp");
        if (nLanci < 0) nLanci = 0; // nessun lancio salvato
        nLanci++;
        SalvaImpostazioniFloat("NLanciApp", nLanci);

        // The launch count is stored as a float, 1 on the first launch. The rating prompt runs when
        // the truncated count modulo 10 is 9, e.g. 9 or 19.
        if ( ((int)nLanci) % 10 == 9 ) ifVotaApp();

        // Sends a startup log line only when the device already has a server id above 0 and debug
        // logging to the server is on.
        if (DataManager.getUtente().IDDISPOSITIVO > 0  && Uty.isDebugWriteToServer) {
            WebService.ScriviLogSuServer(DataManager.getUtente(), "AVVIO SismaAlert - versione" + versione + "  device:" + Uty.getDeviceModel() + " Country:" + Locale.getDefault().getCountry() + " numero lanci:" + nLanci);
        }

        // Until the rules are accepted, the rules screen opens with request code 2000.
        // onActivityResult closes this activity if the user did not accept them.
        String accRegolamento = CaricaImpostazioni("AccettaRegolamento");
        if (! accRegolamento.equals("OK")) {
            Intent intent = new Intent(getBaseContext(), Regolamento.class);
            startActivityForResult(intent, 2000);
        }

        String isForzaInglese = CaricaImpostazioni("ForzaInglese");
        // Forces the resources into an English locale. The layout was already inflated by
        // setContentView, so only text looked up after this call, such as the button labels set
        // later, uses English.
        if (isForzaInglese.equals("OK")) {

            Resources res = contesto.getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("en".toLowerCase());
            res.updateConfiguration(conf, dm);
        }
        InizializzaAudio();
        ifHuaweiAlert();




        // On a fresh onCreate mTimer is null, so a new Timer is created. The task runs at once and
        // then every NOTIFY_INTERVAL ms, until onDestroy cancels it.
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            // recreate new
            mTimer = new Timer();
        }

        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
        // Only builds the push receiver. Registration happens in onResume, which always runs after
        // onCreate, so the receiver exists by then.
        RegistraDispositivo();

        Button Butt_Guida = findViewById(R.id.ButtGuidaWidget);
        String WidgetON = CaricaImpostazioni("WidgetON");
        // The button's click handler picks the stations screen when the label contains this text.
        // The timer later appends " [n]", and the label still matches.
        Butt_Guida.setText(getResources().getString(R.string.StazioniMonitoraggio));

        EditText EDLog = findViewById(R.id.EDLog);
        String Log = CaricaImpostazioni("Log");
        EDLog.setText(Log);

        // Listeners are attached before the first data refresh, so the buttons work while the
        // timer is still filling in values.
        InizializzaEventi();
        CaricaUltimoTerremoto();



        setupGps();


        // The tutorial key stores "OK" plus the versionCode, for example "OK42". A saved "OK41"
        // means an update: the tutorial opens at step 99. Any value without "OK" means a first
        // install, which writes the default settings first.
        String SalvaTutorial = CaricaImpostazioni("tutorial");
        if (! SalvaTutorial.equals("OK" + versioneBuild)) {
            if (SalvaTutorial.contains("OK")) {
                tutorial.passo = 99;
            } else { // prima installazione app
                InizializzaParametriDefault();
            }
            Intent intent = new Intent(getBaseContext(), tutorial.class);
            startActivityForResult(intent, 50);
        }

        // Admin and monitor-TV modes fetch every station, and normal mode fetches only the active
        // ones. The timer repeats this choice on each download cycle.
        if (isMonitorTV || isAdmin) {
            WebService.getListaStazioniAttiveTutte(DataManager.getUtente(), contesto);
        } else {
            WebService.getListaStazioniAttive(DataManager.getUtente(), contesto);
        }


        EseguiAnimazione();
        WebService.getCountryCodeUtente(contesto);
    }

    /**
     * This can be called twice per launch, from the consent callback and from onCreate. It only
     * logs each adapter's status.
     */
    private void initializeMobileAdsSdkGoogle() {

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("SismaAlert", String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                }
            }
        });
    }


    /**
     * Writes the first-install settings. Distance and magnitude are stored in their scaled forms:
     * 275 km and 1.0 with the current defaults.
     */
    public void InizializzaParametriDefault()
    {
        if (Default_Ultrasuoni) SalvaImpostazioni("UtilizzaUltrasuoni", "OK");
        if (Default_SegnalazioneEvento) SalvaImpostazioni("SegnalazioneEvento", "OK");
        if (Default_NotifichePushEventi) SalvaImpostazioni("NotifichePush", "OK");
        SalvaImpostazioniFloat("sensibilita", Default_Sensibilita);
        SalvaImpostazioniFloat("DistanzaKm", Default_INGV_Distanza * 25 + 50);
        SalvaImpostazioniFloat("MagnitudoMinima", (float) Default_INGV_Magnitudo / 2);
        if (Default_INGV_AvvisaConSegnaleAcustico) SalvaImpostazioni("INGV_Audio", "OK");
    }

    public void LoadBannerProgram()
    {
        // Checked first, so no AdView is created or added without consent. The second isFree test
        // before loadAd is then always true.
        if (isFree == false || !consentInformation.canRequestAds())  return;

        // The AdView is built in code and added to the container, so its unit id and size must be
        // set before loadAd.
        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdView(contesto);
        adContainerView.addView(adView);

        adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The test flag picks the fixed test banner unit. Both request branches build the same
        // plain request.
        if (isBannerTest) {
            adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        } else {
            adView.setAdUnitId(BannerdID);
        }
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest;
        if (isBannerTest) {
            String android_id = Settings.Secure.getString(contesto.getContentResolver(), Settings.Secure.ANDROID_ID);
            adRequest = new AdRequest.Builder()
                .build();
        } else {
            adRequest =  new AdRequest.Builder()
                .build();
        }
        if (isFree) adView.loadAd(adRequest);

        // Attached after loadAd has been called. All three callbacks are empty.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdClosed() {}
        });
    }

    /**
     * Converts the display width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.625 gives 411 dp, truncated to an int.
     */
    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive banner for orientation and width
       return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void CaricaInterstiziale()
    {
        if (isFree == false || !consentInformation.canRequestAds()) return;

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Test mode uses the fixed test interstitial unit. Otherwise it uses the production unit.
        String IDInterstizial;
        if  (isBannerTest) {
            IDInterstizial = "ca-app-pub-3940256099942544/1033173712";
        } else
        {
            IDInterstizial = "ca-app-pub-0000000000000000/1111111111";
        }
        // Loading is asynchronous. mInterstitialAd stays null until onAdLoaded and is set back to
        // null on failure. Screens opened before that (settings, stations, events, map) receive a
        // null reference.
        InterstitialAd.load(this,IDInterstizial, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("ContentValues", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.d("ContentValues", loadAdError.toString());
                        mInterstitialAd = null;
                    }
                });

    }



    /**
     * Plays three entrance animations at once, with different lengths: shake 1.5 s, stand-up 2 s
     * and fade-in 2.5 s.
     */
    public void EseguiAnimazione()
    {
        ImageView Img = findViewById(R.id.imgOnda);
        YoYo.with(Techniques.Shake).duration(1500).playOn(Img);

        TextView Txt = findViewById(R.id.TWMagnitudo);
       YoYo.with(Techniques.StandUp).duration(2000).playOn(Txt);

        Txt = findViewById(R.id.TWMagnitudoPercepita);
        YoYo.with(Techniques.FadeIn).duration(2500).playOn(Txt);
    }

    /**
     * Registers the sounds under ids 1, 2 and 99. The push receiver plays id 99, the alarm sound,
     * when a push message arrives.
     */
    public void InizializzaAudio()
    {
        soundManager.initSound(getBaseContext());
        soundManager.addSound(1, R.raw.bip);
        soundManager.addSound(2, R.raw.bipok);
        soundManager.addSound(99, R.raw.allarme);
    }

    /**
     * Runs from onCreate and again on every timer tick. Each run rereads the saved quake, counters
     * and last-event date from preferences, so saved changes appear within a second.
     */
    public void CaricaUltimoTerremoto()
    {
        String UltimoTerremoto = CaricaImpostazioni( "UltimoTerremoto");

        // Short values, or values without separators, are ignored, and the quake views keep
        // whatever they showed before.
        if (UltimoTerremoto.length() > 10 && UltimoTerremoto.contains("#")) {
            // Magnitudo#DataOra#Paese#Distanza#Profondita#Latitudine#Longitudine
            String[] arrayTrasformate = UltimoTerremoto.split("#");
            // Requires exactly seven fields. String.split drops trailing empty strings, so a
            // record whose last field is empty has fewer parts and is skipped.
            if (arrayTrasformate.length == 7)
            {
                // Uty.UltimoTerremoto is filled only while it is still null, and distance (field
                // 3) is not copied into it. The labels below are updated on every call.
                if (Uty.UltimoTerremoto == null) {
                    Uty.UltimoTerremoto = new TerremotoClass();
                    Uty.UltimoTerremoto.Magnitudo = Uty.ConvertToFloat(arrayTrasformate[0]);
                    Uty.UltimoTerremoto.DataOra = arrayTrasformate[1];
                    Uty.UltimoTerremoto.Paese = arrayTrasformate[2];
                    Uty.UltimoTerremoto.Profondita = Uty.ConvertToint(arrayTrasformate[4]);
                    Uty.UltimoTerremoto.Latitudine = Uty.ConvertToDouble(arrayTrasformate[5]);
                    Uty.UltimoTerremoto.Longitudine = Uty.ConvertToDouble(arrayTrasformate[6]);
                }

                TextView TWMagnitudo = findViewById(R.id.TWMagnitudo);
                TWMagnitudo.setText(arrayTrasformate[0]);
                TextView TWDataOra = findViewById(R.id.TWDataOra);
                Date date = Uty.ConvertToDate(arrayTrasformate[1], true);
                CharSequence dateString = DateFormat.format("dd-MM-yyyy HH:mm", date);
                TWDataOra.setText(dateString);

                TextView TWPaese = findViewById(R.id.TWPaese);
                TWPaese.setText(arrayTrasformate[2]);
                TextView TWDistanza = findViewById(R.id.TWDistanza);
                // A distance of "-1" means unknown and is shown as "- Km".
                if (arrayTrasformate[3].equals("-1")) TWDistanza.setText("- Km");
                else TWDistanza.setText(arrayTrasformate[3] + " Km");
                TextView TWProfondita = findViewById(R.id.TWProfondita);
                TWProfondita.setText(arrayTrasformate[4] + " Km");

                // Calcolo magnitudo percepita
                double magPercepita = Uty.CalcolaMagnitudoAttenuata(Uty.ConvertToDouble(arrayTrasformate[0]), Uty.ConvertToint(arrayTrasformate[3]));

                TextView TWMagnitudoPercepita = findViewById(R.id.TWMagnitudoPercepita);
                TWMagnitudoPercepita.setText(magPercepita + "");
            }
        }
        String nTerremoti = CaricaImpostazioni("NTerremoti7gg");

        TextView TWNumScosseUltimi7g = findViewById(R.id.TWNumScosseUltimi7g);
        TWNumScosseUltimi7g.setText(nTerremoti);
        TextView TWLabNScosse7gg = findViewById(R.id.TWLabNScosse7gg);
        // The saved float is truncated for the label. For example, 275.0 appears as "275 Km".
        float Distanza = CaricaImpostazioniFloat("DistanzaKm");
        TWLabNScosse7gg.setText(getResources().getString(R.string.NscosseUltimi7gg) + " " + ((int) Distanza) + " Km");

        TextView TWGiorniOreMinutiUltimaScossa = findViewById(R.id.TWGiorniOreMinutiUltimaScossa);
        String DataUltimoEvento = CaricaImpostazioni("DataUltimoEvento");
        long unixTimeUltimo = Uty.ConvertToDateUnixTime(DataUltimoEvento);
        // Both times are cast to int before subtracting, which gives the seconds elapsed since the
        // last event.
        int unixTimeTotale = ((int) Uty.GetUnixTime()) - ((int) unixTimeUltimo);  // secondi trascorsi da ultima scossa
        // The saved date must have parsed to a value above 0 and lie in the past. Otherwise dashes
        // are shown.
        if (unixTimeTotale > 0 && unixTimeUltimo > 0)
        {
            // Splits the seconds into days, hours and minutes. For example, 90061 s gives 1501
            // minutes and 25 hours, which is 1 day, 1 hour and 1 minute.
            int totaleMinuti = unixTimeTotale / 60;
            int totaleOre = totaleMinuti / 60;
            int totaleGiorni = totaleOre / 24;
            int oreRestanti = totaleOre - (totaleGiorni * 24);
            int minutiRestanti = totaleMinuti - (totaleGiorni * 24 * 60) - (oreRestanti * 60);

            TWGiorniOreMinutiUltimaScossa.setText(totaleGiorni + " giorni, " + oreRestanti + " ore, " + minutiRestanti + " minuti");
        } else TWGiorniOreMinutiUltimaScossa.setText("- giorni, - ore, - minuti");

        // Checked after the normal text is set, so during a refresh the dashes replace it. The
        // countdown of 1 makes the next tick download.
        if (inAggiornamentoNTerr) {
            TWGiorniOreMinutiUltimaScossa.setText("- giorni, - ore, - minuti");
            TWNumScosseUltimi7g.setText("-");
            TempoDownloadInfoINGV_APP = 1;
        }
    }

    /**
     * Attaches every click handler on the home screen. Each screen launch first copies the current
     * interstitial, which may still be null, into that screen's static field.
     */
    public void InizializzaEventi()
    {
        ImageView ImgImpostazioni = findViewById(R.id.imageViewImpostazioni);
        ImgImpostazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                impostazioni.interstitial = mInterstitialAd;
                Intent intent = new Intent(getBaseContext(), impostazioni.class);
                startActivityForResult(intent, 99);
            }
        });

        final Button Butt_Guida = findViewById(R.id.ButtGuidaWidget);
        Butt_Guida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label decides the target: it contains the stations text in practice, because
                // both onCreate and the timer set it that way. The video tutorial opens only for
                // any other label.
                String testo = (String) Butt_Guida.getText();
                if (testo.contains( getResources().getString(R.string.StazioniMonitoraggio) )) {
                    StazioniMonitoraggio.interstitial = mInterstitialAd;
                    Intent intent = new Intent(getBaseContext(), StazioniMonitoraggio.class);
                    startActivityForResult(intent, 50);
                } else {
                    Intent intent = new Intent(getBaseContext(), VideoTutorial.class);
                    startActivityForResult(intent, 50);
                }

            }
        });


        ImageView ImgOnda = findViewById(R.id.imgOnda);
        ImgOnda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tocchiOnda++;
                // The counter is static and never reset. From the fifth tap onward, every tap sets
                // isAdmin and fetches the full station list again. The setting also affects later
                // timer refreshes (TimeDisplayTimerTask).
                if (tocchiOnda >= 5 ) {
                    isAdmin = true;
                    WebService.getListaStazioniAttiveTutte(DataManager.getUtente(), contesto);
                }
            }
        });

        Button ButtScossa = findViewById(R.id.ButtTuttiTerremoti);
        ButtScossa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eventi.interstitial = mInterstitialAd;
                Intent intent = new Intent(getBaseContext(), eventi.class);
                startActivityForResult(intent, 16);
            }
        });

        Button ButtMappa = findViewById(R.id.ButtVisualizzaMappa);
        ButtMappa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The map shows the last quake, not one tapped earlier in the list.
                MappaOsm.VistadaLista = false;
                // Without storage permission, the map opens only later. isOpenMap records the
                // request, and onRequestPermissionsResult opens the map if permission is granted.
                if (ActivityCompat.checkSelfPermission(contesto,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    isOpenMap = true;
                    ActivityCompat.requestPermissions((Activity) contesto,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE);
                } else {
                    MappaOsm.interstitial = mInterstitialAd;
                    Intent intent = new Intent(getBaseContext(), MappaOsm.class);
                    startActivity(intent);
                }
            }
        });
        ImageView imgMappa = findViewById(R.id.imgMappa);
        // Same behaviour as the map button: the image is a second way to open the same screen.
        imgMappa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MappaOsm.VistadaLista = false;
                if (ActivityCompat.checkSelfPermission(contesto,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    isOpenMap = true;
                    ActivityCompat.requestPermissions((Activity) contesto,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE);
                } else {
                    MappaOsm.interstitial = mInterstitialAd;
                    Intent intent = new Intent(getBaseContext(), MappaOsm.class);
                    startActivity(intent);
                }
            }
        });


        Button ButtSegnala = findViewById(R.id.ButtSegnalaTerremoto);
        ButtSegnala.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 500 ticks of the 1 s timer hide the report button after a report (see
                // TimeDisplayTimerTask).
                TerremotoSegnalato = 500;
                // Sends the report to the server, then shows the confirmation image and panel. The
                // OK button below hides them again.
                WebService.ScossaRilevata(DataManager.getUtente(), contesto);

                ImageView ImgSegnalato = findViewById(R.id.imgSegnalato);
                ImgSegnalato.setVisibility(View.VISIBLE);
                LinearLayout LaySegnalato = findViewById(R.id.LaySegnalato);
                LaySegnalato.setVisibility(View.VISIBLE);
            }
        });

        Button ButtOk = findViewById(R.id.ButtOk);
        ButtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ImageView ImgSegnalato = findViewById(R.id.imgSegnalato);
                ImgSegnalato.setVisibility(View.GONE);
                LinearLayout LaySegnalato = findViewById(R.id.LaySegnalato);
                LaySegnalato.setVisibility(View.GONE);
            }
        });

        ImageView imgHelp = findViewById(R.id.imgHelp);
        imgHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    /**
     * Opens the system widget picker for the saved widget id. A missing id reads as -10000, which
     * is then cast to int. Results with this request code are not handled in onActivityResult.
     */
    public void StartWidget()
    {
        int idWidget = (int) CaricaImpostazioniFloat("widgetId");

        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);
        ArrayList customInfo = new ArrayList();
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList customExtras = new ArrayList();
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
        startActivityForResult(intent, REQUEST_PICK_APPWIDGET);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only the rules screen result is acted on. The results for the tutorial, settings, events
        // and stations screens are ignored.
        if (requestCode == 2000) {
            if (Regolamento.isRegolamentoAccettato == false) finish();
        }

    }

    /**
     * Returns the first id placed for WidgetSisma. At least one widget must exist, because an
     * empty array makes the index access throw.
     */
    public int getWidgetID() {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisWidget = new ComponentName(this, WidgetSisma.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        return widgetIds[0];
    }

    /**
     * Builds a hashed device id from the phone id and the first account. requestPermissions is
     * asynchronous, so right after a first request the follow-up checks still see the permission
     * as denied, and the id is built without those parts.
     */
    public String PrelevaIDDispositivo() {
        String IDDisp = "";
        String deviceImei = "";
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                REQUEST_READ_PHONE_STATE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
                // The raw phone id is never kept: it is MD5-hashed before being combined.
                deviceImei = Uty.md5(telephonyManager.getDeviceId());
            }

            String deviceEmail = "";
            AccountManager mAccountManager;
            Account[] accounts;

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                REQUEST_GET_ACCOUNTS);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                mAccountManager = (AccountManager) this.getSystemService(Context.ACCOUNT_SERVICE);
                accounts = mAccountManager.getAccounts();
                if (accounts != null && accounts.length > 0) {
                    // Uses the string form of the first account, which must contain "@" for the
                    // email branch below to apply.
                    deviceEmail = accounts[0].toString();
                }
            }
            // Without a usable email, the id is the SHA-256 of the hashed phone id alone.
            if (deviceEmail == "" || !deviceEmail.contains("@")) return Uty.sha256(deviceImei);
            String[] arrayEmail = deviceEmail.split("@");
            // Only an email with exactly one "@" counts. For example, "a@b" hashes "a" + phone
            // hash + "b". With more than one "@", the result stays empty, as it does after any
            // exception.
            if (arrayEmail.length == 2) IDDisp = Uty.sha256(arrayEmail[0] + deviceImei + arrayEmail[1]);

        } catch (Exception ex) {
        }
        return IDDisp;
    }




    /**
     * Reads from the private "SETTINGS" file. A missing key returns -10000, and callers test for
     * values below 0 to detect it. A failure, such as contesto still being null, returns 0
     * instead.
     */
    public static float CaricaImpostazioniFloat(String chiave) {
        try {
            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", contesto.MODE_PRIVATE);
            return sharedPref.getFloat(chiave, -10000);
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * commit() writes synchronously on the calling thread, so the value is on disk before the
     * method returns. Errors are swallowed.
     */
    public static void SalvaImpostazioniFloat(String chiave, float valore) {
        try {
            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", contesto.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(chiave, valore);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    // legge le informazioni da shared preference
    public static String CaricaImpostazioni(String chiave) {
        try {

            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", contesto.MODE_PRIVATE);
            return sharedPref.getString(chiave, "");

        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Same file as the readers, written with a synchronous commit. A failure leaves the old value
     * in place without notice.
     */
    public static void SalvaImpostazioni(String chiave, String valore) {


        try {


            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", contesto.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(chiave, valore);
            editor.commit();



        } catch (Exception ex) {

        }
    }

    /**
     * The string concatenation turns a null versionName into the text "null".
     */
    private String getVersione()
    {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return  packageInfo.versionName + "";

    }
    /**
     * Returns versionCode as text. It is part of the "tutorial" preference value, so each new
     * build shows the tutorial again.
     */
    private String getVersioneBuild()
    {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return  packageInfo.versionCode + "";

    }

    /**
     * Returns the name of the first account of type "com.google", or "Nessuno" when there is none.
     */
    public String getGoogleAccount(Context contesto) {

        AccountManager am = AccountManager.get(contesto);
        Account[] accounts = am.getAccountsByType("com.google");
        String[] s = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            s[i] = accounts[i].name;
        if (s.length > 0)
            return s[0];
        return "Nessuno";
    }

    /**
     * The listener must exist before getLocation registers it for updates, and before onDestroy
     * removes it.
     */
    void setupGps() {

        locationListener = new MyLocationListener();
        getLocation();
    }

    LocationListener locationListener;
    /**
     * Resolves a position in a fixed order: saved positions when the device has no GPS hardware,
     * otherwise network and then GPS last-known fixes, with saved positions as the fallback when
     * both are off. Each success sets the static coordinates and isPosizioneGPSOK.
     */
    public Location getLocation() {
        Location locationToReturn = null;
        try {
            LocationManager  locationManager = (LocationManager) contesto.getSystemService(LOCATION_SERVICE);
            boolean isPresente = hasGPSDevice(contesto);

            // Without GPS hardware, a saved position counts only if latitude, longitude and
            // altitude are not all 0. The method returns null even when it succeeds.
            if (!isPresente) {
                Location Posizione = Uty.getUltimaLocationValida(CaricaImpostazioni("UltimaPosizioneService"), CaricaImpostazioni("UltimaPosizione"), CaricaImpostazioni("UltimaPosizioneGeoCode"));
                if (Posizione != null && !(Posizione.getAltitude() == 0 && Posizione.getLongitude() == 0 && Posizione.getLatitude() == 0)) {
                    latitudine = Posizione.getLatitude();
                    longitudine = Posizione.getLongitude();
                    isPosizioneGPSOK = true;
                    SalvaImpostazioni("UltimaPosizioneValida", latitudine + "#" + longitudine);
                    return null;
                }
            }
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // The dialog does not block, so the second check almost always still sees the provider
            // as disabled. The timer calls this method again later.
            if (!isGPSEnabled && isPresente) {
                buildAlertMessageNoGps();
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }

            // This checks for an active data connection, not for the network location provider.
            // The network branch depends on it.
            isNetworkEnabled = isNetworkAvailable();

            // With neither source available, the best saved position from the three preference
            // keys is used. Unlike the branch above, this one does not reject 0,0.
            if (!isGPSEnabled && !isNetworkEnabled) {
                Location Posizione = Uty.getUltimaLocationValida(CaricaImpostazioni("UltimaPosizioneService"), CaricaImpostazioni("UltimaPosizione"), CaricaImpostazioni("UltimaPosizioneGeoCode"));
                if (Posizione != null)  {
                    latitudine = Posizione.getLatitude();
                    longitudine = Posizione.getLongitude();
                    isPosizioneGPSOK  = true;
                    SalvaImpostazioni("UltimaPosizioneValida", latitudine + "#" + longitudine);
                    return Posizione;
                }
            } else {
                if (isNetworkEnabled) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The permission result arrives later and is not handled. The method
                        // returns null, isPosizioneGPSOK stays false, and the timer retries five
                        // ticks later.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION);
                        return null;
                    }
                    // Asks for updates every 10 s or 5 m into MyLocationListener. The last known
                    // fix is then used immediately, if there is one.
                    locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 10000, 5, locationListener);
                    Log.d("Network", "Network Enabled");
                    if (locationManager != null) {
                        locationToReturn = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (locationToReturn != null) {
                            latitudine = locationToReturn.getLatitude();
                            longitudine = locationToReturn.getLongitude();
                            isPosizioneGPSOK = true;
                            SalvaImpostazioni("UltimaPosizioneValida", latitudine + "#" + longitudine);
                            SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(latitudine + "", longitudine + ""));
                        }
                    }
                }

                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled && locationToReturn == null) {
                    if (locationToReturn == null) {
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 10000,5, locationListener);
                        Log.d("GPS", "GPS Enabled");
                        if (locationManager != null) {
                            locationToReturn = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (locationToReturn != null) {
                                latitudine = locationToReturn.getLatitude();
                                longitudine = locationToReturn.getLongitude();
                                isPosizioneGPSOK = true;
                                SalvaImpostazioni("UltimaPosizioneValida", latitudine + "#" + longitudine);
                                SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(latitudine + "", longitudine + ""));
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationToReturn;
    }

    /**
     * Besides returning whether a GPS provider exists, it stores the same answer in
     * isSensoreGpsEnabled. Both are false when the location service or its provider list is
     * unavailable.
     */
    public boolean hasGPSDevice(Context context) {
        isSensoreGpsEnabled = false;
        final LocationManager mgr = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null)
            return false;
        final List<String> providers = mgr.getAllProviders();
        if (providers == null)
            return false;
        if (providers.contains(LocationManager.GPS_PROVIDER)) isSensoreGpsEnabled = true;

        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * True only when there is an active network and it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private AlertDialog alertNoGps;

    private void buildAlertMessageNoGps() {
        // The timer asks again every 5 s while there is no fix: one dialog at a time.
        if (alertNoGps != null && alertNoGps.isShowing()) return;

        // The dialog cannot be cancelled by touching outside it. "Yes" opens the system location
        // settings, and no result comes back: the next getLocation call checks the provider again.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        alertNoGps = builder.create();
        alertNoGps.show();
    }

    /**
     * Runs on the Timer thread but posts all its work through mHandler, so every view is touched
     * on the main thread. One post equals one tick.
     */
    class TimeDisplayTimerTask extends TimerTask {

        public void run() {

            mHandler.post(new Runnable() {
                public void run() {
                    CaricaUltimoTerremoto();
                    TextView TWMessaggioWidget = findViewById(R.id.TWMessaggioWidget);
                    CharSequence testoDaVisualizzare = TWMessaggioWidget.getText();
                    // The widget message blinks only while it has text, with a two-tick cycle:
                    // hidden on one tick, shown on the next.
                    if (testoDaVisualizzare != null && testoDaVisualizzare.length() > 0) {
                        lamp++;
                        if (lamp == 1)  TWMessaggioWidget.setVisibility(View.INVISIBLE);
                        else if (lamp == 2) {
                            TWMessaggioWidget.setVisibility(View.VISIBLE);
                            lamp = 0;
                        }
                    }

                    Button ButtSegnala = findViewById(R.id.ButtSegnalaTerremoto);
                    // Counts down the hide period started by the report button. The button
                    // reappears on the first tick after the counter reaches 0.
                    if (TerremotoSegnalato > 0) {
                        TerremotoSegnalato--;
                        ButtSegnala.setVisibility(View.INVISIBLE);
                    }
                    else ButtSegnala.setVisibility(View.VISIBLE);

                    // With a known position, downloads quakes and stations every 60 ticks. Without
                    // one, it retries getLocation every 5 ticks.
                    TempoDownloadInfoINGV_APP--;
                    if (TempoDownloadInfoINGV_APP <= 0) {
                        if(isPosizioneGPSOK) { // se sono state scaricate posizione cellulare per esempio...
                            TempoDownloadInfoINGV_APP = 60;
                            // scarico ultimi terremoti su server
                            Uty.ScaricaDatiTerremotiDaServer(contesto, 5, false);
                            // scarico lista stazioni
                            if (isMonitorTV || isAdmin) {
                                WebService.getListaStazioniAttiveTutte(DataManager.getUtente(), contesto);
                            } else {
                                WebService.getListaStazioniAttive(DataManager.getUtente(), contesto);
                            }
                        } else {
                            getLocation(); // recupero posizione utente se non presente
                            TempoDownloadInfoINGV_APP = 5; // in caso di errore riprovo dopo 5 secondi
                        }

                    }

                    Button ButtonEventi = findViewById(R.id.ButtTuttiTerremoti);
                    // The events button is enabled only once Uty holds at least one quake.
                    if (Uty.ListaTerremoti == null || Uty.ListaTerremoti.size() == 0)
                        ButtonEventi.setEnabled(false);
                    else
                        ButtonEventi.setEnabled(true);

                    Button ButtonWidget = findViewById(R.id.ButtGuidaWidget);

                    int nStMonitoraggio = 0;
                    // The label shows the station count, for example "… [12]". It shows 0 while
                    // the list is null or empty.
                    if (Uty.ListaStazioniAttive != null && Uty.ListaStazioniAttive.size() > 0) nStMonitoraggio = Uty.ListaStazioniAttive.size();
                    ButtonWidget.setText(getResources().getString(R.string.StazioniMonitoraggio) + " [" + nStMonitoraggio + "]");


                    TextView MagnitudoPercepita = findViewById(R.id.TWMagnitudoPercepita);
                    TextView LabPercepita = findViewById(R.id.LabPercepita);
                    // Hides the perceived magnitude until a real position replaces the -1 marker.
                    if (latitudine == -1 && longitudine == -1) {
                        MagnitudoPercepita.setVisibility(View.INVISIBLE);
                        LabPercepita.setVisibility(View.INVISIBLE);
                    } else {
                        MagnitudoPercepita.setVisibility(View.VISIBLE);
                        LabPercepita.setVisibility(View.VISIBLE);
                    }

                    if (isMonitorTV) {
                        TempoMonitorTV--;
                        if (TempoMonitorTV == 0)
                        {
                            Intent intent = new Intent(getBaseContext(), StazioniMonitoraggio.class);
                            startActivityForResult(intent, 50);
                        }

                    }

                }
            });
        }
    }

    /**
     * Receives updates for both the network and GPS requests made in getLocation.
     */
    class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // A precise fix updates the static coordinates and "UltimaPosizione". It does not set
            // isPosizioneGPSOK or "UltimaPosizioneValida".
            double accuratezza = location.getAccuracy();
            // aggiorna la posizione solo se abbastanza precisa (entro 250 m)
            if (accuratezza <= 250) {
                latitudine = location.getLatitude();
                longitudine = location.getLongitude();
                SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione(latitudine + "", longitudine + ""));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * Creates the push receiver but does not register it. The receiver handles two actions:
     * "registrationComplete" subscribes to the "global" topic, and "pushNotification" shows the
     * message and plays the alarm sound.
     */
    public void RegistraDispositivo()
    {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // gcm successfully registered
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    soundManager.playSound(99);

                }
            }
        };
    }

    // Fetches reg id from shared preferences
    private String getFirebaseRegId() {
        // Uses the separate "ah_firebase" preferences file and returns null when no id is stored.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        return regId;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A new interstitial load is started only while none is held. After a successful load,
        // resumes stop counting.
        if ( mInterstitialAd == null ) {
            ContatoreCaricamentoInterstiziale--;
            if (ContatoreCaricamentoInterstiziale <= 0) {
                ContatoreCaricamentoInterstiziale = ContatoreCaricamentoInterstiziale_default;
                CaricaInterstiziale();
            }
        }
        // register GCM registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    /**
     * Called when the Activity is going into the background.
     * Parts of the UI may be visible, but the Activity is inactive.
     */
    @Override
    protected void onPause() {

        // One unregister call removes the receiver for both filters added in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer and the location updates would otherwise outlive this activity.
        mTimer.cancel();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }




    /**
     * Shows the rating dialog unless "isVotato" is "OK". Any exception, for example while building
     * the dialog, is swallowed.
     */
    private void ifVotaApp()
    {

        try
        {
            String votato = CaricaImpostazioni("isVotato");
            if (!votato.equals("OK")) {
                CheckBox Chk = new CheckBox(this);
                Chk.setText("Do not show again");
                Chk.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                // Checked, the prompt never returns; unchecked, it does.
                                SalvaImpostazioni("isVotato",isChecked ? "OK" : "NO");
                            }
                        }
                );

                AlertDialog  alertdialog=new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.VotaApp))
                        .setMessage(getResources().getString(R.string.VotaApp_desc))
                        .setView(Chk)
                        .setPositiveButton(getResources().getString(R.string.VotaApp), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's store page, then marks the app as rated so the
                                // prompt does not return.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalranor.sismaalert"));
                                startActivity(browserIntent);
                                SalvaImpostazioni("isVotato","OK");
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Uses its own "ProtectedApps" preferences file. If the vendor screen named in the intent
     * exists, a dialog asks the user to allow the app there. Otherwise the skip flag is saved, so
     * the lookup is not repeated on later launches.
     */
    private void ifHuaweiAlert()
    {
        try {
            final SharedPreferences prefs = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
            final String skipMessage = "skipProtectedAppsMessage";
            boolean skip = prefs.getBoolean(skipMessage, false);
            if (!skip) {
                final SharedPreferences.Editor edit = prefs.edit();
                Intent intent = new Intent();
                intent.setClassName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity");
                if (isCallable(intent)) {
                    final CheckBox checkBox = new CheckBox(this);
                    checkBox.setText("Do not show again");
                    checkBox.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    // The skip flag follows the checkbox: ticking it stops future
                                    // prompts, and unticking it brings them back.
                                    edit.putBoolean(skipMessage, isChecked);
                                    edit.apply();
                                }
                            }
                    );
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Huawei Protected Apps")
                            .setMessage(
                                    String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", getString(R.string.app_name)))
                            .setView(checkBox)
                            .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    huaweiProtectedApps();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    edit.putBoolean(skipMessage, true);
                    edit.apply();
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * True when at least one activity resolves the intent with the default category.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Starts the vendor screen through a shell "am start" for the current user serial. IOException
     * is ignored, so a failed launch shows nothing.
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses reflection to call Process.myUserHandle and UserManager.getSerialNumberForUser. If
     * either call fails, or returns null, it falls back to "".
     */
    private String getUserSerial() {
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class<?>[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, new Object[0]);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (Exception e) {
        }
        return "";
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The map opens only when isOpenMap shows that a map click asked for this permission.
            // A cancelled request (empty results) or a denial leaves isOpenMap set.
            case WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (isOpenMap) {
                        isOpenMap = false;
                        Intent intent = new Intent(getBaseContext(), MappaOsm.class);
                        startActivity(intent);
                    }

                }
            }
            // Other request codes, including the phone-state, accounts and location ones, end here
            // with no action.
            return;
        }
    }


    /**
     * Schedules ServiceSensor to start now and then every 30 s, with a wakeup alarm. The fixed
     * request code 0 and FLAG_UPDATE_CURRENT mean that repeated calls replace the same pending
     * intent. FLAG_IMMUTABLE is added from Android M onward.
     */
    public void StartService() {

        Calendar calendar = Calendar.getInstance();

        Intent i = new Intent(this, ServiceSensor.class); // what you want to start
        PendingIntent pendingIntent;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getService(contesto, 0, i, PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(contesto, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Since API 19, setRepeating is inexact, so the 30 s period can drift.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 30000, pendingIntent);
    }

    /**
     * Fetches the instance token asynchronously. The listener is bound to this activity, so it is
     * dropped if the activity stops first.
     */
    public void PrelevaTokenNotifichePush()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Only success is handled. On failure no token is saved, so onCreate tries
                        // again on the next launch.
                        String newToken = instanceIdResult.getToken();
                        Log.e("newToken", newToken);
                        SalvaImpostazioni("Token", newToken);
                        Uty.RegistraUtente(newToken);
                    }
                });
    }




}
