package app.obd;

import android.app.Activity;
import android.os.Handler;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import ads.DelayedAdRunnable;
import ui.BaseActivity;

/**
 * Helpers for loading and showing ads.
 */
public abstract class AdUtils {

    /**
     * One global slot per ad type. The load callbacks fill it on success and clear it on failure;
     * AdCallback also clears the interstitial after it is shown.
     */
    public static InterstitialAd interstitialAd = null;
    public static RewardedAd rewardedAd = null;

    /**
     * Posts the ad runnable with a delay of 75 milliseconds.
     */
    public static void postDelayedAd(BaseActivity activity, BaseActivity context, FrameLayout container, AdView adView, String adUnitId) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new DelayedAdRunnable(activity, context, container, adView, adUnitId), 75L);
    }

    /**
     * Loads an interstitial ad for the given ad unit.
     */
    public static void loadInterstitial(Activity activity, String adId) {
        // The result is not returned here; InterstitialCallback stores it in interstitialAd.
        InterstitialAd.load(activity,
                adId, new AdRequest.Builder().build(), new InterstitialCallback());
    }

    /**
     * Loads a rewarded ad for the given ad unit.
     */
    public static void loadRewarded(Activity activity, String adId) {
        // The result arrives in RewardedCallback, which stores it in rewardedAd.
        RewardedAd.load(activity, adId,
                new AdRequest.Builder().build(), new RewardedCallback());
    }

    /**
     * Shows the loaded interstitial ad, if any.
     */
    public static void showInterstitial(BaseActivity activity, String adId) {
        // Does nothing when no ad is loaded and does not start a load. The callback with action 0
        // clears and reloads the ad afterwards.
        if (AdUtils.interstitialAd != null) {
            AdUtils.interstitialAd.setFullScreenContentCallback(new AdCallback(activity, adId, 0));
            AdUtils.interstitialAd.show(activity);
        }
    }
}
