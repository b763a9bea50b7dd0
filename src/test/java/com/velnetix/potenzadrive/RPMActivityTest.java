/*
 * Checks the RPM tuning screen's idle and redline number pickers: their ranges, the stored or
 * default values they open on, and that turning one writes the chosen rpm to preferences. The
 * pickers list rpm from highest to lowest in 50 rpm steps, so an index maps to a value by
 * subtracting index times 50 from the top value.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.obd.LicenseChecker;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class RPMActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.prefs = context.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
    }

    @After
    public void tearDown() {
        // LicenseChecker.flags is static, so resetting it keeps one test's edition from leaking
        // into the next.
        LicenseChecker.flags = 0;
    }

    private RPMActivity start(int edition) {
        // The flag is set before the activity is built, so the screen starts under that edition.
        LicenseChecker.flags = (byte) edition;
        return Robolectric.buildActivity(RPMActivity.class, new Intent(context, RPMActivity.class)).setup().get();
    }

    /** Turns a picker as a user's swipe does: the value changes and the listener hears of it. */
    private static void turn(NumberPicker picker, int index) {
        // setValueInternal is a hidden NumberPicker method; passing true makes it call the
        // value-change listener, which the public setValue does not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void pickersStartAtDefaultsAndSaveEachChange() {
        RPMActivity activity = start(0);
        // The default idle of 800 sits at index 10, since 1300 - 10 × 50 = 800; the default
        // redline 6000 sits at index 80, since 10000 - 80 × 50 = 6000.
        assertEquals("800", activity.idlePicker.getDisplayedValues()[activity.idlePicker.getValue()]);
        assertEquals("6000", activity.redlinePicker.getDisplayedValues()[activity.redlinePicker.getValue()]);

        // Index 6 is 1300 - 300 = 1000 rpm and index 50 is 10000 - 2500 = 7500 rpm.
        turn(activity.idlePicker, 6);
        turn(activity.redlinePicker, 50);
        assertEquals(1000, AppSettings.prefs.getInt("key_tune_rpm_idle", 0));
        assertEquals(7500, AppSettings.prefs.getInt("key_tune_rpm_redline", 0));
    }

    @Test
    public void pickerRangesAndStoredValues() {
        AppSettings.editor.putInt("key_tune_rpm_idle", 1300).putInt("key_tune_rpm_redline", 3000).commit();
        RPMActivity activity = start(1);
        NumberPicker idle = activity.idlePicker;
        NumberPicker redline = activity.redlinePicker;
        // Idle 1300 down to 600, redline 10000 down to 3000, in 50 rpm steps.
        assertEquals(0, idle.getMinValue());
        assertEquals(14, idle.getMaxValue());
        assertEquals("600", idle.getDisplayedValues()[14]);
        assertEquals(140, redline.getMaxValue());
        assertEquals("10000", redline.getDisplayedValues()[0]);
        // The stored 1300 and 3000 are the top of idle and the bottom of redline, so the pickers
        // open at opposite ends of their lists.
        assertEquals(0, idle.getValue());
        assertEquals(140, redline.getValue());
    }
}
