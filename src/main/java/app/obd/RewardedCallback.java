package app.obd;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Stores the loaded rewarded ad globally, or clears it when loading fails.
 */
public final class RewardedCallback extends RewardedAdLoadCallback {

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        AdUtils.rewardedAd = null;
    }

    @Override
    public final void onAdLoaded(RewardedAd rewardedAd) {
        AdUtils.rewardedAd = rewardedAd;
    }
}
