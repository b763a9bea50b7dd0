/*
 * Uses the same tap-or-drag test as the garage pager, but keeps the positions on PopBangActivity
 * and measures the right edge from a width passed in, not from the pager's own width.
 */
package ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.PopBangActivity;

/**
 * Touch listener of a pop-bang pager (kind 0 driving mode, 1 exhaust position): a tap on a side
 * page, left of the padding or right of windowWidth less it, turns to that page. Drags are left
 * to the pager.
 */
public final class PageScrollListener implements View.OnTouchListener {
    public final PopBangActivity activity;
    public final int windowWidth;

    public PageScrollListener(PopBangActivity activity, int windowWidth, int kind) {
        this.activity = activity;
        this.windowWidth = windowWidth;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Stored on the activity so the up event can compare against it.
            activity.startX = event.getX();
            activity.startY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            activity.lastX = event.getX();
            activity.lastY = event.getY();
            int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
            // A tap needs both axes within the system slop: with a slop of 16, a move of 10 px
            // counts as a tap and one of 20 px does not.
            if (Math.abs(activity.lastX - activity.startX) <= slop && Math.abs(activity.lastY - activity.startY) <= slop) {
                // The view is cast to ViewPager, so this listener must only be set on a pager.
                ViewPager viewPager = (ViewPager) view;
                // A tap between the two side zones changes nothing.
                if (activity.lastX < viewPager.getPaddingLeft()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                } else if (activity.lastX > windowWidth - viewPager.getPaddingRight()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        }
        // Returning false leaves swiping to the pager.
        return false;
    }
}
