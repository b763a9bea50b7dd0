/*
 * Writes each selected page back to the activity and rebuilds the page counter text from the
 * zero-based position and the number of tips.
 */
package w2;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.VehicleActivity;
import com.velnetix.potenzadrive.obd.R;

/**
 * Page listener of the tips popup: keeps the page (VehicleActivity.tipsPage, restored after a
 * rotation) and shows its number, "2 / 4".
 */
public final class TipsPageListener implements ViewPager.OnPageChangeListener {
    public final VehicleActivity activity;
    public final View popupTips;

    public TipsPageListener(VehicleActivity activity, View popupTips) {
        this.activity = activity;
        this.popupTips = popupTips;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The int sum runs before the string join: position 1 gives 1 + 1 = 2, then "2 / " and
        // TIPS.length, not "11 / ".
        activity.tipsPage = position;
        ((TextView) popupTips.findViewById(R.id.page_number_tips)).setText(position + 1 + " / " + OptionPagerAdapter.TIPS.length);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
