// Stand-in for the Google Mobile Ads SDK's AdapterStatus (not served by any registry here).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {

    String getDescription();

    int getLatency();
}
