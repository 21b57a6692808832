/*
 * Shows one earthquake, held in the static field t, as a marker on an OpenStreetMap map with text
 * details, and shows ads in the free version. onCreate first shows any cached interstitial, loads
 * the banner and wires the back button, then picks the earthquake. Unless VistadaLista is set, it
 * takes Uty.UltimoTerremoto and closes when that has no position. It then centers the map on the
 * epicenter at zoom 9, adds an epicenter marker, and fills the texts with distance, perceived
 * magnitude, date and depth.
 */
package com.jalranor.sismaalert;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MappaOsm extends Activity {


    private FrameLayout adContainerView;
    private com.google.android.gms.ads.AdView adView;

    /**
     * Shown once by VisualizzaInterstiziale and then cleared.
     */
    public static InterstitialAd interstitial;
    ArrayList<OverlayItem> anotherOverlayItemArray;
    /**
     * The earthquake being shown; when VistadaLista is true, onCreate uses whatever t already
     * holds.
     */
    public static TerremotoClass t = null;
    public static boolean VistadaLista = false;
    public static double  Latitudine_daLista = 0;
    public static double  Longitudine_daLista = 0;
    public Context contesto;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mappaosm);
        contesto = this;
       
        
        
        VisualizzaInterstiziale();
        LoadBanner();
    	InizializzaEventi();
    	
        if(VistadaLista==false)//primo inserimento da sensore
        {
        	// A missing quake, or one with latitude and longitude both 0, has no usable position,
        	// so the activity closes before any map setup.
        	if(Uty.UltimoTerremoto == null || (Uty.UltimoTerremoto.Latitudine==0 && Uty.UltimoTerremoto.Longitudine==0))
        	{
        	finish();
        	return;
        	}
        	t = Uty.UltimoTerremoto;
        	VistadaLista = false;
        }

        // permitAll lifts the StrictMode thread checks for this thread, so blocking work such as
        // network access on the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //inflate and create the map
        Configuration.getInstance().setUserAgentValue(this.getPackageName());
        // The user agent set just above must be in place before the map loads tiles, because
        // osmdroid sends it with tile requests.
        MapView map = findViewById(R.id.MappaGps);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setTilesScaledToDpi(true);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        IMapController mapController = map.getController();
        mapController.setZoom(9);
        GeoPoint startPoint = new GeoPoint(t.Latitudine,t.Longitudine);
        mapController.setCenter(startPoint);


        // The epicenter_r drawable replaces the overlay's default marker for the item drawn at the
        // epicenter.
        Drawable defaultMarker = getResources().getDrawable(R.drawable.epicenter_r);
        // Create a list of overlay items
        ArrayList<OverlayItem> overlayItemArray;
        anotherOverlayItemArray = new ArrayList<OverlayItem>();
        OverlayItem anotherOverlayItem = new OverlayItem("Here", "SampleDescription", new GeoPoint(t.Latitudine,t.Longitudine));
        // Set the custom marker to the overlay item
        anotherOverlayItem.setMarker(defaultMarker);
        // Add the overlay item to the array
        // To add the custom marker on the map
        overlayItemArray = new ArrayList<OverlayItem>();
        OverlayItem myLocationOverlayItem = new OverlayItem("New Overlay", "Overlay Description", new GeoPoint(t.Latitudine,t.Longitudine));
        overlayItemArray.add(myLocationOverlayItem);
        // The overlay receives anotherOverlayItemArray, so the map draws the epicenter_r marker at
        // the quake's position.
        anotherOverlayItemArray.add(anotherOverlayItem);
        // Pass the overlay items to the itemizedoverlay
        ItemizedIconOverlay anotherItemizedIconOverlay =
                new ItemizedIconOverlay(MappaOsm.this, anotherOverlayItemArray, null);
        // Add the itemized overlay to the MapView
        map.getOverlays().add(anotherItemizedIconOverlay);
        
        //inizializza la parte dei testi
        InizializzaTesti();
    }

    public void InizializzaEventi()
    {
    	ImageView imgIndietro = findViewById( R.id.imgBack);
    	imgIndietro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    
    /**
     * Needs t to be set; the distance from Uty.distFromMyPos also feeds the attenuated magnitude,
     * so both texts depend on the device position Uty resolves.
     */
    public void InizializzaTesti()
    {
    	TextView txtIntestazione = this.findViewById(R.id.TWDettagliBig);
    	TextView txtMagnitudoPercepita = this.findViewById(R.id.TWDettagliBig2);
    	TextView txtData = this.findViewById(R.id.TWDettagliSmall);
    	TextView txtDistanza = this.findViewById(R.id.TWDettagliSmall2);
    	
	    int Km = Uty.distFromMyPos(t.Latitudine,t.Longitudine,contesto);
		double magnitudoAttenuata = Uty.CalcolaMagnitudoAttenuata(t.Magnitudo, Km);
		String s=  t.Paese + " " + t.Magnitudo;
		if(( Home.latitudine == -1 && Home.longitudine==-1)== false  )
			s = t.Paese + " " + t.Magnitudo;
		txtIntestazione.setText(s);
		
		txtMagnitudoPercepita.setText("(" + magnitudoAttenuata + " " + contesto.getResources().getString(R.string.percepita) + ")");

		String dataTesto  = " - - -";
		// Dates of four characters or fewer stay " - - -"; longer ones are parsed by
		// Uty.ConvertToDate and shown as dd-MM-yyyy HH:mm.
		if(t.DataOra!=null && t.DataOra.length()>4 )
			dataTesto = (String) DateFormat.format("dd-MM-yyyy HH:mm", Uty.ConvertToDate(t.DataOra,true));
		
		s= dataTesto;
		if(( Home.latitudine == -1 && Home.longitudine==-1)  )
			txtData.setText(dataTesto);
		else 
			txtData.setText(dataTesto);
		
		
		s=  contesto.getResources().getString(R.string.distanza);
		// With Km 42 and depth 10, the text reads the distance label, " 42 Km  -  ", the depth
		// label and " 10 Km".
		s +=  " " + Km + " Km  -  " + contesto.getResources().getString(R.string.profondita) + " " + t.Profondita + " Km";

		txtDistanza.setText(s);
		
    }
    
    /**
     * Back closes this activity and reports the key as handled; other keys get the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
           
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    
    /**
     * Free version only, once ads may be requested. When isBannerTest is set, the test ad unit is
     * used instead of Home.BannerdID.
     */
    public void LoadBanner()
    {
    	// Nothing is created when the app is not the free version or when the consent state does
    	// not allow ad requests.
    	if(Home.isFree == false || !UserMessagingPlatform.getConsentInformation(this).canRequestAds())return;
        adContainerView = findViewById(R.id.ad_view_container);
        // Step 1 - Create an AdView and set the ad unit ID on it.
        adView = new com.google.android.gms.ads.AdView(contesto);
        adContainerView.addView(adView);
        adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if(Home.isBannerTest == true)
        	adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");//banner di test
        else
            adView.setAdUnitId(com.jalranor.sismaalert.Home.BannerdID);


        // Uses the anchored adaptive size for the current orientation, sized from the screen width
        // in dp.
        com.google.android.gms.ads.AdSize adSize = getAdSize();
        // Step 4 - Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Step 5 - Start loading the ad in the background.
        com.google.android.gms.ads.AdRequest adRequest;
        
        if(Home.isBannerTest==true)
        {
            String android_id = Settings.Secure.getString(contesto.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            adRequest =  new com.google.android.gms.ads.AdRequest.Builder().build();
        	
        }else 
        	adRequest =  new com.google.android.gms.ads.AdRequest.Builder().build();
        
        if(Home.isFree)
        	adView.loadAd(adRequest);
      }
    
    private com.google.android.gms.ads.AdSize getAdSize() {
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp, e.g. 1080 px at density 2.75 gives 392 dp, the width the adaptive
        // size expects.
        int adWidth = (int) (widthPixels / density);

        // Step 3 - Get adaptive ad size and return for setting on the ad view.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MappaOsm.this, adWidth);
      }
    
    /**
     * Static so it can run from onCreate. It shows on Home.activity rather than on this activity,
     * and clears both this field and Home.mInterstitialAd so the same ad is not shown twice.
     */
    public static void VisualizzaInterstiziale()
    {
    	if(interstitial==null)
    		return;
    	
    	if(Home.isFree==false) return;
       
        if (interstitial != null) {
            interstitial.show(Home.activity);
            interstitial = null;
            Home.mInterstitialAd = null;
        }
    }
}
