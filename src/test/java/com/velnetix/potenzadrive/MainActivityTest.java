/*
 * Drives the splash and main screens with Robolectric: the delay before the main screen opens, the
 * menu buttons for each edition, the back-to-exit rule, the start-up dialogs (what's new, rating,
 * licence) and the closing of an expired edition. MainActivity holds its open dialog and its type
 * in statics that the tests read directly and tearDown clears, together with LicenseChecker's
 * state and the ads AdUtils keeps. Each test sets the edition through startMain() before the
 * activity is built, then clicks views and runs the main looper by hand. Preferences written
 * before a start decide which dialogs appear, so several tests first store the keys that keep the
 * others away.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.obd.AdUtils;
import app.obd.LicenseChecker;
import settings.AppSettings;
import util.ActivityUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppSettings.prefs = app.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        // A fixed ANDROID_ID gives the screen the same device id on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c2a9e0b7d3c44");
        // FileProvider keeps a static cache of path settings per authority; it is emptied through
        // reflection so getUriForFile in this test resolves against this application's files
        // directory and not one left by an earlier test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        MainActivity.activeDialog = null;
        MainActivity.alertDialogType = 0;
        MainActivity.exitThread = null;
        MainActivity.clearRetryHandler();
        // 63 is the licence state value this test class resets to; it is not decoded here.
        LicenseChecker.licenseState = 63;
        LicenseChecker.currentMode = 0;
        LicenseChecker.activityRef = null;
        LicenseChecker.flags = 0;
        AdUtils.interstitialAd = null;
        AdUtils.rewardedAd = null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo gives a Wi-Fi network that is connected and available when online is
        // true, and disconnected and unavailable otherwise.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    private MainActivity startMain(int edition) {
        LicenseChecker.flags = (byte) edition;
        // The edition is stored before build(), because the screen reads it while it is created.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // idle(0) runs only what is already due, so a click handler that posts its start is
        // followed through before the started intent is read.
        idle(0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheMainScreenAfterItsDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("transition_potenza_drive_logo", splash.findViewById(R.id.image_potenza_drive_logo).getTransitionName());
        // The splash screen itself sets flags to 2, so the main screen it opens starts as that
        // edition.
        assertEquals(2, LicenseChecker.flags);
        // At 3000 ms nothing has started; by 3600 ms the main screen has, so the splash delay
        // falls between the two.
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(600);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A splash screen left through back, and one left through the home key (userLeaving), must
        // start nothing even after 4000 ms.
        SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
        left.onBackPressed();
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().userLeaving().get();
        idle(4000);
        assertNull(shadowOf(left).getNextStartedActivity());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void obdEditionOpensTheTestAndSettingsOnlyWithANetworkOrWiFi() {
        MainActivity main = startMain(2);
        idle(100);
        // Edition 2 puts its banner in the container and loads both the interstitial and the
        // rewarded ad when it starts.
        assertTrue(((FrameLayout) main.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
        assertTrue(AdUtils.interstitialAd != null && AdUtils.rewardedAd != null);
        // Once the banner has loaded and the window is laid out, both buttons are on screen at full height.
        idle(400);
        float density = main.getResources().getDisplayMetrics().density;
        // The banner's height is 50 dp turned into pixels with the screen density.
        assertEquals(Math.round(50 * density), ((FrameLayout) main.findViewById(R.id.ad_view_container)).getChildAt(0).getHeight());
        for (int id : new int[]{R.id.button_obdii_test, R.id.button_settings}) {
            Rect shown = new Rect();
            assertTrue(main.findViewById(id).getGlobalVisibleRect(shown));
            // getGlobalVisibleRect returns false for a view that is off screen, and the visible
            // height must be the full 72 dp, so neither button is hidden under the banner.
            assertEquals(Math.round(72 * density), shown.height());
        }
        assertEquals(OBDIITestActivity.class.getName(), click(main, R.id.button_obdii_test).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(main, R.id.button_settings).getComponent().getClassName());

        setOnline(false);
        // Offline, the settings button opens nothing and shows the dialog of type 16; its return
        // button closes it and clears activeDialog.
        assertNull(click(main, R.id.button_settings));
        assertEquals(16, MainActivity.alertDialogType);
        MainActivity.activeDialog.findViewById(R.id.button_return).performClick();
        assertNull(MainActivity.activeDialog);
        // Interface 1 is the one the adapter screen labels Wi-Fi; with it stored, the test screen
        // opens even with no network.
        AppSettings.editor.putInt("key_settings_communication_interface", 1).commit();
        assertEquals(OBDIITestActivity.class.getName(), click(main, R.id.button_obdii_test).getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        // The stored timestamp names the session log that exiting must write and then forget.
        AppSettings.editor.putString("key_settings_filename_timestamp", "2026-12-15_10-00-00").commit();
        MainActivity main = startMain(2);
        main.onBackPressed();
        assertEquals(main.getString(R.string.mainactivity_exit), ShadowToast.getTextOfLatestToast());
        // 2100 ms after the first press the window has closed, so this press counts as a first
        // press again and does not close the screen.
        idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        idle(500);
        // This press comes 500 ms after the one before, inside the two seconds, so the screen
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(AppSettings.prefs.getString("key_settings_filename_timestamp", null));
        // The log is written under files/logs with the timestamp as its name and must not be
        // empty.
        assertTrue(new File(app.getFilesDir(), "logs/2026-12-15_10-00-00.txt").length() > 0);
    }

    @Test
    public void backKeyOnAPopupCountsHalfAPress() {
        MainActivity main = startMain(2);
        main.handleBackPress(true);
        main.handleBackPress(false);
        main.handleBackPress(false);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main = startMain(2);
        // Presses made with true count half: two of them make one full press and show the exit
        // toast, a third makes one and a half, and the fourth completes the second press and
        // finishes the screen.
        main.handleBackPress(true);
        main.handleBackPress(true);
        assertEquals(main.getString(R.string.mainactivity_exit), ShadowToast.getTextOfLatestToast());
        main.handleBackPress(true);
        assertFalse(main.isFinishing());
        main.handleBackPress(true);
        assertTrue(main.isFinishing());
    }

    @Test
    public void carMenusOpenTheirScreens() {
        // Marking the what's-new version 48 as seen and the rating as read keeps both start-up
        // dialogs from showing, so dialog types seen later come from the clicks alone.
        AppSettings.editor.putInt("key_main_whats_new_version_code", 48).putBoolean("key_main_rating_read", true).commit();
        // With this licence state, edition 1's menus open their screens; without it the next test
        // shows they open nothing.
        LicenseChecker.licenseState = 127;
        MainActivity main = startMain(1);
        assertEquals(0, MainActivity.alertDialogType);
        // With no favourite car stored, My car opens no screen and shows the dialog of type 8
        // instead.
        assertNull(click(main, R.id.button_my_car));
        assertEquals(8, MainActivity.alertDialogType);
        MainActivity.activeDialog.findViewById(R.id.button_return).performClick();
        assertNull(MainActivity.activeDialog);

        AppSettings.editor.putInt("key_my_car_favorite", 1004).commit();
        // Once key_my_car_favorite holds 1004, My car opens that vehicle and passes 1004 in
        // "VehicleID".
        Intent myCar = click(main, R.id.button_my_car);
        assertEquals(VehicleActivity.class.getName(), myCar.getComponent().getClassName());
        assertEquals(1004, myCar.getIntExtra("VehicleID", 0));
        assertEquals(GarageActivity.class.getName(), click(main, R.id.button_my_garage).getComponent().getClassName());
        assertEquals(TuneActivity.class.getName(), click(main, R.id.button_tune).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(main, R.id.button_settings).getComponent().getClassName());
    }

    @Test
    public void liteCarMenusOpenNothingBeforeALicenceCheckHasPassed() {
        AppSettings.editor.putInt("key_main_whats_new_version_code", 48).putBoolean("key_main_rating_read", true).commit();
        MainActivity main = startMain(1);
        for (int id : new int[]{R.id.button_my_car, R.id.button_my_garage, R.id.button_tune, R.id.button_settings}) {
            // Each click is followed by an idle, so a start posted by the click would still be
            // caught here.
            assertNull(click(main, id));
        }
        assertEquals(0, MainActivity.alertDialogType);
    }

    @Test
    public void whatsNewShowsUntilContinuedAndSurvivesARotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        LicenseChecker.flags = 1;
        controller.setup();
        // Edition 1 with no stored what's-new version shows the dialog of type 2 on its first
        // start.
        assertEquals(2, MainActivity.alertDialogType);
        // recreate() destroys the screen and builds a new one, as a rotation does; the dialog must
        // be shown again by the new screen.
        controller.recreate();
        // The screen that went took its connectivity receiver with it.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        assertTrue(MainActivity.activeDialog.isShowing());
        assertEquals("1.4.4", ((TextView) MainActivity.activeDialog.findViewById(R.id.textview_version)).getText().toString());
        MainActivity.activeDialog.findViewById(R.id.button_continue).performClick();
        // Continue stores 48, the version whose notes were shown, so the dialog stays away on
        // later starts.
        assertEquals(48, AppSettings.prefs.getInt("key_main_whats_new_version_code", 0));
        assertNull(MainActivity.activeDialog);
    }

    @Test
    public void ratePromptAfterThreeDaysOrThreeOpens() {
        long now = System.currentTimeMillis() / 1000;
        // The rating epoch is 100000 seconds old, a little over a day, and the open counter is 1.
        AppSettings.editor.putInt("key_main_whats_new_version_code", 48).putLong("key_main_rating_epoch", now - 100000)
                .putInt("key_main_rating_app_open_counter", 1).commit();
        startMain(1);
        // The first start shows no prompt; the second does and resets the counter to 0, so the
        // counter is what brings it here.
        assertEquals(0, MainActivity.alertDialogType);
        startMain(1);
        assertEquals(4, MainActivity.alertDialogType);
        assertEquals(0, AppSettings.prefs.getInt("key_main_rating_app_open_counter", -1));

        MainActivity.alertDialogType = 0;
        // 3 × 24 × 60 × 60 = 259200 seconds: an epoch this old brings the prompt even though the
        // counter was just reset.
        AppSettings.editor.putLong("key_main_rating_epoch", now - 3 * 24 * 60 * 60).commit();
        MainActivity main = startMain(1);
        assertEquals(4, MainActivity.alertDialogType);
        CheckBox read = MainActivity.activeDialog.findViewById(R.id.checkbox_read);
        read.performClick();
        // Rate opens the store page of the premium package and, with the box ticked, stores the
        // rating as read.
        MainActivity.activeDialog.findViewById(R.id.button_rate).performClick();
        assertEquals(Uri.parse("market://details?id=" + main.getString(R.string.app_package_name_premium)),
                shadowOf(main).getNextStartedActivity().getData());
        assertTrue(AppSettings.prefs.getBoolean("key_main_rating_read", false));

        MainActivity.alertDialogType = 0;
        // The read flag stored above is still set when counter 5 and epoch 0 are written; this
        // start shows no prompt.
        AppSettings.editor.putInt("key_main_rating_app_open_counter", 5).putLong("key_main_rating_epoch", 0).commit();
        startMain(1);
        assertEquals(0, MainActivity.alertDialogType);
    }

    @Test
    public void licencePopupRetriesAfterARefusedCheck() throws Exception {
        // Edition 0 starts with licence state 0 and shows the licence dialog of type 1, which
        // cannot be cancelled.
        MainActivity main = startMain(0);
        assertEquals(0, LicenseChecker.licenseState);
        assertEquals(1, MainActivity.alertDialogType);
        assertFalse(shadowOf(MainActivity.activeDialog).isCancelable());
        Button button = main.licensePopupView.findViewById(R.id.button_dynamic);
        ImageView status = main.licensePopupView.findViewById(R.id.licence_status);

        button.performClick();
        // While a check runs, the button reads "verifying" and ignores clicks, and after 100 ms
        // the status icon has turned.
        assertEquals(main.getString(R.string.mainactivity_license_button_dynamic_verifying), button.getText().toString());
        assertFalse(button.isClickable());
        idle(100);
        assertNotEquals(0f, status.getRotation(), 0f);
        // The check runs on exitThread; joining it for up to 30 s and then idling runs the result
        // on the main looper.
        MainActivity.exitThread.join(30000);
        idle(0);
        assertEquals(main.getString(R.string.mainactivity_license_button_dynamic_retry), button.getText().toString());
        assertEquals(R.drawable.license_invalid, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.mainactivity_license_invalid), ShadowToast.getTextOfLatestToast());
        // A refused check shows "retry", the invalid icon and its toast, and adds one to
        // key_license_attempts.
        assertEquals(1, AppSettings.prefs.getInt("key_license_attempts", 0));

        // While unlicensed, My car only shows the not-licensed toast and starts nothing.
        main.findViewById(R.id.button_my_car).performClick();
        assertEquals(main.getString(R.string.mainactivity_app_not_liccensed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.licensePopupView.findViewById(R.id.button_contact).performClick();
        // Contact starts a chooser for a result; the send intent inside it carries the report as
        // its stream.
        Intent send = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        File report = new File(app.getFilesDir(), "logs/debug.txt");
        // The report's URI comes from the app's FileProvider authority for files/logs/debug.txt,
        // and the file holds exactly what ActivityUtils.buildReport gives.
        assertEquals(FileProvider.getUriForFile(app, "com.velnetix.potenzadrive.obd.fileprovider", report), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(ActivityUtils.buildReport(main), new String(Files.readAllBytes(report.toPath())));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast makes the popup switch its network
        // icon to the disabled one.
        shadowOf(manager).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        ImageView network = main.licensePopupView.findViewById(R.id.network_available);
        assertEquals(R.drawable.network_disable, shadowOf(network.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void expiredEditionSaysSoAndCloses() {
        MainActivity main = startMain(3);
        assertEquals(main.getString(R.string.mainactivity_version_not_supported), ShadowToast.getTextOfLatestToast());
        // Edition 3 shows its toast at once and finishes between 3400 and 3600 ms later.
        idle(3400);
        assertFalse(main.isFinishing());
        idle(200);
        assertTrue(main.isFinishing());
    }
}
