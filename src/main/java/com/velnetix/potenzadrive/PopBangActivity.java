/*
 * Shows two swipeable selectors, one for driving mode and one for exhaust position. Each is a
 * ViewPager filled from a static item list and opened at the page stored in preferences. Pager
 * padding is computed from the visible window size, with separate formulas for portrait and
 * landscape. Each pager's adapter, touch listener and page listener share the same index: 0 for
 * driving mode and 1 for exhaust position. Two info dialogs share one layout, and the static
 * dialogState bits record which one is open. Those bits are saved with the instance state so that
 * onCreate can reopen the same dialog after recreation.
 */
package com.velnetix.potenzadrive;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import settings.AppSettings;

import ui.CancelListener;
import ui.DrivingModeItem;
import ui.ExhaustPositionItem;
import ui.IndexListener;
import ui.LayoutListener;
import ui.PageScrollListener;
import ui.PopBangClickListener;
import ui.PopBangPagerAdapter;

import anim.ButtonAnimator;
import ui.AlertDialogBuilder;
import ui.AppDialog;

public class PopBangActivity extends BaseActivity
{
    //Vars
    public PopBangActivity hostActivity;
    public PopBangActivity contextActivity;

    /**
     * Static raw lists, replaced with fresh ArrayLists on every onCreate, holding DrivingModeItem
     * and ExhaustPositionItem objects.
     */
    public static ArrayList drivingModeItems;
    public static ArrayList exhaustPositionItems;

    public float startX;
    public float lastX;
    public float startY;
    public float lastY;

    //Dialog vars
    public static byte dialogState;                //bit 0: driving mode info shown - bit 1: exhaust position info shown
    /**
     * Static, so a dialog created by one instance stays referenced after recreation until
     * onDestroy clears it.
     */
    public static AppDialog alertDialog;

    public boolean shouldAnimateIn  = true;
    public boolean shouldAnimateOut = true;

    //Static methods
    public static void addDrivingModes(List drivingModeItems)
    {
        DrivingModeItem drivingModeItemECO  = new DrivingModeItem (R.drawable.eco,    R.color.colorHusk,         "ECO");
        DrivingModeItem drivingModeItemCMF  = new DrivingModeItem (R.drawable.comfort,R.color.colorBostonBlue,   "COMFORT");
        DrivingModeItem drivingModeItemSPT  = new DrivingModeItem (R.drawable.sport,  R.color.colorRonchi,       "SPORT");
        DrivingModeItem drivingModeItemRACE = new DrivingModeItem (R.drawable.race,   R.color.colorSunsetOrange, "RACE");

        drivingModeItems.add(drivingModeItemECO);
        drivingModeItems.add(drivingModeItemCMF);
        drivingModeItems.add(drivingModeItemSPT);
        drivingModeItems.add(drivingModeItemRACE);
    }

    /**
     * Gives pages 0 LEFT, 1 CENTER and 2 RIGHT, so the stored default of 1 opens on CENTER.
     */
    public static void addExhaustPositions(List exhaustPositionItems)
    {
        ExhaustPositionItem exhaustPositionLeftPipe  = new ExhaustPositionItem("LEFT",   R.drawable.exhaust_pipe_left);
        ExhaustPositionItem exhaustPositionRightPipe = new ExhaustPositionItem("CENTER", R.drawable.exhaust_pipe_center);
        ExhaustPositionItem exhaustPositionRearRight = new ExhaustPositionItem("RIGHT",  R.drawable.exhaust_pipe_right);

        exhaustPositionItems.add(exhaustPositionLeftPipe);
        exhaustPositionItems.add(exhaustPositionRightPipe);
        exhaustPositionItems.add(exhaustPositionRearRight);
    }

    //Lifecycles
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popbang);

        hostActivity    = this;
        contextActivity = this;

        AppSettings.initialize(this);

        // A recreated activity takes dialogState from the bundle, while a fresh start clears both
        // bits.
        if(savedInstanceState != null)
        {
            dialogState = savedInstanceState.getByte("isAlertDialog");
        }

        else
        {
            dialogState = 0b0;
        }

        {
            CardView cardViewDrivingModeInfo = hostActivity.findViewById(R.id.button_driving_mode_info);

            ButtonAnimator drivingModeButtonAnimator = ButtonAnimator.of(cardViewDrivingModeInfo);

            // Both info buttons get the same animator settings. They differ only in the code given
            // to PopBangClickListener: 1 here and 2 for the exhaust button.
            drivingModeButtonAnimator.setScale(.75f);
            drivingModeButtonAnimator.pressDuration        = 50;
            drivingModeButtonAnimator.releaseDuration          = 125;
            drivingModeButtonAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            drivingModeButtonAnimator.releaseInterpolator   = ButtonAnimator.DEFAULT_INTERPOLATOR;
            drivingModeButtonAnimator.setClickListener(new PopBangClickListener(this, 1));

            CardView cardViewExhaustPositionInfo = hostActivity.findViewById(R.id.button_exhaust_position_info);

            ButtonAnimator exhaustPositionButtonAnimator = ButtonAnimator.of(cardViewExhaustPositionInfo);

            exhaustPositionButtonAnimator.setScale(.75f);
            exhaustPositionButtonAnimator.pressDuration        = 50;
            exhaustPositionButtonAnimator.releaseDuration          = 125;
            exhaustPositionButtonAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            exhaustPositionButtonAnimator.releaseInterpolator   = ButtonAnimator.DEFAULT_INTERPOLATOR;
            exhaustPositionButtonAnimator.setClickListener(new PopBangClickListener(this, 2));

            // Fresh lists on each onCreate keep the add methods from appending duplicates to items
            // left from an earlier instance.
            drivingModeItems   = new ArrayList<>();
            exhaustPositionItems  = new ArrayList<>();

            addDrivingModes(drivingModeItems);
            addExhaustPositions(exhaustPositionItems);

            // The last argument, 0 for driving mode and 1 for exhaust position, is the same index
            // given to that pager's PageScrollListener and IndexListener.
            PopBangPagerAdapter drivingModePagerAdapter  = new PopBangPagerAdapter(contextActivity, drivingModeItems,  0b0);
            PopBangPagerAdapter exhaustPositionPagerAdapter = new PopBangPagerAdapter(contextActivity, exhaustPositionItems, 0b1);

            ViewPager drivingModeViewPager  = findViewById(R.id.viewpager_popbang_driving_mode);
            ViewPager exhaustPositionViewPager = findViewById(R.id.viewpager_popbang_exhaust_position);

            drivingModeViewPager.setAdapter (drivingModePagerAdapter);
            exhaustPositionViewPager.setAdapter(exhaustPositionPagerAdapter);

            drivingModeViewPager.setCurrentItem(AppSettings.prefs.getInt("key_tune_popbang_driving_mode", 3));
            exhaustPositionViewPager.setCurrentItem(AppSettings.prefs.getInt("key_tune_popbang_exhaust_position", 1));

            Rect window = new Rect();

            // Fills window with the visible display area of the window this layout belongs to; its
            // width and height drive the padding formulas.
            findViewById(R.id.linearlayout_popbang).getWindowVisibleDisplayFrame(window);

            int windowHeight = window.height();
            int windowWidth  = window.width();

            int defaultPadding;
            int defaultOtherAxis;

            if(contextActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // Quadratic in width. For a 1080-pixel-wide window, 1080 × 0.0256944 ≈ 27.75 and
                // 1080² × 2.89352e-05 ≈ 33.75; adding 60.75 gives 122.25, truncated to 122.
                defaultPadding   = (int) (windowWidth * 0.0256944 + Math.pow(windowWidth, 2.0) * 2.89352e-05 + 60.75);
                // The float cast keeps the aspect ratio fractional: 1920 / 1080 ≈ 1.778, × 37.4532
                // ≈ 66.58, − 53.2584 gives 13. With integer division the ratio would be 1 and the
                // result −15.
                defaultOtherAxis = (int) ((float) windowHeight / windowWidth * 37.4532 - 53.2584);
            }
            else
            {
                // For a 1920-pixel-wide window, 1920 × 0.0124759 ≈ 23.95 and 1920² × 7.081e-06 ≈
                // 26.10; adding 47.8661 gives about 97.92, truncated to 97.
                defaultPadding   = (int) (windowWidth * 0.0124759 + Math.pow(windowWidth, 2.0) * (Math.pow(10.0, -6.0) * 7.081372825269) + 47.8661);
                // Depends on height alone. For 1080 pixels, 146.25 − 243.75 + 128.75 = 31.25,
                // truncated to 31.
                defaultOtherAxis = (int) (Math.pow(windowHeight, 2.0) * 0.000125386 - windowHeight * 0.225694 + 128.75);
            }

            drivingModeViewPager.setPadding(defaultPadding, defaultOtherAxis, defaultPadding, defaultOtherAxis);
            exhaustPositionViewPager.setPadding(defaultPadding, defaultOtherAxis, defaultPadding, defaultOtherAxis);

            // Each limit is at least the item count minus one (4 items and 3 items), so every page
            // stays created.
            drivingModeViewPager.setOffscreenPageLimit(4);
            exhaustPositionViewPager.setOffscreenPageLimit(3);

            startX      = 0;
            lastY       = 0;

            drivingModeViewPager.setOnTouchListener(new PageScrollListener(this, windowWidth, 0b0));
            drivingModeViewPager.addOnPageChangeListener(new IndexListener(this, 0b0));

            exhaustPositionViewPager.setOnTouchListener(new PageScrollListener(this, windowWidth, 0b1));
            exhaustPositionViewPager.addOnPageChangeListener(new IndexListener(this, 0b1));

            ViewTreeObserver cardViewDrivingModeObserver = cardViewDrivingModeInfo.getViewTreeObserver();

            // addOnGlobalLayoutListener throws IllegalStateException on an observer that is no
            // longer alive, so isAlive is checked first.
            if(cardViewDrivingModeObserver.isAlive()) cardViewDrivingModeObserver.addOnGlobalLayoutListener(new LayoutListener(cardViewDrivingModeInfo));

            ViewTreeObserver exhaustPositionMenuObserver = cardViewExhaustPositionInfo.getViewTreeObserver();

            if(exhaustPositionMenuObserver.isAlive()) exhaustPositionMenuObserver.addOnGlobalLayoutListener(new LayoutListener(cardViewExhaustPositionInfo));
        }

        // Copied before the show methods run, since each of them rewrites dialogState.
        byte shownDialogs = dialogState;

        // A dialog still showing in the static field is dismissed before a new one is created.
        if(!hostActivity.isFinishing() && alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }

        // Reopen the info dialog that was showing before the restart
        if((shownDialogs >> 0 & 1) == 1)
        {
            // >> binds tighter than &, so the test above checks bit 0. Because bit 0 is checked
            // first, only the driving-mode dialog opens if both bits were set.
            showDrivingModeInfo();
        }

        else if ((shownDialogs >> 1 & 1) == 1)
        {
            // Bit 1 reopens the exhaust position dialog.
            showExhaustPositionInfo();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same key that onCreate reads back, so the open dialog survives
        // recreation.
        savedInstanceState.putByte("isAlertDialog", dialogState);
    }

    @Override
    public final void onDestroy()
    {
        // The info dialog goes with its window; on recreation onCreate reopens it from dialogState.
        if (alertDialog != null)
        {
            if (alertDialog.isShowing()) alertDialog.dismiss();
            // Clearing the static field drops the dialog that was built on this activity's
            // context.
            alertDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed()
    {
        finish();
    }

    /**
     * Sets dialogState to exactly 0b1, clearing bit 1, before building the dialog, so state saved
     * while it is open reopens this dialog.
     */
    public final void showDrivingModeInfo()
    {
        dialogState = 0b1;
        AlertDialogBuilder popbangInfoBuilder = new AlertDialogBuilder(contextActivity);
        LayoutInflater alertDialogInflater = getLayoutInflater();
        View alertDialogLayout = alertDialogInflater.inflate(R.layout.popup_popbang_info, null);

        popbangInfoBuilder.setView(alertDialogLayout);
        alertDialog = popbangInfoBuilder.create();

        ((TextView) alertDialogLayout.findViewById(R.id.textview_popbang_title)).setText("DRIVING MODE");

        ((TextView) alertDialogLayout.findViewById(R.id.textview_popbang_info)).setText(getText(R.string.popbangactivity_driving_mode));

        ((Button) alertDialogLayout.findViewById(R.id.button_return)).setOnClickListener(new PopBangClickListener(this, 0b11));

        // The cancel listener gets 0b1 and the return button gets code 0b11; the exhaust dialog
        // uses 0b0 and 0b00.
        alertDialog.setOnCancelListener(new CancelListener(0b1));

        alertDialog.show();
    }

    /**
     * Follows the same steps as showDrivingModeInfo, but with dialogState 0b10 so that only bit 1
     * is set.
     */
    public final void showExhaustPositionInfo()
    {
        dialogState = 0b10;
        AlertDialogBuilder popbangInfoBuilder = new AlertDialogBuilder(contextActivity);
        LayoutInflater alertDialogInflater = getLayoutInflater();
        View alertDialogLayout = alertDialogInflater.inflate(R.layout.popup_popbang_info, null);

        popbangInfoBuilder.setView(alertDialogLayout);
        alertDialog = popbangInfoBuilder.create();

        ((TextView) alertDialogLayout.findViewById(R.id.textview_popbang_title)).setText("EXHAUST POSITION");

        ((TextView) alertDialogLayout.findViewById(R.id.textview_popbang_info)).setText(getText(R.string.popbangactivity_exhaust_position));

        ((Button) alertDialogLayout.findViewById(R.id.button_return)).setOnClickListener(new PopBangClickListener(this,0b00));

        alertDialog.setOnCancelListener(new CancelListener(0b0));

        alertDialog.show();
    }
}
