/*
 * Settings menu screen whose layout, connectivity receiver and banner ad all depend on the static
 * LicenseChecker.flags value. onCreate picks the layout, registers the receiver for flags 1 and 2,
 * wires the menu buttons and sets up ads last, and onDestroy unregisters under the same flag test.
 * Each onStart looks for an app offering the Custom Tabs service and binds to the first one found.
 * Once onCreate has run, activity and activityCopy both refer to this instance, and the ad and
 * debug helpers receive them.
 */
package com.velnetix.potenzadrive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.browser.customtabs.CustomTabsClient;

import logging.DebugFileWriter;

import androidx.browser.customtabs.CustomTabsSession;

import receivers.ReceiverRegistrar;

import settings.AppSettings;

import app.obd.AdUtils;
import app.obd.BroadcastDispatchReceiver;
import app.obd.CustomTabsConnection;
import app.obd.LicenseChecker;
import app.obd.ResultHandler;
import app.obd.SettingsMenuClickListener;
import app.obd.UriIgnoringCallback;

import anim.ButtonAnimator;
import androidx.activity.result.contract.ActivityResultContracts;

public class SettingsActivity extends BaseActivity {

    /**
     * Registered in onCreate only when flags is 1 or 2. onDestroy repeats that test because
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
     */
    public final BroadcastDispatchReceiver connectivityReceiver = new BroadcastDispatchReceiver(this, 4);
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. ResultHandler, built with index 1, receives the result.
     */
    public final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 1));

    public CustomTabsSession chromeLauncher;
    public static final int DEFAULT_MODE = Activity.MODE_PRIVATE;

    /** The screen's dialog state, read before each ad reload; nothing here sets it. */
    public static int dialogState;

    /**
     * Null until onCreate assigns this. onBackPressed, onStart and setupAds go through activity or
     * activityCopy, so they rely on onCreate having run first.
     */
    public SettingsActivity activity;

    public SettingsActivity activityCopy;

    @Override
    public final void onBackPressed() {
        finish();
        // finish() only schedules the close, so the dump still runs here, and only for flags 0 and
        // 1.
        if (LicenseChecker.flags == 0 || LicenseChecker.flags == 1) DebugFileWriter.dump(activityCopy);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flags 0 and 3 share the full layout, 1 uses the lite layout and 2 the OBD layout. The
        // buttons looked up below must exist in whichever layout is chosen.
        switch (LicenseChecker.flags) {
            case 0 -> setContentView(R.layout.activity_settings);
            case 1 -> setContentView(R.layout.activity_settings_lite);
            case 2 -> setContentView(R.layout.activity_settings_obd);
            case 3 -> setContentView(R.layout.activity_settings);
        }
        activity = this;
        activityCopy = activity;
        AppSettings.initialize(this);

        if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // On API 34 and above registration goes through ReceiverRegistrar, and older versions
            // call registerReceiver directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ReceiverRegistrar.register(this, connectivityReceiver, filter);
            else registerReceiver(connectivityReceiver, filter);
        }

        // All three buttons share one press animation: scale to 97% over 50 ms, then release over
        // 125 ms. The index given to SettingsMenuClickListener (0, 1, 2) is the only difference
        // between them.
        ButtonAnimator obdAdapterButton = ButtonAnimator.of(findViewById(R.id.button_obd_adapter));
        obdAdapterButton.setScale(0.97F);
        obdAdapterButton.pressDuration = 50L;
        obdAdapterButton.releaseDuration = 125L;
        obdAdapterButton.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        obdAdapterButton.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        obdAdapterButton.setClickListener(new SettingsMenuClickListener(this, 0));

        ButtonAnimator aboutButton = ButtonAnimator.of(findViewById(R.id.button_about));
        aboutButton.setScale(0.97F);
        aboutButton.pressDuration = 50L;
        aboutButton.releaseDuration = 125L;
        aboutButton.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        aboutButton.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        aboutButton.setClickListener(new SettingsMenuClickListener(this, 1));

        ButtonAnimator donateButton = ButtonAnimator.of(findViewById(R.id.button_support));
        donateButton.setScale(0.97F);
        donateButton.pressDuration = 50L;
        donateButton.releaseDuration = 125L;
        donateButton.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        donateButton.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        donateButton.setClickListener(new SettingsMenuClickListener(this, 2));

        // Ads come last, after activity and activityCopy are assigned, because setupAds passes
        // both on and builds the AdView from activityCopy.
        switch (LicenseChecker.flags) {
            case 1, 2 -> setupAds();
        }
    }


    @Override
    public final void onDestroy() {
        if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2) unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        UriIgnoringCallback callback = new UriIgnoringCallback();
        CustomTabsConnection connection = new CustomTabsConnection(this, callback);
        // Candidate order is the device's default http handler first, then these five in the
        // listed order. The first candidate that resolves the Custom Tabs service wins.
        List<String> preferredPackages = Arrays.asList("com.google.android.apps.chrome",
                "com.chrome.canary", "com.chrome.dev", "com.chrome.beta", "com.android.chrome");

        PackageManager pm = activityCopy.getPackageManager();
        List<String> packages;
        if (preferredPackages == null) packages = new ArrayList<>();
        else packages = preferredPackages;

        // A bare http URI resolves to the default browser. If that browser is also in the list,
        // for example com.android.chrome, it appears twice, which does no harm because the loop
        // stops at the first match.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        if (defaultViewHandlerInfo != null) {
            String defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
            List<String> result = new ArrayList<>(packages.size() + 1);
            result.add(defaultViewHandlerPackageName);
            if (preferredPackages != null) result.addAll(preferredPackages);
            packages = result;
        }

        String packageName = null;
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        // setPackage limits the service intent to one package per pass. packageName stays null
        // when no candidate answers.
        for (String p : packages) {
            serviceIntent.setPackage(p);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packageName = p;
                break;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageName == null) Log.w("CustomTabsClient","Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.");

        // Binding is attempted on every onStart with a new CustomTabsConnection, and nothing is
        // bound when no package was found.
        if (packageName != null) CustomTabsClient.bindCustomTabsService(this, packageName, connection);
    }

    public final void setupAds() {
        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        AdView adView = new AdView(activityCopy);
        // setupAds is called only for flags 1 and 2. Flag 1 passes null as the last argument and
        // flag 2 passes a unit string.
        switch (LicenseChecker.flags) {
            case 1 -> AdUtils.postDelayedAd(activity, activityCopy, adContainerView, adView, null);
            case 2 -> AdUtils.postDelayedAd(activity, activityCopy, adContainerView, adView, "YOUR_SETTINGS_BANNER_AD_UNIT_ID");
        }
    }
}
