// Stand-in for the UMP consent SDK's UserMessagingPlatform (not served by any registry here).
// No form can be fetched: each form call answers at once as dismissed with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (listener != null) {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (listener != null) {
            listener.onConsentFormDismissed(null);
        }
    }
}
