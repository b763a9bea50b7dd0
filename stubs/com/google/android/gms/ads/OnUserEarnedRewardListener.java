package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' OnUserEarnedRewardListener: told when a shown rewarded ad
 * grants its reward.
 */
public interface OnUserEarnedRewardListener {

    /**
     * Takes no argument here; the SDK's method receives the earned RewardItem.
     */
    void onUserEarnedReward();
}
