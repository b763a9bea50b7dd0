package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's entry point: no consent form is ever required, so
 * the dismissed listener runs at once.
 */
public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.a();
    }
}
