// Stand-in for the Google Mobile Ads SDK's AdListener (not served by any registry here).
// Banner events; every callback does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
