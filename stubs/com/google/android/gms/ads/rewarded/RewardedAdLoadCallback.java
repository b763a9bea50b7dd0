package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for Google Mobile Ads' RewardedAdLoadCallback: the result of RewardedAd.load.
 */
public abstract class RewardedAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded(RewardedAd rewardedAd) {
    }
}
