package ads;

import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import ui.BaseActivity;

/**
 * Puts a banner AdView into its container once AdUtils.postDelayedAd's delay has passed.
 */
public final class DelayedAdRunnable implements Runnable {
    public final FrameLayout container;
    public final AdView adView;

    public DelayedAdRunnable(BaseActivity activity, BaseActivity context, FrameLayout container, AdView adView, String adUnitId) {
        this.container = container;
        this.adView = adView;
    }

    @Override
    public void run() {
        container.removeAllViews();
        container.addView(adView);
    }
}
