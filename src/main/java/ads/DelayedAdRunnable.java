package ads;

import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import ui.BaseActivity;

/**
 * Puts a screen's banner into its ad container, posted by AdUtils.postDelayedAd once the layout
 * is up. Nothing is shown when the screen has gone or has no container.
 */
public final class DelayedAdRunnable implements Runnable {
    public final BaseActivity activity;
    public final BaseActivity context;
    public final FrameLayout container;
    public final AdView adView;
    public final String adUnitId;

    public DelayedAdRunnable(BaseActivity activity, BaseActivity context, FrameLayout container, AdView adView, String adUnitId) {
        this.activity = activity;
        this.context = context;
        this.container = container;
        this.adView = adView;
        this.adUnitId = adUnitId;
    }

    @Override
    public void run() {
        if (container == null || activity.isFinishing()) return;
        container.removeAllViews();
        container.addView(adView);
    }
}
