/*
 * Exercises the settings screen under Robolectric. The tests cover the adapter button and its
 * absence under one edition, and the website opening in a Custom Tabs provider bound at startup,
 * or a toast when no browser resolves. They also cover a debug report shared through FileProvider
 * and exported on return, and a banner ad that reloads on a connectivity change. Several
 * collaborators keep static state: AppSettings, LicenseChecker, DebugFileWriter and FileProvider's
 * root cache. Setup fills or clears it before each test, and teardown clears it after. Every test
 * starts the screen through start(), which also runs what the screen posts in its first 100 ms.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.obd.LicenseChecker;
import app.obd.ObdConstants;
import logging.DebugFileWriter;
import settings.AppSettings;
import util.ActivityUtils;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() {
        AppSettings.prefs = app.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        // Flags of 2 are the default here; tests that need another edition change the flag before
        // calling start().
        LicenseChecker.flags = 2;
    }

    /** FileProvider keeps the roots of the first test's files folder; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map from authority to path roots, and
        // Robolectric gives each test a new files directory, so roots cached by an earlier test
        // would point content URIs at a stale folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Nulling DebugFileWriter's directory and file makes the next screen resolve them against
        // its own test's folders instead of reusing an earlier test's.
        LicenseChecker.flags = 0;
        AppSettings.prefs = null;
        AppSettings.editor = null;
        DebugFileWriter.directory = null;
        DebugFileWriter.file = null;
    }

    private SettingsActivity start() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Idling for 100 ms lets delayed startup work finish, so the Custom Tabs binding, warm-up
        // and preload checked below have happened by the time start() returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    @Test
    public void obdAdapterButtonOpensAdapterScreen() {
        SettingsActivity activity = start();
        activity.findViewById(R.id.button_obd_adapter).performClick();
        // Robolectric records the started intent instead of launching it, so the test can read its
        // target class.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OBDIIAdapterActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void liteEditionShowsNoAdapterButton() {
        // Set before start() so the screen is built under flags 1, where the adapter button is
        // gone but About and Support remain.
        LicenseChecker.flags = 1;
        SettingsActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.button_obd_adapter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_about).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_support).getVisibility());
    }

    /** A Custom Tabs provider the package manager resolves; it records what the screen asks of it. */
    private static final class TabsProvider extends CustomTabsService {
        /**
         * The value -1 marks that warmup was never called, so a recorded 0 shows a call made with
         * no flags.
         */
        long warmedUp = -1;
        Uri preloaded;

        /**
         * warmup, newSession and mayLaunchUrl report success so the client goes on to preload,
         * while the remaining overrides return failure, zero or null.
         */
        @Override protected boolean warmup(long flags) { warmedUp = flags; return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { preloaded = url; return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
    }

    @Test
    public void aboutOpensWebsiteInCustomTabOfBoundProvider() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName("com.android.chrome", "com.android.chrome.TabsService");
        // A service answering the Custom Tabs connection action is what lets the screen find a
        // provider package to bind.
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Browser");
        // An activity taking https VIEW intents lets the tab launch resolve once activity checking
        // is on.
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, view);
        TabsProvider provider = new TabsProvider();
        // Robolectric hands the provider's binder to whoever binds that component, so the screen's
        // session calls reach this object.
        shadowOf(app).setComponentNameAndServiceForBindService(service, provider.onBind(null));
        // With checking on, startActivity throws when no activity resolves the intent, as on a
        // device without a browser.
        shadowOf(app).checkActivities(true);

        SettingsActivity activity = start();
        // One bound connection shows the screen connected during startup; the warm-up with flags 0
        // and the preload of the website come through that session.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(0, provider.warmedUp);
        assertEquals(ObdConstants.websiteUri, provider.preloaded);
        assertNotNull(activity.chromeLauncher);

        activity.findViewById(R.id.button_about).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(ObdConstants.websiteUri, tab.getData());
        // The session binder extra ties the launched tab to the session made at startup.
        assertNotNull(tab.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void aboutWithoutBrowserSaysSo() {
        // No Custom Tabs service or https activity is registered here, so nothing is bound and the
        // tab launch cannot resolve.
        shadowOf(app).checkActivities(true);
        SettingsActivity activity = start();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        activity.findViewById(R.id.button_about).performClick();
        assertEquals(app.getString(R.string.browser_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportSharesDebugReportThroughFileProvider() throws Exception {
        // The stored timestamp names the report file, as the expected URI below shows.
        AppSettings.editor.putString("key_settings_filename_timestamp", "2024-05-01_10-00-00").commit();
        SettingsActivity activity = start();
        activity.findViewById(R.id.button_support).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI joins the FileProvider authority, the logs path name and the timestamp plus
        // .txt, so it matches only when the provider's paths map logs to the report folder.
        assertEquals("content://com.velnetix.potenzadrive.obd.fileprovider/logs/2024-05-01_10-00-00.txt", uri.toString());
        String report = ActivityUtils.buildReport(activity);
        // The shared file is the one DebugFileWriter points at, and it holds exactly the report
        // text.
        assertEquals(report, new String(Files.readAllBytes(DebugFileWriter.file.toPath()), StandardCharsets.UTF_8));
        // Querying the content URI goes through FileProvider itself, checking that it serves that
        // file under the file's own name and size.
        try (Cursor served = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(DebugFileWriter.file.getName(), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(report.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Editions 2 and 3 keep a file that has content, 0 and 1 write the report over it and export on return. */
    @Test
    public void reportFillsOnlyEmptyFileInEditionsTwoAndThree() throws Exception {
        // The test expects the report at logs/debug.txt under the files folder when no timestamp
        // is stored.
        File report = new File(new File(app.getFilesDir(), "logs"), "debug.txt");
        report.getParentFile().mkdirs();
        for (byte edition = 0; edition <= 3; edition++) {
            // Refilled each round so every edition starts from a file that already has content.
            Files.write(report.toPath(), "earlier session".getBytes(StandardCharsets.UTF_8));
            LicenseChecker.flags = edition;
            SettingsActivity activity = start();
            activity.findViewById(R.id.button_support).performClick();
            String content = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
            // For editions 0 and 1 the file now holds the fresh report; for 2 and 3 it still holds
            // the earlier text.
            assertEquals("edition " + edition, edition >= 2 ? "earlier session" : ActivityUtils.buildReport(activity), content);

            // The chooser is started for a result, and delivering RESULT_OK to it runs the export
            // step.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
            File exported = new File(activity.getExternalFilesDir("logs"), "debug.txt");
            // delete() returns true only when the exported copy exists, and it also removes that
            // copy so the next edition starts without one.
            assertEquals("edition " + edition, edition < 2, exported.delete());
        }
    }

    @Test
    public void bannerLoadsAndReloadsOnConnectivityChangeAndBackCloses() {
        SettingsActivity activity = start();
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        // Startup adds exactly one banner to the container.
        assertEquals(1, container.getChildCount());
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals("YOUR_SETTINGS_BANNER_AD_UNIT_ID", banner.getAdUnitId());

        // The broadcast reaches the receiver the screen registered; after idling, the container
        // again holds one banner but a new instance, so the old one was replaced rather than added
        // to.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, container.getChildCount());
        assertNotSame(banner, container.getChildAt(0));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After destroy no receiver for that action remains, so the screen unregisters what it
        // registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
