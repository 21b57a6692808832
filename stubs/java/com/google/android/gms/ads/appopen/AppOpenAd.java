// Stand-in for the Google Mobile Ads SDK's AppOpenAd (not served by any registry here).
// No ad service can be reached: load answers at once with a placeholder ad, and show only logs.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

    private static final String TAG = "AppOpenAd";

    private final String adUnitId;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            AppOpenAdLoadCallback callback) {
        if (callback != null) {
            callback.onAdLoaded(new AppOpenAd(adUnitId));
        }
    }

    public void show(Activity activity) {
        Log.i(TAG, "show: placeholder app-open ad " + adUnitId + " (no ad service)");
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
