package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentForm. The stand-in consent never requires a
 * form, so only the dismissed listener's type is here.
 */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {

        /**
         * Takes no argument here; the UMP method receives a nullable FormError.
         */
        void onConsentFormDismissed();
    }
}
