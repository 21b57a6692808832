/*
 * Settings screen that loads stored preferences into five switches and three seek bars, then
 * attaches listeners that write each change back through Home.SalvaImpostazioni or
 * Home.SalvaImpostazioniFloat, or, for push notifications, through the user record sent with
 * WebService.AggiornaUtente. onCreate shows any pending interstitial and a banner, fills the
 * controls, and only then wires the listeners. Seek bar positions are integer steps, converted to
 * kilometres or magnitudes both when loading and when saving. The three bars share one progress
 * field. Releasing the distance or magnitude bar, and leaving with the back key, set
 * Home.inAggiornamentoNTerr.
 */
package com.jalranor.sismaalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;

public class impostazioni extends Activity {

    /**
     * Static handle to the latest instance, set in onCreate; LoadBanner builds the AdView with it
     * and reads the device setting through it.
     */
    public static Context contesto;
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Nothing here assigns this except to null; VisualizzaInterstiziale shows it once, then clears
     * it and Home.mInterstitialAd.
     */
    public static InterstitialAd interstitial=null;


    /**
     * Shared by all three seekbars. Each onStartTrackingTouch takes its own bar's position, each
     * onProgressChanged overwrites it, and each onStopTrackingTouch saves what it holds then.
     */
    public int progressChanged=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.impostazioni);
        // Must come before LoadBanner, which builds the AdView from contesto.
        contesto=this;

        //Pubblicizzazione
        VisualizzaInterstiziale();
        LoadBanner();

        // Values are loaded before listeners are attached, so the setChecked and setProgress calls
        // there trigger no listener. Merely opening the screen therefore rewrites no setting and
        // does not call WebService.AggiornaUtente.
        InizializzaValori();
        InizializzaEventi();

    }

    /**
     * A switch is checked only when its stored string equals "OK" exactly; the listeners store
     * "OK" or "NO". The push switch is checked only when the user's IsNotificheAttive is 1. Seek
     * bars are set from stored floats converted back into step positions.
     */
    public void InizializzaValori(){

        //Leggo il valore per sapere se utilizzare gli ultrasuoni
        ((ToggleButton) findViewById(R.id.SWUtilizzaUltrasuoni)).setChecked(Home.CaricaImpostazioni("UtilizzaUltrasuoni").equals("OK") ? true : false);

        //Leggo il valore per sapere se registrare gli eventi
        ((ToggleButton) findViewById(R.id.SWRegistraEventi)).setChecked(Home.CaricaImpostazioni("SegnalazioneEvento").equals("OK") ? true : false);

        //Leggo il valore per sapere se ricevere le PushNotification
        ((ToggleButton) findViewById(R.id.SWPushNotification)).setChecked(DataManager.getUtente().IsNotificheAttive==1 ? true : false);

        //Leggo il valore per sapere se emettere l'avviso sonoro INGV
        ((ToggleButton) findViewById(R.id.SWAvvisoSonoreINGV)).setChecked(Home.CaricaImpostazioni("INGV_Audio").equals("OK") ? true : false);

        //Leggo il valore per sapere se forzare l'inglese
        ((ToggleButton) findViewById(R.id.SWForzaInglese)).setChecked(Home.CaricaImpostazioni("ForzaInglese").equals("OK") ? true : false);


        //Leggo il valore della sensibilità
        SeekBar sb = findViewById(R.id.seekBarSensibilita);


        float valoreSalvato= Home.CaricaImpostazioniFloat("sensibilita");



        // Sensitivity is stored as the bar position itself, so the float is just truncated back to
        // an int.
        sb.setProgress((int) valoreSalvato);


        //Carico il valore del SeekBar della distanza massima
        valoreSalvato=Home.CaricaImpostazioniFloat("DistanzaKm");
        SeekBar sbD=findViewById(R.id.seekBarDistanza);
        // Inverse of the save mapping km = 50 + 25*step: 175 Km gives (175-50)/25 = 5. The clamp
        // below sends the 5000 Km value (4950/25 = 198) to step 20, and anything under 50 to step
        // 0.
        int passoDistanza=(int) (valoreSalvato-50);

        passoDistanza=passoDistanza/25;
        if (passoDistanza>20) passoDistanza=20;
        if(passoDistanza<0) passoDistanza=0;

        sbD.setProgress(passoDistanza);
        ((TextView)findViewById(R.id.TWKm)).setText(valoreSalvato+" Km");


        //Carico il valore del SeekBar della magnitudo minima
        valoreSalvato=Home.CaricaImpostazioniFloat("MagnitudoMinima");
        SeekBar sbM=findViewById(R.id.seekBarMagnitudo);
        // Magnitude moves in half steps, with position = magnitude*2: 2.5 maps to position 5. The
        // label shows the stored value itself.
        sbM.setProgress((int) (valoreSalvato*2));
        ((TextView)findViewById(R.id.TWMagnitudo)).setText(">"+valoreSalvato);





        //Visualizzo la versione
        ((TextView)findViewById(R.id.textViewVersione)).setText("Sisma Alert - ver."+Home.versione);

        //Visualizzo l'ID dispositivo
        ((TextView)findViewById(R.id.TWIDDispositivo)).setText("ID-Device:"+DataManager.getUtente().IDDISPOSITIVO);


    }

    /**
     * Each listener saves its setting as soon as a switch flips or a drag ends, so the screen has
     * no separate save step.
     */
    public void InizializzaEventi(){

        //tasto indietro
        ((ImageView)findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setting Home.inAggiornamentoNTerr, unlike the hardware back key
                // handled in onKeyDown.
                finish();
            }
        });

        //Setto l'evento di switch per l'ultrasuoni
        ((ToggleButton)findViewById(R.id.SWUtilizzaUltrasuoni)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the switch state rather than the isChecked argument; both agree inside
                // this callback. The same OK/NO pattern is repeated for the event, INGV audio and
                // English switches.
                if(buttonView.isChecked()){
                    Home.SalvaImpostazioni("UtilizzaUltrasuoni","OK");
                }else{
                    Home.SalvaImpostazioni("UtilizzaUltrasuoni","NO");

                }

            }
        });


        //Setto l'evento di switch per la Registrazione eventi
        final ToggleButton SWSegnala =findViewById(R.id.SWRegistraEventi);
        // Kept in a final local so the push notification listener below can check it.
        SWSegnala.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    Home.SalvaImpostazioni("SegnalazioneEvento","OK");
                }else{
                    Home.SalvaImpostazioni("SegnalazioneEvento","NO");

                }

            }
        });


        //Setto l'evento di switch per PushNotification e aggiorno l'utente
        ((ToggleButton)findViewById(R.id.SWPushNotification)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning notifications on first checks SWSegnala, whose own listener then saves
                // SegnalazioneEvento as OK. Turning them off leaves that switch as it is.
                if(buttonView.isChecked()){
                    //Attivando le notifiche attivo anche la segnalazione eventi
                    SWSegnala.setChecked(true);
                    // IsNotificheAttive is set on the Utente returned by DataManager.getUtente,
                    // and that object is passed to WebService.AggiornaUtente. This switch stores
                    // nothing through Home.SalvaImpostazioni.
                    Utente tmpU=DataManager.getUtente();
                    tmpU.IsNotificheAttive=1;
                    WebService.AggiornaUtente(tmpU,false);

                }else{
                    Utente tmpU=DataManager.getUtente();
                    tmpU.IsNotificheAttive=0;
                    WebService.AggiornaUtente(tmpU,false);


                }

            }
        });

        //Setto l'evento di switch per l'avviso sonoro INGV
        ((ToggleButton)findViewById(R.id.SWAvvisoSonoreINGV)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    Home.SalvaImpostazioni("INGV_Audio","OK");
                }else{
                    Home.SalvaImpostazioni("INGV_Audio","NO");

                }

            }
        });

        //Setto l'evento di switch per la forzatura di Inglese
        ((ToggleButton)findViewById(R.id.SWForzaInglese)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    Home.SalvaImpostazioni("ForzaInglese","OK");
                }else{
                    Home.SalvaImpostazioni("ForzaInglese","NO");

                }

            }
        });



        //Evento sensibilità dell'ultrasuono
        ((SeekBar) findViewById(R.id.seekBarSensibilita)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {

                // Only records the position; the sensitivity is saved once, when the drag ends.
                progressChanged = progresValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressChanged=seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
               //Salvo il valore in memoria
                Home.SalvaImpostazioniFloat("sensibilita",progressChanged);

            }
        });


        //Evento lungo La distanza in Km dall'utente
        final SeekBar SBDistanza=findViewById(R.id.seekBarDistanza);
        SBDistanza.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                //Scrivo il valore della distanza in UI
                progressChanged=progress;
                // Label mapping: km = 50 + 25*step, with step 20 standing for 5000 instead of 550.
                // Step 4 shows 150 Km, and step 19 shows 525 Km.
                int km=progressChanged;
                if (km==20) km=5000;
                else{
                    km=25*km;
                    km=km+50;
                }

                ((TextView)findViewById(R.id.TWKm)).setText(km+" Km");



            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressChanged=seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Salvo il valore
                float km=progressChanged;
                km=25*km;
                km=km+50;
                // Same mapping as the label: step 20 first yields 550 and is then replaced by
                // 5000, so the saved value matches what was displayed for every step.
                if (progressChanged==20) km=5000;


                Home.SalvaImpostazioniFloat("DistanzaKm",km);

                //Forzo l'update del terr.
                Home.inAggiornamentoNTerr=true;




            }
        });

        //Evento della magnitudo minima del sisma percepibile
        final SeekBar SBMagnitudo=findViewById(R.id.seekBarMagnitudo);
        SBMagnitudo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                //Scrivo il valore della magnitudo in UI
                progressChanged=progress;
                // Half-step display using float division: position 7 shows >3.5.
                float magnitudo=progressChanged;
                magnitudo=magnitudo/2;


                ((TextView)findViewById(R.id.TWMagnitudo)).setText(">"+magnitudo);



            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressChanged=seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Salvo il valore
                float magnitudo=progressChanged;
                // Saved as position/2, the inverse of the *2 used when loading.
                magnitudo=magnitudo/2;




                Home.SalvaImpostazioniFloat("MagnitudoMinima",magnitudo);

                //Forzo l'update del terr.
                Home.inAggiornamentoNTerr=true;




            }
        });

        //Vota l'app
        ((Button)findViewById(R.id.BUTT_Vota)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app's store listing with ACTION_VIEW, resolved by whatever app handles
                // that link.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalranor.sismaalert"));
                startActivity(marketIntent);
                // Marked as rated as soon as the listing opens. If startActivity throws because
                // nothing handles the intent, this line is not reached.
                Home.SalvaImpostazioni("isVotato","OK");
            }
        } );

        //GDPRForm
        ((TextView)findViewById(R.id.TWGDPR)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the consent platform's privacy options form; see ShowPrivacyGDPRForm.
                ShowPrivacyGDPRForm();
            }
        });



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets Home.inAggiornamentoNTerr before closing. It returns true so the
        // default back handling does not also run; every other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {

            Home.inAggiornamentoNTerr=true;
            finish();
            return true;
        }



        return super.onKeyDown(keyCode, event);
    }

    //Gestione ADS
    public void LoadBanner(){

        // When Home.isFree is false, or ads may not be requested yet, no AdView is created at all.
        if(Home.isFree==false || !UserMessagingPlatform.getConsentInformation(this).canRequestAds())  return;

        // The AdView is created in code, inserted into ad_view_container and drawn with a software
        // layer.
        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdView(contesto);
        adContainerView.addView(adView);

        adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Test mode uses a fixed test unit id; otherwise the id comes from Home.BannerdID.
        if (Home.isBannerTest) adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        else adView.setAdUnitId(Home.BannerdID);


        // The banner size depends on the current screen width; see getAdSize.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest;
        if(Home.isBannerTest==true){
            String deviceId = Settings.Secure.getString(contesto.getContentResolver(), Settings.Secure.ANDROID_ID);
            adRequest = new AdRequest.Builder()
                    .build();
            }
        else
            {
                adRequest = new AdRequest.Builder().build();
            }

        if(Home.isFree)adView.loadAd(adRequest);

    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in density-independent pixels, truncated: 1080 px at density 2.75 gives 392 dp.
        // This becomes the width of an anchored adaptive banner for the current orientation.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Static, so it needs no instance. It does nothing when no interstitial is pending or
     * Home.isFree is false; in that case the ad stays held for a later call.
     */
    public static void VisualizzaInterstiziale(){
        if(interstitial==null)return;
        if(Home.isFree==false)  return;
        if(interstitial!=null){
            // Shown over Home.activity rather than this screen. Both references are then cleared,
            // so this ad is not shown again from here.
            interstitial.show(Home.activity);
            interstitial=null;
            Home.mInterstitialAd=null;
        }


    }

    //GDPR FORM
    private void ShowPrivacyGDPRForm(){
        // The lambda receives the form's completion error and ignores it, so a failure to show the
        // form is not reported.
        UserMessagingPlatform.showPrivacyOptionsForm(
                this, e -> {})



        ;

    }
}
