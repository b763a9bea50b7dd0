/*
 * Runs off the UI thread: it blocks in waitForSystemPerformanceLayout until the panel exists, then
 * posts UI work. That work copies four of the panel's text views into activity fields, asks the
 * shared SystemPerformanceHelper to update, and blurs the pager again when the
 * showSystemPerformance flag is set.
 */
package w2;

import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;

/**
 * Background work of the vehicle screen. Kind 2 waits until the vertical pager holds the system
 * performance panel, then, on the UI thread, finds the panel's views, paints them and reopens the
 * panel when it was open before a rotation.
 */
public final class BackgroundRunnable implements Runnable {
    public final VehicleActivity activity;
    public final int kind;

    public BackgroundRunnable(VehicleActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Without the pager the screen is already gone and nothing is waited for.
        if (!VehicleActivity.waitForSystemPerformanceLayout(false)) return;
        VehicleActivity.waitForSystemPerformanceLayout(true);
        activity.runOnUiThread(() -> {
            // The panel may have gone, or the activity been destroyed, while the post waited in
            // the queue, so both are checked again on the UI thread.
            if (VehicleActivity.systemPerformanceLayout == null || activity.isDestroyed()) return;
            activity.statusTextView = VehicleActivity.systemPerformanceLayout.findViewById(R.id.textview_status);
            activity.protocolTextView = VehicleActivity.systemPerformanceLayout.findViewById(R.id.textview_protocol);
            activity.packetsTextView = VehicleActivity.systemPerformanceLayout.findViewById(R.id.textview_packets);
            activity.timeAverageTextView = VehicleActivity.systemPerformanceLayout.findViewById(R.id.textview_time_average);
            // update runs only after the four fields are set, so it sees this panel's views.
            if (SystemPerformanceHelper.instance != null) SystemPerformanceHelper.instance.update();
            if (VehicleActivity.showSystemPerformance) {
                activity.setBlurBackground(activity, VehicleActivity.verticalViewPager, true);
            }
        });
    }
}
