/*
 * Tells a tap from a drag by comparing the down and up positions, kept on GarageActivity, with the
 * system touch slop. A tap is then placed by its x position against the pager's padding: in the
 * left padding it steps back, in the right padding it steps forward, and anywhere between it opens
 * the current car by its id from CarModel.cars.
 */
package paging;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.GarageActivity;
import com.velnetix.potenzadrive.VehicleActivity;

import ui.CarModel;

/**
 * Touch listener of the garage's car pager. A tap on the middle page opens that car in
 * VehicleActivity; a tap on a side page turns to it. Drags are left to the pager.
 */
public final class PageChangeListener implements View.OnTouchListener {
    public final GarageActivity activity;
    public final ViewPager viewPager;

    public PageChangeListener(GarageActivity activity, ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is stored on the activity so the ACTION_UP branch can measure
                // the movement.
                activity.dragStartX = event.getX();
                activity.dragStartY = event.getY();
                break;
            case MotionEvent.ACTION_UP: {
                int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                // pageEnabled is false while the pager moves, so taps then are ignored; a move
                // beyond the slop on either axis counts as a drag. With a slop of 16 px, down at x
                // 100 and up at x 110 is still a tap.
                if (!activity.pageEnabled || Math.abs(event.getX() - activity.dragStartX) > slop
                        || Math.abs(event.getY() - activity.dragStartY) > slop) {
                    break;
                }
                int page = viewPager.getCurrentItem();
                if (event.getX() < viewPager.getPaddingLeft()) {
                    // ViewPager clamps the index, so a left tap on the first page stays on it and
                    // a right tap on the last page stays on it.
                    viewPager.setCurrentItem(page - 1, true);
                } else if (event.getX() > viewPager.getWidth() - viewPager.getPaddingRight()) {
                    viewPager.setCurrentItem(page + 1, true);
                } else {
                    Intent intent = new Intent(activity, VehicleActivity.class);
                    // The current item indexes CarModel.cars directly, so the pager's adapter must
                    // list the cars in that same order.
                    intent.putExtra("VehicleID", ((CarModel) CarModel.cars.get(page)).id);
                    activity.startActivity(intent);
                }
                break;
            }
            default:
                break;
        }
        // Returning false passes every event on to the pager, so its own swiping keeps working.
        return false;
    }
}
