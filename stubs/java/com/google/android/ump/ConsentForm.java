// Stand-in for the UMP consent SDK's ConsentForm (not served by any registry here).
// Only its dismissed-listener type is used; the error is null when the form went fine.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
