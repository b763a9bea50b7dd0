/*
 * Drives the tune screen and checks its three exits: a touch on the RPM button, a click on the
 * pop-bang button, and Back. The test sets the static AppSettings preferences and
 * LicenseChecker.flags before it builds the activity, because the screen reads them during setup.
 * tearDown puts the flags back to 0. Touch events are sent by hand, and the main looper's clock is
 * advanced by fixed steps, so the scale and the started activity can be checked at known points.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.obd.LicenseChecker;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class TuneActivityTest {

    @After
    public void tearDown() {
        // The flags are static and outlive the test, so they are reset for the next class that
        // runs in the same process.
        LicenseChecker.flags = 0;
    }

    @Test
    public void buttonsOpenRpmAndPopBangAndBackCloses() {
        Context context = RuntimeEnvironment.getApplication();
        // AppSettings works through these static fields, so they must point at the app's
        // preferences before the activity is built.
        AppSettings.prefs = context.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        LicenseChecker.flags = 1;
        TuneActivity activity = Robolectric.buildActivity(TuneActivity.class, new Intent(context, TuneActivity.class)).setup().get();

        // A press scales the button down, the release scales it back and clicks.
        View rpm = activity.findViewById(R.id.button_rpm);
        long now = SystemClock.uptimeMillis();
        rpm.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the looper by 60 ms runs what the press posted. The release has not happened
        // yet, so no activity may have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(0.97f, rpm.getScaleX(), 0.001f);
        assertNull(shadowOf(activity).getNextStartedActivity());
        rpm.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        // A 150 ms idle gives the scale time to return, and the click that opens RPMActivity only
        // appears after this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1f, rpm.getScaleX(), 0.001f);
        // getNextStartedActivity removes the intent from the queue, so the next check sees only
        // the pop-bang start.
        assertEquals(RPMActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_popbang).performClick();
        assertEquals(PopBangActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
