package com.google.android.gms.ads.internal.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads' client singleton, through which MobileAds is initialised:
 * there is nothing to set up, so initialising only tells the listener, from the main looper.
 */
public final class zzej {

    private static final zzej instance = new zzej();

    public static zzej c() {
        return instance;
    }

    /** Initialises the ads SDK for the context, then calls the listener. */
    public void d(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::a);
    }
}
