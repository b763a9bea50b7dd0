package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads' MobileAds: there is nothing to set up, so initialising only
 * tells the listener, from the main looper.
 */
public final class MobileAds {

    private MobileAds() {
    }

    /** Initialises the ads SDK for the context, then calls the listener. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }
}
