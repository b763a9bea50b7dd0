/*
 * Tests the car screen from end to end. It covers opening for a vehicle id, the disclaimer and
 * tips dialogs, and starting the engine over Wi-Fi against an Elm327Adapter that the test starts
 * itself. It also covers the Bluetooth permission path, the favourite, tune and volume popups, the
 * system performance panel, the lite points and rewarded ad, rotation, Back, and the foreground
 * service. Much of the state is static and shared between the activity, its background threads and
 * helpers, so setUp fixes the preferences and flags, and tearDown stops the adapter and threads
 * and clears every static field the tests touch. Background work reaches the screen through posts
 * to the main looper, and await idles the looper until a condition holds. Calls into the sound
 * layer are checked through the text captured from System.err.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.PreDrawBlurController;
import elm327.Elm327Adapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import app.bluetooth.UsbSerialConnector;
import app.obd.AdUtils;
import app.obd.ConnectionStateReceiver;
import app.obd.LicenseChecker;
import app.obd.ObdCommunicationThread;
import app.obd.ObdSessionState;
import l2.SoundState;
import settings.AppSettings;
import w2.AudioFocusHelper;
import w2.AudioRouteReceiver;
import w2.SystemPerformanceHelper;

@RunWith(RobolectricTestRunner.class)
public class VehicleActivityTest {
    /**
     * Kept so that tearDown can put the real System.err back after the capture.
     */
    private final PrintStream standardError = System.err;
    /**
     * Collects everything written to System.err during a test. The assertions search it for call
     * names followed by their arguments.
     */
    private final ByteArrayOutputStream soundCalls = new ByteArrayOutputStream();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.prefs = context.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        // Marks the disclaimer as read so most tests open straight onto the screen. The two
        // disclaimer tests set it back to false.
        AppSettings.editor.putBoolean("key_my_car_disclaimer_read", true).commit();
        LicenseChecker.flags = 0;
        ObdSessionState.listener = null;
        System.setErr(new PrintStream(soundCalls, true));
    }

    @After
    public void tearDown() {
        // The adapter is stopped first, and then rpm and load go back to 800 and 25 for the next
        // test.
        Elm327Adapter.stop();
        Elm327Adapter.rpm = 800;
        Elm327Adapter.load = 25;
        ObdSessionState.stateCallback = null;
        ObdSessionState.pointsCallback = null;
        ObdSessionState.setState(0);
        ObdCommunicationThread.stop();
        UsbSerialConnector.wifiThread = UsbSerialConnector.bluetoothThread = UsbSerialConnector.usbThread = null;
        SoundState.mode = 0;
        // Waits, for up to await's 10 s, until any sound thread has ended before the field is
        // nulled, so no thread from this test is still running in the next one.
        await(() -> FMODService.thread == null || !FMODService.thread.isAlive());
        FMODService.thread = null;
        VehicleActivity.dialog = null;
        VehicleActivity.systemPerformanceLayout = null;
        VehicleActivity.verticalViewPager = null;
        VehicleActivity.showSystemPerformance = false;
        VehicleActivity.isPlaying = false;
        VehicleActivity.updateCallback = null;
        SystemPerformanceHelper.instance = null;
        AudioFocusHelper.audioManager = null;
        AudioFocusHelper.listener = null;
        AppSettings.launchMode = 0;
        AppSettings.busy = 0;
        LicenseChecker.statusCode = 0;
        AdUtils.rewardedAd = null;
        System.setErr(standardError);
    }

    /** Idles the main looper until the condition holds (background work posts to it). */
    private static void await(BooleanSupplier condition) {
        // This is a real-time limit of 10 s, checked after every round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round advances the looper clock by 10 ms and runs what is due. It then sleeps
            // 10 ms of real time so background threads can post more work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private ActivityController<VehicleActivity> open(int vehicleId) {
        ActivityController<VehicleActivity> controller = Robolectric.buildActivity(VehicleActivity.class,
                new Intent(context, VehicleActivity.class).putExtra("VehicleID", vehicleId)).setup();
        // statusTextView can still be null after setup, so open waits for it before it hands the
        // controller out.
        await(() -> controller.get().statusTextView != null);
        return controller;
    }

    private String soundCalls() {
        return soundCalls.toString();
    }

    private static int drawableOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Images are compared by the resource id each drawable was created from.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void wifiInterface(int port) {
        // Interface 1 is the setting under which an engine start creates
        // UsbSerialConnector.wifiThread. The port is stored as hex text; for example, 8080 becomes
        // "1f90".
        AppSettings.editor.putInt("key_settings_communication_interface", 1)
                .putString("key_settings_obdii_wifi_device_ip_address", "7F000001")
                .putString("key_settings_obdii_wifi_device_port", Integer.toHexString(port)).commit();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Gives the active network a Wi-Fi transport. The Wi-Fi engine start goes ahead with this
        // in place.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void opensForTheCarRegistersReceiversAndShowsDisclaimerThenTips() throws Exception {
        AppSettings.editor.putBoolean("key_my_car_disclaimer_read", false).commit();
        // start(0) returns the adapter's port, which wifiInterface stores in the preferences.
        wifiInterface(Elm327Adapter.start(0));
        ActivityController<VehicleActivity> controller = open(32767);
        VehicleActivity activity = controller.get();
        ImageView car = activity.findViewById(R.id.imageview_car);
        // Vehicle id 32767 opens with the bomb_wide image, tinted by a colour filter.
        assertEquals(R.drawable.bomb_wide, drawableOf(car));
        assertNotNull(car.getColorFilter());

        boolean audio = false, wifi = false, carConnection = false;
        // Every receiver the app holds is checked and each match is ORed in, so all three must be
        // registered, in any order.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            audio |= wrapper.broadcastReceiver instanceof AudioRouteReceiver && wrapper.intentFilter.hasAction("android.intent.action.HEADSET_PLUG");
            wifi |= wrapper.broadcastReceiver instanceof ConnectionStateReceiver && wrapper.intentFilter.hasAction("android.net.wifi.WIFI_STATE_CHANGED");
            carConnection |= wrapper.intentFilter.hasAction("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED");
        }
        assertTrue(audio && wifi && carConnection);

        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        CheckBox checkBox = disclaimer.findViewById(R.id.checkbox_read);
        // Tapping the label toggles both the box and the activity's isDisclaimerChecked.
        disclaimer.findViewById(R.id.textview_dont_show_this_message_again).performClick();
        assertTrue(checkBox.isChecked() && activity.isDisclaimerChecked);
        disclaimer.findViewById(R.id.button_accept).performClick();
        assertTrue(AppSettings.prefs.getBoolean("key_my_car_disclaimer_read", false));

        // Accepting brings up a new VehicleActivity instance that holds the tips dialog, and the
        // wait ends only when both are true.
        await(() -> VehicleActivity.instance != activity && VehicleActivity.dialog != null);
        Dialog tips = ShadowDialog.getLatestDialog();
        ViewPager pages = tips.findViewById(R.id.viewpager_tips);
        assertEquals(4, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        // The page counter is one-based, so item 2 shows "3 / 4", while tipsPage keeps the
        // zero-based 2.
        assertEquals("3 / 4", ((TextView) tips.findViewById(R.id.page_number_tips)).getText().toString());
        assertEquals(2, VehicleActivity.instance.tipsPage);
    }

    @Test
    public void cancellingTheDisclaimerLeavesTheScreen() {
        AppSettings.editor.putBoolean("key_my_car_disclaimer_read", false).commit();
        VehicleActivity activity = open(1004).get();
        // Cancel finishes the screen and does not store that the disclaimer was read.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(AppSettings.prefs.getBoolean("key_my_car_disclaimer_read", false));
    }

    @Test
    public void engineStartOverWifiFeedsTheAdapterValuesToTheSoundAndStopEndsIt() throws Exception {
        wifiInterface(Elm327Adapter.start(0));
        // These are the values the adapter will report, and the later checks expect them to reach
        // the sound calls.
        Elm327Adapter.rpm = 2500;
        Elm327Adapter.load = 40;
        VehicleActivity activity = open(1004).get();
        activity.engineButton.performClick();
        // The thread is taken right after the click, because the stop later sets the field to null
        // and this thread is the one that must be joined.
        Thread worker = UsbSerialConnector.wifiThread;
        assertNotNull(worker);
        assertTrue(activity.engineButton.isActivated());
        assertEquals(ForegroundService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        // The session state and the forwarded rpm change on background threads, so a single check
        // would race and the test waits instead.
        await(() -> ObdSessionState.state == 2 && soundCalls().contains("rpmFromJNI 2500") && VehicleActivity.packets >= 0);
        String calls = soundCalls();
        // The first settings match the starting values that the popup test reads for idle, driving
        // mode, exhaust position and volume, with a redline of 6000 when none is stored.
        assertTrue(calls, calls.contains("initializeFMODFromJNI 48000 512 0 0 0 1004 0 32 0") && calls.contains("requestAudioStreamFromJNI 1")
                && calls.contains("setRPMFromJNI 800 6000") && calls.contains("setDrivingModeFromJNI 3")
                && calls.contains("setExhaustPositionFromJNI 1") && calls.contains("setVolumeFromJNI 10")
                && calls.contains("loadFromJNI 40") && calls.contains("dynamicTimeFromJNI"));
        assertTrue(activity.audioFocus);
        assertEquals(6, VehicleActivity.protocol);
        assertTrue(activity.engineButton.isActivated());

        // The second click stops the session. The state drops to 0 at once, while the worker and
        // the sound shutdown finish later, hence the join and the wait that follow.
        activity.engineButton.performClick();
        assertEquals(0, ObdSessionState.state);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(UsbSerialConnector.wifiThread);
        assertFalse(activity.engineButton.isActivated());
        // The service that started on the first click is stopped on this one.
        assertEquals(ForegroundService.class.getName(), shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
        await(() -> soundCalls().contains("terminateFMODFromJNI"));
        assertTrue(soundCalls().contains("requestAudioStreamFromJNI 0"));
    }

    @Test
    public void bluetoothPermissionIsAskedForThenItsPopupOpensTheAppSettings() {
        String permission = "android.permission.BLUETOOTH_CONNECT";
        // Stored by an earlier grant.
        AppSettings.editor.putInt("key_bluetooth_permission_force", 0).commit();
        // With the rationale on, the first click sends a request. The rationale is turned off
        // before the denial, and a denial without it is what moves the stored force value from 0
        // to 1.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        VehicleActivity activity = open(1004).get();
        activity.engineButton.performClick();
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.hasBluetoothPermission);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        // An interrupted request hands back empty arrays and changes nothing.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(0, AppSettings.prefs.getInt("key_bluetooth_permission_force", 0));
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(0, new String[]{permission}, new int[]{-1});
        assertEquals(1, AppSettings.prefs.getInt("key_bluetooth_permission_force", 0));

        // With the force value at 1, the next click shows popup type 64 instead of sending a
        // request.
        activity.engineButton.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(64, VehicleActivity.dialogType);
        popup.findViewById(R.id.button_accept).performClick();
        assertFalse(popup.isShowing());
        // The popup opens the app's details page for a result and sets launchMode 1, and the
        // session stays at state 0 while it is open.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(1, AppSettings.launchMode);
        assertEquals(0, ObdSessionState.state);

        // Back from the settings with the permission: the start goes on and asks to turn Bluetooth on.
        shadowOf((Application) context).grantPermissions(permission);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The result code does not decide whether the start continues: a cancelled return still
        // goes on, because the permission is now granted.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals(0, AppSettings.launchStep);
        // Turned on, with no adapter chosen: the start ends with its message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is now on but no adapter has been saved, so the start ends with a toast and
        // launchMode goes back to 0.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(0, AppSettings.launchMode);
        assertEquals(context.getString(R.string.vehicleactivity_bluetooth_no_device_assigned), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ObdSessionState.state);
    }

    @Test
    public void favouriteTogglesBetweenThisCarAndNone() {
        // The favourite is set to another car, 1507, so this car opens with an empty star.
        AppSettings.editor.putInt("key_my_car_favorite", 1507).commit();
        VehicleActivity activity = open(1004).get();
        ImageView star = activity.findViewById(R.id.button_favorite_image);
        assertEquals(R.drawable.star, drawableOf(star));
        activity.favoriteButton.performClick();
        assertEquals(1004, AppSettings.prefs.getInt("key_my_car_favorite", -1));
        assertEquals(context.getString(R.string.vehicleactivity_favorite_car_add), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.star_fill, drawableOf(star));
        activity.favoriteButton.performClick();
        // A second click removes the favourite and stores -1. The read uses a default of 0, which
        // proves that -1 was actually written.
        assertEquals(-1, AppSettings.prefs.getInt("key_my_car_favorite", 0));
        assertEquals(context.getString(R.string.vehicleactivity_favorite_car_remove), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.star, drawableOf(star));
    }

    @Test
    public void rpmPopBangAndVolumePopupsStartFromAndSaveTheirSettings() {
        AppSettings.editor.putInt("key_tune_rpm_redline", 7000).commit();
        VehicleActivity activity = open(1004).get();
        // This thread is never started, so isAlive is false and tearDown's wait returns at once.
        FMODService.thread = new Thread();

        activity.findViewById(R.id.button_rpm).performClick();
        NumberPicker idle = VehicleActivity.dialog.findViewById(R.id.numberpicker_rpm_idle);
        NumberPicker redline = VehicleActivity.dialog.findViewById(R.id.numberpicker_rpm_redline);
        // The pickers show strings, so the current index is looked up in getDisplayedValues to get
        // the value on screen.
        assertEquals("800", idle.getDisplayedValues()[idle.getValue()]);
        assertEquals("7000", redline.getDisplayedValues()[redline.getValue()]);
        // Moving idle to index 0 saves 1300 and sends idle again together with the stored 7000
        // redline.
        shadowOf(idle).getOnValueChangeListener().onValueChange(idle, idle.getValue(), 0);
        assertEquals(1300, AppSettings.prefs.getInt("key_tune_rpm_idle", 0));
        assertTrue(soundCalls().contains("setRPMFromJNI 1300 7000"));
        VehicleActivity.dialog.findViewById(R.id.button_return).performClick();
        // Return clears the static dialog field, not only the dialog on screen.
        assertNull(VehicleActivity.dialog);

        activity.findViewById(R.id.button_popbang).performClick();
        ViewPager drivingMode = VehicleActivity.dialog.findViewById(R.id.viewpager_popbang_driving_mode);
        ViewPager exhaust = VehicleActivity.dialog.findViewById(R.id.viewpager_popbang_exhaust_position);
        assertEquals(3, drivingMode.getCurrentItem());
        assertEquals(1, exhaust.getCurrentItem());
        drivingMode.setCurrentItem(0);
        exhaust.setCurrentItem(2);
        // Each page change is saved at once. The defaults used in the reads, 3 and 1, differ from
        // the new values, so a missing write would fail.
        assertEquals(0, AppSettings.prefs.getInt("key_tune_popbang_driving_mode", 3));
        assertEquals(2, AppSettings.prefs.getInt("key_tune_popbang_exhaust_position", 1));
        assertTrue(soundCalls().contains("setDrivingModeFromJNI 0") && soundCalls().contains("setExhaustPositionFromJNI 2"));
        VehicleActivity.dialog.findViewById(R.id.button_return).performClick();

        activity.findViewById(R.id.button_volume).performClick();
        NumberPicker volume = VehicleActivity.dialog.findViewById(R.id.numberpicker_volume);
        ImageView icon = VehicleActivity.dialog.findViewById(R.id.imageview_volume);
        // Index i shows 10 - i dB, so index 0 shows 10 dB and index 20 shows -10 dB.
        assertEquals("10 dB", volume.getDisplayedValues()[volume.getValue()]);
        assertEquals("-10 dB", volume.getDisplayedValues()[20]);
        assertEquals(R.drawable.volume_max, drawableOf(icon));
        // New index 13 gives 10 - 13 = -3 dB, which is saved as -3 and falls in the low icon band.
        shadowOf(volume).getOnValueChangeListener().onValueChange(volume, 0, 13);
        assertEquals(-3, AppSettings.prefs.getInt("key_my_car_volume", 10));
        assertTrue(soundCalls().contains("setVolumeFromJNI -3"));
        assertEquals(R.drawable.volume_low, drawableOf(icon));
    }

    @Test
    public void volumeIconBands() {
        VehicleActivity activity = open(1004).get();
        activity.findViewById(R.id.button_volume).performClick();
        NumberPicker volume = VehicleActivity.dialog.findViewById(R.id.numberpicker_volume);
        ImageView icon = VehicleActivity.dialog.findViewById(R.id.imageview_volume);
        // Each pair is a volume in dB and the icon it must show, placed on the band edges. Volumes
        // of 6 and up show max, 0 to 5 show high, -5 to -1 show low, and -6 and below show min.
        int[][] bands = {{6, R.drawable.volume_max}, {5, R.drawable.volume_high}, {0, R.drawable.volume_high},
                {-1, R.drawable.volume_low}, {-5, R.drawable.volume_low}, {-6, R.drawable.volume_min}, {-10, R.drawable.volume_min}};
        for (int[] band : bands) {
            // Turns the volume into a picker index; for example, -6 dB gives 10 - (-6) = 16.
            shadowOf(volume).getOnValueChangeListener().onValueChange(volume, 0, 10 - band[0]);
            assertEquals("volume " + band[0], band[1], drawableOf(icon));
        }
    }

    @Test
    public void systemPerformancePanelOpensBlurredOnTheSecondPageAndClosesBack() {
        VehicleActivity activity = open(1004).get();
        // The panel opens on page 1 of the vertical pager, blurs the car frame behind it and hides
        // the favourite button.
        activity.systemPerformanceButton.performClick();
        assertEquals(1, VehicleActivity.verticalViewPager.getCurrentItem());
        BlurView blurView = activity.findViewById(R.id.blurview);
        PreDrawBlurController blur = (PreDrawBlurController) blurView.blurController;
        assertTrue(blur.blurEnabled);
        assertEquals(4.5f, blur.blurRadius, 0f);
        assertEquals(activity.findViewById(R.id.framelayout_car), blur.rootView);
        assertEquals(View.GONE, activity.favoriteButton.getVisibility());
        // Before any session has run, the status reads OFF and packets read N/A.
        assertEquals("OFF", activity.statusTextView.getText().toString());
        assertEquals("N/A", activity.packetsTextView.getText().toString());

        VehicleActivity.protocol = 6;
        VehicleActivity.packets = 98;
        VehicleActivity.timeAverage = 42;
        // The statics are set first and the update is flagged afterwards. The screen applies the
        // update on the main looper and then clears isPendingUpdate, which the wait watches.
        VehicleActivity.setPendingUpdate(true);
        await(() -> !VehicleActivity.isPendingUpdate);
        // Protocol 6 is shown with its description, packets are shown as a percentage, and the
        // time average is shown in ms.
        assertEquals("6 · 11 bit ID, 500 kbaud", activity.protocolTextView.getText().toString());
        assertEquals("98 %", activity.packetsTextView.getText().toString());
        assertEquals("42 ms", activity.timeAverageTextView.getText().toString());

        // Going back to page 0 turns off the panel flag and the blur, and shows the favourite
        // button again.
        VehicleActivity.verticalViewPager.setCurrentItem(0);
        assertFalse(VehicleActivity.showSystemPerformance);
        assertFalse(blur.blurEnabled);
        assertEquals(View.VISIBLE, activity.favoriteButton.getVisibility());
    }

    @Test
    public void liteClampsPointsAndARewardedAdAddsPoints() {
        // Flags 1 gives the lite screen, which shows points out of 100 and an ad container.
        LicenseChecker.flags = 1;
        AppSettings.editor.putInt("key_my_car_points", 150).commit();
        VehicleActivity activity = open(1004).get();
        // A stored 150 is clamped to 100 when the screen opens, and the clamped value is written
        // back.
        assertEquals("100 / 100", activity.pointsTextView.getText().toString());
        assertEquals(100, AppSettings.prefs.getInt("key_my_car_points", 0));
        activity.finish();

        // A value below the range is clamped the same way, so -5 becomes 0.
        AppSettings.editor.putInt("key_my_car_points", -5).commit();
        VehicleActivity lite = open(1004).get();
        assertEquals("0 / 100", lite.pointsTextView.getText().toString());
        assertEquals(0, AppSettings.prefs.getInt("key_my_car_points", 1));
        FrameLayout adContainer = lite.findViewById(R.id.ad_view_container);
        // The banner is added by later work, so the test waits until the container has a child.
        await(() -> adContainer.getChildCount() > 0);
        assertTrue(adContainer.getChildAt(0) instanceof AdView);

        lite.findViewById(R.id.button_win).performClick();
        // The first watch only starts loading an ad and says so in a toast. The second watch runs
        // once rewardedAd is set, and its reward adds 10 points, taking 0 to 10.
        VehicleActivity.dialog.findViewById(R.id.button_watch_ad).performClick();
        assertEquals(context.getString(R.string.vehicleactivity_reward_load_ad), ShadowToast.getTextOfLatestToast());
        await(() -> AdUtils.rewardedAd != null);
        lite.findViewById(R.id.button_win).performClick();
        VehicleActivity.dialog.findViewById(R.id.button_watch_ad).performClick();
        await(() -> "10 / 100".equals(lite.pointsTextView.getText().toString()));
        assertEquals(10, lite.pointsProgressBar.getProgress());
        assertEquals(10, AppSettings.prefs.getInt("key_my_car_points", 0));
    }

    @Test
    public void stateSurvivesARotationAndBackStopsEverything() throws Exception {
        wifiInterface(Elm327Adapter.start(0));
        // Integer.MAX_VALUE opens with the obd2_bold_wide image.
        ActivityController<VehicleActivity> controller = open(Integer.MAX_VALUE);
        assertEquals(R.drawable.obd2_bold_wide, drawableOf(controller.get().findViewById(R.id.imageview_car)));
        controller.get().engineButton.performClick();
        controller.get().findViewById(R.id.button_volume).performClick();
        controller.get().systemPerformanceButton.performClick();
        // The activity is recreated with the engine on, the volume dialog open and the panel on
        // page 1, and all three must come back.
        controller.recreate();
        VehicleActivity activity = controller.get();
        await(() -> activity.statusTextView != null && VehicleActivity.verticalViewPager.getCurrentItem() == 1);
        // State 1, with the button still active, shows that the session started before the
        // rotation carries on.
        assertEquals(1, ObdSessionState.state);
        assertTrue(activity.engineButton.isActivated());
        // dialogType 8 marks the volume popup, which is shown again after the rotation.
        assertEquals(8, VehicleActivity.dialogType);
        assertTrue(VehicleActivity.dialog.isShowing());
        assertNotNull(VehicleActivity.dialog.findViewById(R.id.numberpicker_volume));

        // One Back press stops the session, resets the sound mode, gives up audio focus,
        // unregisters the audio route receiver and stops the foreground service.
        activity.onBackPressed();
        assertEquals(0, ObdSessionState.state);
        assertEquals(0, SoundState.mode);
        // The abandoned focus listener is an AudioFocusHelper, so focus was held through that
        // helper.
        assertTrue(shadowOf(context.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener() instanceof AudioFocusHelper);
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof AudioRouteReceiver);
        }
        Intent stopped;
        boolean serviceStopped = false;
        // Other services may have been stopped as well, so the whole queue is drained and any
        // ForegroundService stop counts.
        while ((stopped = shadowOf((Application) context).getNextStoppedService()) != null) {
            serviceStopped |= stopped.getComponent().getClassName().equals(ForegroundService.class.getName());
        }
        assertTrue(serviceStopped);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foregroundServiceShowsItsNotificationAndStopsOnStopAction() {
        LicenseChecker.flags = 1;
        // Flags 1 again selects the lite description for both the channel and the notification
        // title.
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        ForegroundService service = controller.get();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(context.getString(R.string.CHANNEL_ID));
        assertEquals(context.getString(R.string.channel_description_lite), channel.getDescription());
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.channel_description_lite), notification.extras.getCharSequence("android.title").toString());
        PendingIntent tap = notification.contentIntent;
        // Tapping the notification opens VehicleActivity.
        assertEquals(VehicleActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A STOP_ACTION intent makes the service stop itself and leave the foreground.
        controller.withIntent(new Intent("STOP_ACTION")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
