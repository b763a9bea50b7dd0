/*
 * Serves two pages that already exist in the layout instead of creating views. The last-built
 * instance is kept in a static field, so VehicleCallback can repaint the panel without holding a
 * reference. The pager matches pages through getCount, instantiateItem and isViewFromObject, while
 * onPageSelected and update both read VehicleActivity's static fields.
 */
package w2;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;

import app.obd.ObdConstants;
import app.obd.ObdSessionState;

/**
 * The vehicle screen's vertical pager: page 0 is empty (the car shows through), page 1 the system
 * performance panel; both pages are in the layout. Turning back to page 0 closes the panel.
 * update() paints the panel: session status, protocol, packets (percent answered) and average
 * response time.
 */
public final class SystemPerformanceHelper extends PagerAdapter implements ViewPager.OnPageChangeListener {
    public static final int[] PAGES = {R.id.framelayout_my_car_page, R.id.framelayout_system_performance};

    /**
     * Overwritten by each construction, so only the newest helper is repainted; it stays null
     * until one is built.
     */
    public static SystemPerformanceHelper instance;
    public final VehicleActivity activity;

    public SystemPerformanceHelper(VehicleActivity activity) {
        this.activity = activity;
        instance = this;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the page that is already in the container, so nothing is inflated;
        // isViewFromObject then matches that same object by identity.
        return container.findViewById(PAGES[position]);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The flag check means a repeated selection of page 0, once the panel is already closed,
        // does not turn the blur off again.
        if (position == 0 && VehicleActivity.showSystemPerformance) {
            VehicleActivity.showSystemPerformance = false;
            activity.setBlurBackground(activity, VehicleActivity.verticalViewPager, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void update() {
        // Before the panel's views are bound there is nothing to paint.
        if (activity.statusTextView == null) return;
        int state = ObdSessionState.state;
        // A state of 2 shows CONNECTED, 1 shows CONNECTING, and any other value shows OFF.
        activity.statusTextView.setText(state == 2 ? "CONNECTED" : state == 1 ? "CONNECTING" : "OFF");
        int protocol = VehicleActivity.protocol;
        // Index 0 and any value past the end of the table show N/A; protocol 3, for example, shows
        // "3 · " followed by protocolDetails[3].
        activity.protocolTextView.setText(protocol > 0 && protocol < ObdConstants.protocolDetails.length
                ? protocol + " · " + ObdConstants.protocolDetails[protocol] : "N/A");
        // A negative value shows N/A; otherwise packets 97 shows "97 %" and a time average of 120
        // shows "120 ms".
        activity.packetsTextView.setText(VehicleActivity.packets < 0 ? "N/A" : VehicleActivity.packets + " %");
        activity.timeAverageTextView.setText(VehicleActivity.timeAverage < 0 ? "N/A" : VehicleActivity.timeAverage + " ms");
    }
}
