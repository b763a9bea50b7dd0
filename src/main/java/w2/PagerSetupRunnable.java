/*
 * Gives the vehicle screen's vertical pager its adapter and page listener once the screen exists.
 * run() may be called off the UI thread, so it posts the work to the UI thread. The same
 * SystemPerformanceHelper object serves as both adapter and listener.
 */
package w2;

import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

/**
 * Background start-up work of the vehicle screen. Kind 15 sets the system performance helper on
 * the vertical pager (as its pages and its page listener) from the UI thread.
 */
public final class PagerSetupRunnable implements Runnable {
    public final VehicleActivity activity;
    public final int kind;
    public final SystemPerformanceHelper helper;

    public PagerSetupRunnable(VehicleActivity activity, int kind, SystemPerformanceHelper helper) {
        this.activity = activity;
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public void run() {
        if (kind != 15) return;
        activity.runOnUiThread(() -> {
            // A finished screen has no pager to set up, so the work stops before touching a
            // destroyed activity's views.
            if (activity.isDestroyed()) return;
            VerticalViewPager pager = activity.findViewById(R.id.verticalviewpager_my_car);
            pager.setAdapter(helper);
            pager.setOnPageChangeListener(helper);
        });
    }
}
