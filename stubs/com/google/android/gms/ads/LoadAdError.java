package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError, the argument of onAdFailedToLoad. The stand-in
 * loads always fill, so none is made.
 */
public final class LoadAdError {

    private LoadAdError() {
    }
}
