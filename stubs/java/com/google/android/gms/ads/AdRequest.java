// Stand-in for the Google Mobile Ads SDK's AdRequest (not served by any registry here).
// A request carries nothing: no ad server is reachable, so there is nothing to target.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
