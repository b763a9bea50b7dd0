/*
 * Screen for a USB serial OBD adapter. It shows the device's name, vendor and baud rate and,
 * unless flags is 2, the protocol and fast-connection option, with dialogs for changing baud rate
 * and protocol. onCreate restores state, registers receivers, builds the protocol list, fills the
 * views and wires the buttons to UsbClickListener by index. The static dialogState bitmask records
 * which dialog is open: onSaveInstanceState stores it, the next onCreate reopens that dialog, and
 * onDestroy dismisses and clears both static dialogs.
 */
package com.velnetix.potenzadrive;

import app.bluetooth.UsbSerialConnector;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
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
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import ui.AlertDialogBuilder;
import ui.AppDialog;
import ui.BaseActivity;
import ui.UsbPermissionReceiver;

import java.util.ArrayList;
import java.util.Arrays;

import receivers.ReceiverRegistrar;

import settings.AppSettings;

import logging.DebugFileWriter;

import app.obd.AdUtils;
import app.obd.BroadcastDispatchReceiver;
import app.obd.DeviceProtocolItem;
import app.obd.LicenseChecker;
import app.obd.ListItemAdapter;
import app.obd.ObdConstants;
import app.obd.PickerChangeListener;
import app.obd.ProtocolSelectListener;
import app.obd.UsbCancelListener;
import app.obd.UsbClickListener;

import anim.ButtonAnimator;

public class USBActivity extends BaseActivity {

    /**
     * Static so that a dialog shown by one instance can still be dismissed by the next one.
     * onDestroy sets both back to null.
     */
    public static AlertDialog protocolDialog;

    public static AppDialog deviceDialog;

    /**
     * Fourteen rates, fastest first, at indices 0 to 13 to match the picker's range. 38400 is at
     * index 4.
     */
    public static final String[] baudRates = {"256000", "128000", "115200", "57600", "38400", "19200", "14400", "9600", "4800", "2400", "1200", "600", "300", "110"};

    /**
     * Bit 0 (0x01) marks the device dialog as open and bit 2 (0x04) the protocol dialog. onCreate
     * also treats bit 1 as the device dialog.
     */
    public static byte dialogState;

    public TextView deviceNameView;
    public TextView vendorProductView;
    public TextView deviceNameAuxView;
    public TextView baudRateView;
    public TextView protocolView;
    public TextView protocolAuxView;
    public TextView protocolDetailsView;
    public CheckBox fastConnectionBox;
    public NumberPicker baudRatePicker;
    /**
     * Restored from the saved bundle, or otherwise read from preferences with 38400 as the
     * default.
     */
    public int baudRate;
    /**
     * Eleven DeviceProtocolItem entries, and each position equals a stored protocol value from 0
     * to 10.
     */
    public ArrayList protocolItems;

    public final BroadcastDispatchReceiver connectivityReceiver = new BroadcastDispatchReceiver(this, 5);
    public final UsbPermissionReceiver usbReceiver = new UsbPermissionReceiver(2, this);
    /**
     * 0 when USB is ready and permission is granted for the driver's device, otherwise 1.
     * Recomputed on each showBaudRateDialog call.
     */
    public int deviceStatus;

    public USBActivity activity;

    public USBActivity activityCopy;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (LicenseChecker.flags) {
            case 0 -> setContentView(R.layout.activity_usb);
            case 1 -> {}
            case 2 -> setContentView(R.layout.activity_usb_obd);
            case 3 -> setContentView(R.layout.activity_usb);
        }
        activity = this;
        activityCopy = activity;
        AppSettings.initialize(this);

        // A non-null bundle means the activity is being recreated, so the dialog bits and baud
        // rate come back. A fresh start sets dialogState to 0, because as a static it could
        // otherwise keep a value from an earlier instance.
        if (savedInstanceState != null) {
            dialogState = savedInstanceState.getByte("isAlertDialog");
            baudRate = savedInstanceState.getInt("baudRate");
        } else {
            dialogState = 0;
            baudRate =  AppSettings.prefs.getInt("key_settings_obdii_usb_baudrate", 38400);
        }

        if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ReceiverRegistrar.register(this, connectivityReceiver, filter);
            else registerReceiver(connectivityReceiver, filter);
        }

        // Update UI when usb device attach/detaches
        IntentFilter filter = new IntentFilter();
        // These three actions go to usbReceiver. It is registered before requestUsbPermission runs
        // below, so broadcasts sent after that call are already delivered.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.velnetix.potenzadrive.obd.USB_PERMISSION");
        // usbReceiver is registered on every path, unlike connectivityReceiver. activityCopy is
        // this, so onDestroy's unregisterReceiver matches this registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ReceiverRegistrar.register(activityCopy, usbReceiver, filter);
        else activityCopy.registerReceiver(usbReceiver, filter);

        // The int result is not used here. updateDeviceInfo calls the method again and fills the
        // fields only when it returns 0.
        UsbSerialConnector.requestUsbPermission(activityCopy, false);


        protocolItems = new ArrayList<>();
        // Each item is checked when its position equals the stored value, so pos = 3 checks only
        // the fourth item. Names repeat across positions (1 and 2 both use protocolNames[1]) while
        // details follow the position, the same grouping that updateDeviceInfo applies.
        int pos = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[0], ObdConstants.protocolDetails[0], pos == 0));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[1], ObdConstants.protocolDetails[1], pos == 1));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[1], ObdConstants.protocolDetails[2], pos == 2));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[2], ObdConstants.protocolDetails[3], pos == 3));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[3], ObdConstants.protocolDetails[4], pos == 4));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[3], ObdConstants.protocolDetails[5], pos == 5));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[6], pos == 6));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[7], pos == 7));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[8], pos == 8));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[9], pos == 9));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[5], ObdConstants.protocolDetails[10], pos == 10));

        // Kept in a static field that showProtocolDialog reads, so that dialog can only be opened
        // after this line has run.
        ListItemAdapter.instance = new ListItemAdapter(activityCopy, protocolItems, 1);

        deviceNameView = findViewById(R.id.textview_device_name_value);
        vendorProductView = findViewById(R.id.textview_device_vendor_product_value);
        deviceNameAuxView = findViewById(R.id.textview_device_name_aux);
        baudRateView = findViewById(R.id.textview_device_baudrate_value);

        // The protocol views are looked up only when flags is not 2. Otherwise they stay null, and
        // each later use checks the same condition.
        if (LicenseChecker.flags != 2) {
            protocolView = findViewById(R.id.textview_device_protocol_value);
            protocolAuxView = findViewById(R.id.textview_device_protocol_value_aux);
            protocolDetailsView = findViewById(R.id.textview_device_protocol_details_value);
            fastConnectionBox = findViewById(R.id.checkbox_device_fast_connection);
        }

        // Must come after the findViewById calls above, because it writes into those views.
        updateDeviceInfo(true);

        ButtonAnimator deviceButton = ButtonAnimator.of(findViewById(R.id.button_device));
        deviceButton.setScale(0.97F);
        deviceButton.pressDuration = 50L;
        deviceButton.releaseDuration = 125L;
        deviceButton.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        deviceButton.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
        deviceButton.setClickListener(new UsbClickListener(this, 0));

        if (LicenseChecker.flags != 2) {
            ButtonAnimator protocolButton = ButtonAnimator.of(findViewById(R.id.button_protocol));
            protocolButton.setScale(0.97F);
            protocolButton.pressDuration = 50L;
            protocolButton.releaseDuration = 125L;
            protocolButton.pressInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            protocolButton.releaseInterpolator = ButtonAnimator.DEFAULT_INTERPOLATOR;
            protocolButton.setClickListener(new UsbClickListener(this, 1));
            // The buttons and the checkbox all go through UsbClickListener and are told apart by
            // index. Indices 0 to 5 are used across this class.
            fastConnectionBox.setOnClickListener(new UsbClickListener(this, 2));
        }

        // Flags 1 and 2 get a USB interstitial plus the banner and preload done in setupAds. Flags
        // 0 and 3 show no ads.
        switch (LicenseChecker.flags) {
            case 1 -> AdUtils.showInterstitial(activity, "YOUR_USB_LITE_INTERSTITIAL_AD_UNIT_ID");
            case 2 -> AdUtils.showInterstitial(activity, "YOUR_USB_INTERSTITIAL_AD_UNIT_ID");
        }
        switch (LicenseChecker.flags) {
            case 1, 2 -> setupAds();
        }

        // Reopen the dialog that was showing before the activity was recreated

        if (LicenseChecker.flags != 2) {

            // Static dialogs still showing from an earlier instance are dismissed first so the
            // reopened dialog does not stack on one of them. Example: dialogState 0x04 gives 0 for
            // bits 0 and 1 and 1 for bit 2, so the protocol dialog reopens. 0x01 reopens the
            // device dialog, which checks USB again and may show the no-device form.
            int isDialog = dialogState;
            if (!activity.isFinishing() && protocolDialog != null && protocolDialog.isShowing()) protocolDialog.dismiss();
            if (!activity.isFinishing() && deviceDialog != null && deviceDialog.isShowing()) deviceDialog.dismiss();

            if ((isDialog & 0x01) == 1 || (isDialog >> 1 & 0x01) == 1) showBaudRateDialog();
            else if ((isDialog >> 2 & 0x01) == 1) showProtocolDialog();
        }

    }

    @Override
    public final void onDestroy(){

        // usbReceiver is registered on every path, so it is always unregistered. The connectivity
        // receiver is unregistered only under the same flag test used when it was registered.
        unregisterReceiver(usbReceiver);
        if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2) unregisterReceiver(connectivityReceiver);

        // The static dialogs are dismissed and cleared; after a configuration change the new
        // instance reopens them from dialogState.
        if (protocolDialog != null) {
            if (protocolDialog.isShowing()) protocolDialog.dismiss();
            protocolDialog = null;
        }
        if (deviceDialog != null) {
            if (deviceDialog.isShowing()) deviceDialog.dismiss();
            deviceDialog = null;
        }

        super.onDestroy();

    }

    /**
     * Flag 1 passes null for the banner and interstitial unit strings and flag 2 passes the USB
     * strings. Both cases also preload an interstitial.
     */
    public final void setupAds() {
        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        AdView adView = new AdView(activityCopy);
        switch (LicenseChecker.flags) {
            case 1 -> {
                AdUtils.postDelayedAd(activity, activityCopy, adContainerView, adView, null);
                AdUtils.loadInterstitial(activityCopy,null);
            }
            case 2 -> {
                AdUtils.postDelayedAd(activity, activityCopy, adContainerView, adView, "YOUR_USB_BANNER_AD_UNIT_ID");
                AdUtils.loadInterstitial(activityCopy,"YOUR_USB_INTERSTITIAL_AD_UNIT_ID");
            }
        }
    }

    /**
     * The permission check runs only when isUsbReady() returns true, because && stops early. Both
     * branches set dialogState to 0x01, so after recreation the check runs again and either the
     * picker or the no-device message appears.
     */
    public final void showBaudRateDialog() {
        // USB Serial Port
        if (UsbSerialConnector.isUsbReady() && UsbSerialConnector.usbManager.hasPermission(UsbSerialConnector.usbDriver.getDevice())) deviceStatus = 0;
        else deviceStatus = 1;
        if (deviceStatus == 0) {
            dialogState = 0x01;

            AlertDialogBuilder deviceAlertDialogBuilder = new AlertDialogBuilder(activityCopy);
            View promptsView = getLayoutInflater().inflate(R.layout.popup_settings_usb, null);
            deviceAlertDialogBuilder.setView(promptsView);
            deviceDialog = deviceAlertDialogBuilder.create();

            baudRatePicker = promptsView.findViewById(R.id.numberpicker_baudrate);
            // The range is set before setDisplayedValues, which needs at least maxValue - minValue
            // + 1 entries. 0 to 13 fits the fourteen rates exactly.
            baudRatePicker.setMinValue(0);
            baudRatePicker.setMaxValue(13);
            baudRatePicker.setValue(baudRate);
            baudRatePicker.setWrapSelectorWheel(false);
            baudRatePicker.setDisplayedValues(baudRates);
            // Selects the index of the current rate, so 38400 gives index 4. The listener added
            // next receives later changes.
            baudRatePicker.setValue(Arrays.asList(baudRates).indexOf(String.valueOf(baudRate)));
            baudRatePicker.setOnValueChangedListener(new PickerChangeListener(this, 5));

            Button button_apply = promptsView.findViewById(R.id.button_apply);
            // Apply and default use UsbClickListener indices 3 and 4, and cancelling this dialog
            // uses UsbCancelListener index 2.
            button_apply.setOnClickListener(new UsbClickListener(this, 3));

            Button button_default = promptsView.findViewById(R.id.button_default);
            button_default.setOnClickListener(new UsbClickListener(this, 4));
            deviceDialog.setOnCancelListener(new UsbCancelListener(this, 2));
            // A transparent window background lets the popup layout's own drawing show through. It
            // is set before show().
            deviceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            deviceDialog.show();

            // DEVICE DIALOG: Resize Alert Dialog

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The metrics give the full display size in pixels, which the percentages below are
            // taken from. Example: 2400 × 1080 in landscape gives 1440 × 885.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceWidth = displayMetrics.widthPixels;
            int deviceHeight = displayMetrics.heightPixels;

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copying the current attributes keeps everything except width and height, which are
            // then overwritten. This runs after show(), so it resizes the window already on
            // screen.
            layoutParams.copyFrom(deviceDialog.getWindow().getAttributes());
            int dialogWindowWidth;
            int dialogWindowHeight;
            // Portrait uses 80% × 70% of the screen, landscape 60% ×
            // 82%. Example: 1080 × 2400 portrait gives 864 × 1680.
            if (activityCopy.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialogWindowWidth = (int) (deviceWidth * 0.8f);
                dialogWindowHeight = (int) (deviceHeight * 0.7f);
            } else {
                dialogWindowWidth = (int) (deviceWidth * 0.6f);
                dialogWindowHeight = (int) (deviceHeight * 0.82f);
            }
            layoutParams.width = dialogWindowWidth;
            layoutParams.height = dialogWindowHeight;
            deviceDialog.getWindow().setAttributes(layoutParams);
        } else {
            dialogState = 0x01;

            AlertDialogBuilder deviceAlertDialog = new AlertDialogBuilder(activityCopy);
            View promptsView = getLayoutInflater().inflate(R.layout.popup_no_devices, null);
            deviceAlertDialog.setView(promptsView);

            TextView titleTextView = promptsView.findViewById(R.id.textview_title);
            TextView messageTextView = promptsView.findViewById(R.id.textview_message);

            // A non-empty device list means something is attached but the ready-and-permitted
            // check above failed, so the title reads NOT SUPPORTED. An empty list or a null
            // usbManager gives NO DEVICE.
            if (UsbSerialConnector.usbManager != null && !UsbSerialConnector.usbManager.getDeviceList().isEmpty()) {
                titleTextView.setText("NOT SUPPORTED");
                messageTextView.setText(R.string.settingsactivity_usb_no_compatible_device);
            } else {
                titleTextView.setText("NO DEVICE");
                messageTextView.setText(R.string.settingsactivity_usb_no_device);
            }

            deviceDialog = deviceAlertDialog.create();

            Button button_return = promptsView.findViewById(R.id.button_return);
            // Return uses UsbClickListener index 5, and cancel uses UsbCancelListener index 0
            // instead of the picker dialog's 2.
            button_return.setOnClickListener(new UsbClickListener(this, 5));

            deviceDialog.setOnCancelListener(new UsbCancelListener(this, 0));
            deviceDialog.show();
        }
    }

    /**
     * When fromConnect is false the placeholder branch always runs. When it is true, the fields
     * are filled only if USB is ready and requestUsbPermission, called again on each update,
     * returns 0.
     */
    public final void updateDeviceInfo(boolean fromConnect) {

        if (fromConnect && UsbSerialConnector.isUsbReady() && UsbSerialConnector.requestUsbPermission(activityCopy, false) == 0) {
            deviceNameView.setText(UsbSerialConnector.usbDriver.getDevice().getProductName());
            vendorProductView.setText(DebugFileWriter.vendorName.concat(" ").concat(DebugFileWriter.chipName));
            deviceNameAuxView.setText("");
            // Shows the stored preference rather than the baudRate field.
            baudRateView.setText(String.valueOf(AppSettings.prefs.getInt("key_settings_obdii_usb_baudrate", 38400)));

            if (LicenseChecker.flags != 2) {
                int p = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
                // Maps the stored position to a name index: 0→0, 1–2→1, 3→2, 4–5→3, 6–9→4, 10→5,
                // 11→6, 12→7, any other value→0. Example: p = 7 falls in 6–9 and shows
                // protocolNames[4]. The details line indexes protocolDetails by p directly.
                protocolView.setText(ObdConstants.protocolNames[  (p == 0) ? 0 : ((p >= 1 && p <= 2) ? 1 : ((p == 3) ? 2 : ((p >= 4 && p <= 5) ? 3 : ((p >= 6 && p <= 9) ? 4 : ((p == 10) ? 5 : ((p == 11) ? 6 : ((p == 12) ? 7 : 0)))))))  ]);
                protocolAuxView.setText("");
                protocolDetailsView.setText(ObdConstants.protocolDetails[p]);
                fastConnectionBox.setEnabled(true);
                fastConnectionBox.setChecked(AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false));
            }
        }
        else {
            // Without a usable device the text is blanked, N/A placeholders are shown, and the
            // fast-connection box is unchecked and disabled so it cannot be toggled.
            deviceNameView.setText("");
            vendorProductView.setText("");
            deviceNameAuxView.setText("N/A");
            baudRateView.setText("N/A");
            if (LicenseChecker.flags != 2) {
                protocolView.setText("");
                protocolAuxView.setText("N/A");
                protocolDetailsView.setText("");
                fastConnectionBox.setChecked(false);
                fastConnectionBox.setEnabled(false);
            }
        }
    }

    public final void showProtocolDialog() {
        // Set first so that a recreation while this dialog is open reopens it through bit 2.
        dialogState = 0x04;

        // Get stored value from preferences
        int pos = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);

        // Inflate the custom title layout
        LinearLayout container = findViewById( R.id.linearlayout_settings_root );
        // The root layout is passed only so the title's layout params resolve. attachToRoot false
        // keeps the title out of the activity's view tree.
        View customTitleView = getLayoutInflater().inflate(R.layout.alertdialog_title, container, false);
        TextView titleTextView = customTitleView.findViewById(R.id.textview_alertdialog_title);
        titleTextView.setText("Select OBD-II protocol");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityCopy);
        View promptsView = getLayoutInflater().inflate(R.layout.list_generic, null);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCustomTitle(customTitleView);
        // Builder.show() creates and shows the dialog in one call, and the cancel listener is
        // attached afterwards to the returned instance.
        protocolDialog = alertDialogBuilder.show();
        ListView list = promptsView.findViewById(R.id.list_item);
        list.setAdapter(ListItemAdapter.instance);
        // The listener gets pos as it was read when the dialog opened, and cancelling uses
        // UsbCancelListener index 1.
        list.setOnItemClickListener(new ProtocolSelectListener(this, pos, 1));
        protocolDialog.setOnCancelListener(new UsbCancelListener(this, 1));
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Pairs with the reads in onCreate under the same keys. The bundle brings the state back
        // even after the process, and with it the static dialogState, has been lost.
        savedInstanceState.putByte("isAlertDialog",  dialogState);
        savedInstanceState.putInt("baudRate",  baudRate);
    }

}
