// Stand-in for the Google Mobile Ads SDK's AdSize (not served by any registry here).
// Holds a banner size in dp: the asked width and a standard banner height of 50 dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
