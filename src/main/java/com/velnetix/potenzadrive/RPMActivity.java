/*
 * Lets the user pick an idle RPM and a redline RPM from two NumberPickers whose entries are fixed
 * strings in 50 RPM steps. Each picker's value is an index into its string array, opened at the
 * index of the stored preference value. Changes go to an RPMPickerListener tagged 0 for idle and 1
 * for redline. The layout is chosen from LicenseChecker.flags, and for flags 1 a banner ad is
 * requested.
 */
package com.velnetix.potenzadrive;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;

import java.util.Arrays;

import settings.AppSettings;

import app.obd.AdUtils;
import ui.RPMPickerListener;
import app.obd.LicenseChecker;

@SuppressWarnings("Convert2Lambda")
public class RPMActivity extends BaseActivity
{
    public RPMActivity hostActivity;
    public RPMActivity contextActivity;

    public NumberPicker idlePicker;
    public NumberPicker redlinePicker;
    /**
     * Listed from 1300 down to 600, so index i stands for 1300 − 50 × i RPM.
     */
    public static final String idleRpmValues [] = {"1300", "1250", "1200", "1150", "1100", "1050", "1000", "950", "900", "850", "800", "750", "700", "650", "600"};
    /**
     * Listed from 10000 down to 3000, so index i stands for 10000 − 50 × i RPM.
     */
    public static final String redlineRpmValues [] = {"10000", "9950", "9900", "9850", "9800", "9750", "9700", "9650", "9600", "9550", "9500", "9450", "9400", "9350", "9300", "9250", "9200", "9150", "9100", "9050", "9000", "8950", "8900", "8850", "8800", "8750", "8700", "8650", "8600", "8550", "8500", "8450", "8400", "8350", "8300", "8250", "8200", "8150", "8100", "8050", "8000", "7950", "7900", "7850", "7800", "7750", "7700", "7650", "7600", "7550", "7500", "7450", "7400", "7350", "7300", "7250", "7200", "7150", "7100", "7050", "7000", "6950", "6900", "6850", "6800", "6750", "6700", "6650", "6600", "6550", "6500", "6450", "6400", "6350", "6300", "6250", "6200", "6150", "6100", "6050", "6000", "5950", "5900", "5850", "5800", "5750", "5700", "5650", "5600", "5550", "5500", "5450", "5400", "5350", "5300", "5250", "5200", "5150", "5100", "5050", "5000", "4950", "4900", "4850", "4800", "4750", "4700", "4650", "4600", "4550", "4500", "4450", "4400", "4350", "4300", "4250", "4200", "4150", "4100", "4050", "4000", "3950", "3900", "3850", "3800", "3750", "3700", "3650", "3600", "3550", "3500", "3450", "3400", "3350", "3300", "3250", "3200", "3150", "3100", "3050", "3000"};

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only flags 0, 3 and 1 choose a layout; the pickers below are looked up in whichever one
        // was set.
        if(LicenseChecker.flags == 0 || LicenseChecker.flags == 3)
        {
            setContentView(R.layout.activity_rpm);
        }
        else if(LicenseChecker.flags == 1)
        {
            setContentView(R.layout.activity_rpm_lite);
        }
        hostActivity    = this;
        contextActivity = this;

        AppSettings.initialize(this);

        idlePicker = findViewById(R.id.numberpicker_rpm_idle);
        redlinePicker = findViewById(R.id.numberpicker_rpm_redline);

        idlePicker.setMinValue(0);
        // The range 0 to length − 1 matches the array size; setDisplayedValues rejects an array
        // shorter than the range.
        idlePicker.setMaxValue(idleRpmValues.length - 1);
        // Without wrapping, the wheel stops at the ends instead of rolling from the lowest value
        // back to the highest.
        idlePicker.setWrapSelectorWheel(false);
        idlePicker.setDisplayedValues(idleRpmValues);
        // The stored int is turned back into its string and looked up. The default 800 gives index
        // (1300 − 800) / 50 = 10, and a stored value that is not in the array makes indexOf return
        // −1.
        idlePicker.setValue(Arrays.asList(idleRpmValues).indexOf(String.valueOf(AppSettings.prefs.getInt("key_tune_rpm_idle", 800))));

        redlinePicker.setMinValue(0);
        redlinePicker.setMaxValue(redlineRpmValues.length - 1);
        redlinePicker.setWrapSelectorWheel(false);
        redlinePicker.setDisplayedValues(redlineRpmValues);
        // The default 6000 gives index (10000 − 6000) / 50 = 80.
        redlinePicker.setValue(Arrays.asList(redlineRpmValues).indexOf(String.valueOf(AppSettings.prefs.getInt("key_tune_rpm_redline", 6000))));

        // Tag 0 marks the idle picker and tag 1 the redline picker for the shared listener class.
        idlePicker.setOnValueChangedListener(new RPMPickerListener(this, 0));
        redlinePicker.setOnValueChangedListener(new RPMPickerListener(this, 1));

        // Load ADs which is only available in lite ver
        if(LicenseChecker.flags == 1)
        {
            // flags 1 is the value that set activity_rpm_lite, the layout this container is looked
            // up in.
            FrameLayout frameLayout = findViewById(R.id.ad_view_container);
            AdView      adView      = new AdView(this);

            AdUtils.postDelayedAd(hostActivity, contextActivity, frameLayout, adView, "ca-app-pub-0000000000000000/0000000002");
        }
    }

    @Override
    public final void onBackPressed()
    {
        finish();
    }
}
