package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.obd.LicenseChecker;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class TuneActivityTest {

    @After
    public void tearDown() {
        LicenseChecker.flags = 0;
    }

    @Test
    public void buttonsOpenRpmAndPopBangAndBackCloses() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.prefs = context.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        LicenseChecker.flags = 1;
        TuneActivity activity = Robolectric.buildActivity(TuneActivity.class, new Intent(context, TuneActivity.class)).setup().get();

        activity.findViewById(R.id.button_rpm).performClick();
        assertEquals(RPMActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_popbang).performClick();
        assertEquals(PopBangActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
