package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: the result of InterstitialAd.load.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
