/*
 * Drives the pop-and-bang tuning screen under Robolectric at a fixed screen size. It checks that
 * the two pagers open on the stored driving mode and exhaust position and write a new choice back.
 * It also checks that the info popups open, close, return after recreation and close with the
 * screen. PopBangActivity keeps the open popup and its state in static fields, so each test resets
 * them afterwards, and shared preferences are wired in before any screen starts.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.obd.LicenseChecker;
import ui.AppDialog;
import settings.AppSettings;

/**
 * The fixed width, height and density give the pagers the same layout on every run, so the page
 * left edges used for ordering do not depend on the runner's default screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class PopBangActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // AppSettings holds the preferences in static fields that the activity reads, so they must
        // point at the application's store before any screen is built.
        AppSettings.prefs = context.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        // Reset to 0 so a flag value set elsewhere in the same process does not carry into these
        // screens.
        LicenseChecker.flags = 0;
    }

    @After
    public void tearDown() {
        // The popup and its state are static and outlive the activity, so a dialog left open by
        // one test would still be seen by the next.
        if (PopBangActivity.alertDialog != null) PopBangActivity.alertDialog.dismiss();
        PopBangActivity.alertDialog = null;
        PopBangActivity.dialogState = 0;
    }

    private ActivityController<PopBangActivity> start() {
        // setup() runs create, start, resume and the first layout; idling the main looper then
        // runs work the screen posted, so pagers and popups are settled when a test looks.
        ActivityController<PopBangActivity> controller = Robolectric.buildActivity(PopBangActivity.class, new Intent(context, PopBangActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The page names, left to right. */
    private static List<String> names(ViewPager pager) {
        // ViewPager adds page views as the adapter creates them, so child order need not match
        // page order; sorting by left edge gives the order the user sees, and every page must
        // already be a child for the list to be complete.
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        pages.sort(Comparator.comparingInt(View::getLeft));
        List<String> names = new ArrayList<>();
        for (View page : pages) names.add(((TextView) page.findViewById(R.id.textview_popbang)).getText().toString());
        return names;
    }

    @Test
    public void pagersStartFromAndSaveTheStoredChoices() {
        PopBangActivity activity = start().get();
        ViewPager mode = activity.findViewById(R.id.viewpager_popbang_driving_mode);
        ViewPager exhaust = activity.findViewById(R.id.viewpager_popbang_exhaust_position);
        // Defaults: RACE and CENTER.
        assertEquals(List.of("ECO", "COMFORT", "SPORT", "RACE"), names(mode));
        assertEquals(List.of("LEFT", "CENTER", "RIGHT"), names(exhaust));
        // Index 3 is RACE in the four-page list and index 1 is CENTER in the three-page list.
        assertEquals(3, mode.getCurrentItem());
        assertEquals(1, exhaust.getCurrentItem());

        // Without smooth scrolling the selection changes at once, so the page listener has written
        // the new index before the asserts below run.
        mode.setCurrentItem(0, false);
        exhaust.setCurrentItem(2, false);
        // The fallback of -1 shows the key was really written rather than defaulted.
        assertEquals(0, AppSettings.prefs.getInt("key_tune_popbang_driving_mode", -1));
        assertEquals(2, AppSettings.prefs.getInt("key_tune_popbang_exhaust_position", -1));
        // A second, fresh activity reads the saved index back and opens on ECO.
        assertEquals(0, start().get().<ViewPager>findViewById(R.id.viewpager_popbang_driving_mode).getCurrentItem());
    }

    @Test
    public void infoPopupsOpenCloseAndSurviveRotation() {
        ActivityController<PopBangActivity> controller = start();
        PopBangActivity activity = controller.get();

        activity.findViewById(R.id.button_driving_mode_info).performClick();
        assertTrue(PopBangActivity.alertDialog.isShowing());
        assertEquals("DRIVING MODE", ((TextView) PopBangActivity.alertDialog.findViewById(R.id.textview_popbang_title)).getText().toString());
        assertEquals(activity.getText(R.string.popbangactivity_driving_mode).toString(),
                ((TextView) PopBangActivity.alertDialog.findViewById(R.id.textview_popbang_info)).getText().toString());

        // A rotation reopens the popup on the new screen.
        controller.recreate();
        // Idling lets any posted work for the rebuilt popup run before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(PopBangActivity.alertDialog.isShowing());
        assertEquals("DRIVING MODE", ((TextView) PopBangActivity.alertDialog.findViewById(R.id.textview_popbang_title)).getText().toString());

        // Return closes it.
        PopBangActivity.alertDialog.findViewById(R.id.button_return).performClick();
        assertFalse(PopBangActivity.alertDialog.isShowing());
        // A closed popup leaves dialogState at 0, so the next recreation has nothing to reopen.
        assertEquals(0, PopBangActivity.dialogState);

        // The exhaust position popup closes on cancel too; a rotation then shows none.
        controller.get().findViewById(R.id.button_exhaust_position_info).performClick();
        assertEquals("EXHAUST POSITION", ((TextView) PopBangActivity.alertDialog.findViewById(R.id.textview_popbang_title)).getText().toString());
        PopBangActivity.alertDialog.cancel();
        // Dialog.cancel delivers its cancel callback through a handler message, so the looper must
        // run before the state is reset.
        ShadowLooper.idleMainLooper();
        assertFalse(PopBangActivity.alertDialog.isShowing());
        assertEquals(0, PopBangActivity.dialogState);
        controller.recreate();
        // With the state at 0, recreation builds no popup and the static field stays null.
        assertNull(PopBangActivity.alertDialog);

        // A popup open when the screen goes is closed with it.
        controller.get().findViewById(R.id.button_driving_mode_info).performClick();
        AppDialog popup = PopBangActivity.alertDialog;
        // Destroying the screen must dismiss its popup and clear the static field, or the dialog
        // would outlive the activity that owns its window.
        controller.pause().stop().destroy();
        assertFalse(popup.isShowing());
        assertNull(PopBangActivity.alertDialog);
    }
}
