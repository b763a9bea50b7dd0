/*
 * Wires the test screen together. onCreate binds every result view, installs the session-state
 * listener, animates the two buttons, registers receivers for the saved interface and for
 * connectivity, and posts the banner. It then clears old figures and requests a first refresh. The
 * worker and the refresh code reach the screen through currentInstance and the static accessors at
 * the bottom. onDestroy stops the session and undoes the registrations by the same interface
 * value. It then drops the handler, the pending refresh, the session listener and the permission
 * dialog, so these go with the screen.
 */
package com.velnetix.potenzadrive;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velnetix.potenzadrive.obd.R;

import anim.ButtonAnimator;
import app.obd.ActivityResultHandler;
import app.obd.AdUtils;
import app.obd.BroadcastDispatchReceiver;
import app.obd.ConnectionStateReceiver;
import app.obd.LicenseChecker;
import app.obd.ObdSessionState;
import app.obd.ObdTestClickListener;
import app.obd.TestStateRunnable;
import receivers.ReceiverRegistrar;
import settings.AppSettings;
import ui.AppDialog;
import ui.BaseActivity;

/**
 * The OBD-II test screen: its start/stop button runs a performance test of the adapter over the
 * saved interface (ObdCommunicationThread) and the screen shows the progress and the results
 * (TestStateRunnable). The worker hands its figures over in the statics below and asks for a
 * refresh with updateProgress.
 */
public class OBDIITestActivity extends BaseActivity {
    /**
     * The screen, set in onCreate; it stays after onDestroy for work still queued, until the next
     * onCreate replaces it.
     */
    public static OBDIITestActivity currentInstance;
    /**
     * The worker's stage: -1 reset, 0 connecting, 1 initializing, 2 and 5 syncing, 3 and 6 a test
     * running, 4 and 7 test results, 8 final rating, 9 aborted, 10 failed.
     */
    public static int testStage = -1;
    /**
     * The test's progress in percent, -1 when there is none.
     */
    public static float progress = -1f;
    /**
     * The detected protocol, 0 while none is known.
     */
    public static int protocolNumber;
    /**
     * Test 1 (normal mode) and test 2 (fast mode): packets answered in percent and the average
     * response time in ms, -1 while the test has not run.
     */
    public static int normalModeScore = -1;
    public static int normalModeResponseTime = -1;
    public static int fastModeScore = -1;
    public static int fastModeResponseTime = -1;
    /**
     * The time scores of test 1 and test 2, written by each refresh.
     */
    public static int normalModeTimeScore;
    public static int fastModeTimeScore;
    /**
     * Flipped by each updateProgress.
     */
    public static boolean refreshFlag;
    /**
     * The pending screen refresh and its handler.
     */
    public static Handler uiHandler;
    public static TestStateRunnable updateRunnable;
    /**
     * The Bluetooth permission popup.
     */
    public static AppDialog permissionDialog;

    /**
     * registerForActivityResult has to run before the activity is started, so both launchers are
     * field initialisers; each hands its result to an ActivityResultHandler of kind 0 or 1.
     */
    public final ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
    public final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));
    /**
     * Both interface receivers exist on every screen, but onCreate registers at most one of them,
     * chosen by communicationInterface.
     */
    public final ConnectionStateReceiver wifiReceiver = new ConnectionStateReceiver(0);
    public final ConnectionStateReceiver usbReceiver = new ConnectionStateReceiver(1);
    /**
     * Registered whatever the interface, so onDestroy unregisters it unconditionally.
     */
    public final BroadcastDispatchReceiver connectivityReceiver = new BroadcastDispatchReceiver(this, 3);

    /**
     * The same object as this, set in onCreate and returned by getHostActivity.
     */
    public OBDIITestActivity activity;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Read once in onCreate and 0 when never saved; registration and unregistration both branch on
     * it, so it must not change in between.
     */
    public int communicationInterface;
    /**
     * 1 while a start waits for the Bluetooth connect permission (pendingStep) or for the USB
     * device's permission (pendingCount); 0 lets it go on.
     */
    public int pendingStep;
    public int pendingCount;
    /**
     * Whether the permission rationale was shown before the last permission request.
     */
    public boolean permissionRequested;
    /**
     * The results: test 1, test 2 and the overall rating.
     */
    public int normalModeResult;
    public int fastModeResult;
    public int overallResult;

    /**
     * The views the refresh sets; a lag tile's background view is its layout.
     */
    public View engineStartStopButton;
    /**
     * The speaker, wired, Bluetooth and Android Auto tiles of test 1, each a background layout
     * with main, aux and result texts.
     */
    public LinearLayout speakerBackgroundTest1;
    public TextView speakerLabelMainTest1;
    public TextView speakerLabelAuxTest1;
    public TextView speakerResultTest1;
    public LinearLayout wiredBackgroundTest1;
    public TextView wiredLabelMainTest1;
    public TextView wiredLabelAuxTest1;
    public TextView wiredResultTest1;
    public LinearLayout bluetoothBackgroundTest1;
    public TextView bluetoothLabelMainTest1;
    public TextView bluetoothLabelAuxTest1;
    public TextView bluetoothResultTest1;
    public LinearLayout androidAutoBackgroundTest1;
    public TextView androidAutoLabelMainTest1;
    public TextView androidAutoLabelAuxTest1;
    public TextView androidAutoResultTest1;
    /**
     * Test 1's packet and response-time bars with their texts; the test 2 fields below repeat the
     * test 1 set one for one.
     */
    public ProgressBar packetsProgressTest1;
    public TextView packetsTextTest1;
    public ProgressBar timeAverageProgressTest1;
    public TextView timeAverageTextTest1;
    public LinearLayout speakerBackgroundTest2;
    public TextView speakerLabelMainTest2;
    public TextView speakerLabelAuxTest2;
    public TextView speakerResultTest2;
    public LinearLayout wiredBackgroundTest2;
    public TextView wiredLabelMainTest2;
    public TextView wiredLabelAuxTest2;
    public TextView wiredResultTest2;
    public LinearLayout bluetoothBackgroundTest2;
    public TextView bluetoothLabelMainTest2;
    public TextView bluetoothLabelAuxTest2;
    public TextView bluetoothResultTest2;
    public LinearLayout androidAutoBackgroundTest2;
    public TextView androidAutoLabelMainTest2;
    public TextView androidAutoLabelAuxTest2;
    public TextView androidAutoResultTest2;
    public ProgressBar packetsProgressTest2;
    public TextView packetsTextTest2;
    public ProgressBar timeAverageProgressTest2;
    public TextView timeAverageTextTest2;
    /**
     * Rating summary and protocol fields, one set for both tests.
     */
    public TextView overallTestLabel;
    public TextView overallValue;
    public TextView overallPercentageValue;
    public ProgressBar overallProgress;
    public ProgressBar overallResultProgress;
    public TextView protocolValue;
    public TextView protocolValueAux;
    public TextView protocolDetailsValue;
    public TextView fastCommunicationValue;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obdii_test);
        activity = this;
        // Both references are set first, since updateProgress at the end of onCreate schedules its
        // refresh through currentInstance.
        currentInstance = this;
        // Initialised before AppSettings.prefs is read on the next line; onDestroy pairs it with
        // AppSettings.release.
        AppSettings.initialize(this);
        // Only 1 and 2 change the receivers registered below; any other saved value, including the
        // default 0, registers neither.
        communicationInterface = AppSettings.prefs.getInt("key_settings_communication_interface", 0);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Each view the refresh writes is looked up once here; an id missing from the layout
        // leaves that field null.
        engineStartStopButton = findViewById(R.id.button_engine_start_stop);
        speakerBackgroundTest1 = findViewById(R.id.linearlayout_speaker_test_1);
        speakerLabelMainTest1 = findViewById(R.id.textview_speaker_label_main_test_1);
        speakerLabelAuxTest1 = findViewById(R.id.textview_speaker_label_aux_test_1);
        speakerResultTest1 = findViewById(R.id.textview_speaker_result_test_1);
        wiredBackgroundTest1 = findViewById(R.id.linearlayout_wired_test_1);
        wiredLabelMainTest1 = findViewById(R.id.textview_wired_label_main_test_1);
        wiredLabelAuxTest1 = findViewById(R.id.textview_wired_label_aux_test_1);
        wiredResultTest1 = findViewById(R.id.textview_wired_result_test_1);
        bluetoothBackgroundTest1 = findViewById(R.id.linearlayout_bluetooth_test_1);
        bluetoothLabelMainTest1 = findViewById(R.id.textview_bluetooth_label_main_test_1);
        bluetoothLabelAuxTest1 = findViewById(R.id.textview_bluetooth_label_aux_test_1);
        bluetoothResultTest1 = findViewById(R.id.textview_bluetooth_result_test_1);
        androidAutoBackgroundTest1 = findViewById(R.id.linearlayout_android_auto_test_1);
        androidAutoLabelMainTest1 = findViewById(R.id.textview_android_auto_label_main_test_1);
        androidAutoLabelAuxTest1 = findViewById(R.id.textview_android_auto_label_aux_test_1);
        androidAutoResultTest1 = findViewById(R.id.textview_android_auto_result_test_1);
        packetsProgressTest1 = findViewById(R.id.progressbar_packets_test_1);
        packetsTextTest1 = findViewById(R.id.textview_packets_test_1);
        timeAverageProgressTest1 = findViewById(R.id.progressbar_time_average_test_1);
        timeAverageTextTest1 = findViewById(R.id.textview_time_average_test_1);
        speakerBackgroundTest2 = findViewById(R.id.linearlayout_speaker_test_2);
        speakerLabelMainTest2 = findViewById(R.id.textview_speaker_label_main_test_2);
        speakerLabelAuxTest2 = findViewById(R.id.textview_speaker_label_aux_test_2);
        speakerResultTest2 = findViewById(R.id.textview_speaker_result_test_2);
        wiredBackgroundTest2 = findViewById(R.id.linearlayout_wired_test_2);
        wiredLabelMainTest2 = findViewById(R.id.textview_wired_label_main_test_2);
        wiredLabelAuxTest2 = findViewById(R.id.textview_wired_label_aux_test_2);
        wiredResultTest2 = findViewById(R.id.textview_wired_result_test_2);
        bluetoothBackgroundTest2 = findViewById(R.id.linearlayout_bluetooth_test_2);
        bluetoothLabelMainTest2 = findViewById(R.id.textview_bluetooth_label_main_test_2);
        bluetoothLabelAuxTest2 = findViewById(R.id.textview_bluetooth_label_aux_test_2);
        bluetoothResultTest2 = findViewById(R.id.textview_bluetooth_result_test_2);
        androidAutoBackgroundTest2 = findViewById(R.id.linearlayout_android_auto_test_2);
        androidAutoLabelMainTest2 = findViewById(R.id.textview_android_auto_label_main_test_2);
        androidAutoLabelAuxTest2 = findViewById(R.id.textview_android_auto_label_aux_test_2);
        androidAutoResultTest2 = findViewById(R.id.textview_android_auto_result_test_2);
        packetsProgressTest2 = findViewById(R.id.progressbar_packets_test_2);
        packetsTextTest2 = findViewById(R.id.textview_packets_test_2);
        timeAverageProgressTest2 = findViewById(R.id.progressbar_time_average_test_2);
        timeAverageTextTest2 = findViewById(R.id.textview_time_average_test_2);
        overallTestLabel = findViewById(R.id.textview_overall_test_label);
        overallValue = findViewById(R.id.textview_overall_value);
        overallPercentageValue = findViewById(R.id.textview_overall_percentage_value);
        overallProgress = findViewById(R.id.progressbar_overall);
        overallResultProgress = findViewById(R.id.progressbar_overall_result);
        protocolValue = findViewById(R.id.textview_protocol_value);
        protocolValueAux = findViewById(R.id.textview_protocol_value_aux);
        protocolDetailsValue = findViewById(R.id.textview_protocol_details_value);
        fastCommunicationValue = findViewById(R.id.textview_fast_communication_value);
        // The session state's changes start and stop the communication (TestStateRunnable mode 0).
        ObdSessionState.listener = new ActivityResultHandler(this, 2);
        // The button's look follows the current session state, so the button matches a session
        // that is already active when the screen opens.
        AppSettings.setEngineButtonState(this, engineStartStopButton, ObdSessionState.state);

        // Both buttons get the same press feel, scaled to 0.97 with 50 ms down and 125 ms up;
        // click kind 0 goes to the start/stop button, kind 1 to the premium one.
        ButtonAnimator engineAnimator = ButtonAnimator.of(engineStartStopButton);
        engineAnimator.setScale(0.97f);
        engineAnimator.pressDuration = 50L;
        engineAnimator.releaseDuration = 125L;
        engineAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        engineAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        engineAnimator.setClickListener(new ObdTestClickListener(this, 0));
        ButtonAnimator premiumAnimator = ButtonAnimator.of(findViewById(R.id.button_premium));
        premiumAnimator.setScale(0.97f);
        premiumAnimator.pressDuration = 50L;
        premiumAnimator.releaseDuration = 125L;
        premiumAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        premiumAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        premiumAnimator.setClickListener(new ObdTestClickListener(this, 1));

        // Wi-Fi state or USB attach, detach and permission, by the interface; onDestroy
        // unregisters by the same value.
        if (communicationInterface == 1) {
            register(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
        } else if (communicationInterface == 2) {
            // All three USB actions go into one filter so the single USB receiver gets them; the
            // last is the app's own action name.
            IntentFilter usbFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            usbFilter.addAction("com.velnetix.potenzadrive.obd.USB_PERMISSION");
            register(usbReceiver, usbFilter);
        }
        register(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first banner is posted here, after the receivers are in place.
        setupAds();

        // The statics outlive any one screen, so the stage and figures are reset before the first
        // refresh and the screen opens idle.
        setTestRunning(true);
        // Passing the inverse of the stored flag flips it as the field's comment expects; a stored
        // false becomes true.
        updateProgress(!refreshFlag);
    }

    /**
     * From API 34 a runtime receiver for non-system broadcasts must state whether it is exported,
     * so those levels go through ReceiverRegistrar; older levels use the plain call.
     */
    private void register(android.content.BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ReceiverRegistrar.register(this, receiver, filter);
        else registerReceiver(receiver, filter);
    }

    /**
     * The banner under the results; the connectivity receiver calls it again.
     */
    public final void setupAds() {
        // Each call builds a fresh AdView and posts it through AdUtils with this screen as
        // activity and context; mode 1 passes a null unit id, mode 2 a fixed unit string, and
        // other flags post nothing.
        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        AdView adView = new AdView(this);
        switch (LicenseChecker.flags) {
            case 1 -> AdUtils.postDelayedAd(this, this, adContainerView, adView, null);
            case 2 -> AdUtils.postDelayedAd(this, this, adContainerView, adView, "ca-app-pub-0000000000000000/0000000000");
        }
    }

    /**
     * Returns the activity field, which onCreate sets to this; before onCreate it is null.
     */
    public BaseActivity getHostActivity() {
        return activity;
    }

    /**
     * A lasting refusal of the Bluetooth connect permission (the rationale went away with this
     * denial) is stored, so the next start offers the settings popup instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 with at least one permission in the result is handled.
        if (requestCode != 0 || permissions.length == 0) return;
        // A grant of the first result returns at once, so only a denial reaches the check below.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) return;
        // Example: a rationale shown before the request (permissionRequested true) that is now
        // gone stores 1; a first denial without a prior rationale stores nothing.
        if (!shouldShowRequestPermissionRationale(permissions[0]) && permissionRequested) {
            // The key goes through the shared editor, and apply writes it to disk asynchronously.
            AppSettings.editor.putInt("key_bluetooth_permission_force", 1);
            AppSettings.editor.apply();
        }
    }

    @Override
    public void onBackPressed() {
        // The session is stopped before the default back handling finishes the screen.
        stopTest();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stopped first, while the session listener set in onCreate is still installed; that
        // listener is cleared further down.
        stopTest();
        // Unregistration mirrors the registration in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (communicationInterface == 1) {
            unregisterReceiver(wifiReceiver);
        } else if (communicationInterface == 2) {
            unregisterReceiver(usbReceiver);
        }
        unregisterReceiver(connectivityReceiver);
        // The dialog is held statically, so it is dismissed and cleared here to keep it from
        // outliving this screen.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        // Cleared so session-state changes after this point no longer reach this screen.
        ObdSessionState.listener = null;
        // The pending refresh is removed before the handler is dropped, so a queued
        // TestStateRunnable doesn't run against destroyed views.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(updateRunnable);
            uiHandler = null;
        }
        updateRunnable = null;
        AppSettings.release();
        // The shared count-down timer is cancelled and cleared so it can't fire after this screen
        // is gone.
        if (AppSettings.countDownTimer != null) {
            AppSettings.countDownTimer.cancel();
            AppSettings.countDownTimer = null;
        }
        // super.onDestroy runs last, after all of the screen's registrations are undone.
        super.onDestroy();
    }

    private void stopTest() {
        // The guard skips setState when the session is already at 0, as in onDestroy after
        // onBackPressed has stopped it.
        if (ObdSessionState.state != 0) {
            ObdSessionState.setState(0);
        }
    }

    /**
     * Clears the figures of the last test (-1: not run) and the progress; with resetStage the
     * screen also goes back to its idle state. The next refresh shows it.
     */
    public static void setTestRunning(boolean resetStage) {
        // With false only the figures and progress clear, and testStage keeps its value, e.g. a
        // final-rating stage of 8 stays. The time scores and the per-instance results are left
        // untouched.
        if (resetStage) testStage = -1;
        progress = -1f;
        protocolNumber = 0;
        normalModeScore = -1;
        normalModeResponseTime = -1;
        fastModeScore = -1;
        fastModeResponseTime = -1;
    }

    /**
     * Stores the flag and has the screen refreshed on the UI thread (TestStateRunnable mode 1).
     */
    public static void updateProgress(boolean flag) {
        // Stored even when no screen exists, so a later onCreate starts from it and inverts it.
        refreshFlag = flag;
        OBDIITestActivity screen = currentInstance;
        // Null only before the first onCreate; each call builds a new ActivityResultHandler of
        // kind 1 to schedule the refresh.
        if (screen != null) new ActivityResultHandler(screen, 1).scheduleUiUpdate();
    }

    /**
     * Returns the same reference as currentInstance, null until the first screen is created.
     */
    public static OBDIITestActivity getInstance() {
        return currentInstance;
    }

    /**
     * Static access to the two time scores; the setters just overwrite the stored value.
     */
    public static int getNormalModeTimeScore() {
        return normalModeTimeScore;
    }

    public static void setNormalModeTimeScore(int status) {
        normalModeTimeScore = status;
    }

    public static int getFastModeTimeScore() {
        return fastModeTimeScore;
    }

    public static void setFastModeTimeScore(int status) {
        fastModeTimeScore = status;
    }

    /**
     * These accessors take the screen explicitly so code outside the class can reach its instance
     * fields; a null activity throws NullPointerException.
     */
    public static FirebaseAnalytics getFirebaseAnalytics(OBDIITestActivity activity) {
        return activity.firebaseAnalytics;
    }

    /**
     * Returns the interface read in onCreate; with 1 the Wi-Fi receiver was registered, and with 2
     * the USB one.
     */
    public static int getCommunicationInterface(OBDIITestActivity activity) {
        return activity.communicationInterface;
    }

    public static int getNormalModeResult(OBDIITestActivity activity) {
        return activity.normalModeResult;
    }

    public static int getFastModeResult(OBDIITestActivity activity) {
        return activity.fastModeResult;
    }

    /**
     * Overwrites test 2's result; setOverallResult below does the same for the rating.
     */
    public static void setFastModeResult(OBDIITestActivity activity, int count) {
        activity.fastModeResult = count;
    }

    public static int getOverallResult(OBDIITestActivity activity) {
        return activity.overallResult;
    }

    public static void setOverallResult(OBDIITestActivity activity, int index) {
        activity.overallResult = index;
    }

    /**
     * The tile accessors follow one order per tile (background layout, main label, aux label,
     * result text) for speaker, wired, Bluetooth and Android Auto, test 1 first.
     */
    public static LinearLayout getSpeakerLayoutTest1(OBDIITestActivity activity) {
        return activity.speakerBackgroundTest1;
    }

    public static TextView getSpeakerLabelMainTest1(OBDIITestActivity activity) {
        return activity.speakerLabelMainTest1;
    }

    public static TextView getSpeakerLabelAuxTest1(OBDIITestActivity activity) {
        return activity.speakerLabelAuxTest1;
    }

    public static TextView getSpeakerResultTest1(OBDIITestActivity activity) {
        return activity.speakerResultTest1;
    }

    public static LinearLayout getWiredLayoutTest1(OBDIITestActivity activity) {
        return activity.wiredBackgroundTest1;
    }

    public static TextView getWiredLabelMainTest1(OBDIITestActivity activity) {
        return activity.wiredLabelMainTest1;
    }

    public static TextView getWiredLabelAuxTest1(OBDIITestActivity activity) {
        return activity.wiredLabelAuxTest1;
    }

    public static TextView getWiredResultTest1(OBDIITestActivity activity) {
        return activity.wiredResultTest1;
    }

    public static LinearLayout getBluetoothLayoutTest1(OBDIITestActivity activity) {
        return activity.bluetoothBackgroundTest1;
    }

    public static TextView getBluetoothLabelMainTest1(OBDIITestActivity activity) {
        return activity.bluetoothLabelMainTest1;
    }

    public static TextView getBluetoothLabelAuxTest1(OBDIITestActivity activity) {
        return activity.bluetoothLabelAuxTest1;
    }

    public static TextView getBluetoothResultTest1(OBDIITestActivity activity) {
        return activity.bluetoothResultTest1;
    }

    public static LinearLayout getAndroidAutoLayoutTest1(OBDIITestActivity activity) {
        return activity.androidAutoBackgroundTest1;
    }

    public static TextView getAndroidAutoLabelMainTest1(OBDIITestActivity activity) {
        return activity.androidAutoLabelMainTest1;
    }

    public static TextView getAndroidAutoLabelAuxTest1(OBDIITestActivity activity) {
        return activity.androidAutoLabelAuxTest1;
    }

    public static TextView getAndroidAutoResultTest1(OBDIITestActivity activity) {
        return activity.androidAutoResultTest1;
    }

    /**
     * Bars and texts for test 1's packet share and average response time.
     */
    public static ProgressBar getPacketsProgressTest1(OBDIITestActivity activity) {
        return activity.packetsProgressTest1;
    }

    public static TextView getPacketsTextTest1(OBDIITestActivity activity) {
        return activity.packetsTextTest1;
    }

    public static ProgressBar getTimeAverageProgressTest1(OBDIITestActivity activity) {
        return activity.timeAverageProgressTest1;
    }

    public static TextView getTimeAverageTextTest1(OBDIITestActivity activity) {
        return activity.timeAverageTextTest1;
    }

    /**
     * The same tile order again for test 2.
     */
    public static LinearLayout getSpeakerLayoutTest2(OBDIITestActivity activity) {
        return activity.speakerBackgroundTest2;
    }

    public static TextView getSpeakerLabelMainTest2(OBDIITestActivity activity) {
        return activity.speakerLabelMainTest2;
    }

    public static TextView getSpeakerLabelAuxTest2(OBDIITestActivity activity) {
        return activity.speakerLabelAuxTest2;
    }

    public static TextView getSpeakerResultTest2(OBDIITestActivity activity) {
        return activity.speakerResultTest2;
    }

    public static LinearLayout getWiredLayoutTest2(OBDIITestActivity activity) {
        return activity.wiredBackgroundTest2;
    }

    public static TextView getWiredLabelMainTest2(OBDIITestActivity activity) {
        return activity.wiredLabelMainTest2;
    }

    public static TextView getWiredLabelAuxTest2(OBDIITestActivity activity) {
        return activity.wiredLabelAuxTest2;
    }

    public static TextView getWiredResultTest2(OBDIITestActivity activity) {
        return activity.wiredResultTest2;
    }

    public static LinearLayout getBluetoothLayoutTest2(OBDIITestActivity activity) {
        return activity.bluetoothBackgroundTest2;
    }

    public static TextView getBluetoothLabelMainTest2(OBDIITestActivity activity) {
        return activity.bluetoothLabelMainTest2;
    }

    public static TextView getBluetoothLabelAuxTest2(OBDIITestActivity activity) {
        return activity.bluetoothLabelAuxTest2;
    }

    public static TextView getBluetoothResultTest2(OBDIITestActivity activity) {
        return activity.bluetoothResultTest2;
    }

    public static LinearLayout getAndroidAutoLayoutTest2(OBDIITestActivity activity) {
        return activity.androidAutoBackgroundTest2;
    }

    public static TextView getAndroidAutoLabelMainTest2(OBDIITestActivity activity) {
        return activity.androidAutoLabelMainTest2;
    }

    public static TextView getAndroidAutoLabelAuxTest2(OBDIITestActivity activity) {
        return activity.androidAutoLabelAuxTest2;
    }

    public static TextView getAndroidAutoResultTest2(OBDIITestActivity activity) {
        return activity.androidAutoResultTest2;
    }

    /**
     * Bars and texts for test 2's packet share and average response time.
     */
    public static ProgressBar getPacketsProgressTest2(OBDIITestActivity activity) {
        return activity.packetsProgressTest2;
    }

    public static TextView getPacketsTextTest2(OBDIITestActivity activity) {
        return activity.packetsTextTest2;
    }

    public static ProgressBar getTimeAverageProgressTest2(OBDIITestActivity activity) {
        return activity.timeAverageProgressTest2;
    }

    public static TextView getTimeAverageTextTest2(OBDIITestActivity activity) {
        return activity.timeAverageTextTest2;
    }

    /**
     * Summary and protocol views, shared by both tests.
     */
    public static TextView getOverallTestLabel(OBDIITestActivity activity) {
        return activity.overallTestLabel;
    }

    public static TextView getOverallValue(OBDIITestActivity activity) {
        return activity.overallValue;
    }

    public static TextView getOverallPercentageValue(OBDIITestActivity activity) {
        return activity.overallPercentageValue;
    }

    /**
     * Two bars here: overall progress and the overall result.
     */
    public static ProgressBar getOverallProgress(OBDIITestActivity activity) {
        return activity.overallProgress;
    }

    public static ProgressBar getOverallResultProgress(OBDIITestActivity activity) {
        return activity.overallResultProgress;
    }

    public static TextView getProtocolValue(OBDIITestActivity activity) {
        return activity.protocolValue;
    }

    public static TextView getProtocolValueAux(OBDIITestActivity activity) {
        return activity.protocolValueAux;
    }

    public static TextView getProtocolDetailsValue(OBDIITestActivity activity) {
        return activity.protocolDetailsValue;
    }

    public static TextView getFastCommunicationValue(OBDIITestActivity activity) {
        return activity.fastCommunicationValue;
    }
}
