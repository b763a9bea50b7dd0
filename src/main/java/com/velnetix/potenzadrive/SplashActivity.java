/*
 * Launch screen that locks the current orientation, schedules SplashNavigator to run 3.5 seconds
 * later, and opens the shared preferences that AppSettings exposes to other screens. It sets
 * LicenseChecker.flags to 2, which the other activities read to choose layouts, receivers and ads.
 * Pressing back or leaving the app finishes the screen and records which one happened in a flag.
 * onDestroy releases the static PiracyChecker if one is held in LicenseChecker.
 */
package com.velnetix.potenzadrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.m_2;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.velnetix.potenzadrive.obd.R;

import settings.AppSettings;

import app.obd.LicenseChecker;
import app.obd.SplashNavigator;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends Activity {

    public boolean leftOnUserLeave = false;
    public boolean backPressed = false;
    public int loadingState = 1;

    public SplashActivity splashActivity;

    public SplashActivity splashActivityAlias;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        splashActivity = this;
        splashActivityAlias = splashActivity;
        // Locking to the orientation in effect at launch keeps a rotation from recreating the
        // activity, which would run onCreate again and post a second delayed navigation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Handler() uses the main thread's looper, so the runnable fires after onCreate has
        // returned and the prefs and flags set below are already in place.
        new Handler().postDelayed(new SplashNavigator(this), 3500);

        AppSettings.prefs = splashActivityAlias.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();

        // Set on every launch regardless of any earlier value.
        LicenseChecker.flags = 2;

        loadingState = 0;

    }

    @Override
    public final void onDestroy() {
        // Each reference is cleared after use and the static field is set to null, so a later
        // screen does not pick up this checker.
        PiracyChecker piracyChecker = LicenseChecker.piracyChecker;
        if (piracyChecker != null) {
            m_2 dialog = piracyChecker.p;
            if (dialog != null) {
                dialog.N(false, false);
            }
            piracyChecker.p = null;
            piracyChecker.a();
            piracyChecker.q = null;
            LicenseChecker.piracyChecker = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed(){
        backPressed = true;
        finish();
        super.onBackPressed();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        leftOnUserLeave = true;
        finish();
    }

}
