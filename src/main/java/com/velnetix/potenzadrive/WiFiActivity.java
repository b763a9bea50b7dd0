/*
 * Drives a settings screen for a Wi-Fi OBD-II adapter: it shows the stored IP address, port,
 * protocol and fast-communication flag, and opens dialogs to edit them. Settings are read from
 * AppSettings.prefs, where address and port are kept as uppercase hex strings, and
 * updateDeviceInfo turns them into dotted and decimal text. The open dialog is tracked in the
 * static dialogState bit mask together with the static alertDialog and popupDialog, so
 * onSaveInstanceState can record it and onCreate can dismiss the old instance's dialog and reopen
 * the right one. The IP dialog splits the address into four octet pickers and the port into five
 * decimal digit pickers, capped by limitPortPickers. LicenseChecker.flags selects the layout,
 * hides the protocol controls when it is 2, and turns on ads when it is 1 or 2.
 */
package com.velnetix.potenzadrive;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import anim.ButtonAnimator;

import app.bluetooth.UsbSerialConnector;
import app.obd.AdUtils;
import app.obd.DeviceProtocolItem;
import app.obd.LicenseChecker;
import app.obd.ListItemAdapter;
import app.obd.ObdConstants;
import app.obd.PickerChangeListener;
import app.obd.ProtocolSelectListener;
import app.obd.ResultHandler;
import app.obd.WiFiCancelListener;
import app.obd.WiFiClickListener;
import app.obd.WifiStateReceiver;

import receivers.ReceiverRegistrar;

import java.util.ArrayList;

import settings.AppSettings;

import ui.AlertDialogBuilder;
import ui.AppDialog;
import ui.BaseActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import android.content.Intent;

public class WiFiActivity extends BaseActivity {
	
	/**
	 * Listens for WifiManager.WIFI_STATE_CHANGED_ACTION; created in the constructor, registered in
	 * onCreate and unregistered in onDestroy.
	 */
	public final WifiStateReceiver wifiStateReceiver;
	/**
	 * Listens for ConnectivityManager.CONNECTIVITY_ACTION; registered in onCreate and unregistered
	 * in onDestroy alongside wifiStateReceiver.
	 */
	public final WifiStateReceiver connectivityReceiver = new WifiStateReceiver(this, 0);
	public final ActivityResultLauncher<Intent> activityLauncher;
	
	/**
	 * Eleven DeviceProtocolItem rows, one per stored protocol value 0 to 10, shared with the
	 * protocol dialog through ListItemAdapter.instance.
	 */
	public ArrayList protocolList;
	public CheckBox fastConnectionCheckBox;
	
	public TextView ipAddressView;
	public TextView portView;
	/**
	 * These three views and fastConnectionCheckBox are looked up only when LicenseChecker.flags is
	 * not 2; otherwise they stay null, and every use in this class is guarded by the same check.
	 */
	public TextView protocolView;
	public TextView protocolAuxView;
	public TextView protocolDetailsView;
	
    /**
     * Octet pickers, each 0 to 255, created fresh by showIpAddressDialog; onSaveInstanceState
     * reads them only while bit 0 of dialogState is set.
     */
    public NumberPicker ipOctet1Picker;
    public NumberPicker ipOctet2Picker;
    public NumberPicker ipOctet3Picker;
    public NumberPicker ipOctet4Picker;
    /**
     * Port digit pickers from the ten-thousands digit down to units; together they spell a decimal
     * port of at most 65535.
     */
    public NumberPicker portTensOfThousandsPicker;
    public NumberPicker portThousandsPicker;
    public NumberPicker portHundredsPicker;
    public NumberPicker portTensPicker;
    public NumberPicker portUnitsPicker;
	
	/**
	 * Unsaved dialog edits in the same uppercase hex format as the stored preferences, carried
	 * across recreation through the saved Bundle; null means fall back to the preferences.
	 */
	public String ipAddress;
	public String portNumber;
	
	// Bit 0: IP address dialog, bit 1: protocol dialog, bit 2: communication interface dialog
	public static byte dialogState;
	/**
	 * Static so the dialog of a destroyed instance is still reachable from the new instance's
	 * onCreate, which dismisses it before reopening.
	 */
	public static AlertDialog alertDialog;
	public static AppDialog popupDialog;
	
	/**
	 * Both set to this in onCreate; they are aliases of the current instance.
	 */
	public WiFiActivity activity;
	public WiFiActivity hostActivity;
	

	/**
	 * Registers the result launcher during construction, before the activity is started, as the
	 * androidx Activity Result API requires; the Wi-Fi state receiver gets argument 1 while the
	 * connectivity receiver gets 0.
	 */
	public WiFiActivity() {
		activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(WiFiActivity.this, 0));
		wifiStateReceiver = new WifiStateReceiver(this, 1);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Flags 0 and 3 use the full layout; flag 2 uses activity_wifi_obd, which goes with
		// skipping the protocol views below.
		switch(LicenseChecker.flags) {
			case 0: {
				setContentView(R.layout.activity_wifi);
				break;
			}
			case 2: {
				setContentView(R.layout.activity_wifi_obd);
				break;
			}
			case 3: {
				setContentView(R.layout.activity_wifi);
				break;
			}
		}
		activity = (this);
		hostActivity = (this);
		
		// Must run before the AppSettings.prefs reads that follow.
		AppSettings.initialize(hostActivity);
		
		// A fresh start clears dialogState explicitly, since it is static and would otherwise keep
		// the value left by an earlier instance.
		if (savedInstanceState != null) {
			dialogState = savedInstanceState.getByte("isAlertDialog");
			ipAddress = savedInstanceState.getString("ipAddress");
			portNumber = savedInstanceState.getString("portNumber");
		} else {
			dialogState = 0;
			ipAddress = portNumber = null;
		}
		
		IntentFilter intentFilter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// API 34 and later register through ReceiverRegistrar, earlier levels call
		// registerReceiver directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ReceiverRegistrar.register(this, connectivityReceiver, intentFilter1);
		} else {
			registerReceiver(connectivityReceiver, intentFilter1);
		}
		
		IntentFilter intentFilter2 = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ReceiverRegistrar.register(hostActivity, wifiStateReceiver, intentFilter2);
		} else {
			hostActivity.registerReceiver(wifiStateReceiver, intentFilter2);
		}
		
		protocolList = new ArrayList();
		
		// Stored protocol value, defaulting to 0; only the row whose index equals it is created
		// checked.
		int devProtocol = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
		
		// Row i uses protocolDetails[i], while names are shared by groups (values 1-2, 4-5 and 6-9
		// share a name), the same grouping updateDeviceInfo uses to pick the name index.
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[0], ObdConstants.protocolDetails[0], devProtocol == 0));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[1], ObdConstants.protocolDetails[1], devProtocol == 1));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[1], ObdConstants.protocolDetails[2], devProtocol == 2));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[2], ObdConstants.protocolDetails[3], devProtocol == 3));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[3], ObdConstants.protocolDetails[4], devProtocol == 4));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[3], ObdConstants.protocolDetails[5], devProtocol == 5));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[6], devProtocol == 6));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[7], devProtocol == 7));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[8], devProtocol == 8));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[9], devProtocol == 9));
		protocolList.add(new DeviceProtocolItem(ObdConstants.protocolNames[5], ObdConstants.protocolDetails[10], devProtocol == 10));
		
		// Published statically so showProtocolDialog can attach it to its ListView.
		ListItemAdapter.instance = new ListItemAdapter(hostActivity, protocolList, 1);
		
		ipAddressView = (TextView) findViewById(R.id.textview_device_ip_address_value);
		portView = (TextView) findViewById(R.id.textview_device_port_value);
		
		if (LicenseChecker.flags != 2) {
			protocolView = (TextView) findViewById(R.id.textview_device_protocol_value);
			protocolAuxView = (TextView) findViewById(R.id.textview_device_protocol_value_aux);
			protocolDetailsView = (TextView) findViewById(R.id.textview_device_protocol_details_value);
			fastConnectionCheckBox = (CheckBox) findViewById(R.id.checkbox_device_fast_connection);
		}
		
		// Must follow the view lookups above, since it writes into those views.
		updateDeviceInfo(true);
		
		// The device row shrinks to 97 percent over 50 ms on press and restores over 125 ms, with
		// clicks going to WiFiClickListener code 2.
		ButtonAnimator deviceButtonAnimator = ButtonAnimator.of((LinearLayout) findViewById(R.id.button_device));
		deviceButtonAnimator.setScale(0.97f);
		deviceButtonAnimator.pressDuration = 50L;
		deviceButtonAnimator.releaseDuration = 125L;
		deviceButtonAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		deviceButtonAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
		deviceButtonAnimator.setClickListener(new WiFiClickListener(this, 2));
		
		// The protocol button and fast-connection checkbox are wired only outside flag 2, matching
		// the guarded lookups above.
		if (LicenseChecker.flags != 2) {
			ButtonAnimator protocolButtonAnimator = ButtonAnimator.of((LinearLayout) findViewById(R.id.button_protocol));
			protocolButtonAnimator.setScale(0.97f);
			protocolButtonAnimator.pressDuration = 50L;
			protocolButtonAnimator.releaseDuration = 125L;
			protocolButtonAnimator.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
			protocolButtonAnimator.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
			protocolButtonAnimator.setClickListener(new WiFiClickListener(this, 3));
			
			fastConnectionCheckBox.setOnClickListener(new WiFiClickListener(this, 4));
		}
		
		// Flags 1 and 2 enable ads: flag 2 passes an ad unit id string, flag 1 passes null.
		switch(LicenseChecker.flags) {
			case 2: {
				AdUtils.showInterstitial(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID");
				break;
			}
			case 1: {
				AdUtils.showInterstitial(activity, null);
				break;
			}
		}
		
		switch(LicenseChecker.flags) {
			case 2: {
				setupAds();
				break;
			}
			case 1: {
				setupAds();
				break;
			}
		}
		
		// Reopen the dialog that was showing before the activity was recreated
		if (LicenseChecker.flags != 2) {
			// The static dialogs still belong to the previous instance's window, so they are
			// dismissed before new ones are built here.
			if ((!activity.isFinishing()) && (alertDialog != null) && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			
			if ((!activity.isFinishing()) && (popupDialog != null) && popupDialog.isShowing()) {
				popupDialog.dismiss();
			}
			
			// Transport value 1 lets the IP or protocol dialog return, with the IP dialog winning
			// if both bits were set; any other value can only restore the communication interface
			// dialog.
			int transport = UsbSerialConnector.networkTransport(hostActivity);
			
			if (transport == 1) {
				if ((dialogState >> 0 & 1) == 1) {
					showIpAddressDialog();
				} else if ((dialogState >> 1 & 1) == 1) {
					showProtocolDialog();
				}
			} else {
				if ((dialogState >> 2 & 1) == 1) {
					showCommunicationInterfaceDialog();
				}
			}
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// onCreate reads this same key back to restore the mask.
		bundle.putByte("isAlertDialog", dialogState);
		
		// Picker values are captured only while the IP dialog is open and its pickers exist; e.g.
		// octets 10, 0, 0, 1 become 0A000001, and port digits 0, 8, 0, 8, 0 give 8080, saved as
		// 1F90.
		if ((dialogState >> 0 & 1) == 1 && ipOctet1Picker != null) {
			ipAddress = 
				String.format("%02x", ipOctet1Picker.getValue()).toUpperCase() +
				String.format("%02x", ipOctet2Picker.getValue()).toUpperCase() +
				String.format("%02x", ipOctet3Picker.getValue()).toUpperCase() +
				String.format("%02x", ipOctet4Picker.getValue()).toUpperCase();
			
			portNumber = Integer.toHexString(
				portTensOfThousandsPicker.getValue() * 10000 + portThousandsPicker.getValue() * 1000 + portHundredsPicker.getValue() * 100 + portTensPicker.getValue() * 10 + portUnitsPicker.getValue()).toUpperCase();
		} else {
			// Null tells showIpAddressDialog to use the stored preferences instead.
			ipAddress = portNumber = null;
		}
		
		bundle.putString("ipAddress", ipAddress);
		bundle.putString("portNumber", portNumber);
	}
	
	@Override
	public final void onDestroy() {
		// Undoes both registrations made in onCreate.
		unregisterReceiver(wifiStateReceiver);
		unregisterReceiver(connectivityReceiver);
		
		// The dialogs are static, so dismissing and nulling them here drops their references to
		// this instance's window.
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
		
		if (popupDialog != null) {
			if (popupDialog.isShowing()) {
				popupDialog.dismiss();
			}
			popupDialog = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Called only for flags 1 and 2; places a banner into ad_view_container through
	 * AdUtils.postDelayedAd and preloads an interstitial, flag 2 passing ad unit id strings and
	 * flag 1 passing null.
	 */
	public final void setupAds() {
		FrameLayout adContainerView = (FrameLayout) findViewById(R.id.ad_view_container);
		AdView adView = new AdView(hostActivity);
		switch(LicenseChecker.flags) {
			case 2: {
				AdUtils.postDelayedAd(activity, hostActivity, adContainerView, adView, "YOUR_BANNER_AD_UNIT_ID");
				AdUtils.loadInterstitial(hostActivity, "YOUR_INTERSTITIAL_AD_UNIT_ID");
				break;
			}
			case 1: {
				AdUtils.postDelayedAd(activity, hostActivity, adContainerView, adView, null);
				AdUtils.loadInterstitial(hostActivity,  null);
				break;
			}
		}
	}
	
	public final void showIpAddressDialog() {
		// Assignment rather than OR, so only bit 0 is set and onSaveInstanceState will capture the
		// pickers.
		dialogState = 1;
		
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(hostActivity);
		
		LayoutInflater layoutInflater = this.getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.popup_settings_wifi, null);
		alertDialogBuilder.setView(dialogView);
		
		popupDialog = alertDialogBuilder.create();
		
		// IP address and port are stored as hex strings
		String ipString;
		// Priority is the unsaved value from a recreation, then the stored preference, then the
		// default; the string must hold at least eight hex characters, two per octet, or parsing
		// throws.
		ipString = AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", "C0A8000A");
		ipString = ipString != null ? ipString : "C0A8000A";
		ipString = ipAddress !=null ? ipAddress : ipString;
		
		// Insert ip_1_octet to NumberPicker
		ipOctet1Picker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_ip_1_octet);
		ipOctet1Picker.setMinValue(0);
		ipOctet1Picker.setMaxValue(255);
		// Each octet is two hex characters, e.g. 0A000001 gives 10, 0, 0 and 1.
		ipOctet1Picker.setValue(Integer.parseInt(ipString.substring(0 , 2) , 16));
		ipOctet1Picker.setWrapSelectorWheel(true);
		
		// Insert ip_2_octet to NumberPicker
		ipOctet2Picker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_ip_2_octet);
		ipOctet2Picker.setMinValue(0);
		ipOctet2Picker.setMaxValue(255);
		ipOctet2Picker.setValue(Integer.parseInt(ipString.substring(2 , 4) , 16));
		ipOctet2Picker.setWrapSelectorWheel(true);
		
		// Insert ip_3_octet to NumberPicker
		ipOctet3Picker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_ip_3_octet);
		ipOctet3Picker.setMinValue(0);
		ipOctet3Picker.setMaxValue(255);
		ipOctet3Picker.setValue(Integer.parseInt(ipString.substring(4 , 6) , 16));
		ipOctet3Picker.setWrapSelectorWheel(true);
		
		// Insert ip_4_octet to NumberPicker
		ipOctet4Picker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_ip_4_octet);
		ipOctet4Picker.setMinValue(0);
		ipOctet4Picker.setMaxValue(255);
		ipOctet4Picker.setValue(Integer.parseInt(ipString.substring(6 , 8) , 16));
		ipOctet4Picker.setWrapSelectorWheel(true);
		
		String portString;
		// The port string is hex for the whole port, e.g. 1F90 is 8080.
		portString = AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", "88B8");
		portString = portString != null ? portString : "88B8";
		portString = portNumber != null ? portNumber : portString;
		
		// Insert tenThousands to NumberPicker
		portTensOfThousandsPicker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_port_tens_of_thousands);
		portTensOfThousandsPicker.setMinValue(0);
		portTensOfThousandsPicker.setMaxValue(6);
		// Decimal digits are peeled off the parsed port, so 8080 yields 0, 8, 0, 8 and 0 across
		// the five pickers; max 6 keeps the first digit within the 65535 range.
		portTensOfThousandsPicker.setValue((Integer.parseInt(portString , 16) / 10000) % 10);
		portTensOfThousandsPicker.setWrapSelectorWheel(true);
		
		// Insert thousands to NumberPicker
		portThousandsPicker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_port_thousands);
		portThousandsPicker.setMinValue(0);
		portThousandsPicker.setMaxValue(9);
		portThousandsPicker.setValue((Integer.parseInt(portString , 16) / 1000) % 10);
		portThousandsPicker.setWrapSelectorWheel(true);
		
		// Insert hundreds to NumberPicker
		portHundredsPicker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_port_hundreds);
		portHundredsPicker.setMinValue(0);
		portHundredsPicker.setMaxValue(9);
		portHundredsPicker.setValue((Integer.parseInt(portString , 16) / 100) % 10);
		portHundredsPicker.setWrapSelectorWheel(true);
		
		// Insert tens to NumberPicker
		portTensPicker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_port_tens);
		portTensPicker.setMinValue(0);
		portTensPicker.setMaxValue(9);
		portTensPicker.setValue((Integer.parseInt(portString , 16) / 10) % 10);
		portTensPicker.setWrapSelectorWheel(true);
		
		// Insert units to NumberPicker
		portUnitsPicker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_port_units);
		portUnitsPicker.setMinValue(0);
		portUnitsPicker.setMaxValue(9);
		portUnitsPicker.setValue(Integer.parseInt(portString , 16) % 10);
		portUnitsPicker.setWrapSelectorWheel(true);
		
		// Caps the digits for the seeded value before any change listener is attached, so the
		// initial port already respects 65535.
		limitPortPickers(portTensOfThousandsPicker, portThousandsPicker, portHundredsPicker, portTensPicker, portUnitsPicker);
					
		// Listener codes 0 to 4 follow the digit order from ten-thousands to units.
		portTensOfThousandsPicker.setOnValueChangedListener(new PickerChangeListener(this, 0));
		
		portThousandsPicker.setOnValueChangedListener(new PickerChangeListener(this, 1));
		
		portHundredsPicker.setOnValueChangedListener(new PickerChangeListener(this, 2));
		
		portTensPicker.setOnValueChangedListener(new PickerChangeListener(this, 3));
		
		portUnitsPicker.setOnValueChangedListener(new PickerChangeListener(this, 4));
		
		Button button_apply = (Button) dialogView.findViewById(R.id.button_apply);
		button_apply.setOnClickListener(new WiFiClickListener(this, 5));
		
		Button button_default = (Button) dialogView.findViewById(R.id.button_default);
		button_default.setOnClickListener(new WiFiClickListener(this, 0));
		
		popupDialog.setOnCancelListener(new WiFiCancelListener(this, 0));
		
		// Transparent window background leaves only the inflated layout's own background drawn.
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupDialog.show();
		
		// The window size is applied after show(). For example, a 1080
		// x 2340 portrait display gives 885 x 1872, because the float products are truncated.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int displayWidth = displayMetrics.widthPixels;
		int displayHeight = displayMetrics.heightPixels;
		int width;
		int height;
		
		// Portrait uses 82 percent of width by 80 percent of height, landscape 87 by 82 percent.
		if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = (int) (displayWidth * 0.82f);
			height = (int) (displayHeight * 0.8f);
		} else {
			width = (int) (displayWidth * 0.87f);
			height = (int) (displayHeight * 0.82f);
		}
		
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Copying the current attributes keeps the dialog's other window settings and overrides
		// only width and height.
		layoutParams.copyFrom(popupDialog.getWindow().getAttributes());
		layoutParams.width = width;
		layoutParams.height = height;
		popupDialog.getWindow().setAttributes(layoutParams);
	}
	
	/**
	 * Shows the stored settings when force is true and the transport check returns 1; otherwise
	 * address and port show N/A, protocol text is blanked and the checkbox is cleared and
	 * disabled.
	 */
	public final void updateDeviceInfo(boolean force) {
		if (force && (UsbSerialConnector.networkTransport(hostActivity) == 1)) {
			String ipString = AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", "C0A8000A");
			String portString = AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", "88B8");

			// Two hex characters per octet become a dotted decimal address, e.g. 0A000001 becomes
			// 10.0.0.1.
			String ip = 
				Integer.toString(Integer.parseInt(ipString.substring(0 , 2) , 16)).concat(".").
				concat(Integer.toString(Integer.parseInt(ipString.substring(2 , 4) , 16))).concat(".").
				concat(Integer.toString(Integer.parseInt(ipString.substring(4 , 6) , 16))).concat(".").
				concat(Integer.toString(Integer.parseInt(ipString.substring(6 , 8) , 16)));
			
			// The hex port becomes decimal text, e.g. 1F90 becomes 8080.
			String port = String.valueOf(Integer.parseInt(portString , 16));
			
			ipAddressView.setText(ip);
			portView.setText(port);
			
			if (LicenseChecker.flags != 2) {
				int protocolParam = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
				
				TextView textView = protocolView;
				String[] names = ObdConstants.protocolNames;
				int index = 0;
				
				// Maps the stored value to a name index by group: 1-2 to 1, 3 to 2, 4-5 to 3, 6-9
				// to 4, 10 to 5, 11 to 6, 12 to 7, and 0 or anything else to 0; e.g. 7 shows
				// protocolNames[4].
				if (protocolParam != 0) {
					if (protocolParam >= 1 && protocolParam <= 2) {
						index = 1;
					} else if (protocolParam == 3) {
						index = 2;
					} else if (protocolParam >= 4 && protocolParam <= 5) {
						index = 3;
					} else if (protocolParam >= 6 && protocolParam <= 9) {
						index = 4;
					} else if (protocolParam == 10) {
						index = 5;
					} else if (protocolParam == 11) {
						index = 6;
					} else if (protocolParam == 12) {
						index = 7;
					} else {
						index = 0;
					}
				}
				
				textView.setText(names[index]);
				// Aux text holds N/A only in the unavailable branch, so it is cleared here.
				protocolAuxView.setText("");
				// Details are indexed by the raw stored value, not the grouped name index.
				protocolDetailsView.setText(ObdConstants.protocolDetails[protocolParam]);
				fastConnectionCheckBox.setEnabled(true);
				fastConnectionCheckBox.setChecked(AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false));
			}
		} else {
			ipAddressView.setText("N/A");
			portView.setText("N/A");
			
			if (LicenseChecker.flags != 2) {
				protocolView.setText("");
				protocolAuxView.setText("N/A");
				protocolDetailsView.setText("");
				fastConnectionCheckBox.setChecked(false);
				fastConnectionCheckBox.setEnabled(false);
			}
		}
	}
	
	/**
	 * Shows a list dialog over ListItemAdapter.instance; setting dialogState to 2 lets a
	 * recreation reopen it.
	 */
	public final void showProtocolDialog() {
		dialogState = 2;
		
		int protocolParam = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout_settings_root);
		LayoutInflater layoutInflater = this.getLayoutInflater();
		// The settings root is passed only for layout parameters; attachToRoot false keeps the
		// view out of that layout so it can serve as the dialog title.
		View titleView = layoutInflater.inflate(R.layout.alertdialog_title, layout, false);
		TextView titleTextView = (TextView) titleView.findViewById(R.id.textview_alertdialog_title);
		titleTextView.setText("Select OBD-II protocol");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostActivity);
		View dialogView = layoutInflater.inflate(R.layout.list_generic, null);
		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setCustomTitle(titleView);
		
		// show() both creates and displays the dialog; the list is wired up afterwards through the
		// inflated view, which is already the dialog's content.
		alertDialog = alertDialogBuilder.show();
		
		ListView listView = (ListView) dialogView.findViewById(R.id.list_item);
		listView.setAdapter(ListItemAdapter.instance);
		// The listener receives the protocol value stored when the dialog opened.
		listView.setOnItemClickListener(new ProtocolSelectListener(this, protocolParam, 2));
		
		alertDialog.setOnCancelListener(new WiFiCancelListener(this, 1));
	}
	
	/**
	 * Tells the user the device communicates over Wi-Fi; bit 2 set here lets onCreate reopen it
	 * after recreation when the transport check is not 1.
	 */
	public final void showCommunicationInterfaceDialog() {
		dialogState = 4;
		
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(hostActivity);
		
		LayoutInflater layoutInflater = this.getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.popup_protocol_communication_interface, null);
		alertDialogBuilder.setView(dialogView);
		
		TextView textView = (TextView) dialogView.findViewById(R.id.textview_communication_interface);
		textView.setText("WI-FI");
		
		TextView textView2 = (TextView) dialogView.findViewById(R.id.textview_message);
		textView2.setText(R.string.settingsactivity_protocol_wifi);
		
		popupDialog = alertDialogBuilder.create();
		
		Button button_return = (Button) dialogView.findViewById(R.id.button_return);
		button_return.setOnClickListener(new WiFiClickListener(this, 1));
		
		popupDialog.setOnCancelListener(new WiFiCancelListener(this, 2));
		
		popupDialog.show();
	}

	// Limits the digit pickers so the selected port cannot exceed 65535
	public static void limitPortPickers(NumberPicker tensOfThousandsPicker, NumberPicker thousandsPicker, NumberPicker hundredsPicker, NumberPicker tensPicker, NumberPicker unitsPicker) {
		if (tensOfThousandsPicker.getValue() == 6) {
			thousandsPicker.setMaxValue(5);
			
			if (thousandsPicker.getValue() == 5) {
				hundredsPicker.setMaxValue(5);
				
				if (hundredsPicker.getValue() == 5) {
					tensPicker.setMaxValue(3);
					
					if (tensPicker.getValue() == 3) {
						unitsPicker.setMaxValue(5);
					} else {
						unitsPicker.setMaxValue(9);
					}
				} else {
					tensPicker.setMaxValue(9);
					unitsPicker.setMaxValue(9);
				}
			} else {
				hundredsPicker.setMaxValue(9);
				tensPicker.setMaxValue(9);
				unitsPicker.setMaxValue(9);
			}
		} else {
			thousandsPicker.setMaxValue(9);
			hundredsPicker.setMaxValue(9);
			tensPicker.setMaxValue(9);
			unitsPicker.setMaxValue(9);
		}
	}
}
