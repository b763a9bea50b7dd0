/*
 * One listener class serves three pagers, and index chooses the behaviour. The pop-bang pagers
 * store the selected position, where 0 is the first page, while the garage pager instead switches
 * its tap handler on and off.
 */
package ui;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.GarageActivity;

import settings.AppSettings;

/**
 * Page listener of a pager. Index 0 saves the pop-bang driving mode, 1 the exhaust position;
 * index 2 (the garage) lets taps through only while the car pager stands still.
 */
public final class IndexListener implements ViewPager.OnPageChangeListener {
    public final Activity activity;
    public final int index;

    public IndexListener(Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        switch (index) {
            case 0:
                // Saved with apply on every selection, so the page last chosen is kept in
                // preferences.
                AppSettings.editor.putInt("key_tune_popbang_driving_mode", position);
                AppSettings.editor.apply();
                break;
            case 1:
                AppSettings.editor.putInt("key_tune_popbang_exhaust_position", position);
                AppSettings.editor.apply();
                break;
            // Index 2, and any other value, saves nothing here.
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Taps count only while idle; during dragging or settling PageChangeListener ignores them,
        // so the end of a swipe is not read as a tap.
        if (index == 2) {
            ((GarageActivity) activity).pageEnabled = state == ViewPager.SCROLL_STATE_IDLE;
        }
    }
}
