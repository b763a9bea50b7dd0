/*
 * Screen that inflates the tune layout, initializes AppSettings, then gives two buttons a
 * ButtonAnimator that scales them to 97% on press and an ActionClickListener with index 0 or 1.
 */
package com.velnetix.potenzadrive;

import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;

import settings.AppSettings;

import listener.ActionClickListener;

import anim.ButtonAnimator;

public class TuneActivity extends BaseActivity
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflating first is needed, because findViewById below returns null before the layout is
        // set.
        setContentView(R.layout.activity_tune);

        AppSettings.initialize(this);

        // press-scale animation and click action for each tune button
        LinearLayout buttonRpm = this.findViewById(R.id.button_rpm);
        ButtonAnimator rpmAnimator = ButtonAnimator.of(buttonRpm);
        rpmAnimator.setScale(0.97f);
        // A 50 ms press and a 125 ms release give a quick shrink and a slower return.
        rpmAnimator.pressDuration = 50L;
        rpmAnimator.releaseDuration = 125L;
        // One interpolator instance is shared by both phases of both buttons.
        AccelerateDecelerateInterpolator interpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        rpmAnimator.pressInterpolator = interpolator;
        rpmAnimator.releaseInterpolator = interpolator;
        // Listeners differ only by index: 0 here, 1 for the pop-bang button.
        rpmAnimator.setClickListener(new ActionClickListener(0));

        LinearLayout buttonPopBang = this.findViewById(R.id.button_popbang);
        ButtonAnimator popBangAnimator = ButtonAnimator.of(buttonPopBang);
        popBangAnimator.setScale(0.97f);
        popBangAnimator.pressDuration = 50L;
        popBangAnimator.releaseDuration = 125L;
        popBangAnimator.pressInterpolator = interpolator;
        popBangAnimator.releaseInterpolator = interpolator;
        popBangAnimator.setClickListener(new ActionClickListener(1));
    }

    @Override
    public final void onBackPressed()
    {
        // Back simply finishes this activity.
        finish();
    }
}
