/*
 * Carries a container, an ad view and a unit id from posting time to the run, where the view is
 * set up, swapped in and loaded.
 */
package ads;

import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ui.BaseActivity;

/**
 * The banner load that AdUtils.postDelayedAd posts: puts the screen's new ad view into its
 * container, in place of the one shown before, and loads it for the ad unit. The screens hand in
 * themselves twice (as activity and context); the view already holds its context.
 */
public final class DelayedAdRunnable implements Runnable {
    public final FrameLayout container;
    public final AdView adView;
    public final String adUnitId;

    public DelayedAdRunnable(BaseActivity activity, BaseActivity context, FrameLayout container, AdView adView, String adUnitId) {
        this.container = container;
        this.adView = adView;
        this.adUnitId = adUnitId;
    }

    @Override
    public void run() {
        adView.setAdUnitId(adUnitId);
        // Clearing the container first keeps only one banner in it when a new run replaces an
        // earlier view.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
