package androidx.appcompat.widget;

import com.velnetix.potenzadrive.VehicleActivity;

import w2.SystemPerformanceHelper;

/**
 * Background start-up work of the vehicle screen. Kind 15 sets the system performance helper on
 * the vertical pager (as its pages and its page listener) from the UI thread.
 */
public final class j_2 implements Runnable {
    public final VehicleActivity activity;
    public final int kind;
    public final SystemPerformanceHelper helper;

    public j_2(VehicleActivity activity, int kind, SystemPerformanceHelper helper) {
        this.activity = activity;
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public void run() {
        if (kind != 15) return;
        activity.runOnUiThread(() -> {
            if (VehicleActivity.verticalViewPager == null) return;
            VehicleActivity.verticalViewPager.setAdapter(helper);
            VehicleActivity.verticalViewPager.setOnPageChangeListener(helper);
        });
    }
}
