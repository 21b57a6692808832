/*
 * Registers itself with the process-wide lifecycle when constructed, so onStart runs each time the
 * app as a whole comes to the foreground, not once per activity. A start does nothing unless
 * Home.isFreeVersion is set and the consent information allows ad requests. If an ad is held and
 * Home.activity exists, it is shown there and dropped. Otherwise a load begins, and its callback
 * stores the ad for a later start. The appOpenAd field is what carries a loaded ad from the load
 * callback to the next start.
 */
package com.jalranor.sismaalert;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.UserMessagingPlatform;

/**
 * App-open ads: each time the app comes to the foreground in the free version, a loaded ad is
 * shown on Home, else one is loaded for the next time.
 */
public class AppOpenManager implements LifecycleObserver {

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/2222222222";
    private final Application myApplication;
    /**
     * Null means no ad is ready. The load callback sets it, and showing or a failed load clears
     * it.
     */
    private AppOpenAd appOpenAd = null;

    public AppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (!Home.isFreeVersion || !UserMessagingPlatform.getConsentInformation(myApplication).canRequestAds()) return;
        if (appOpenAd != null && Home.activity != null) {
            appOpenAd.show(Home.activity);
            // Dropped right after show, so each loaded ad appears once and the next start loads a
            // new one.
            appOpenAd = null;
        } else {
            fetchAd();
        }
    }

    private void fetchAd() {
        // While an ad is already held, no second request is made.
        if (appOpenAd != null) return;
        AppOpenAd.load(myApplication, AD_UNIT_ID, new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves nothing held, so the next start simply tries again.
                        appOpenAd = null;
                    }
                });
    }
}
