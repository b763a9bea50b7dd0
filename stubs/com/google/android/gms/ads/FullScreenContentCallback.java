package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' FullScreenContentCallback: the events of a full screen ad, run
 * by the stand-in ads' show.
 */
public abstract class FullScreenContentCallback {

    /** The ad was dismissed. */
    public void onAdDismissedFullScreenContent() {
    }

    /** The ad failed to show. */
    public void onAdFailedToShowFullScreenContent() {
    }

    /** The ad was shown. */
    public void onAdShowedFullScreenContent() {
    }
}
