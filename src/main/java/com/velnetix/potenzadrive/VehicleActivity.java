/*
 * Runs the per-vehicle screen. onCreate picks a layout from LicenseChecker.flags and restores
 * tuning and status values, either from a saved Bundle or from SharedPreferences. It then
 * registers the audio-route receiver, the car-connection receiver and a Wi-Fi or USB receiver, and
 * wires animated buttons to ClickListener objects that are told apart by small integer codes.
 * Open-dialog state lives in the static bitmask dialogType: each show method sets one bit,
 * onSaveInstanceState stores it, and the next onCreate reopens the matching dialog. onDestroy and
 * onBackPressed undo the registrations and clear the static view references. In the lite mode
 * (flags == 1) the screen also shows a 0..100 points bar and an ad container.
 */
package com.velnetix.potenzadrive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velnetix.potenzadrive.obd.R;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.PreDrawBlurController;
import eightbitlab.com.blurview.RenderEffectBlur;
import eightbitlab.com.blurview.RenderScriptBlur;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.Arrays;

import l2.SoundState;

import settings.AppSettings;

import app.obd.AdUtils;
import w2.AudioFocusHelper;
import w2.AudioRouteReceiver;
import w2.BackgroundRunnable;
import w2.CarConnectionMonitor;
import w2.CheckBoxListener;
import w2.ClickListener;
import app.obd.ConnectionStateReceiver;
import w2.DialogCancelListener;
import w2.OptionPagerAdapter;
import w2.PagerSetupRunnable;
import w2.PageScrollListener;
import w2.PageSwitchListener;
import w2.SystemPerformanceHelper;
import w2.TipsPageListener;
import w2.ValueChangeListener;
import w2.VehicleCallback;
import w2.VolumeChangeListener;

import anim.ButtonAnimator;
import ui.BaseActivity;
import ui.AlertDialogBuilder;
import ui.AppDialog;
import app.obd.LicenseChecker;
import util.ActivityUtils;
import app.obd.ObdSessionState;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.view.ViewCompat;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;

/**
 * The static initializer below loads the native libraries once, when the class is first loaded, so
 * they are present before any instance is created.
 */
public class VehicleActivity extends BaseActivity
{
    //<editor-fold desc="Declarations">
    public static final String[] volumeDbValues = {"10", "9", "8", "7", "6", "5", "4", "3", "2", "1", "0", "-1", "-2", "-3", "-4", "-5", "-6", "-7", "-8", "-9", "-10"};
    /**
     * Same object as instance; both are set together at the start of onCreate.
     */
    public VehicleActivity activity;
    /**
     * Static and overwritten by every onCreate, so after a recreation it points at the newest
     * activity; most Context arguments in this class go through it.
     */
    public static VehicleActivity instance;
    /**
     * Despite its name, this holds the rationale answer read just before the Bluetooth request in
     * requestBluetoothPermission; onRequestPermissionsResult compares it with the answer read
     * afterwards.
     */
    public boolean hasBluetoothPermission;
    /**
     * communicationInterface selects the receiver: 1 registers wifiReceiver, 2 registers
     * usbReceiver, and any other value registers neither. Fresh launches read the rpm, mode,
     * position and volume defaults from preferences (800, 6000, 3, 1 and 10 when unset). tipsPage
     * is zero-based.
     */
    public int mathematicalSign, rpmIdle, rpmRedline, rpmTarget, rpmLimit, drivingMode, exhaustPosition, volume, communicationInterface, tipsPage;
    /**
     * Static so the values outlive a single activity instance; -1 means no value yet (see
     * resetStatusFields). All are saved into and restored from the instance-state Bundle.
     */
    public static int vehicleId, status, protocol, packets, timeAverage, timeAveragePercentage;
    public boolean isFirstRun, isDisclaimerChecked, audioFocus, isEnabled = true, isVisible = true, isLoading;
    /**
     * isPlaying is cleared in onBackPressed; isPendingUpdate changes only through setPendingUpdate
     * so the change reaches updateCallback.
     */
    public static boolean isPlaying, isPendingUpdate = false, showSystemPerformance;
    /**
     * Created only in the lite mode (flags == 1); otherwise it stays at its previous value, or
     * null.
     */
    public static ObdSessionState pointsHolder;
    /**
     * At most one dialog is referenced at a time: each show method overwrites it, and onCreate and
     * onDestroy dismiss a showing one unless the activity is finishing.
     */
    public static AppDialog dialog;
    /**
     * Bitmask of the open dialog: 1 disclaimer, 2 rpm, 4 pop-bang, 8 volume, 16 tips, 32 reward,
     * 64 Bluetooth permission. The show methods assign one bit each; a fresh launch starts at 1.
     */
    public static byte dialogType;
    /**
     * Always removed together with handler (in onDestroy, onBackPressed and
     * setBlurBackground(false)), and handler is then set to null.
     */
    public static BackgroundRunnable pendingRunnable;
    /**
     * Raw lists rebuilt on every showPopBangDialog call and filled by PopBangActivity before the
     * adapters are built.
     */
    public static ArrayList drivingModeList, exhaustPositionList;
    /**
     * Assigned in onCreate with code 4; setPendingUpdate notifies it only when it is non-null.
     */
    public static VehicleCallback updateCallback;
    public static Handler handler;
    public FirebaseAnalytics analytics;
    /**
     * Drag tracking for the pop-bang pagers; showPopBangDialog resets both offsets to 0 before it
     * attaches the touch listeners.
     */
    public float dragStartX, dragOffsetX, dragStartY, dragOffsetY;
    /**
     * Created in the constructor and registered only when communicationInterface is 1; onDestroy
     * unregisters it under the same test.
     */
    public final ConnectionStateReceiver wifiReceiver;
    /**
     * Created in the constructor and registered only when communicationInterface is 2, for USB
     * attach, detach and the app's own permission action.
     */
    public final ConnectionStateReceiver usbReceiver;
    /**
     * Looked up lazily from verticalViewPager by waitForSystemPerformanceLayout and cleared in
     * onDestroy.
     */
    public static FrameLayout systemPerformanceLayout;
    public AudioRouteReceiver audioReceiver;
    public CarConnectionMonitor carConnection;
    /**
     * Static so other code can reach it; set to null in onDestroy and onBackPressed, which
     * waitForSystemPerformanceLayout treats as "not available".
     */
    public static VerticalViewPager verticalViewPager;
    public ImageButton engineButton;
    public CardView favoriteButton;
    public LinearLayout favoriteColorLayout;
    public ImageView favoriteImageView;
    public CardView systemPerformanceButton;
    public static TextView mainTextView;
    public static ImageView statusImageView;
    public static ImageView volumeImageView;
    public static ImageView favoriteStarImageView;
    public static ImageView engineImageView;
    /**
     * Both launchers are registered in the constructor, because androidx requires
     * registerForActivityResult to be called before the activity reaches STARTED.
     */
    public final ActivityResultLauncher<Intent> permissionLauncher;
    public final ActivityResultLauncher<Intent> bluetoothPermissionLauncher;
    public TextView pointsTextView;
    public ProgressBar pointsProgressBar;
    public TextView statusTextView, protocolTextView, packetsTextView, timeAverageTextView;
    public ImageView statusIconView, protocolIconView, packetsIconView;
    public TextView topTextView;
    public ProgressBar topProgressBar;
    public TextView middleTextView;
    public ProgressBar middleProgressBar;
    public TextView bottomTextView;
    public ProgressBar bottomProgressBar;
    public TextView footerTextView;

    /**
     * The three libraries load in this fixed order on first use of the class.
     */
    static
    {
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
        System.loadLibrary("native-lib");
    }

    /**
     * Field initializers run here. VehicleCallback codes 2 and 3 tell the two launcher results
     * apart, and the ConnectionStateReceiver arguments 0 and 1 tell the Wi-Fi and USB receivers
     * apart.
     */
    public VehicleActivity()
    {
        ActivityResultContracts.StartActivityForResult permissionContract = new ActivityResultContracts.StartActivityForResult();
        permissionLauncher = registerForActivityResult(permissionContract, new VehicleCallback(this, 2));
        wifiReceiver = new ConnectionStateReceiver(0);
        ActivityResultContracts.StartActivityForResult bluetoothPermissionContract = new ActivityResultContracts.StartActivityForResult();
        bluetoothPermissionLauncher = registerForActivityResult(bluetoothPermissionContract, new VehicleCallback(this, 3));
        usbReceiver = new ConnectionStateReceiver(1);
    }

    // When waiting, polls until the system performance layout can be found in the pager
    public static boolean waitForSystemPerformanceLayout(boolean shouldWait)
    {
        // With shouldWait true the loop never returns false: it retries every 25 ms until the
        // layout is found, blocking the calling thread. With shouldWait false it returns false
        // only when both the layout and the pager are null. A null layout with a live pager still
        // returns true without searching.
        if (shouldWait)
        {
            while (systemPerformanceLayout == null)
            {
                try
                {
                    if (verticalViewPager != null)
                    {
                        // Lookup errors are printed and the loop keeps trying; the exception never
                        // reaches the caller.
                        systemPerformanceLayout = verticalViewPager.findViewById(R.id.framelayout_system_performance);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Sleeps 25 ms only after a miss; once found, the zero sleep ends the loop
                // immediately.
                ActivityUtils.sleep(systemPerformanceLayout == null ? 25 : 0, false);
            }
        }
        else if (systemPerformanceLayout == null && verticalViewPager == null)
        {
            return false;
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Initialization">
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the layout first, then instance and AppSettings, then restored or
        // default values, receivers, session state, views and button wiring, and finally reopening
        // whichever dialog dialogType names.
        super.onCreate(savedInstanceState);
        // flags 0 and 3 use the full layout and 1 uses the lite layout; any other value sets no
        // content view in this switch.
        switch (LicenseChecker.flags)
        {
            case 0:
            {
                setContentView(R.layout.activity_vehicle);
                break;
            }
            case 1:
            {
                setContentView(R.layout.activity_vehicle_lite);
                break;
            }
            case 3:
            {
                setContentView(R.layout.activity_vehicle);
                break;
            }
        }
        // The static instance is set before AppSettings.initialize and the receivers, which all
        // read VehicleActivity.instance.
        activity = this;
        instance = this;
        // Must run before the else branch below, which reads AppSettings.prefs and writes through
        // AppSettings.editor.
        AppSettings.initialize(this);
        // Each key must match the one written in onSaveInstanceState; a missing key makes Bundle
        // return 0 or false instead of the preference default.
        if (savedInstanceState != null)
        {
            isFirstRun = savedInstanceState.getBoolean("isFirstRun");
            communicationInterface = savedInstanceState.getInt("mCommunicationInterface");
            dialogType = savedInstanceState.getByte("isAlertDialog");
            isDisclaimerChecked = savedInstanceState.getBoolean("isCheckBox");
            rpmIdle = savedInstanceState.getInt("rpm_idle");
            rpmRedline = savedInstanceState.getInt("rpm_redline");
            drivingMode = savedInstanceState.getInt("driving_mode");
            exhaustPosition = savedInstanceState.getInt("exhaust_position");
            audioFocus = savedInstanceState.getBoolean("audioFocus");
            volume = savedInstanceState.getInt("volume");
            tipsPage = savedInstanceState.getInt("pageAlertDialogTips");
            showSystemPerformance = savedInstanceState.getBoolean("mShowSystemPerformance");
            status = savedInstanceState.getInt("mStatus");
            protocol = savedInstanceState.getInt("mProtocol");
            packets = savedInstanceState.getInt("mPackets");
            timeAverage = savedInstanceState.getInt("mTimeAverage");
            timeAveragePercentage = savedInstanceState.getInt("mTimeAveragePercentage");
            mathematicalSign = savedInstanceState.getInt("mMathematicalSign");
        }
        else
        {
            // A fresh launch starts with dialogType 1, so the disclaimer check below runs.
            // resetStatusFields(true) sets status, protocol, packets and both time values to -1.
            isFirstRun = true;
            communicationInterface = AppSettings.prefs.getInt("key_settings_communication_interface", 0);
            dialogType = 1;
            isDisclaimerChecked = false;
            rpmIdle = AppSettings.prefs.getInt("key_tune_rpm_idle", 800);
            rpmRedline = AppSettings.prefs.getInt("key_tune_rpm_redline", 6000);
            drivingMode = AppSettings.prefs.getInt("key_tune_popbang_driving_mode", 3);
            exhaustPosition = AppSettings.prefs.getInt("key_tune_popbang_exhaust_position", 1);
            audioFocus = false;
            volume = AppSettings.prefs.getInt("key_my_car_volume", 10);
            tipsPage = 0;
            // Resets the launch sequence kept in AppSettings; it is reset only on a fresh launch,
            // so it survives recreation.
            AppSettings.launchMode = 0;
            AppSettings.launchStep = 0;
            AppSettings.launchHandled = false;
            showSystemPerformance = false;
            resetStatusFields(true);
        }
        // The receiver's static fields are filled and refresh() is called before registration, so
        // it starts from the current audio route rather than waiting for the first broadcast.
        audioReceiver = new AudioRouteReceiver();
        AudioRouteReceiver.activity = activity;
        AudioRouteReceiver.context = VehicleActivity.instance;
        AudioRouteReceiver.audioManager = (AudioManager) VehicleActivity.instance.getSystemService(Context.AUDIO_SERVICE);
        audioReceiver.refresh();
        // Double-brace initialization: an anonymous IntentFilter subclass adds the wired-headset
        // and A2DP connection and playing-state actions.
        VehicleActivity.instance.registerReceiver(audioReceiver, new IntentFilter()
        {{
            addAction("android.intent.action.HEADSET_PLUG");
            addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
        }});
        // Listens for car-connection broadcasts and starts an asynchronous query (token 42) for
        // the CarConnectionState column, so the current state arrives without waiting for a
        // change.
        carConnection = new CarConnectionMonitor(VehicleActivity.instance);
        carConnection.context.registerReceiver(carConnection.receiver, new IntentFilter("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"));
        carConnection.queryHandler.startQuery(42, null, carConnection.uri, new String[]{"CarConnectionState"}, null, null, null);
        // Wi-Fi state changes are watched only for interface 1 and USB events only for interface
        // 2; interface 0 registers nothing here.
        if (communicationInterface == 1)
        {
            VehicleActivity.instance.registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
        }
        else if (communicationInterface == 2)
        {
            VehicleActivity.instance.registerReceiver(usbReceiver, new IntentFilter()
            {{
                addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                addAction("com.velnetix.potenzadrive.obd.USB_PERMISSION");
            }});
        }
        // Each creation gets a new session object; onBackPressed sets it back to null.
        ObdSessionState.instance = new ObdSessionState();
        // When audioFocus was restored as true, the existing AudioFocusHelper statics are left in
        // place instead of being replaced.
        if (!audioFocus)
        {
            AudioFocusHelper.audioManager = (AudioManager) VehicleActivity.instance.getSystemService(Context.AUDIO_SERVICE);
            AudioFocusHelper.listener = new AudioFocusHelper();
        }
        analytics = FirebaseAnalytics.getInstance(VehicleActivity.instance);
        if (LicenseChecker.flags == 1)
        {
            pointsHolder = new ObdSessionState();
        }
        if (isFirstRun)
        {
            ObdSessionState.setState(0);
            if (LicenseChecker.flags == 1)
            {
                // Clamps the stored points into 0..100 and writes back only when clamping changed
                // the value: -5 is stored as 0, 150 as 100, and 42 is used as-is with no write.
                final int points = AppSettings.prefs.getInt("key_my_car_points", 0);
                if (points < 0)
                {
                    ObdSessionState.setPoints(0);
                    AppSettings.editor.putInt("key_my_car_points", 0);
                    AppSettings.editor.apply();
                }
                else if (points <= 100)
                {
                    ObdSessionState.setPoints(points);
                }
                else
                {
                    ObdSessionState.setPoints(100);
                    AppSettings.editor.putInt("key_my_car_points", 100);
                    AppSettings.editor.apply();
                }
            }
        }
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; an id matched by neither the check below nor
        // the switch leaves the layout's own car image.
        vehicleId = intent.getIntExtra("VehicleID", 0);
        final ImageView imageViewCar = findViewById(R.id.imageview_car);
        // 1001 is handled by this separate check before the switch; the two never overlap because
        // the switch has no 1001 case.
        if (vehicleId == 1001)
        {
            imageViewCar.setImageResource(R.drawable.audi_rs3_sportback_8y);
        }
        switch (vehicleId)
        {
            case 1004:
            {
                imageViewCar.setImageResource(R.drawable.audi_rs6_avant_c8);
                break;
            }
            case 1507:
            {
                imageViewCar.setImageResource(R.drawable.bmw_m8_f92);
                break;
            }
            case 1511:
            {
                imageViewCar.setImageResource(R.drawable.bmw_x4_m40i_g02);
                break;
            }
            case 3501:
            {
                imageViewCar.setImageResource(R.drawable.dodge_challenger_srt_hellcat);
                break;
            }
            case 4105:
            {
                imageViewCar.setImageResource(R.drawable.ford_mustang_shelby_gt500);
                break;
            }
            case 6011:
            {
                imageViewCar.setImageResource(R.drawable.lamborghini_urus);
                break;
            }
            case 6403:
            {
                imageViewCar.setImageResource(R.drawable.lexus_rc_f_track_edition);
                break;
            }
            case 7312:
            {
                imageViewCar.setImageResource(R.drawable.mercedes_amg_gt_63_s_4_door_4matic_coupe_x290);
                break;
            }
            case 7600:
            {
                imageViewCar.setImageResource(R.drawable.mini_hatch_john_cooper_works_f56);
                break;
            }
            case 7904:
            {
                imageViewCar.setImageResource(R.drawable.nissan_gt_r_r35);
                break;
            }
            case 8901:
            {
                imageViewCar.setImageResource(R.drawable.porsche_911_turbo_s_992);
                break;
            }
            case 9902:
            {
                imageViewCar.setImageResource(R.drawable.volkswagen_golf_r_mk7);
                break;
            }
            // The two special ids show wide icons instead of car photos and tint them with
            // colorBlueCharcoal.
            case 32767:
            {
                imageViewCar.setImageResource(R.drawable.bomb_wide);
                imageViewCar.setColorFilter(ContextCompat.getColor(VehicleActivity.instance, R.color.colorBlueCharcoal));
                break;
            }
            case Integer.MAX_VALUE:
            {
                imageViewCar.setImageResource(R.drawable.obd2_bold_wide);
                imageViewCar.setColorFilter(ContextCompat.getColor(VehicleActivity.instance, R.color.colorBlueCharcoal));
                break;
            }
        }
        engineButton = findViewById(R.id.button_engine_start_stop);
        // The engine button's initial look follows the current ObdSessionState.state, which the
        // first-run path above has already set to 0.
        AppSettings.setEngineButtonState(activity, engineButton, ObdSessionState.state);
        favoriteButton = findViewById(R.id.button_favorite);
        favoriteColorLayout = findViewById(R.id.button_favorite_color);
        favoriteImageView = findViewById(R.id.button_favorite_image);
        // false only paints the favorite button from the stored preference, without toggling it or
        // showing a message.
        updateFavorite(vehicleId, false);
        systemPerformanceButton = findViewById(R.id.button_system_performance_open);
        // Every button below shares one pattern: press to a given scale in 50 ms, release in 125
        // ms, the same interpolator, and a ClickListener whose code picks the action (2 engine, 5
        // favorite, 11 system performance, 12 rpm, 13 pop-bang, 14 volume).
        ButtonAnimator engineAnimator = ButtonAnimator.of(engineButton);
        engineAnimator.setScale(0.97f);
        engineAnimator.pressDuration = 50L;
        engineAnimator.releaseDuration = 125L;
        AccelerateDecelerateInterpolator interpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        engineAnimator.pressInterpolator = interpolator;
        engineAnimator.releaseInterpolator = interpolator;
        engineAnimator.setClickListener(new ClickListener(this, 2));
        ButtonAnimator favoriteAnimator = ButtonAnimator.of(favoriteButton);
        favoriteAnimator.setScale(0.75f);
        favoriteAnimator.pressDuration = 50L;
        favoriteAnimator.releaseDuration = 125L;
        favoriteAnimator.pressInterpolator = interpolator;
        favoriteAnimator.releaseInterpolator = interpolator;
        favoriteAnimator.setClickListener(new ClickListener(this, 5));
        final SystemPerformanceHelper systemPerformanceHelper = new SystemPerformanceHelper(VehicleActivity.instance);
        verticalViewPager = findViewById(R.id.verticalviewpager_my_car);
        // AsyncTask.execute(Runnable) uses the default serial executor, so the pager setup task
        // finishes before BackgroundRunnable code 2 starts.
        AsyncTask.execute(new PagerSetupRunnable(this, 15, systemPerformanceHelper));
        AsyncTask.execute(new BackgroundRunnable(this, 2));
        updateCallback = new VehicleCallback(this, 4);
        ButtonAnimator systemPerformanceAnimator = ButtonAnimator.of(systemPerformanceButton);
        systemPerformanceAnimator.setScale(0.75f);
        systemPerformanceAnimator.pressDuration = 50L;
        systemPerformanceAnimator.releaseDuration = 125L;
        systemPerformanceAnimator.pressInterpolator = interpolator;
        systemPerformanceAnimator.releaseInterpolator = interpolator;
        systemPerformanceAnimator.setClickListener(new ClickListener(this, 11));
        ButtonAnimator rpmAnimator = ButtonAnimator.of((LinearLayout) findViewById(R.id.button_rpm));
        rpmAnimator.setScale(0.9f);
        rpmAnimator.pressDuration = 50L;
        rpmAnimator.releaseDuration = 125L;
        rpmAnimator.pressInterpolator = interpolator;
        rpmAnimator.releaseInterpolator = interpolator;
        rpmAnimator.setClickListener(new ClickListener(this, 12));
        ButtonAnimator popBangAnimator = ButtonAnimator.of((LinearLayout) findViewById(R.id.button_popbang));
        popBangAnimator.setScale(0.9f);
        popBangAnimator.pressDuration = 50L;
        popBangAnimator.releaseDuration = 125L;
        popBangAnimator.pressInterpolator = interpolator;
        popBangAnimator.releaseInterpolator = interpolator;
        popBangAnimator.setClickListener(new ClickListener(this, 13));
        ButtonAnimator volumeAnimator = ButtonAnimator.of((LinearLayout) findViewById(R.id.button_volume));
        volumeAnimator.setScale(0.9f);
        volumeAnimator.pressDuration = 50L;
        volumeAnimator.releaseDuration = 125L;
        volumeAnimator.pressInterpolator = interpolator;
        volumeAnimator.releaseInterpolator = interpolator;
        volumeAnimator.setClickListener(new ClickListener(this, 14));
        // Code 0 receives session state changes; code 1 below receives points changes in the lite
        // mode.
        ObdSessionState.stateCallback = new VehicleCallback(this, 0);
        // Lite-only wiring: a "win" button with ClickListener code 0, plus the points label and
        // progress bar, both filled from ObdSessionState.points.
        if (LicenseChecker.flags == 1)
        {
            ButtonAnimator winAnimator = ButtonAnimator.of((LinearLayout) findViewById(R.id.button_win));
            winAnimator.setScale(0.9f);
            winAnimator.pressDuration = 50L;
            winAnimator.releaseDuration = 125L;
            winAnimator.pressInterpolator = interpolator;
            winAnimator.releaseInterpolator = interpolator;
            winAnimator.setClickListener(new ClickListener(this, 0));
            pointsTextView = findViewById(R.id.textview_points);
            // For 42 points the label reads "42 / 100" and the bar shows progress 42.
            pointsTextView.setText(String.valueOf(ObdSessionState.points).concat(" / 100"));
            pointsProgressBar = findViewById(R.id.progressbar_points);
            pointsProgressBar.setProgress(ObdSessionState.points);
            ObdSessionState.pointsCallback = new VehicleCallback(this, 1);
        }
        // Ads are attached only in the lite mode; AdUtils posts a delayed banner into
        // ad_view_container.
        if (LicenseChecker.flags == 1)
        {
            FrameLayout adViewContainer = findViewById(R.id.ad_view_container);
            AdView adView = new AdView(VehicleActivity.instance);
            AdUtils.postDelayedAd(activity, VehicleActivity.instance, adViewContainer, adView,
                    "ca-app-pub-0000000000000000/0000000000");
        }
        // Continues a pending launch sequence; -1 is the argument passed from this path.
        if (AppSettings.launchMode == 1)
        {
            AppSettings.handleLaunchMode(activity, -1);
        }
        // Reopen the dialog that was showing before the activity was recreated
        final byte previousDialogType = dialogType;
        // Drops a dialog still shown from the previous instance before a new one is built for this
        // activity.
        if (!activity.isFinishing() && dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
        // Bits are tested from the lowest up and only the first set bit is acted on; each show
        // method assigns a single bit, so normally only one branch applies.
        if ((previousDialogType >> 0 & 1) == 1)
        { //<editor-fold desc="Disclaimer">
            // The disclaimer appears only while the "read" preference is false. The checkbox state
            // survives recreation through isDisclaimerChecked, and CheckBoxListener codes 0, 1 and
            // 2 handle the box, its label and the accept button.
            if (!AppSettings.prefs.getBoolean("key_my_car_disclaimer_read", false) && (dialogType >> 0 & 1) == 1)
            {
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(VehicleActivity.instance);
                View popupDisclaimer = getLayoutInflater().inflate(R.layout.popup_disclaimer, null);
                dialogBuilder.setView(popupDisclaimer);
                dialog = dialogBuilder.create();
                final CheckBox checkBox = popupDisclaimer.findViewById(R.id.checkbox_read);
                checkBox.setChecked(isDisclaimerChecked);
                checkBox.setOnClickListener(new CheckBoxListener(this, checkBox, 0));
                TextView textView = popupDisclaimer.findViewById(R.id.textview_dont_show_this_message_again);
                textView.setOnClickListener(new CheckBoxListener(this, checkBox, 1));
                popupDisclaimer.findViewById(R.id.button_accept).setOnClickListener(new CheckBoxListener(this, checkBox, 2));
                popupDisclaimer.findViewById(R.id.button_cancel).setOnClickListener(new ClickListener(this, 1));
                dialog.show();
                // The cancel listener (code 0) is attached after show(); DialogCancelListener
                // codes 0 to 6 match the dialog kinds in the order of the bits above.
                dialog.setOnCancelListener(new DialogCancelListener(this, 0));
            } //</editor-fold>
        }
        else if ((previousDialogType >> 1 & 1) == 1)
        {
            showRpmDialog();
        }
        else if ((previousDialogType >> 2 & 1) == 1)
        {
            showPopBangDialog();
        }
        else if ((previousDialogType >> 3 & 1) == 1)
        {
            showVolumeDialog();
        }
        else if ((previousDialogType >> 4 & 1) == 1)
        { //<editor-fold desc="Tips">
            // Tips are reopened inline with bit 16. The pager has four pages, shown as "n / 4".
            dialogType = 16;
            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(VehicleActivity.instance);
            View popupTips = getLayoutInflater().inflate(R.layout.popup_tips, null);
            dialogBuilder.setView(popupTips);
            dialog = dialogBuilder.create();
            OptionPagerAdapter optionPagerAdapter = new OptionPagerAdapter(VehicleActivity.instance);
            ViewPager viewPagerTips = popupTips.findViewById(R.id.viewpager_tips);
            viewPagerTips.setAdapter(optionPagerAdapter);
            // Pixel values; the negative bottom padding pulls the pages down into the area below
            // the pager.
            viewPagerTips.setPadding(35, 35, 35, -30);
            // Page 0 keeps the layout's own label; otherwise the label is rewritten, for example
            // tipsPage 2 shows "3 / 4".
            if (tipsPage != 0)
            {
                viewPagerTips.setCurrentItem(tipsPage);
                final String pageInfo = tipsPage + 1 + " / 4";
                TextView pageNumberTips = popupTips.findViewById(R.id.page_number_tips);
                pageNumberTips.setText(pageInfo);
            }
            viewPagerTips.addOnPageChangeListener(new TipsPageListener(this, popupTips));
            dialog.show();
            dialog.setOnCancelListener(new DialogCancelListener(this, 4));
        } //</editor-fold>
        else if ((previousDialogType >> 5 & 1) == 1)
        {
            showRewardDialog();
        }
        else if ((previousDialogType >> 6 & 1) == 1)
        {
            showBluetoothPermissionDialog();
        }
        // Cleared last, so every later save records false and a recreation does not reset the
        // session.
        isFirstRun = false;
    }

    @Override
    public final void onDestroy()
    {
        // Static view and handler references are cleared so they do not keep views of a destroyed
        // activity.
        verticalViewPager = null;
        if (handler != null)
        {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
        }
        if (SystemPerformanceHelper.instance != null)
        {
            SystemPerformanceHelper.instance = null;
        }
        if (audioReceiver != null)
        {
            // released is set and the statics are cleared before unregistering, so the receiver's
            // shared fields no longer point at this activity.
            AudioRouteReceiver.released = true;
            AudioRouteReceiver.context = null;
            AudioRouteReceiver.audioManager = null;
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        systemPerformanceLayout = null;
        // Mirrors the registration test in onCreate; unregistering a receiver that was never
        // registered would throw.
        if (communicationInterface == 1)
        {
            unregisterReceiver(wifiReceiver);
        }
        else if (communicationInterface == 2)
        {
            unregisterReceiver(usbReceiver);
        }
        // A local copy is used for the unregister call before the field is cleared.
        CarConnectionMonitor carConnection = this.carConnection;
        if (carConnection != null)
        {
            carConnection.context.unregisterReceiver(carConnection.receiver);
            this.carConnection = null;
        }
        // The dialog is dismissed only when the activity is not finishing; otherwise the static
        // reference is left as it is.
        if (!activity.isFinishing() && dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
        AppSettings.release();
        if (AppSettings.countDownTimer != null)
        {
            AppSettings.countDownTimer.cancel();
            AppSettings.countDownTimer = null;
        }
        // super.onDestroy runs after all local teardown.
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Writes the same keys that onCreate reads back. dialogType is stored as a byte under
        // "isAlertDialog" so the open dialog can be reopened.
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstRun", isFirstRun);
        outState.putInt("mCommunicationInterface", communicationInterface);
        outState.putByte("isAlertDialog", dialogType);
        outState.putBoolean("isCheckBox", isDisclaimerChecked);
        outState.putInt("rpm_idle", rpmIdle);
        outState.putInt("rpm_redline", rpmRedline);
        outState.putInt("driving_mode", drivingMode);
        outState.putInt("exhaust_position", exhaustPosition);
        outState.putBoolean("audioFocus", audioFocus);
        outState.putInt("volume", volume);
        outState.putInt("pageAlertDialogTips", tipsPage);
        outState.putBoolean("mShowSystemPerformance", showSystemPerformance);
        outState.putInt("mStatus", status);
        outState.putInt("mProtocol", protocol);
        outState.putInt("mPackets", packets);
        outState.putInt("mTimeAverage", timeAverage);
        outState.putInt("mTimeAveragePercentage", timeAveragePercentage);
        outState.putInt("mMathematicalSign", mathematicalSign);
    }

    @Override
    public final void onBackPressed()
    {
        // Stops a running session (any nonzero state) and drops the session object; a stopped
        // session is left untouched.
        if (ObdSessionState.instance != null && ObdSessionState.state != 0)
        {
            ObdSessionState.setState(0);
            ObdSessionState.instance = null;
        }
        SoundState.mode = 0;
        isPlaying = false;
        AppSettings.release();
        if (AppSettings.countDownTimer != null)
        {
            AppSettings.countDownTimer.cancel();
            AppSettings.countDownTimer = null;
        }
        // Audio focus is abandoned only if it was taken (audioFocus true) and the helper statics
        // still exist; both statics are then cleared.
        if (audioFocus)
        {
            if (AudioFocusHelper.audioManager != null && AudioFocusHelper.listener != null)
            {
                AudioFocusHelper.audioManager.abandonAudioFocus(AudioFocusHelper.listener);
                AudioFocusHelper.listener = null;
                AudioFocusHelper.audioManager = null;
            }
        }
        // Same teardown as in onDestroy, done here because the activity is leaving; onDestroy then
        // finds the fields null and skips it.
        if (audioReceiver != null)
        {
            AudioRouteReceiver.released = true;
            AudioRouteReceiver.context = null;
            AudioRouteReceiver.audioManager = null;
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (carConnection != null)
        {
            carConnection.context.unregisterReceiver(carConnection.receiver);
            carConnection = null;
        }
        verticalViewPager = null;
        if (handler != null)
        {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
        }
        if (SystemPerformanceHelper.instance != null)
        {
            SystemPerformanceHelper.instance = null;
        }
        try
        {
            // Stops the foreground service; any exception is printed so navigation still happens.
            stopService(new Intent(VehicleActivity.instance, ForegroundService.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // NavUtils throws when no parent activity is declared; the catch then simply finishes
            // this activity.
            NavUtils.navigateUpFromSameTask(this);
        }
        catch (Exception e)
        {
            finish();
        }
        super.onBackPressed();
    }
    //</editor-fold>

    //<editor-fold desc="Permissions">
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 0 is the one used by requestBluetoothPermission; other codes are ignored
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0)
        {
            SharedPreferences.Editor editor;
            int bluetoothPermissionForce;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                editor = AppSettings.editor;
                // A grant resets the force flag to 0; a lasting refusal below sets it to 1.
                bluetoothPermissionForce = 0;
            }
            else
            {
                // With rationale now false, this returns when hasBluetoothPermission is also
                // false. A value is stored only when the rationale answer went from true before
                // the request to false after it. An interrupted request, with no permissions,
                // stores nothing.
                if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]) || hasBluetoothPermission == shouldShowRequestPermissionRationale(permissions[0]))
                {
                    return;
                }
                editor = AppSettings.editor;
                bluetoothPermissionForce = 1;
            }
            // Stored as key_bluetooth_permission_force and applied asynchronously.
            editor.putInt("key_bluetooth_permission_force", bluetoothPermissionForce);
            AppSettings.editor.apply();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Utilities">
    public final void setBlurBackground(VehicleActivity mVehicleActivity, VerticalViewPager verticalViewPager, boolean isActive)
    {
        // isActive true hides the favorite and system-performance buttons, lifts framelayout_car
        // above the car layout, blurs it and moves the pager to page 1. false restores the
        // elevations and visibility, turns the blur off, returns to page 0 and cancels the pending
        // runnable. The verticalViewPager parameter shadows the static field.
        RelativeLayout relativeLayoutCar = mVehicleActivity.findViewById(R.id.relativelayout_car);
        View decorView = mVehicleActivity.getWindow().getDecorView();
        ViewGroup rootViewGroup = decorView.findViewById(R.id.framelayout_car);
        Drawable windowBackground = decorView.getBackground();
        BlurView recyclerViewBlur = mVehicleActivity.findViewById(R.id.blurview);
        if (isActive)
        {
            systemPerformanceButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            relativeLayoutCar.setElevation(0);
            rootViewGroup.setElevation(1);
            PreDrawBlurController blurController;
            // From Android 12 (API 31) the blur uses RenderEffect; older releases use
            // RenderScript. In both cases the old controller is destroyed before the new one takes
            // its place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                RenderEffectBlur blurAlgorithm = new RenderEffectBlur();
                recyclerViewBlur.blurController.destroy();
                blurController = new PreDrawBlurController(recyclerViewBlur, rootViewGroup, recyclerViewBlur.overlayColor, blurAlgorithm);
            }
            else
            {
                RenderScriptBlur blurAlgorithm = new RenderScriptBlur(VehicleActivity.instance);
                recyclerViewBlur.blurController.destroy();
                blurController = new PreDrawBlurController(recyclerViewBlur, rootViewGroup, recyclerViewBlur.overlayColor, blurAlgorithm);
            }
            recyclerViewBlur.blurController = blurController;
            // The window background is used as the clear drawable for each blurred frame, with a
            // fixed 4.5 radius.
            blurController.frameClearDrawable = windowBackground;
            blurController.blurRadius = 4.5f;
            if (verticalViewPager != null)
            {
                // Elevation 9 keeps the pager above the blurred layer while it is open; it is set
                // back to 0 when the blur is turned off.
                ViewCompat.setElevation(verticalViewPager, 9);
                verticalViewPager.setCurrentItem(1, true);
            }
        }
        else
        {
            systemPerformanceButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
            relativeLayoutCar.setElevation(1);
            rootViewGroup.setElevation(0);
            recyclerViewBlur.blurController.setBlurEnabled(false);
            if (verticalViewPager != null)
            {
                ViewCompat.setElevation(verticalViewPager, 0);
                verticalViewPager.setCurrentItem(0, true);
            }
            if (handler != null)
            {
                handler.removeCallbacks(pendingRunnable);
                handler = null;
            }
        }
    }

    /**
     * Sets the flag, then notifies updateCallback. Before onCreate assigns the callback, only the
     * flag changes.
     */
    public static void setPendingUpdate(boolean isPending)
    {
        isPendingUpdate = isPending;
        if (updateCallback != null)
        {
            updateCallback.notifyChange();
        }
    }

    /**
     * false keeps the current status and resets only protocol, packets and the two time values to
     * -1.
     */
    public static void resetStatusFields(boolean deviceStatus)
    {
        if (deviceStatus)
        {
            status = -1;
        }
        protocol = -1;
        packets = -1;
        timeAverage = -1;
        timeAveragePercentage = -1;
    }

    /**
     * One favorite is stored, with -1 meaning none. defaultFavorite true toggles it: when the
     * stored id equals vehicleId it is cleared to -1, otherwise this vehicle replaces any previous
     * favorite. Either way the button is then painted. Example: stored 1004, toggling on 1004
     * stores -1 and paints the grey star.
     */
    public final void updateFavorite(int vehicleId, boolean defaultFavorite)
    {
        final int carId = AppSettings.prefs.getInt("key_my_car_favorite", -1);
        int favoriteId = carId;
        if (defaultFavorite)
        {
            if (carId == vehicleId)
            {
                ActivityUtils.showMessage(1, VehicleActivity.instance, getString(R.string.vehicleactivity_favorite_car_remove));
                favoriteId = -1;
            }
            else
            {
                ActivityUtils.showMessage(1, VehicleActivity.instance, getString(R.string.vehicleactivity_favorite_car_add));
                favoriteId = vehicleId;
            }
            AppSettings.editor.putInt("key_my_car_favorite", favoriteId);
            AppSettings.editor.apply();
        }
        // Green background with a white filled star when this vehicle is the favorite; otherwise
        // light background with a grey outline star.
        if (favoriteId == vehicleId)
        {
            favoriteColorLayout.setBackgroundColor(ContextCompat.getColor(VehicleActivity.instance, R.color.colorPersianGreen));
            favoriteImageView.setImageResource(R.drawable.star_fill);
            favoriteImageView.setColorFilter(ContextCompat.getColor(VehicleActivity.instance, R.color.colorWhite));
        }
        else
        {
            favoriteColorLayout.setBackgroundColor(ContextCompat.getColor(VehicleActivity.instance, R.color.colorSolitude));
            favoriteImageView.setImageResource(R.drawable.star);
            favoriteImageView.setColorFilter(ContextCompat.getColor(VehicleActivity.instance, R.color.colorSuvaGrey));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Dialog">
    public final void showBluetoothPermissionDialog()
    {
        // Bit 64. ClickListener 9 handles cancel and 10 handles accept; the cancel listener (code
        // 6) is set before show().
        dialogType = 64;
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(VehicleActivity.instance);
        View popupBluetoothPermission = getLayoutInflater().inflate(R.layout.popup_bluetooth_permission, null);
        dialogBuilder.setView(popupBluetoothPermission);
        dialog = dialogBuilder.create();
        popupBluetoothPermission.findViewById(R.id.button_cancel).setOnClickListener(new ClickListener(this, 9));
        popupBluetoothPermission.findViewById(R.id.button_accept).setOnClickListener(new ClickListener(this, 10));
        dialog.setOnCancelListener(new DialogCancelListener(this, 6));
        dialog.show();
    }

    public final void showRpmDialog()
    {
        // Bit 2. The pickers show RPMActivity's label arrays: idle indexes 0..14 and redline
        // 0..140.
        dialogType = 2;
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(instance);
        View popupRpm = getLayoutInflater().inflate(R.layout.popup_my_car_rpm, null);
        dialogBuilder.setView(popupRpm);
        dialog = dialogBuilder.create();
        NumberPicker numberPickerRpmIdle = popupRpm.findViewById(R.id.numberpicker_rpm_idle);
        NumberPicker numberPickerRpmRedline = popupRpm.findViewById(R.id.numberpicker_rpm_redline);
        numberPickerRpmIdle.setMinValue(0);
        numberPickerRpmIdle.setMaxValue(14);
        numberPickerRpmIdle.setWrapSelectorWheel(false);
        numberPickerRpmIdle.setDisplayedValues(RPMActivity.idleRpmValues);
        // The current rpm is located by its string form. indexOf returns -1 when the value is not
        // in the array, and NumberPicker, with wrapping off, clamps that to index 0.
        numberPickerRpmIdle.setValue(Arrays.asList(RPMActivity.idleRpmValues).indexOf(String.valueOf(rpmIdle)));
        numberPickerRpmRedline.setMinValue(0);
        numberPickerRpmRedline.setMaxValue(140);
        numberPickerRpmRedline.setWrapSelectorWheel(false);
        numberPickerRpmRedline.setDisplayedValues(RPMActivity.redlineRpmValues);
        numberPickerRpmRedline.setValue(Arrays.asList(RPMActivity.redlineRpmValues).indexOf(String.valueOf(rpmRedline)));
        numberPickerRpmIdle.setOnValueChangedListener(new ValueChangeListener(this, numberPickerRpmIdle, 0));
        numberPickerRpmRedline.setOnValueChangedListener(new ValueChangeListener(this, numberPickerRpmRedline, 1));
        popupRpm.findViewById(R.id.button_return).setOnClickListener(new ClickListener(this, 3));
        // The transparent window background lets the layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Sized after show(): 80% by 70% of the display in portrait, 60% by 82% in landscape. For
        // example, 1080x2340 portrait gives 864x1638 pixels.
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        int height = display.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        final float swidth80 = (instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.8f : 0.6f);
        final float sheight70 = (instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.7f : 0.82f);
        final int dialogWidth = (int) (width * swidth80);
        final int dialogHeight = (int) (height * sheight70);
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setOnCancelListener(new DialogCancelListener(this, 1));
    }

    public final void showVolumeDialog()
    {
        // Bit 8. Icon thresholds: 6 and above is max, 0..5 is high, -5..-1 is low, and below -5 is
        // min. For example, volume 10 shows max and -3 shows low.
        dialogType = 8;
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(instance);
        View popupVolume = getLayoutInflater().inflate(R.layout.popup_my_car_volume, null);
        dialogBuilder.setView(popupVolume);
        ImageView volumeImageView = popupVolume.findViewById(R.id.imageview_volume);
        volumeImageView.setImageResource((volume >= 6 ? R.drawable.volume_max : (volume >= 0 ? R.drawable.volume_high : (volume >= -5 ? R.drawable.volume_low : R.drawable.volume_min))));
        dialog = dialogBuilder.create();
        // Builds the displayed labels by appending " dB", so "10" becomes "10 dB"; the lookup
        // below still uses the bare volumeDbValues.
        final String[] numberPickerVolumeValues = new String[volumeDbValues.length];
        for (int i = 0; i < numberPickerVolumeValues.length; i++)
        {
            final StringBuilder numberPickerVolumeValue = new StringBuilder();
            numberPickerVolumeValue.append(volumeDbValues[i]);
            numberPickerVolumeValue.append(" dB");
            numberPickerVolumeValues[i] = numberPickerVolumeValue.toString();
        }
        NumberPicker numberPickerVolume = popupVolume.findViewById(R.id.numberpicker_volume);
        numberPickerVolume.setMinValue(0);
        numberPickerVolume.setMaxValue(volumeDbValues.length - 1);
        numberPickerVolume.setWrapSelectorWheel(false);
        numberPickerVolume.setDisplayedValues(numberPickerVolumeValues);
        numberPickerVolume.setValue(Arrays.asList(volumeDbValues).indexOf(String.valueOf(volume)));
        numberPickerVolume.setOnValueChangedListener(new VolumeChangeListener(this, numberPickerVolume, volumeImageView));
        popupVolume.findViewById(R.id.button_return).setOnClickListener(new ClickListener(this, 6));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        int height = display.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        final float swidth80 = (instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.8f : 0.6f);
        // Same sizing as the rpm dialog, except that landscape height is 85%.
        final float sheight70 = (instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.7f : 0.85f);
        final int dialogWidth = (int) (width * swidth80);
        final int dialogHeight = (int) (height * sheight70);
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setOnCancelListener(new DialogCancelListener(this, 3));
    }

    public final void showPopBangDialog()
    {
        // Bit 4. Two horizontal pagers, one for driving mode (adapter mode 0) and one for exhaust
        // position (mode 1), are sized from the visible window frame.
        dialogType = 4;
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(instance);
        View popupPopBang = getLayoutInflater().inflate(R.layout.popup_my_car_popbang, null);
        dialogBuilder.setView(popupPopBang);
        dialog = dialogBuilder.create();
        drivingModeList = new ArrayList();
        exhaustPositionList = new ArrayList();
        PopBangActivity.addDrivingModes(drivingModeList);
        PopBangActivity.addExhaustPositions(exhaustPositionList);
        OptionPagerAdapter viewPagerDrivingModeAdapter = new OptionPagerAdapter(instance, drivingModeList, 0);
        OptionPagerAdapter viewPagerExhaustPositionAdapter = new OptionPagerAdapter(instance, exhaustPositionList, 1);
        ViewPager viewPagerDrivingMode = popupPopBang.findViewById(R.id.viewpager_popbang_driving_mode);
        ViewPager viewPagerExhaustPosition = popupPopBang.findViewById(R.id.viewpager_popbang_exhaust_position);
        viewPagerDrivingMode.setAdapter(viewPagerDrivingModeAdapter);
        viewPagerExhaustPosition.setAdapter(viewPagerExhaustPositionAdapter);
        Rect rect = new Rect();
        final LinearLayout mainLinearLayout = findViewById(R.id.linearlayout_vehicle);
        mainLinearLayout.getWindowVisibleDisplayFrame(rect);
        int windowHeight = rect.height();
        int windowWidth = rect.width();
        int padding;
        // Empirical fits of the page padding to the visible window size
        if (instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Portrait example with a 1080x2154 visible frame: padding = 45.0 + 45.0 + 5 = 95.
            // Vertical padding = 1.994 × 8.7266 - 26.6292 = -9.22, truncated to -9.
            padding = (int) (0.0416667 * windowWidth + 3.858e-05 * Math.pow(windowWidth, 2) + 5.0);
            windowHeight = (int) (((float) windowHeight / windowWidth) * 8.7266 - 26.6292);
        }
        else
        {
            // Landscape example with a 2154x1080 visible frame: padding = 147.31 - 5.21 - 41.90 =
            // 100.2, truncated to 100. Vertical padding = 146.25 - 249.75 + 105.75 = 2.25,
            // truncated to 2.
            padding = (int) (0.0683907 * windowWidth + Math.pow(windowWidth, 2) * (Math.pow(10.0, -6.0) * -1.1238098154728) - 41.8964);
            windowHeight = (int) (0.000125386 * Math.pow(windowHeight, 2) - 0.23125 * windowHeight + 105.75);
        }
        viewPagerDrivingMode.setPadding(padding, windowHeight, padding, windowHeight);
        viewPagerExhaustPosition.setPadding(padding, windowHeight, padding, windowHeight);
        // Keeps 4 and 3 pages on each side of the current page alive.
        viewPagerDrivingMode.setOffscreenPageLimit(4);
        viewPagerExhaustPosition.setOffscreenPageLimit(3);
        // The start pages come from the stored preferences, not from the drivingMode and
        // exhaustPosition fields.
        viewPagerDrivingMode.setCurrentItem(AppSettings.prefs.getInt("key_tune_popbang_driving_mode", 3));
        viewPagerExhaustPosition.setCurrentItem(AppSettings.prefs.getInt("key_tune_popbang_exhaust_position", 1));
        // Drag offsets start at 0 for each new dialog; the touch listeners receive the visible
        // window width and the pager index (0 or 1).
        dragOffsetX = 0;
        dragOffsetY = 0;
        viewPagerDrivingMode.setOnTouchListener(new PageSwitchListener(this, windowWidth, 0));
        viewPagerDrivingMode.addOnPageChangeListener(new PageScrollListener(this, 0));

        viewPagerExhaustPosition.setOnTouchListener(new PageSwitchListener(this, windowWidth, 1));
        viewPagerExhaustPosition.addOnPageChangeListener(new PageScrollListener(this, 1));

        popupPopBang.findViewById(R.id.button_return).setOnClickListener(new ClickListener(this, 4));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        int height = display.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Width is 80% in both orientations; height is 70% in portrait and 82% in landscape.
        final float sheight70 = (instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.7f : 0.82f);
        final int dialogWidth = (int) (width * 0.8f);
        final int dialogHeight = (int) (height * sheight70);
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setOnCancelListener(new DialogCancelListener(this, 2));
    }

    public final void showRewardDialog()
    {
        // Bit 32. ClickListener 7 handles the watch-ad button and 8 the download button; the
        // cancel listener (code 5) is set after show().
        dialogType = 32;
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(instance);
        View popupReward = getLayoutInflater().inflate(R.layout.popup_reward, null);
        dialogBuilder.setView(popupReward);
        dialog = dialogBuilder.create();
        popupReward.findViewById(R.id.button_watch_ad).setOnClickListener(new ClickListener(this, 7));
        popupReward.findViewById(R.id.button_download).setOnClickListener(new ClickListener(this, 8));
        dialog.show();
        dialog.setOnCancelListener(new DialogCancelListener(this, 5));
    }

    public final void requestBluetoothPermission()
    {
        // Only Android 12 (API 31) and later request BLUETOOTH_CONNECT at runtime; older releases
        // do nothing and leave hasBluetoothPermission unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // The rationale answer is read before the request so onRequestPermissionsResult can
            // tell a lasting refusal from one that will still show a rationale.
            hasBluetoothPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.BLUETOOTH_CONNECT");
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 0);
        }
    }
    //</editor-fold>
}
