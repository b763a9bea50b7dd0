/*
 * Keeps the shared ads in AdUtils current as full screen ads are shown and closed. Action 0 is
 * used for interstitials: the stored ad is cleared once it shows, and a new one is requested when
 * it is dismissed. Any other action requests a new rewarded ad as soon as the current one shows. A
 * failure to show changes nothing.
 */
package app.obd;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;

import ui.BaseActivity;

/**
 * Full screen ad callback that clears or reloads the global ads.
 */
public final class AdCallback extends FullScreenContentCallback {

    public final int action;
    public final String adUnitId;
    public final Activity activity;

    public AdCallback(BaseActivity activity, String adUnitId, int action) {
        this.action = action;
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        switch (this.action) {
            case 0:
                AdUtils.loadInterstitial(this.activity, this.adUnitId);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onAdFailedToShowFullScreenContent() {
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        switch (this.action) {
            case 0: {
                // Clearing the stored ad makes AdUtils.showInterstitial do nothing until a newly
                // requested ad has loaded.
                AdUtils.interstitialAd = null;
                break;
            }
            case 1: {
                AdUtils.loadRewarded(this.activity, this.adUnitId);
                break;
            }
            default: {
                AdUtils.loadRewarded(this.activity, this.adUnitId);
            }
        }
    }
}
