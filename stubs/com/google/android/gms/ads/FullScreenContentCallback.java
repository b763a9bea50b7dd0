package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' FullScreenContentCallback: the events of a full screen ad, run
 * by the stand-in ads' show.
 */
public abstract class FullScreenContentCallback {

    /** The ad was dismissed. */
    public void a() {
    }

    /** The ad failed to show. */
    public void b() {
    }

    /** The ad was shown. */
    public void c() {
    }
}
