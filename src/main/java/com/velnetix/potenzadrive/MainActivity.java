/*
 * Serves as the app's home screen. It picks a layout from LicenseChecker.flags and sets up
 * animated menu buttons, a connectivity receiver, ads and consent as that edition needs. On a
 * fresh start it increases a saved open counter and may show a licence, what's-new or rating
 * popup. When the activity is recreated, it reads that state back from the Bundle written by
 * onSaveInstanceState and reopens the recorded popup. The popup methods share the static
 * activeDialog and the bit-coded alertDialogType, which onBackPressed, showPreviousDialogs and
 * onDestroy all check.
 */
package com.velnetix.potenzadrive;

import a2.ConsentErrorListener;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.m_2;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.velnetix.potenzadrive.obd.R;

import ui.MainViewHolder;
import ui.AlertDialogBuilder;
import ui.AppDialog;
import ui.BaseActivity;
import h.ResultHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import m.LicenseImageAnimator;

import logging.DebugFileWriter;

import receivers.ReceiverRegistrar;

import util.ActivityUtils;

import v0.ConsentListener;

import settings.AppSettings;

import app.obd.BackKeyListener;
import app.obd.LicenseChecker;
import app.obd.CancelListener;
import app.obd.ClickListener;
import app.obd.ResetTimer;
import app.obd.AdUtils;
import app.obd.BroadcastDispatchReceiver;
import app.obd.InitListener;
import app.obd.MenuClickListener;
import app.obd.FinishRunnable;

import anim.ButtonAnimator;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import android.content.Intent;

public class MainActivity extends BaseActivity {
    /**
     * Both references are set to this in onCreate and are null before it. The rest of the class
     * passes them as the Activity and the Context.
     */
    public MainActivity mainActivity;
    public MainActivity mainActivityContext;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; calling it later in the lifecycle throws.
     */
    public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(28, this));
    private final AtomicBoolean permissionPopupShown = new AtomicBoolean(false);
    /**
     * One receiver instance is shared by editions 1 and 2 and by the licence popup. onDestroy
     * unregisters it under the same conditions.
     */
    public final BroadcastDispatchReceiver connectivityReceiver = new BroadcastDispatchReceiver(this, 1);
    /**
     * Static, so at most one popup is tracked across instances. Each show method overwrites it,
     * and onDestroy, showPreviousDialogs and handleBackPress dismiss it and set it to null.
     */
    public static AppDialog activeDialog;
    /**
     * Bit mask of the open popup: 1 licence, 2 what's new, 4 rating, 8 my car, 16 internet. Each
     * show method stores a single bit and 0 means none. The value is saved to and restored from
     * the Bundle.
     */
    public static byte alertDialogType;
    /**
     * Read from the Bundle on recreation and set true on a fresh start. The first-start branch of
     * onCreate only opens what's new while it is true.
     */
    public boolean whatsNewShown;
    /**
     * Handler and animator used by the animated state of setLicenseImage; clearRetryHandler
     * releases both.
     */
    public static Handler retryHandler;
    public static Thread exitThread;
    /**
     * Moves toward exit in steps of 1.0 from onBackPressed, or 0.5 when handleBackPress gets true.
     * Only the exact values 1.0 and 2.0 trigger anything.
     */
    public float backPressCount;
    public boolean checkBoxRead;
    public static LicenseImageAnimator licenseAnimator;
    /**
     * Non-null once the licence popup has been built, which also means the connectivity receiver
     * was registered for it.
     */
    public View licensePopupView;
    /**
     * True when the licence state is not 127 in editions 0 and 1, or when edition 3 runs past its
     * cutoff.
     */
    public boolean hasVersionIssue;

    /**
     * removeCallbacks only drops runnables still queued on retryHandler. Both statics are then set
     * to null so a later setLicenseImage call starts fresh. Nothing happens when no handler
     * exists.
     */
    public static void clearRetryHandler() {
        if (retryHandler != null) {
            retryHandler.removeCallbacks(licenseAnimator);
            licenseAnimator = null;
            retryHandler = null;
        }
    }

    public static void setLicenseImage(MainActivity mainActivity, ImageView imageView, int licenseFlag) {
        // Flag 3 shows the valid image, 0 the invalid one, and 1 starts the animator on the UI
        // thread. Any other value leaves the image unchanged.
        switch (licenseFlag) {
            case 3:
                imageView.setImageResource(R.drawable.license_valid);
                break;
            case 1:
                // The handler and animator are kept in statics so clearRetryHandler can stop them
                // later.
                retryHandler = new Handler(Looper.getMainLooper());
                licenseAnimator = new LicenseImageAnimator(imageView, new int[]{0}, 16);
                mainActivity.runOnUiThread(licenseAnimator);
                break;
            case 0:
                imageView.setImageResource(R.drawable.license_invalid);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Editions 0 and 3 share the full layout, 1 uses the lite one and 2 the OBD one. Any other
        // value sets no layout and skips all the setup below.
        switch (LicenseChecker.flags) {
            case 0:
                setContentView(R.layout.activity_main);
                break;
            case 1:
                setContentView(R.layout.activity_main_lite);
                break;
            case 2:
                setContentView(R.layout.activity_main_obd);
                break;
            case 3:
                setContentView(R.layout.activity_main);
                break;
        }
        this.mainActivity = this;
        this.mainActivityContext = this;
        // AppSettings must be initialized before any prefs or editor access below.
        AppSettings.initialize(this);

        if (LicenseChecker.flags == 0 && LicenseChecker.licenseState == 63) {
            LicenseChecker.checkLicense(mainActivityContext);
            // Dismiss the piracy checker's dialog and drop the checker
            PiracyChecker piracyChecker = LicenseChecker.piracyChecker;
            if (piracyChecker != null) {
                m_2 piracyDialog = piracyChecker.p;
                if (piracyDialog != null) piracyDialog.N(false, false);
                piracyChecker.p = null;
                piracyChecker.a();
                piracyChecker.q = null;
                LicenseChecker.piracyChecker = null;
            }
        }

        // A non-null Bundle means recreation, so saved values replace the fresh-start logic and
        // the open counter is not increased again.
        if (savedInstanceState != null) {
            alertDialogType = savedInstanceState.getByte("isAlertDialog");
            checkBoxRead = savedInstanceState.getBoolean("isCheckBox");
            whatsNewShown = savedInstanceState.getBoolean("isWhatsNew");
            LicenseChecker.lastCheckTime = savedInstanceState.getLong("CURRENT_TIME_EPOCH");
            LicenseChecker.lastResponseTime = savedInstanceState.getLong("RATING_EPOCH_ELAPSED_TIME");
            LicenseChecker.retryCount = savedInstanceState.getInt("RATING_APP_OPEN_COUNTER_CURRENT");
        } else {
            alertDialogType = 0;
            checkBoxRead = false;
            whatsNewShown = true;
            backPressCount = 0.0f;
            // Seconds since the epoch. With no stored rating epoch, the default 0 makes
            // lastResponseTime equal to the whole current time, so the time test below passes at
            // once.
            LicenseChecker.lastCheckTime = System.currentTimeMillis() / 1000;
            LicenseChecker.lastResponseTime = Math.abs(LicenseChecker.lastCheckTime - AppSettings.prefs.getLong("key_main_rating_epoch", 0L));
            LicenseChecker.retryCount = AppSettings.prefs.getInt("key_main_rating_app_open_counter", 0);
            // The counter is increased before it is stored, so the first launch ever stores 1.
            // commit writes synchronously, before the popup checks read the value.
            AppSettings.editor.putInt("key_main_rating_app_open_counter", ++LicenseChecker.retryCount);
            AppSettings.editor.commit();
        }

        if (LicenseChecker.flags == 0 || LicenseChecker.flags == 1 || LicenseChecker.flags == 3) {
            if (LicenseChecker.flags == 0 || LicenseChecker.flags == 1) {
                if (LicenseChecker.licenseState != 127) hasVersionIssue = true;
                else hasVersionIssue = false;

                // Popups are chosen here only when none is recorded; a restored alertDialogType is
                // handled by showPreviousDialogs further down.
                if (alertDialogType == 0) {
                    if (LicenseChecker.flags == 0 && LicenseChecker.licenseState != 127)
                        showLicensePopup();
                    else {
                        // A stored what's-new code other than 48, including the default 0 on first
                        // run, opens what's new and skips the rating check for this start.
                        if (48 != AppSettings.prefs.getInt("key_main_whats_new_version_code", 0)) {
                            if (whatsNewShown) showWhatsNewPopup();
                        } else {
                            // A stored rating epoch of -1, or the read flag, turns the rating
                            // prompt off for good.
                            if (!AppSettings.prefs.getBoolean("key_main_rating_read", false) && AppSettings.prefs.getLong("key_main_rating_epoch", 0L) != -1) {
                                // 3 * 24 * 60 * 60 is 259200 seconds. Example: a last prompt epoch
                                // of 1000 and a current time of 260200 give 259200, which
                                // qualifies. Otherwise the third counted open qualifies.
                                if (LicenseChecker.lastResponseTime >= 3 * 24 * 60 * 60 || LicenseChecker.retryCount >= 3) {
                                    // Before the popup is shown, the counter and epoch are reset,
                                    // so the next prompt again needs 259200 seconds or three more
                                    // opens.
                                    AppSettings.editor.putInt("key_main_rating_app_open_counter", 0);
                                    AppSettings.editor.apply();
                                    AppSettings.editor.putLong("key_main_rating_epoch", LicenseChecker.lastCheckTime);
                                    AppSettings.editor.apply();
                                    showRatePopup();
                                }
                            }
                        }
                    }
                }
            } else if (LicenseChecker.flags == 3) {
                // Builds past this epoch second are no longer supported
                if (LicenseChecker.lastCheckTime > 1703980800L) {
                    // Past the cutoff, edition 3 shows the message and then posts FinishRunnable
                    // to run after 3500 ms.
                    hasVersionIssue = true;
                    ActivityUtils.showMessage(1, mainActivityContext,
                            getResources().getString(R.string.mainactivity_version_not_supported));
                    Handler handler = new Handler();
                    handler.postDelayed(new FinishRunnable(12, this), 3500);
                } else hasVersionIssue = false;
            }

            // Edition 1 listens for connectivity changes. On API 34 and up, registration goes
            // through ReceiverRegistrar.
            if (LicenseChecker.flags == 1) {
                IntentFilter intentFilter_lite = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    ReceiverRegistrar.register(this, connectivityReceiver, intentFilter_lite);
                else registerReceiver(connectivityReceiver, intentFilter_lite);
            }

            // The four menu buttons get the same press animation: 0.97 scale, 50 ms down and 125
            // ms up. Only the MenuClickListener code differs.
            LinearLayout linearLayout_myCar = findViewById(R.id.button_my_car);
            ButtonAnimator imageAnimator = ButtonAnimator.of(linearLayout_myCar);
            imageAnimator.setScale(0.97f);
            imageAnimator.pressDuration = 50L;
            imageAnimator.releaseDuration = 125L;
            imageAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator.setClickListener(new MenuClickListener(this, 5));

            LinearLayout linearLayout_myGarage = findViewById(R.id.button_my_garage);
            ButtonAnimator imageAnimator2 = ButtonAnimator.of(linearLayout_myGarage);
            imageAnimator2.setScale(0.97f);
            imageAnimator2.pressDuration = 50L;
            imageAnimator2.releaseDuration = 125L;
            imageAnimator2.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator2.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator2.setClickListener(new MenuClickListener(this, 6));

            LinearLayout linearLayout_myTune = findViewById(R.id.button_tune);
            ButtonAnimator imageAnimator3 = ButtonAnimator.of(linearLayout_myTune);
            imageAnimator3.setScale(0.97f);
            imageAnimator3.pressDuration = 50L;
            imageAnimator3.releaseDuration = 125L;
            imageAnimator3.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator3.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator3.setClickListener(new MenuClickListener(this, 7));

            LinearLayout linearLayout_settings = findViewById(R.id.button_settings);
            ButtonAnimator imageAnimator4 = ButtonAnimator.of(linearLayout_settings);
            imageAnimator4.setScale(0.97f);
            imageAnimator4.pressDuration = 50L;
            imageAnimator4.releaseDuration = 125L;
            imageAnimator4.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator4.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator4.setClickListener(new MenuClickListener(this, 8));

            if (LicenseChecker.flags == 1) loadAds();
            // This also runs on a fresh start. If a popup was just opened, its bit is already set,
            // so that popup is dismissed and rebuilt there.
            showPreviousDialogs(alertDialogType);
        } else if (LicenseChecker.flags == 2) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ReceiverRegistrar.register(this, connectivityReceiver, intentFilter);
            else registerReceiver(connectivityReceiver, intentFilter);

            ConsentRequestParameters.Builder consentBuilder = new ConsentRequestParameters.Builder();
            // Marks the user as not under the age of consent for the consent information request.
            // Results go to ConsentListener or ConsentErrorListener.
            consentBuilder.setTagForUnderAgeOfConsent(false);
            ConsentRequestParameters consentRequestParameters = consentBuilder.build();
            UserMessagingPlatform.getConsentInformation(mainActivityContext).requestConsentInfoUpdate(mainActivity, consentRequestParameters,
                    new ConsentListener(this, 4),
                    new ConsentErrorListener(8)
            );

            // Same press animation as the buttons above, here with codes 9 and 10.
            LinearLayout linearLayout_obd = findViewById(R.id.button_obdii_test);
            ButtonAnimator imageAnimator1 = ButtonAnimator.of(linearLayout_obd);
            imageAnimator1.setScale(0.97f);
            imageAnimator1.pressDuration = 50L;
            imageAnimator1.releaseDuration = 125L;
            imageAnimator1.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator1.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator1.setClickListener(new MenuClickListener(this, 9));

            LinearLayout linearLayout_settings = findViewById(R.id.button_settings);
            ButtonAnimator imageAnimator2 = ButtonAnimator.of(linearLayout_settings);
            imageAnimator2.setScale(0.97f);
            imageAnimator2.pressDuration = 50L;
            imageAnimator2.releaseDuration = 125L;
            imageAnimator2.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator2.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            imageAnimator2.setClickListener(new MenuClickListener(this, 10));

            loadAds();
        }
    }

    @Override
    public final void onDestroy() {
        // The receiver is registered for editions 1 and 2 and with each licence popup.
        if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2 || licensePopupView != null)
            unregisterReceiver(connectivityReceiver);
        // The static dialog would otherwise outlive its window. On recreation the next onCreate
        // reopens it from alertDialogType.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        super.onDestroy();
    }

    public final void loadAds() {
        // The Mobile Ads SDK is initialized before the AdView is created and handed on for the
        // chosen edition.
        MobileAds.initialize(mainActivityContext, new InitListener());

        FrameLayout adFrameLayout = findViewById(R.id.ad_view_container);
        AdView adView = new AdView(mainActivityContext);

        // Edition 1 gets a banner and a rewarded ad, and edition 2 a banner plus rewarded and
        // interstitial loads. Other editions only initialize the SDK.
        switch (LicenseChecker.flags) {
            case 1:
                AdUtils.postDelayedAd(mainActivity, mainActivityContext, adFrameLayout, adView, "YOUR_AD_UNIT_ID_1");
                AdUtils.loadRewarded(mainActivityContext, "YOUR_AD_UNIT_ID_2");
                break;
            case 2:
                AdUtils.postDelayedAd(mainActivity, mainActivityContext, adFrameLayout, adView, "YOUR_AD_UNIT_ID_3");
                AdUtils.loadInterstitial(mainActivityContext, "YOUR_AD_UNIT_ID_4");

                AdUtils.loadRewarded(mainActivityContext, "YOUR_AD_UNIT_ID_4");
                AdUtils.loadInterstitial(mainActivityContext, "YOUR_AD_UNIT_ID_5");

                AdUtils.loadInterstitial(mainActivityContext, "YOUR_AD_UNIT_ID_6");
                AdUtils.loadInterstitial(mainActivityContext, "YOUR_AD_UNIT_ID_7");
                break;
        }
    }

    // Reopens the popup that was showing before the activity was recreated; each popup has its own bit
    private void showPreviousDialogs(byte alertDialogType) {
        // Any dialog still showing is dismissed first so only the rebuilt one stays on screen.
        // This step is skipped while the activity is finishing.
        if (!mainActivity.isFinishing()) {
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        }

        // Bits are checked in the order licence, what's new, rating, my car, internet, so only the
        // lowest set bit opens a popup. Example: 4 gives (4 >> 2) & 1 == 1 and reopens the rating
        // popup.
        if ((alertDialogType & 1) == 1) showLicensePopup();
        else if (((alertDialogType >> 1) & 1) == 1) showWhatsNewPopup();
        else if (((alertDialogType >> 2) & 1) == 1) showRatePopup();
        else if (((alertDialogType >> 3) & 1) == 1) showMyCarPopup();
        else if (((alertDialogType >> 4) & 1) == 1) showInternetPopup();
    }

    public final void showInternetPopup() {
        // Bit 16 is stored before the popup is shown, so a recreation while it is open reopens it.
        alertDialogType = 16;
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivityContext);
        View popupInternet = getLayoutInflater().inflate(R.layout.popup_internet, null);
        alertDialogBuilder.setView(popupInternet);
        activeDialog = alertDialogBuilder.create();

        final Button buttonReturn = popupInternet.findViewById(R.id.button_return);
        buttonReturn.setOnClickListener(new MenuClickListener(this, 4));
        activeDialog.setOnCancelListener(new CancelListener(this, 3));
        activeDialog.show();
    }

    public final void showLicensePopup() {
        alertDialogType = 1;
        LinearLayout linearLayout_main_root = findViewById(R.id.linearlayout_main_root);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivityContext);
        // Inflated against the root layout to get its layout params, but not attached to it; the
        // dialog hosts the view.
        licensePopupView = getLayoutInflater().inflate(R.layout.popup_license_internet, linearLayout_main_root, false);
        alertDialogBuilder.setView(licensePopupView);
        activeDialog = alertDialogBuilder.create();
        // Neither cancelling nor a touch outside closes this popup. Back keys go to
        // BackKeyListener instead.
        activeDialog.setCancelable(false);
        activeDialog.setCanceledOnTouchOutside(false);

        final Button button_dynamic = licensePopupView.findViewById(R.id.button_dynamic);
        final ImageView imageView_license_status = licensePopupView.findViewById(R.id.licence_status);

        // The holder gives LicenseChecker this popup's dynamic button and status image so they can
        // be updated.
        LicenseChecker.activityRef = new MainViewHolder(12, this, button_dynamic, imageView_license_status);

        IntentFilter intentFilter_1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registers the shared receiver again for this popup. onDestroy unregisters it because
        // licensePopupView is now set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ReceiverRegistrar.register(this, connectivityReceiver, intentFilter_1);
        else registerReceiver(connectivityReceiver, intentFilter_1);

        button_dynamic.setOnClickListener(new MenuClickListener(this, 0));
        final Button button_send_report = licensePopupView.findViewById(R.id.button_contact);
        button_send_report.setOnClickListener(new MenuClickListener(this, 1));
        activeDialog.setOnKeyListener(new BackKeyListener(this));
        activeDialog.show();
    }

    public final void showMyCarPopup() {
        // Bit 8 is recorded so a recreation reopens this popup.
        alertDialogType = 8;
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivityContext);
        View popupMyCar = getLayoutInflater().inflate(R.layout.popup_my_car, null);
        alertDialogBuilder.setView(popupMyCar);
        activeDialog = alertDialogBuilder.create();

        final Button buttonReturn = popupMyCar.findViewById(R.id.button_return);
        buttonReturn.setOnClickListener(new MenuClickListener(this, 3));
        activeDialog.setOnCancelListener(new CancelListener(this, 2));
        activeDialog.show();
    }

    @Override
    public final void onBackPressed() {
        // When a popup is recorded, back handling is left to the framework. The two-press exit
        // applies only when none is recorded.
        if (alertDialogType == 0) handleBackPress(false);
        else super.onBackPressed();
    }

    public final void handleBackPress(boolean isBackKey) {
        // Example: back keys sending true go 0.5, 1.0 (message), 1.5, 2.0 (exit). A false call
        // made at 1.5 reaches 2.5 and does nothing.
        if (isBackKey) backPressCount += 0.5f;
        else backPressCount += 1.0f;

        if (backPressCount == 1.0f) {
            ActivityUtils.showMessage(1, mainActivityContext, getResources().getString(R.string.mainactivity_exit));
            // ResetTimer is started with this activity after the first exit message.
            new ResetTimer(this).start();
        } else if (backPressCount == 2.0f) {
            if (activeDialog != null) {
                activeDialog.dismiss();
                activeDialog = null;
            }
            // Mode 1 is switched to 2 before exit.
            if (LicenseChecker.currentMode == 1) {
                LicenseChecker.updateMode(2);
            }

            DebugFileWriter.save(mainActivityContext);

            // Editions 2 and 3 clear the stored filename timestamp on exit.
            if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                AppSettings.editor.putString("key_settings_filename_timestamp", null);
                AppSettings.editor.apply();
            }

            finish();
            // After finish, the process is ended only when exitThread has been set.
            if (exitThread != null) System.exit(0);
        }
    }

    public final void showRatePopup() {
        alertDialogType = 4;
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivityContext);
        View popupRate = getLayoutInflater().inflate(R.layout.popup_rate, null);
        alertDialogBuilder.setView(popupRate);
        activeDialog = alertDialogBuilder.create();
        CheckBox checkBoxRead = popupRate.findViewById(R.id.checkbox_read);
        // The local CheckBox hides the field of the same name. Its starting state comes from the
        // field, which survives recreation through the Bundle.
        checkBoxRead.setChecked(this.checkBoxRead);
        checkBoxRead.setOnClickListener(new ClickListener(this, checkBoxRead, 0));

        Button buttonCancel = popupRate.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new ClickListener(this, checkBoxRead, 1));
        Button buttonRate = popupRate.findViewById(R.id.button_rate);
        buttonRate.setOnClickListener(new ClickListener(this, checkBoxRead, 2));

        activeDialog.setOnCancelListener(new CancelListener(this, 1));
        activeDialog.show();
    }

    public final void showWhatsNewPopup() {
        alertDialogType = 2;
        whatsNewShown = true;
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivityContext);
        View popupWhatsNew = getLayoutInflater().inflate(R.layout.popup_whats_new, null);
        alertDialogBuilder.setView(popupWhatsNew);
        activeDialog = alertDialogBuilder.create();

        final TextView textView = popupWhatsNew.findViewById(R.id.textview_version);
        // The version text shown here is fixed in code and separate from the code 48 that onCreate
        // compares.
        String text = "1.4.4";
        textView.setText(text);

        Button buttonContinue = popupWhatsNew.findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new MenuClickListener(this, 2));

        activeDialog.setOnCancelListener(new CancelListener(this, 0));
        activeDialog.show();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the reads in onCreate. The rating values are saved so that recreation
        // neither counts the open again nor recomputes the elapsed time.
        outState.putByte("isAlertDialog", alertDialogType);
        outState.putBoolean("isCheckBox", checkBoxRead);
        outState.putBoolean("isWhatsNew", whatsNewShown);
        outState.putLong("CURRENT_TIME_EPOCH", LicenseChecker.lastCheckTime);
        outState.putLong("RATING_EPOCH_ELAPSED_TIME", LicenseChecker.lastResponseTime);
        outState.putInt("RATING_APP_OPEN_COUNTER_CURRENT", LicenseChecker.retryCount);
    }
}
