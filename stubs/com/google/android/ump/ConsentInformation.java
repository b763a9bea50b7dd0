package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform's ConsentInformation: every consent info update
 * succeeds, from the main looper, and leaves no consent form required.
 */
public final class ConsentInformation {

    /** Requests a consent info update, then calls the success listener. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters, OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public interface OnConsentInfoUpdateSuccessListener {

        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {

        /**
         * Takes no argument here; the UMP method receives a FormError.
         */
        void onConsentInfoUpdateFailure();
    }
}
