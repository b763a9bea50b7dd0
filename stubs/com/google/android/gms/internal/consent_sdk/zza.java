package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import com.google.android.ump.ConsentInformation;

/**
 * Stand-in for the User Messaging Platform's internal entry point: a(context).b() gives the
 * consent information (see ConsentInformation).
 */
public final class zza {

    private static final zza instance = new zza();

    private final ConsentInformation consentInformation = new ConsentInformation();

    public static zza a(Context context) {
        return instance;
    }

    public ConsentInformation b() {
        return consentInformation;
    }
}
