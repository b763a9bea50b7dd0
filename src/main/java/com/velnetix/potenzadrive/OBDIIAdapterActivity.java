/*
 * Hosts a screen of three button groups, one per adapter connection type (Bluetooth, Wi-Fi, USB).
 * The selected group is highlighted, and the selection and a pending settings dialog survive
 * recreation. onCreate picks a layout from LicenseChecker.flags and restores state from the Bundle
 * or preferences. It wires six animated views to InterfaceClickListener, colours the selected
 * group and, for flags 1 or 2, registers a connectivity receiver and loads an ad. Unless flags is
 * 2, it shows a settings dialog until the preference key_settings_important_read is true.
 * onSaveInstanceState writes the three values onCreate restores, and onDestroy undoes the
 * registration and dismisses the dialog.
 */
package com.velnetix.potenzadrive;

import android.app.Dialog;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import ui.AlertDialogBuilder;
import ui.AppDialog;
import ui.BaseActivity;

import receivers.ReceiverRegistrar;

import settings.AppSettings;

import app.obd.AdUtils;
import app.obd.BroadcastDispatchReceiver;
import app.obd.DialogCancelListener;
import app.obd.InterfaceClickListener;
import app.obd.SettingsClickListener;

import anim.ButtonAnimator;
import app.obd.LicenseChecker;
import androidx.core.content.ContextCompat;

public class OBDIIAdapterActivity extends BaseActivity
{
	/**
	 * Built once per instance with code 2. It is registered only when flags is 1 or 2, and
	 * onDestroy unregisters it under the same test.
	 */
	public final BroadcastDispatchReceiver connectivityReceiver = new BroadcastDispatchReceiver(this, 2);

	public int communicationInterface;  /* 0 - Bluetooth, 1 - Wi-Fi, 2 - USB */

	/**
	 * Both this field and hostActivity are set to this in onCreate and stay null until then, so
	 * code that reads them must run after onCreate.
	 */
	public OBDIIAdapterActivity activity;
	public OBDIIAdapterActivity hostActivity;

	/* Buttons */

	/* Bluetooth */
	public LinearLayout bluetoothBackground;
	/**
	 * Each interface has a background, title and extra view. applyColorScheme recolours all nine
	 * so that only the selected group stands out.
	 */
	public RelativeLayout bluetoothTitle;
	public LinearLayout bluetoothExtra;

	/* Wi-Fi */
	public LinearLayout wifiBackground;
	public RelativeLayout wifiTitle;
	public LinearLayout wifiExtra;

	/* USB */
	public LinearLayout usbBackground;
	public RelativeLayout usbTitle;
	public LinearLayout usbExtra;

	/* Alert message */
	public static AppDialog popupDialog;
	/**
	 * Being static, this value and popupDialog are shared by every instance, so a recreated
	 * activity sees what the previous one left.
	 */
	public static byte alertDialogState;  /* Bit 1 set - dialog box pending */
	/**
	 * Seeds the dialog checkbox and is written to and read from the Bundle under the key
	 * isCheckBox.
	 */
	public boolean checkBoxChecked;

	/**
	 * Views must be looked up before applyColorScheme runs, because that method dereferences the
	 * nine view fields directly.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Flags 0 and 3 use activity_adapter and flag 2 uses activity_adapter_obd; any other value
		// sets no content view in this switch.
		switch (LicenseChecker.flags)
		{
		case 0:
			setContentView(R.layout.activity_adapter);
			break;

		case 2:
			setContentView(R.layout.activity_adapter_obd);
			break;

		case 3:
			setContentView(R.layout.activity_adapter);
			break;
		}

		activity = this;
		hostActivity = this;

		AppSettings.initialize(this);

		// On recreation the values come from the keys written by onSaveInstanceState. A missing
		// key yields the Bundle defaults 0 or false, and a state of 0 keeps the dialog from
		// showing.
		if (savedInstanceState != null)
		{
			alertDialogState = savedInstanceState.getByte("isAlertDialog");
			checkBoxChecked = savedInstanceState.getBoolean("isCheckBox");
			
			communicationInterface = savedInstanceState.getInt("mCommunicationInterface");
		}
		else
		{
			// A fresh start sets bit 1 so the dialog is eligible, and reads the interface from
			// preferences with 0 (Bluetooth) as the default.
			alertDialogState = 0x01;
			checkBoxChecked = false;
			
			communicationInterface = AppSettings.prefs.getInt("key_settings_communication_interface", 0);
		}

		if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2)
		{
			/* Internet connectivity */
			final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

			// On API 34 and newer the receiver goes through ReceiverRegistrar rather than the
			// plain registerReceiver call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				ReceiverRegistrar.register(this, connectivityReceiver, connectivityFilter);
			else
				registerReceiver(connectivityReceiver, connectivityFilter);
		}

		/* Buttons */

		/* Find Bluetooth */
		final LinearLayout bluetoothButton = (LinearLayout)findViewById(R.id.button_bluetooth);
		bluetoothBackground = (LinearLayout)findViewById(R.id.button_bluetooth_background);
		bluetoothTitle = (RelativeLayout)findViewById(R.id.button_bluetooth_title);
		bluetoothExtra = (LinearLayout)findViewById(R.id.button_bluetooth_extra);

		/* Find Wi-Fi */
		final LinearLayout wifiButton = (LinearLayout)findViewById(R.id.button_wifi);
		wifiBackground = (LinearLayout)findViewById(R.id.button_wifi_background);
		wifiTitle = (RelativeLayout)findViewById(R.id.button_wifi_title);
		wifiExtra = (LinearLayout)findViewById(R.id.button_wifi_extra);

		/* Find USB */
		final LinearLayout usbButton = (LinearLayout)findViewById(R.id.button_usb);
		usbBackground = (LinearLayout)findViewById(R.id.button_usb_background);
		usbTitle = (RelativeLayout)findViewById(R.id.button_usb_title);
		usbExtra = (LinearLayout)findViewById(R.id.button_usb_extra);

		/* Bluetooth */
		final ButtonAnimator bluetoothButtonAnimator = ButtonAnimator.of(bluetoothButton);
		// Main buttons shrink to 97% on press and the extra views grow to 125%. Each presses in 50
		// ms and releases in 125 ms. Codes 1 to 6 give InterfaceClickListener a distinct value per
		// view: odd for main buttons, even for extras.
		bluetoothButtonAnimator.setScale(0.97F);
		bluetoothButtonAnimator.pressDuration = 50L;
		bluetoothButtonAnimator.releaseDuration = 125L;
		bluetoothButtonAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		bluetoothButtonAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		bluetoothButtonAnimator.setClickListener(new InterfaceClickListener(this, 1));

		final ButtonAnimator bluetoothExtraAnimator = ButtonAnimator.of(bluetoothExtra);
		bluetoothExtraAnimator.setScale(1.25F);
		bluetoothExtraAnimator.pressDuration = 50L;
		bluetoothExtraAnimator.releaseDuration = 125L;
		bluetoothExtraAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		bluetoothExtraAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		bluetoothExtraAnimator.setClickListener(new InterfaceClickListener(this, 2));

		/* Wi-Fi */
		final ButtonAnimator wifiButtonAnimator = ButtonAnimator.of(wifiButton);
		wifiButtonAnimator.setScale(0.97F);
		wifiButtonAnimator.pressDuration = 50L;
		wifiButtonAnimator.releaseDuration = 125L;
		wifiButtonAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		wifiButtonAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		wifiButtonAnimator.setClickListener(new InterfaceClickListener(this, 3));

		final ButtonAnimator wifiExtraAnimator = ButtonAnimator.of(wifiExtra);
		wifiExtraAnimator.setScale(1.25F);
		wifiExtraAnimator.pressDuration = 50L;
		wifiExtraAnimator.releaseDuration = 125L;
		wifiExtraAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		wifiExtraAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		wifiExtraAnimator.setClickListener(new InterfaceClickListener(this, 4));

		/* USB */
		final ButtonAnimator usbButtonAnimator = ButtonAnimator.of(usbButton);
		usbButtonAnimator.setScale(0.97F);
		usbButtonAnimator.pressDuration = 50L;
		usbButtonAnimator.releaseDuration = 125L;
		usbButtonAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		usbButtonAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		usbButtonAnimator.setClickListener(new InterfaceClickListener(this, 5));

		final ButtonAnimator usbExtraAnimator = ButtonAnimator.of(usbExtra);
		usbExtraAnimator.setScale(1.25F);
		usbExtraAnimator.pressDuration = 50L;
		usbExtraAnimator.releaseDuration = 125L;
		usbExtraAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		usbExtraAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		usbExtraAnimator.setClickListener(new InterfaceClickListener(this, 6));

		/* Apply color scheme - selected communication interface */
		applyColorScheme(communicationInterface);

		// Runs after applyColorScheme, so the highlight is in place whether or not an ad is
		// loaded.
		if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2)
		{
			/* Load ad */
			loadAd();
		}

		// The whole settings-dialog block is skipped when flags is 2.
		if (LicenseChecker.flags != 2)
		{
			/* Settings - important dialog box */
			final boolean isFinishing = activity.isFinishing();

			// A dialog left showing in the static field by an earlier instance is dismissed and
			// cleared before a new one is built, unless this activity is already finishing.
			if (!isFinishing)
				if (popupDialog != null)
					if (popupDialog.isShowing())
					{
						popupDialog.dismiss();
						popupDialog = null;
					}

			// Both conditions must hold: the preference is not yet true and bit 1 of
			// alertDialogState is set.
			if (!AppSettings.prefs.getBoolean("key_settings_important_read", false))
				if ((alertDialogState & 1) == 1)  /* Dialog box is waiting to show up */
				{
					// Assigning exactly 1 clears any other bits, so a restored state of 0x03
					// becomes 0x01.
					alertDialogState = 1;

					final AlertDialogBuilder alert = new AlertDialogBuilder(hostActivity);
					final View inflate = getLayoutInflater().inflate(R.layout.popup_settings_important, null);

					alert.setView(inflate);

					// Stored in the static field so that onDestroy or a later instance can dismiss
					// it.
					popupDialog = alert.create();

					final CheckBox checkBox = (CheckBox)inflate.findViewById(R.id.checkbox_read);

					// Restores the tick the user had before rotation rather than always starting
					// unchecked.
					checkBox.setChecked(checkBoxChecked);

					// The checkbox, the text label and the confirm button all share the same
					// CheckBox with SettingsClickListener, told apart by codes 1, 2 and 0.
					checkBox.setOnClickListener(new SettingsClickListener(this, checkBox, 1));

					final TextView dontShowThisMessageAgain = (TextView)inflate.findViewById(R.id.textview_dont_show_this_message_again);

					dontShowThisMessageAgain.setOnClickListener(new SettingsClickListener(this, checkBox, 2));

					final Button confirmButton = (Button)inflate.findViewById(R.id.button_confirm);

					confirmButton.setOnClickListener(new SettingsClickListener(this, checkBox, 0));

					final Button cancelButton = (Button)inflate.findViewById(R.id.button_cancel);

					// Cancel uses InterfaceClickListener with code 0, a value none of the six
					// interface views use.
					cancelButton.setOnClickListener(new InterfaceClickListener(this, 0));

					popupDialog.setOnCancelListener(new DialogCancelListener(0));

					// The window is resized only after show(), working on the attributes of the
					// displayed dialog.
					popupDialog.show();

					/* Alert message layout (portrait/landscape) */
					final Configuration configuration = hostActivity.getResources().getConfiguration();
					final int orientation = configuration.orientation;

					// In landscape the dialog is 70% of the display width; for example, a
					// 2000-pixel-wide display gives (int)(2000 * 0.70F) = 1400. In portrait the
					// default width is kept.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						/* Layout percentage */
						final DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						final int width = metrics.widthPixels;

						final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

						// Copying the current attributes first means only the width changes; the
						// other window settings carry over.
						lp.copyFrom(popupDialog.getWindow().getAttributes());
						lp.width = (int)(width * 0.70F);

						popupDialog.getWindow().setAttributes(lp);
					}
				}
		}
	}

	@Override
	public final void onDestroy()
	{
		// Uses the same flag test as the registration in onCreate, since unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2)
			unregisterReceiver(connectivityReceiver);

		// A showing dialog is dismissed and the static reference cleared, whether the activity
		// finishes or is recreated; onCreate can then build a fresh one.
		if (popupDialog != null)
			if (popupDialog.isShowing())
			{
				popupDialog.dismiss();
				popupDialog = null;
			}

		// The base class is called last, after the receiver and dialog are released.
		super.onDestroy();
	}

	/* Load ad */

	public final void loadAd()
	{
		/* Ad */
		final FrameLayout adViewContainer = (FrameLayout)findViewById(R.id.ad_view_container);
		// A new AdView is created on each call and handed, together with its container, to
		// AdUtils.postDelayedAd.
		final AdView adView = new AdView(hostActivity);

		// Flag 1 passes a null ad unit string and flag 2 passes a fixed one. Other flag values
		// post nothing, and the created AdView goes unused.
		switch (LicenseChecker.flags)
		{
		case 1:
			/* Post delayed ad handler */
			AdUtils.postDelayedAd(activity, hostActivity, adViewContainer, adView, null);
			break;

		case 2:
			/* Post delayed ad handler */
			AdUtils.postDelayedAd(activity, hostActivity, adViewContainer, adView, "ca-app-pub-0000000000000000/0000000000");
			break;

		default:
			break;
		}
	}

	/* Color scheme (Bluetooth - selected/unselected, Wi-Fi - selected/unselected, USB - selected/unselected) */

	public final void applyColorScheme(final int communicationInterface)
	{
		// The parameter shadows the field, so the colours follow the argument rather than the
		// stored selection. The selected group gets Cinnabaro for its background and
		// MandarianOrange for its title and extra view, while the others get Gunmetal and
		// BlueCharcoal. Values outside 0 to 2 leave every colour as it was.
		switch (communicationInterface)
		{
		case 0:
			bluetoothBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorCinnabaro));
			bluetoothTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorMandarianOrange));
			bluetoothExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorMandarianOrange));

			wifiBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorGunmetal));
			wifiTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			wifiExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));

			usbBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorGunmetal));
			usbTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			usbExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			break;

		case 1:
			bluetoothBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorGunmetal));
			bluetoothTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			bluetoothExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));

			wifiBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorCinnabaro));
			wifiTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorMandarianOrange));
			wifiExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorMandarianOrange));

			usbBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorGunmetal));
			usbTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			usbExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			break;

		case 2:
			bluetoothBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorGunmetal));
			bluetoothTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			bluetoothExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));

			wifiBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorGunmetal));
			wifiTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));
			wifiExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorBlueCharcoal));

			usbBackground.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorCinnabaro));
			usbTitle.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorMandarianOrange));
			usbExtra.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorMandarianOrange));
			break;

		default:
			break;
		}
	}

	/* Store current properties */

	@Override
	public final void onSaveInstanceState(final Bundle outState)
	{
		// The three keys here must match exactly the ones onCreate reads, or a restored activity
		// falls back to the Bundle defaults.
		super.onSaveInstanceState(outState);

		outState.putByte("isAlertDialog", alertDialogState);
		outState.putBoolean("isCheckBox", checkBoxChecked);
		
		outState.putInt("mCommunicationInterface", communicationInterface);
	}
}
