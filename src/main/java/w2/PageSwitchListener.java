/*
 * Records the down point in activity fields and measures the offset on up. A move within the
 * system touch slop on both axes counts as a tap, and its x is checked against the pager's side
 * padding. The listener always returns false, so the pager still receives the same events and
 * swipes still work.
 */
package w2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.VehicleActivity;

/**
 * Touch listener of a pop-bang popup pager (kind 0 driving mode, 1 exhaust position): a tap on a
 * side page, left of the padding or right of windowWidth less it, turns to that page. Drags are
 * left to the pager.
 */
public final class PageSwitchListener implements View.OnTouchListener {
    public final VehicleActivity activity;
    public final int windowWidth;
    public final int kind;

    public PageSwitchListener(VehicleActivity activity, int windowWidth, int kind) {
        this.activity = activity;
        this.windowWidth = windowWidth;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activity.dragStartX = event.getX();
            activity.dragStartY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            activity.dragOffsetX = event.getX() - activity.dragStartX;
            activity.dragOffsetY = event.getY() - activity.dragStartY;
            // The scaled touch slop is in pixels for this display, matching the event coordinates.
            int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
            if (Math.abs(activity.dragOffsetX) <= slop && Math.abs(activity.dragOffsetY) <= slop) {
                ViewPager viewPager = (ViewPager) view;
                // For example, with windowWidth 1080 and right padding 200, a tap at x 950 is past
                // 880 and turns one page on. ViewPager keeps the index within its pages, so a tap
                // beyond the first or last page stays put.
                if (event.getX() < viewPager.getPaddingLeft()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                } else if (event.getX() > windowWidth - viewPager.getPaddingRight()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        }
        // Returning false leaves every touch to the pager as well, including the taps handled
        // here.
        return false;
    }
}
