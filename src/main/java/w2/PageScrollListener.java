/*
 * Only onPageSelected acts. The new position goes to the activity field, then the preference, then
 * FMODService, and the editor is applied once for either kind. The position is the page index, so
 * its meaning follows the order of items in the pager's adapter.
 */
package w2;

import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.FMODService;
import com.velnetix.potenzadrive.VehicleActivity;

import settings.AppSettings;

/**
 * Page listener of the pop-bang popup's pagers: kind 0 the driving mode, 1 the exhaust position.
 * The selected page is stored (key_tune_popbang_driving_mode / _exhaust_position) and handed to
 * the sound engine.
 */
public final class PageScrollListener implements ViewPager.OnPageChangeListener {
    public final VehicleActivity activity;
    public final int kind;

    public PageScrollListener(VehicleActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * Scroll progress and scroll state are ignored; only a settled selection is saved.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (kind == 0) {
            activity.drivingMode = position;
            AppSettings.editor.putInt("key_tune_popbang_driving_mode", position);
            FMODService.setDrivingMode(position);
        } else {
            activity.exhaustPosition = position;
            AppSettings.editor.putInt("key_tune_popbang_exhaust_position", position);
            FMODService.setExhaustPosition(position);
        }
        AppSettings.editor.apply();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
