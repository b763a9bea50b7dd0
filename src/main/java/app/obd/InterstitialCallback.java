package app.obd;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Stores the loaded interstitial ad globally, or clears it when loading fails.
 */
public final class InterstitialCallback extends InterstitialAdLoadCallback {

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        // Clearing on failure makes showInterstitial a no-op instead of showing an old ad.
        AdUtils.interstitialAd = null;
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAd) {
        AdUtils.interstitialAd = interstitialAd;
    }
}
