// Stand-in for the UMP consent SDK's ConsentInformation (not served by any registry here).
// No consent service can be reached: an update always succeeds at once and ads may be requested.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        if (onSuccess != null) {
            onSuccess.onConsentInfoUpdateSuccess();
        }
    }

    public boolean canRequestAds() {
        return true;
    }
}
