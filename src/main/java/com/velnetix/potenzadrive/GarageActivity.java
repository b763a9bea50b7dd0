/*
 * Builds the garage screen. It picks a full or lite layout from LicenseChecker.flags, fills the
 * shared static CarModel.cars list once per process, and decides from two stored preference values
 * whether to show a "new" badge. It then hands the list and the badge flag to a CarPagerAdapter on
 * a padded ViewPager. Touch and page-change listeners receive this activity, and for flags 1 a
 * banner ad is requested into the layout's ad container. AppSettings must be initialised before
 * its prefs and editor are read.
 */
package com.velnetix.potenzadrive;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;

import java.util.ArrayList;

import paging.PageChangeListener;

import settings.AppSettings;

import app.obd.AdUtils;
import ui.CarModel;
import ui.CarPagerAdapter;
import ui.IndexListener;
import app.obd.LicenseChecker;

@SuppressWarnings("Convert2Lambda")
public class GarageActivity extends BaseActivity
{
    //Vars
    public GarageActivity hostActivity;
    public GarageActivity contextActivity;

    public boolean listReady;
    public boolean pageEnabled = true;

    public float dragStartX;
    public float dragStartY;

    //Lifecycles
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only flags 0, 3 and 1 choose a layout here; for any other value no content view is set.
        if(LicenseChecker.flags == 0 || LicenseChecker.flags == 3)
        {
            setContentView(R.layout.activity_garage);
        }
        else if(LicenseChecker.flags == 1)
        {
            setContentView(R.layout.activity_garage_lite);
        }

        // Both fields point at this activity and are what the adapter, listeners and ad helper
        // receive.
        hostActivity    = this;
        contextActivity = this;

        // Runs before AppSettings.prefs and AppSettings.editor are read for the badge below.
        AppSettings.initialize(this);

        listReady = true;

        // CarModel.cars is static, so it is built only on the first garage onCreate in a process.
        // Later calls, even if flags has changed, reuse the same list and skip the filtering.
        if(CarModel.cars == null)
        {
            CarModel.cars = new ArrayList<>();

            if(LicenseChecker.flags == 3)
            {
                // For flags 3 the list holds just this one entry, with Integer.MAX_VALUE as its
                // first argument and no flag drawable.
                CarModel.cars.add(new CarModel(Integer.MAX_VALUE,
                                               R.drawable.obd2_bold_wide, null,
                                               "N/A", "N/A", "N/A","N/A",
                                               true));
            }

            else if(LicenseChecker.flags == 0 || LicenseChecker.flags == 1)
            {
                // Each vehicle entry gets a numeric first argument, a car image, a country flag
                // drawable, four spec strings and a boolean.
                CarModel.cars.add(new CarModel(1001,
                                               R.drawable.audi_rs3_sportback_8y, R.drawable.flag_germany,
                                               "Inline-5 Turbo", "2.5-Litre",
                                               "400 hp (294 kW)", "500 Nm",
                                               true));

                CarModel.cars.add(new CarModel(1004,
                                               R.drawable.audi_rs6_avant_c8, R.drawable.flag_germany,
                                               "V8 Biturbo", "4.0-Litre",
                                               "600 hp (441 kW)", "800 Nm",
                                               true));

                CarModel.cars.add(new CarModel(1507,
                                               R.drawable.bmw_m8_f92, R.drawable.flag_germany,
                                               "V8 Biturbo", "4.4-Litre",
                                               "625 hp (460 kW)", "750 Nm",
                                               true));

                CarModel.cars.add(new CarModel(1511,
                                               R.drawable.bmw_x4_m40i_g02, R.drawable.flag_germany,
                                               "Inline-6 Turbo", "3.0-Litre",
                                               "360 hp (265 kW)", "500 Nm",
                                               false));

                CarModel.cars.add(new CarModel(3501,
                                               R.drawable.dodge_challenger_srt_hellcat, R.drawable.flag_usa,
                                               "V8 Supercharger", "6.2-Litre",
                                               "717 hp (527 kW)", "881 Nm",
                                               true));

                CarModel.cars.add(new CarModel(4105,
                                               R.drawable.ford_mustang_shelby_gt500, R.drawable.flag_usa,
                                               "V8 Biturbo", "5.2-Litre",
                                               "760 hp (567 kW)", "847 Nm",
                                               true));

                CarModel.cars.add(new CarModel(6011,
                                               R.drawable.lamborghini_urus, R.drawable.flag_italy,
                                               "V8 Biturbo", "4.0-Litre",
                                               "650 hp (478 kW)", "850 Nm",
                                               true));

                CarModel.cars.add(new CarModel(6403,
                                               R.drawable.lexus_rc_f_track_edition, R.drawable.flag_japan,
                                               "V8", "5.0-Litre",
                                               "464 hp (341 kW)", "520 Nm",
                                               true));

                CarModel.cars.add(new CarModel(7312,
                                               R.drawable.mercedes_amg_gt_63_s_4_door_4matic_coupe_x290, R.drawable.flag_germany,
                                               "V8 Biturbo", "4.0-Litre",
                                               "639 hp (470 kW)", "900 Nm",
                                               true));

                CarModel.cars.add(new CarModel(7600,
                                               R.drawable.mini_hatch_john_cooper_works_f56, R.drawable.flag_uk,
                                               "Inline-4 Turbo", "2.0-Litre",
                                               "231 hp (170 kW)", "320 Nm",
                                               true));

                CarModel.cars.add(new CarModel(7904,
                                               R.drawable.nissan_gt_r_r35, R.drawable.flag_japan,
                                               "V6 Biturbo", "3.8-Litre",
                                               "570 hp (419 kW)", "637 Nm",
                                               true));

                CarModel.cars.add(new CarModel(8901,
                                               R.drawable.porsche_911_turbo_s_992, R.drawable.flag_germany,
                                               "Flat-6 Biturbo", "3.7-Litre",
                                               "650 hp (478 kW)", "800 Nm",
                                               true));

                CarModel.cars.add(new CarModel(9902,
                                               R.drawable.volkswagen_golf_r_mk7, R.drawable.flag_germany,
                                               "Inline-4 Turbo", "2.0-Litre",
                                               "320 hp (235 kW)", "420 Nm",
                                               false));

                // Appended after the vehicles, with Short.MAX_VALUE as its first argument and no
                // flag drawable.
                CarModel.cars.add(new CarModel(Short.MAX_VALUE,
                                               R.drawable.bomb_wide, null,
                                               "N/A", "N/A",
                                               "N/A","N/A",
                                               true));

                // Drop the cars that are not available
                for(int i = 0; i < CarModel.cars.size(); i++)
                {
                    if(!((CarModel) CarModel.cars.get(i)).availability)
                    {
                        // remove shifts the following entries down by one, so i-- makes the loop
                        // test the same index again. Removing index 3 moves the old index 4 to 3,
                        // and i-- followed by i++ checks index 3 next instead of skipping that
                        // entry.
                        CarModel.cars.remove(i--);
                    }
                }
            }
        }

        // Show the "new" badge on first launch of this release and for 10 days (in seconds) after it
        boolean showNew = false;

        // getInt falls back to 0 when the key was never written, so a first install takes this
        // branch, as does any stored version other than 46.
        if(46 != AppSettings.prefs.getInt("key_my_garage_new_release_version_code", 0))
        {
            AppSettings.editor.putInt("key_my_garage_new_release_version_code", 46);
            // Stores the current time (seconds) as the start of the badge's 10 days.
            AppSettings.editor.putLong("key_my_garage_new_release_epoch", AppSettings.releaseEpoch = System.currentTimeMillis() / 1000);
            // commit writes synchronously, so both keys are stored before the pager is built.
            AppSettings.editor.commit();
            showNew = true;
        }
        else if(Math.abs((AppSettings.releaseEpoch = System.currentTimeMillis() / 1000) -
                         AppSettings.prefs.getLong("key_my_garage_new_release_epoch", 0)) < 864000L)
        {
            // Both branches refresh AppSettings.releaseEpoch to the current time in seconds. With
            // a stored epoch of 5000, a current time of 868999 is 863999 seconds later and shows
            // the badge, while 869000 is exactly 864000 later and does not. Math.abs also lets a
            // stored time up to ten days in the future count.
            showNew = true;
        }

        // The adapter gets the final, filtered list, so page indexes match list positions after
        // any removals.
        CarPagerAdapter carPagerAdapter = new CarPagerAdapter(hostActivity, contextActivity, CarModel.cars, showNew);

        ViewPager carViewPager = findViewById(R.id.viewpager_cars);

        carViewPager.setAdapter(carPagerAdapter);

        int defaultPadding;
        int defaultOtherAxis;

        // setPadding takes pixels, so these fixed values give the same pixel padding on every
        // screen density.
        if(contextActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            defaultPadding   = 170;
            defaultOtherAxis = 25;
        }
        else
        {
            defaultPadding   = 140;
            defaultOtherAxis = 30;
        }

        carViewPager.setPadding(defaultPadding, defaultOtherAxis, defaultPadding, defaultOtherAxis);

        // Keeps up to four pages on each side of the current one created, instead of rebuilding
        // them while swiping.
        carViewPager.setOffscreenPageLimit(4);

        // The touch listener gets the pager itself. The page-change listener gets 2 as its index,
        // whereas PopBangActivity passes 0 and 1 for its two pagers.
        carViewPager.setOnTouchListener(new PageChangeListener(hostActivity, carViewPager));

        carViewPager.addOnPageChangeListener(new IndexListener(hostActivity, 2));

        // Load ADs which is only available in lite ver
        if(LicenseChecker.flags == 1)
        {
            // flags 1 is the value that set activity_garage_lite, the layout this container is
            // looked up in.
            FrameLayout frameLayout = findViewById(R.id.ad_view_container);
            AdView      adView      = new AdView(contextActivity);

            AdUtils.postDelayedAd(hostActivity, contextActivity, frameLayout, adView, "ca-app-pub-0000000000000000/0000000001");
        }
    }

    @Override
    public final void onDestroy()
    {
        // Nothing is released here, and the static car list outlives this activity.
        super.onDestroy();
    }

    @Override
    public final void onBackPressed()
    {
        finish();
    }
}
