/*
 * Checks the garage screen with Robolectric: the car list it builds, the pages of its ViewPager,
 * the taps that turn or open a page, the "new" badge and the banner for edition 1. Every test goes
 * through start(), which sets the edition in LicenseChecker.flags before the activity is built,
 * because the screen reads it while it starts. The screen keeps its car list and preferences in
 * statics, so setUp points AppSettings at this test's preference file and tearDown clears the
 * shared state. Touches are sent straight to the pager, and the main looper is then run so that
 * posted scrolls and clicks happen before the asserts.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.obd.LicenseChecker;
import settings.AppSettings;
import ui.CarModel;

/**
 * The screen is pinned to 360 by 780 dp at xxhdpi so the pager's width and padding, and with them
 * the x positions used by tap(), are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class GarageActivityTest {
    private Context context;

    @Before
    public void setUp() {
        // The screen reads and writes preferences through the static AppSettings.prefs and editor,
        // so they must point at this application's file before any activity is built.
        context = RuntimeEnvironment.getApplication();
        AppSettings.prefs = context.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
    }

    @After
    public void tearDown() {
        // Without this reset the next test's screen would find the list and the edition left by
        // this one instead of building its own.
        CarModel.cars = null;
        AppSettings.releaseEpoch = 0;
        LicenseChecker.flags = 0;
    }

    private GarageActivity start(int edition) {
        // The edition goes into a byte field, so only values from 0 to 127 keep their meaning
        // here.
        LicenseChecker.flags = (byte) edition;
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs the work it posted, so the pages exist when this returns.
        GarageActivity activity = Robolectric.buildActivity(GarageActivity.class, new Intent(context, GarageActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void tap(ViewPager pager, float x) {
        // Both events share this down time and the release comes 50 ms later; y is the pager's
        // vertical centre so the touch lands inside the row of pages.
        long now = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets a page turn finish and a posted click run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsAvailableCarsInOrderAndOpensTappedCar() {
        GarageActivity activity = start(0);
        List<Integer> ids = new ArrayList<>();
        // The list holds plain Objects, so each entry is cast to CarModel to read its id.
        for (Object car : CarModel.cars) ids.add(((CarModel) car).id);
        // 1511 and 9902 are unavailable; the placeholder stays last.
        assertEquals(List.of(1001, 1004, 1507, 3501, 4105, 6011, 6403, 7312, 7600, 7904, 8901, 32767), ids);

        ViewPager pager = activity.findViewById(R.id.viewpager_cars);
        // The adapter's count matches the 12 ids above, one page for each car including the
        // placeholder.
        assertEquals(12, pager.getAdapter().getCount());
        // Nothing has scrolled yet, so child 0 is the first car's page, and its texts and images
        // must come from that car.
        View page = pager.getChildAt(0);
        assertEquals("Inline-5 Turbo", ((TextView) page.findViewById(R.id.textview_car_engine)).getText().toString());
        assertEquals("2.5-Litre", ((TextView) page.findViewById(R.id.textview_car_displacement)).getText().toString());
        assertEquals("400 hp (294 kW)", ((TextView) page.findViewById(R.id.textview_car_power)).getText().toString());
        assertEquals("500 Nm", ((TextView) page.findViewById(R.id.textview_car_torque)).getText().toString());
        assertEquals(R.drawable.flag_germany, shadowOf(((ImageView) page.findViewById(R.id.imageview_car_flag)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.audi_rs3_sportback_8y, shadowOf(((ImageView) page.findViewById(R.id.imageview_car)).getDrawable()).getCreatedFromResId());

        // A tap on the middle page opens that car.
        tap(pager, pager.getWidth() / 2f);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.velnetix.potenzadrive.VehicleActivity", started.getComponent().getClassName());
        // The car's id is passed in the "VehicleID" extra; 0 is the default used if the extra were
        // missing.
        assertEquals(1001, started.getIntExtra("VehicleID", 0));

        // A tap on the right-hand page turns to it; the next middle tap opens the second car.
        tap(pager, pager.getWidth() - pager.getPaddingRight() / 2f);
        assertEquals(1, pager.getCurrentItem());
        // Turning a page must start no activity; only a tap on the middle page opens a car.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
        tap(pager, pager.getWidth() / 2f);
        assertEquals(1004, shadowOf(activity).getNextStartedActivity().getIntExtra("VehicleID", 0));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newBadgeShowsOnNewReleaseAndForTenDays() {
        // A fresh install is a new release: the badge shows and the current time is stored.
        long now = System.currentTimeMillis() / 1000;
        GarageActivity activity = start(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_car_new).getVisibility());
        // 46 is the version code the screen stores as the release it has shown the badge for.
        assertEquals(46, AppSettings.prefs.getInt("key_my_garage_new_release_version_code", 0));
        // The stored epoch must lie within 5 seconds of the time taken before start, allowing for
        // the time the start itself takes.
        assertTrue(Math.abs(AppSettings.prefs.getLong("key_my_garage_new_release_epoch", 0) - now) < 5);

        // Seen 9 days ago: still shown. Seen 11 days ago: gone.
        AppSettings.editor.putLong("key_my_garage_new_release_epoch", now - 9 * 86400L).commit();
        // Each start() builds a new activity, which reads the epoch just written.
        assertEquals(View.VISIBLE, start(0).findViewById(R.id.textview_car_new).getVisibility());
        AppSettings.editor.putLong("key_my_garage_new_release_epoch", now - 11 * 86400L).commit();
        assertEquals(View.GONE, start(0).findViewById(R.id.textview_car_new).getVisibility());
    }

    @Test
    public void liteLoadsBanner() {
        GarageActivity activity = start(1);
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        // The banner is added after the screen is up, so 100 ms of looper time is run before the
        // container is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }
}
