package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the User Messaging Platform's entry point: getConsentInformation gives the one
 * consent information (see ConsentInformation); no consent form is ever required, so the
 * dismissed listener runs at once.
 */
public final class UserMessagingPlatform {

    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed();
    }
}
