/*
 * onCreate first shows any pending interstitial, then wires the back arrow and sets osmdroid's
 * user agent before the map is set up. It builds one marker per entry of Uty.ListaStazioniAttive,
 * centres the map, and shows the marker count. VisualizzaInterstiziale is static and can be called
 * with no instance of this screen.
 */
package com.jalranor.sismaalert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The active monitoring stations of Uty.ListaStazioniAttive on a map, one marker each.
 */
public class StazioniMonitoraggio extends Activity {

    /**
     * Static, so an ad loaded elsewhere can wait here until some screen shows it. Null means none
     * is pending.
     */
    public static InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stazionimonitoraggio);

        VisualizzaInterstiziale();

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // osmdroid sends this value as the HTTP user agent when it fetches tiles, so it is set
        // before the MapView starts loading.
        Configuration.getInstance().setUserAgentValue(this.getPackageName());
        MapView map = findViewById(R.id.MappaGps);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);
        // Fixed starting zoom. Multitouch controls let the user change it.
        map.getController().setZoom(5);

        // Null until the station list has been set. The map then gets no markers, and the count
        // reads 0.
        List<UtenteServer> stazioni = Uty.ListaStazioniAttive;
        ArrayList<OverlayItem> marcatori = new ArrayList<OverlayItem>();
        if (stazioni != null) {
            for (UtenteServer stazione : stazioni) {
                // Title "ID " plus the device number (e.g. "ID 42"); the snippet is the station's
                // country code.
                marcatori.add(new OverlayItem("ID " + stazione.IDDISPOSITIVO, stazione.CountryCode, new GeoPoint(stazione.Lat, stazione.Lon)));
            }
        }
        // The overlay is added even when it holds no markers.
        map.getOverlays().add(new ItemizedIconOverlay<OverlayItem>(this, marcatori, null));

        // centred on the device when its position is known, else on the first station
        if (!(Home.latitudine == -1 && Home.longitudine == -1))
            map.getController().setCenter(new GeoPoint(Home.latitudine, Home.longitudine));
        else if (marcatori.size() > 0)
            map.getController().setCenter(marcatori.get(0).getPoint());

        ((TextView) findViewById(R.id.TWNStazioni)).setText(getResources().getString(R.string.StazioniMonitoraggio) + ": " + marcatori.size());
    }

    /**
     * Shows a preloaded interstitial once, over Home.activity, as the other screens do.
     */
    public static void VisualizzaInterstiziale() {
        if (interstitial == null) return;
        // Besides the null check, Home.isFree must be true. Otherwise the ad stays held for a
        // later call.
        if (Home.isFree == false) return;
        interstitial.show(Home.activity);
        // Both this field and Home's reference are cleared, so the same ad is not shown a second
        // time.
        interstitial = null;
        Home.mInterstitialAd = null;
    }
}
