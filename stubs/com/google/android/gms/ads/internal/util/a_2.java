package com.google.android.gms.ads.internal.util;

/**
 * Stand-in for a helper of Google Mobile Ads that ForegroundService calls before it creates its
 * notification channel; no ads SDK runs here, so it does nothing.
 */
public final class a_2 {

    public static void k() {
    }
}
