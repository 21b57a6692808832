// Stand-in for the Google Mobile Ads SDK's InterstitialAd (not served by any registry here).
// No ad service can be reached: load answers at once with a placeholder ad, and show only logs.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback callback) {
        if (callback != null) {
            callback.onAdLoaded(new InterstitialAd(adUnitId));
        }
    }

    public void show(Activity activity) {
        Log.i(TAG, "show: placeholder interstitial " + adUnitId + " (no ad service)");
    }
}
