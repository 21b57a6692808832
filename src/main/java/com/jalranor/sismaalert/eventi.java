/*
 * Shows the earthquakes held in Uty.ListaTerremoti as a scrolling list in descending key order,
 * keeping only those that meet the saved minimum magnitude, carry a date string longer than 4
 * characters and lie within the saved distance. onCreate starts a thread that filters the list and
 * builds every row into a fresh LinearLayout, then posts a runnable to the main thread that puts
 * it in the ScrollView and hides the loading overlay, or shows "no events!" when no row was added.
 * Tapping a row hands the quake to MappaOsm through its static fields and opens it. When
 * Home.isFree is set, a pending interstitial is shown and an adaptive banner loaded.
 */
package com.jalranor.sismaalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class eventi extends Activity
{
    Context contesto;
    /**
     * Static and shared with Home; it is shown at most once, after which VisualizzaInterstiziale
     * clears it.
     */
    public static InterstitialAd interstitial;
    /**
     * Built by the loading thread and read later by the runnable it posts to the main thread; each
     * load replaces it.
     */
    private LinearLayout LLGlobale;
    /**
     * Rows added by the current load; zero makes the main-thread step show "no events!" instead of
     * hiding the overlay.
     */
    private int nTerremotiLista;
    private AdView adView;
    private FrameLayout adContainerView;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventi);
        contesto=this;

        // Called before the null check, so a pending interstitial is shown even when the activity
        // closes right away.
        VisualizzaInterstiziale();
        LoadBanner();

        // With no data the activity closes, and the return also skips the loading thread and the
        // back button setup.
        if (Uty.ListaTerremoti==null)
        {
            finish();
            return;
        }

        ((RelativeLayout)findViewById(R.id.RLCaricamento)).setVisibility(View.VISIBLE);
        Thread th = new Thread(new Runnable() { public void run() { ThreadCaricamentoDati(); } });
        th.start();


        // Runs on the main thread while the loading thread is still building rows, so the back
        // button works during loading.
        InizializzaEventi();

    }

    private void ThreadCaricamentoDati()
    {
        // These fields belong to this activity and are reset at the start of each load.
        nTerremotiLista=0;

        LLGlobale = new LinearLayout(contesto);
        LLGlobale.setOrientation(LinearLayout.VERTICAL);

        // Reverse natural order on string keys, compared character by character: "9" comes before
        // "10", and "B" before "A". putAll copies the mappings, so the loop walks this sorted copy
        // rather than Uty.ListaTerremoti itself.
        Map<String, TerremotoClass> orderedMap = new TreeMap<>(Collections.reverseOrder());
        orderedMap.putAll(Uty.ListaTerremoti);

        float MagnitudoMinima = Home.CaricaImpostazioniFloat("MagnitudoMinima");

        for(Map.Entry<String, TerremotoClass> entry : orderedMap.entrySet())
        {
            TerremotoClass TC = entry.getValue();
            if (TC==null) continue;

            // Distance from the saved position; AggiungiRiga computes it again for the row's
            // label.
            double km= Uty.distFromMyPos(TC.Latitudine,TC.Longitudine,contesto);
            float DistanzaKm = Home.CaricaImpostazioniFloat("DistanzaKm");

            //Visualizzo la scossa se raggiunge la magnitudo minima, ha una data valida ed è entro la distanza impostata.
            if (TC.Magnitudo>=MagnitudoMinima && TC.DataOra!=null && TC.DataOra.length()>4 && km<=DistanzaKm)
            {
                // With MagnitudoMinima 2.5 and DistanzaKm 100, a 3.0 quake 80 km away is added,
                // while a 2.4 one, or one 120 km away, is skipped.
                AggiungiRiga(TC,LLGlobale);
                nTerremotiLista++;
            }

        }

        // notifica eventi
        Handler mainHandler = new Handler(contesto.getMainLooper());
        // The built layout is attached on the main thread, because the activity's views may only
        // be changed there.
        mainHandler.post(new Runnable() {

            public void run() {
                TextView TWTestoCentrale = findViewById(R.id.TWTestoCentrale);
                TWTestoCentrale.setText("Loading...");

                ScrollView Contenitore = findViewById(R.id.Contenitore);
                // A ScrollView takes a single direct child, so the old content is removed before
                // the new layout goes in.
                Contenitore.removeAllViews();
                Contenitore.addView(LLGlobale);
                // "Loading..." is set first but sits under a hidden overlay when rows exist; with
                // none it is replaced by "no events!".
                if (nTerremotiLista>0) ((RelativeLayout)findViewById(R.id.RLCaricamento)).setVisibility(View.GONE);
                else TWTestoCentrale.setText("no events!");
            }
        });


    }

    public void InizializzaEventi()
    {

        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });

    }

    /**
     * Builds one horizontal row from four parts added left to right: the magnitude circle, a
     * column with place and date, a distance column and a depth column, then appends the row to
     * LL. The parts share the row width through the layout weights 1.8, 1, 1.8 and 1.8.
     */
    public void AggiungiRiga(TerremotoClass t,LinearLayout LL)
    {

            //Creo un layout orizzonatel per la singola scossa
            LinearLayout LLriga = new LinearLayout(contesto);
            LinearLayout.LayoutParams ParametriLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LLriga.setPadding(5,15,5,15);
            LLriga.setLayoutParams(ParametriLL);
            LLriga.setOrientation(LinearLayout.HORIZONTAL);
            LLriga.setBackgroundResource(R.drawable.border_bottom);

            //ONCLICK RIGA
            LLriga.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    //Imposto la scossa che devo visualizzare in mappa.
                    MappaOsm.Latitudine_daLista = t.Latitudine;
                    MappaOsm.Longitudine_daLista = t.Longitudine;
                    MappaOsm.t = t;
                    MappaOsm.VistadaLista = true;

                    Intent i = new Intent(getBaseContext(), MappaOsm.class);
                    startActivity(i);
                }
            });


            //ROTONDO MAGNITUDO
            TextView TWmagnitudo = new TextView(contesto);
            TWmagnitudo.setSingleLine();
            TWmagnitudo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.8f));
            TWmagnitudo.setTextColor(Color.parseColor("#FFFFFF"));
            TWmagnitudo.setTextSize(24);
            TWmagnitudo.setTypeface(null, Typeface.BOLD);
            // Raw value by string concatenation, unlike the widget, which rounds to one decimal.
            TWmagnitudo.setText(t.Magnitudo + "");

            // Same bands as the widget: below 4 green, from 4 up to but excluding 5 yellow, 5 and
            // above red.
            if (t.Magnitudo < 4) TWmagnitudo.setBackgroundResource(R.drawable.circle_verde);
            if (t.Magnitudo >= 4 && t.Magnitudo < 5) TWmagnitudo.setBackgroundResource(R.drawable.circle_giallo);
            if (t.Magnitudo >= 5) TWmagnitudo.setBackgroundResource(R.drawable.circle_rosso);

            TWmagnitudo.setGravity(Gravity.CENTER_HORIZONTAL);

            //DATORA + PAESE
            LinearLayout LL1 = new LinearLayout(contesto);
            LL1.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f);
            layoutParams.setMargins(30, 0, 0, 0);
            LL1.setLayoutParams(layoutParams);

            TextView TWPaese = new TextView(contesto);
            TWPaese.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.2f));
            TWPaese.setTextColor(Color.parseColor("#9d8065"));
            TWPaese.setTextSize(18);
                // Text size shrinks with the place name: up to 12 characters 18, 13 to 18
                // characters 16, longer 12; a 15-character name gets 16.
                if (t.Paese.length()>12 && t.Paese.length()<=18) TWPaese.setTextSize(16);
                if (t.Paese.length()>18) TWPaese.setTextSize(12);

            TWPaese.setTypeface(null, Typeface.BOLD);
            TWPaese.setText(t.Paese + "");
            TWPaese.setGravity(Gravity.BOTTOM);
 
            TextView TWdataora = new TextView(contesto);
            TWdataora.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2f));
            TWdataora.setTextColor(Color.parseColor("#c1ad9a"));
            TWdataora.setTextSize(14);

            String data="";
            // The parsed time is shown as two-digit day, month and four-digit year, then 24-hour
            // hours and minutes.
            if (t.DataOra!=null && t.DataOra.length()>4) data =(String) DateFormat.format("dd-MM-yyyy HH:mm", Uty.ConvertToDate(t.DataOra,true));
            else data=" - - -";

            TWdataora.setText(data + "");

            LL1.addView(TWPaese);
            LL1.addView(TWdataora);

            //DISTANZA
            LinearLayout LL2 = new LinearLayout(contesto);
            LL2.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.8f);
            layoutParams2.setMargins(10, 0, 0, 0);
            LL2.setLayoutParams(layoutParams2);
            // -1 for both coordinates marks no known position; INVISIBLE keeps the column's space,
            // so the depth column stays in line with other rows.
            if (Home.latitudine==-1 && Home.longitudine==-1)//Nascondo KM se non ho il GPS.
            {
                LL2.setVisibility(View.INVISIBLE);
            }



            TextView TWDistanza = new TextView(contesto);
            TWDistanza.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1f));
            TWDistanza.setTextColor(Color.parseColor("#9d8065"));
            TWDistanza.setTextSize(14);
            TWDistanza.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);


            // The distance is appended as Java prints the double, with no rounding.
            TWDistanza.setText(Uty.distFromMyPos(t.Latitudine,t.Longitudine,contesto)+" Km");

            ImageView ruler = new ImageView(contesto);
            ruler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2f));
            ruler.setImageResource(R.drawable.ruler_marrone);

            LL2.addView(TWDistanza);
            LL2.addView(ruler);

            //PROFONDITA'
            LinearLayout LL3 = new LinearLayout(contesto);
            LL3.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1.8f);
            layoutParams3.setMargins(20, 0, 0, 0);
            LL3.setLayoutParams(layoutParams3);

            TextView TWProfondita = new TextView(contesto);
            TWProfondita.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1f));
            TWProfondita.setTextColor(Color.parseColor("#9d8065"));
            TWProfondita.setTextSize(14);
            TWProfondita.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            TWProfondita.setText(t.Profondita+"Km");

            ImageView depth = new ImageView(contesto);
            depth.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2f));
            depth.setImageResource(R.drawable.depth_marrone);

            LL3.addView(TWProfondita);
            LL3.addView(depth);

            //COMPONGO LA RIGA!!!
            LLriga.addView(TWmagnitudo);
            LLriga.addView(LL1);
            LLriga.addView(LL2);
            LLriga.addView(LL3);

            // Each call appends one row, so rows keep the order in which the loading thread calls
            // this.
            LL.addView(LLriga);

    }

    class MyComparator implements Comparator
    {
        Map map;

        public MyComparator(Map map)
        {
            this.map = map;
        }

        public int compare(Object o1, Object o2)
        {
            return ((Integer) map.get(o2)).compareTo((Integer) map.get(o1));
        }
    }

    // banner
    public void LoadBanner()
    {
        // Banners appear only in the free version, once ads may be requested.
        if (Home.isFree==false || !UserMessagingPlatform.getConsentInformation(this).canRequestAds()) return;


        // The AdView is created in code and placed inside ad_view_container.
        adContainerView = findViewById(R.id.ad_view_container);

        adView = new AdView(contesto);
        adContainerView.addView(adView);
        AdRequest adRequest;
        adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // isBannerTest selects a fixed test ad unit instead of Home.BannerdID.
        if (Home.isBannerTest) adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        else adView.setAdUnitId(Home.BannerdID);


        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        if (Home.isBannerTest)
        {
            // Create ad request.
            adRequest = new AdRequest.Builder().build();
        }
        else adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        if (Home.isFree) adView.loadAd(adRequest);
    }



    /**
     * Banner width in dp is the display width in pixels divided by density, truncated: 1080 px at
     * density 2.625 gives 411 dp, from which the SDK picks the anchored banner height for the
     * current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Shows the pending interstitial over Home.activity rather than this activity, then clears
     * both this field and Home.mInterstitialAd so the same ad is not shown twice. Returns at once
     * when no ad is pending or Home.isFree is false.
     */
    public static void VisualizzaInterstiziale()
    {
        if (interstitial==null) return;
        if (Home.isFree==false) return;

        if (interstitial != null)
        {
            interstitial.show(Home.activity);
            interstitial = null;
            Home.mInterstitialAd = null;
        }
    }


}
