/*
 * Lets the user choose a paired Bluetooth OBD-II adapter and a protocol, and shows the stored
 * choice. onCreate picks a layout by LicenseChecker.flags, registers a Bluetooth-state receiver
 * (plus a connectivity receiver for flags 1 or 2), builds the protocol list from preferences,
 * fills the device views and wires the buttons. Each dialog method writes its own value into the
 * static dialogState before showing. onSaveInstanceState stores that value and onCreate reads it
 * back, so the same dialog reopens after recreation. Shared state lives in static fields and in
 * AppSettings preferences, and onDestroy undoes the registrations and dismisses any dialog.
 */
package com.velnetix.potenzadrive;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.ads.AdView;
import com.velnetix.potenzadrive.obd.R;

import h.PairedDeviceClickListener;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import receivers.ReceiverRegistrar;

import settings.AppSettings;

import app.obd.AdUtils;
import app.obd.ObdConstants;
import app.obd.BluetoothEnableResultCallback;
import app.obd.ObdSessionState;
import app.obd.BluetoothStateReceiver;
import app.obd.BroadcastDispatchReceiver;
import app.obd.BluetoothClickListener;
import app.obd.BluetoothDeviceItem;
import app.obd.ListItemAdapter;
import app.obd.DeviceProtocolItem;
import app.obd.ProtocolSelectListener;
import app.obd.ResetDialogStateListener;

import app.bluetooth.UsbSerialConnector;

import anim.ButtonAnimator;
import ui.BaseActivity;
import ui.AlertDialogBuilder;
import ui.AppDialog;
import app.obd.LicenseChecker;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.activity.result.contract.ActivityResultContracts;

public class BluetoothActivity extends BaseActivity {

    public static ObdSessionState sessionState;
    /**
     * One bit per dialog, as each show method writes it: 1 paired-device list, 2 no-devices popup,
     * 4 protocol list, 8 communication-interface popup, 16 device-missing popup, 32 permission
     * popup; 0 means no dialog is to be reopened.
     */
    public static byte dialogState;
    /**
     * Holds whichever AlertDialogBuilder popup was created last (permission, no devices,
     * communication interface or device missing). It is static so a later activity instance can
     * dismiss it.
     */
    public static AppDialog dialog;
    /**
     * Holds the list dialog shown last, either the paired-device list or the protocol list.
     */
    public static AlertDialog alertDialog;

    /**
     * Both fields are set to this in onCreate and are the references the rest of the class passes
     * to builders, adapters and permission calls.
     */
    public BluetoothActivity activity;
    public BluetoothActivity context;
    public final BroadcastDispatchReceiver connectivityReceiver = new BroadcastDispatchReceiver(this, 0);
    public final BluetoothStateReceiver stateReceiver;
    public final ActivityResultLauncher permissionLauncher;
    /**
     * Result of shouldShowRequestPermissionRationale, captured just before the permission request
     * and compared again in onRequestPermissionsResult.
     */
    public boolean permissionRationale;
    /**
     * Eleven DeviceProtocolItem entries; the list index equals the stored protocol value, 0 to 10.
     */
    public ArrayList protocolItems;
    public TextView deviceNameView;
    public TextView macAddressView;
    public TextView protocolView;
    public TextView protocolAuxView;
    public TextView protocolDetailsView;
    public CheckBox fastConnectionCheckBox;

    public BluetoothActivity() {
        // Both are created in the constructor, which is early enough for
        // registerForActivityResult, since AndroidX requires registration before the activity
        // reaches STARTED.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new BluetoothEnableResultCallback(this));
        stateReceiver = new BluetoothStateReceiver(this);
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // With flags 2 the view lookups for the protocol and fast-connection views are skipped
        // below, and every later use of those views is guarded by flags != 2.
        switch(LicenseChecker.flags) {
            case 0:
                setContentView(R.layout.activity_bluetooth);
                break;
            case 2:
                setContentView(R.layout.activity_bluetooth_obd);
                break;
            case 3:
                setContentView(R.layout.activity_bluetooth);
                break;
        }

        activity=this;
        context=this;

        // Must run before any AppSettings.prefs or editor access below.
        AppSettings.initialize(activity);

        // The byte comes from onSaveInstanceState on a recreation; a fresh launch starts at 0, so
        // no dialog is reopened.
        if(b!=null) {
            dialogState=b.getByte("isAlertDialog");
        }else{
            dialogState=0;
        }

        if(LicenseChecker.flags==1 || LicenseChecker.flags==2) {
            IntentFilter connectivityFilter=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            // On Android 14 and later the registration goes through ReceiverRegistrar; older
            // versions call registerReceiver directly. onDestroy unregisters under the same flags
            // condition.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ReceiverRegistrar.register(activity, connectivityReceiver, connectivityFilter);
            }else{
                registerReceiver(connectivityReceiver, connectivityFilter);
            }
        }

        IntentFilter stateFilter=new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ReceiverRegistrar.register(activity, stateReceiver, stateFilter);
        }else{
            registerReceiver(stateReceiver, stateFilter);
        }

        // Each creation replaces the static session state with a new instance.
        sessionState=new ObdSessionState();

        protocolItems=new ArrayList();

        // The stored protocol marks exactly one of the eleven rows checked; for example protocol 4
        // checks the fifth item. Rows 1–2 share name index 1, rows 4–5 share index 3 and rows 6–9
        // share index 4, while the details index always equals the row. This matches the name
        // mapping in updateDeviceInfo.
        int protocol=AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[0], ObdConstants.protocolDetails[0], protocol==0));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[1], ObdConstants.protocolDetails[1], protocol==1));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[1], ObdConstants.protocolDetails[2], protocol==2));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[2], ObdConstants.protocolDetails[3], protocol==3));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[3], ObdConstants.protocolDetails[4], protocol==4));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[3], ObdConstants.protocolDetails[5], protocol==5));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[6], protocol==6));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[7], protocol==7));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[8], protocol==8));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[4], ObdConstants.protocolDetails[9], protocol==9));
        protocolItems.add(new DeviceProtocolItem(ObdConstants.protocolNames[5], ObdConstants.protocolDetails[10], protocol==10));

        // Kept in a static field so showProtocolDialog can reuse this adapter; the third argument
        // is 1 here and 0 for the device list.
        ListItemAdapter.instance=new ListItemAdapter(context, protocolItems, 1);

        deviceNameView=(TextView)findViewById(R.id.textview_device_name_value);
        macAddressView=(TextView)findViewById(R.id.textview_device_mac_address_value);

        if(LicenseChecker.flags!=2) {
            protocolView = (TextView) findViewById(R.id.textview_device_protocol_value);
            protocolAuxView = (TextView) findViewById(R.id.textview_device_protocol_value_aux);
            protocolDetailsView = (TextView) findViewById(R.id.textview_device_protocol_details_value);
            fastConnectionCheckBox = (CheckBox) findViewById(R.id.checkbox_device_fast_connection);
        }

        // Runs only after the views have been looked up, because it writes into them.
        updateDeviceInfo(true);

        // On press the button scales to 97% over 50 ms and returns over 125 ms; the click goes to
        // BluetoothClickListener with action 4.
        ButtonAnimator deviceButtonAnimator=ButtonAnimator.of((LinearLayout)findViewById(R.id.button_device));
        deviceButtonAnimator.setScale(0.970f);
        deviceButtonAnimator.pressDuration=50L;
        deviceButtonAnimator.releaseDuration=125L;
        deviceButtonAnimator.pressInterpolator=ButtonAnimator.DEFAULT_INTERPOLATOR;
        deviceButtonAnimator.releaseInterpolator=ButtonAnimator.DEFAULT_INTERPOLATOR;
        deviceButtonAnimator.setClickListener(new BluetoothClickListener(this, 4));

        if(LicenseChecker.flags!=2) {
            ButtonAnimator protocolButtonAnimator=ButtonAnimator.of((LinearLayout) findViewById(R.id.button_protocol));
            protocolButtonAnimator.setScale(0.970f);
            protocolButtonAnimator.pressDuration=50L;
            protocolButtonAnimator.releaseDuration=125L;
            protocolButtonAnimator.pressInterpolator=ButtonAnimator.DEFAULT_INTERPOLATOR;
            protocolButtonAnimator.releaseInterpolator=ButtonAnimator.DEFAULT_INTERPOLATOR;
            protocolButtonAnimator.setClickListener(new BluetoothClickListener(this, 5));
            // Action codes 5 and 6 route the protocol button and the fast-connection checkbox
            // through the same listener class.
            fastConnectionCheckBox.setOnClickListener(new BluetoothClickListener(this, 6));
        }

        // checkBluetoothPermission later reaches this instance's updateDeviceInfo through
        // handler.activity.
        ObdSessionState.handler=new BluetoothEnableResultCallback(this);

        // Flags 1 and 2 show an interstitial and then load the banner via loadAd; other flag
        // values show no ads.
        switch(LicenseChecker.flags) {
            case 1:
                AdUtils.showInterstitial(activity, null);
                break;
            case 2:
                AdUtils.showInterstitial(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                break;
            default:
                break;
        };

        switch(LicenseChecker.flags) {
            case 1:
            case 2:
                loadAd();
                break;
            default:
                break;
        };

        if(LicenseChecker.flags!=2) {
            // Dialogs left over from a previous instance are dismissed first, so the reopening
            // below does not stack a second window. This is skipped while the activity is
            // finishing.
            if(!activity.isFinishing()) if(alertDialog!=null) if(alertDialog.isShowing()) alertDialog.dismiss();
            if(!activity.isFinishing()) if(dialog!=null) if(dialog.isShowing()) dialog.dismiss();
            // Reopen the dialog that was showing before the activity was recreated
            if(UsbSerialConnector.bluetoothState()==1) {
                // The lowest set bit wins. Bits 0 and 1 both rerun checkBluetoothPermission, which
                // rebuilds either the list or the no-devices popup from the current bonded
                // devices. For example, dialogState 4 gives (4>>2)&1 = 1 and reopens the protocol
                // list. When bluetoothState() is not 1, only the communication-interface and
                // permission popups can come back.
                if(((dialogState & 0x1)==1) || (((dialogState >> 1) & 0x1)==1)) {
                    checkBluetoothPermission();
                } else if(((dialogState >> 2) & 0x1)==1) {
                    showProtocolDialog();
                } else if(((dialogState >> 4) & 0x1)==1) {
                    showDeviceMissingPopup();
                } else if (((dialogState >> 5) & 0x1)==1) {
                    showPermissionPopup();
                }
            }else{
                if(((dialogState >> 3) & 0x1)==1) {
                    showCommunicationInterfacePopup();
                } else if (((dialogState >> 5) & 0x1)==1) {
                    showPermissionPopup();
                }
            }
        }

    }

    @Override
    public final void onDestroy() {
        // Mirrors onCreate: the state receiver is always unregistered, and the connectivity
        // receiver only under the flags it was registered with.
        unregisterReceiver(stateReceiver);
        if(LicenseChecker.flags==1 || LicenseChecker.flags==2) unregisterReceiver(connectivityReceiver);
        // Dialogs are dismissed and their static references cleared, so no window or finished
        // activity outlives this one. A recreation then reopens them from the saved dialogState.
        if(alertDialog!=null) {if(alertDialog.isShowing()) alertDialog.dismiss();alertDialog=null;}
        if(dialog!=null) {if(dialog.isShowing()) dialog.dismiss();dialog=null;}
        super.onDestroy();
    }

    /**
     * A new AdView is created on each call and passed to AdUtils.postDelayedAd together with the
     * container, and the interstitial is preloaded. Flags 1 passes a null unit id; flags other
     * than 1 and 2 do nothing.
     */
    public final void loadAd() {
        FrameLayout adContainerView=(FrameLayout)findViewById(R.id.ad_view_container);

        AdView adView=new AdView(context);

        switch(LicenseChecker.flags) {
            case 1:
                AdUtils.postDelayedAd(activity, context, adContainerView, adView, null);
                AdUtils.loadInterstitial(context, null);
                break;
            case 2:
                AdUtils.postDelayedAd(activity, context, adContainerView, adView, "YOUR_BANNER_AD_UNIT_ID");
                AdUtils.loadInterstitial(context, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                break;
            default:
                break;
        };
    }

    public final void showPermissionPopup() {

        // Sets bit 5 so a recreation reopens this popup.
        dialogState=32;

        AlertDialogBuilder builder=new AlertDialogBuilder(context);

        View layout=getLayoutInflater().inflate(R.layout.popup_bluetooth_permission, null);

        builder.setView(layout);

        dialog=builder.create();

        Button cancelButton=layout.findViewById(R.id.button_cancel);
        // Cancel and accept use action codes 2 and 3; a dismissal by cancel goes to
        // ResetDialogStateListener with code 3.
        cancelButton.setOnClickListener(new BluetoothClickListener(this, 2));

        Button acceptButton=layout.findViewById(R.id.button_accept);
        acceptButton.setOnClickListener(new BluetoothClickListener(this, 3));

        dialog.setOnCancelListener(new ResetDialogStateListener(3));
        dialog.show();

    }

    /**
     * From Android 12 (API S), BLUETOOTH_CONNECT is a runtime permission. If it is missing, the
     * system request is used while the force key is 0, and this activity's own popup is used once
     * the key is 1. shouldDo then skips the listing. If the permission is granted, the force key
     * is reset to 0. Below API S no check is made.
     */
    public final void checkBluetoothPermission() {

        boolean shouldDo=false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                if(AppSettings.prefs.getInt("key_bluetooth_permission_force", 0)==0) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The rationale flag is saved before the request so the result handler can
                        // see whether it changed.
                        this.permissionRationale=ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.BLUETOOTH_CONNECT");
                        ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 0);
                    }
                }else{
                    showPermissionPopup();
                }
                shouldDo=true;
            }else{
                AppSettings.editor.putInt("key_bluetooth_permission_force", 0);
                AppSettings.editor.apply();
            }
        }

        // The device list is built only when bluetoothState() returns 1 and no permission step is
        // pending.
        if(UsbSerialConnector.bluetoothState()==1 && !shouldDo) {

            String[] pairedDevicesName=null;
            String[] pairedDevicesMacAddress=null;

            ArrayList deviceItems=new ArrayList();

            // Refreshes the shared static adapter reference before reading the bonded set.
            UsbSerialConnector.bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

            Set pairedDevices=UsbSerialConnector.bluetoothAdapter.getBondedDevices();

                int id=0;

                // The arrays are sized to the bonded count, but devices without an address are
                // skipped, so only the first id slots are filled and later loops stop at id.
                if(pairedDevices.size()>0) {

                    pairedDevicesName=new String[pairedDevices.size()];
                    pairedDevicesMacAddress=new String[pairedDevices.size()];

                    for(Object object : pairedDevices) {

                        BluetoothDevice i=(BluetoothDevice)object;

                        if(i.getName()==null) {
                            if(i.getAddress()!=null) {
                                // A device with no name gets a single NUL character instead of
                                // null, so compareTo and equals work during sorting.
                                // updateDeviceInfo matches a nameless bonded device against this
                                // same value.
                                pairedDevicesName[id]="\0";
                                pairedDevicesMacAddress[id]=i.getAddress();
                            }else{
                                continue;
                            }
                        }else{
                            if(i.getAddress()!=null) {
                                pairedDevicesName[id] = i.getName();
                                pairedDevicesMacAddress[id] = i.getAddress();
                            }else{
                                continue;
                            }
                        }

                        id++;

                    }

                    // id stays 0 when every bonded device lacked an address; that case falls
                    // through to the no-devices popup below.
                    if(id!=0) {

                        dialogState=1;

                        // Sort by name
                        for(int i=0; i<id-1; i++) {

                            // Exchange sort on names that swaps the MAC array in step, so name i
                            // and address i stay paired. For example, names ["OBDII","ELM"] with
                            // MACs [m1,m2] become ["ELM","OBDII"] with [m2,m1].
                            for(int j=i+1; j<id; j++) {

                                if(pairedDevicesName[i].compareTo(pairedDevicesName[j])>0) {

                                    String temp=pairedDevicesName[i];
                                    pairedDevicesName[i]=pairedDevicesName[j];
                                    pairedDevicesName[j]=temp;

                                    temp=pairedDevicesMacAddress[i];
                                    pairedDevicesMacAddress[i]=pairedDevicesMacAddress[j];
                                    pairedDevicesMacAddress[j]=temp;

                                }

                            }

                        }

                        // Devices with the same name are ordered by MAC address
                        for(int i=0; i<id-1; i++) {

                            for(int j=i+1; j<id; j++) {

                                // Only pairs with equal names are compared here, so the name order
                                // from the first pass is kept. For example, two "OBDII" entries
                                // with MACs "BB…" and "AA…" are swapped so "AA…" comes first.
                                if(pairedDevicesName[i].equals(pairedDevicesName[j])) {

                                    if(pairedDevicesMacAddress[i].compareTo(pairedDevicesMacAddress[j])>0) {

                                        String temp=pairedDevicesName[i];
                                        pairedDevicesName[i]=pairedDevicesName[j];
                                        pairedDevicesName[j]=temp;

                                        temp=pairedDevicesMacAddress[i];
                                        pairedDevicesMacAddress[i]=pairedDevicesMacAddress[j];
                                        pairedDevicesMacAddress[j]=temp;

                                    }

                                }

                            }

                        }

                        for(int i=0; i<id; i++) {

                            boolean checked=false;

                            // A row is checked only when both the stored name and the stored MAC
                            // are non-empty and equal this entry's values.
                            if(!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
                                if(Objects.equals(pairedDevicesName[i], AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
                                    if(!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))) {
                                        if(Objects.equals(pairedDevicesMacAddress[i], AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))) {
                                            checked=true;
                                        }
                                    }
                                }
                            }

                            BluetoothDeviceItem deviceItem=new BluetoothDeviceItem();
                            deviceItem.name=pairedDevicesName[i];
                            deviceItem.macAddress=pairedDevicesMacAddress[i];
                            deviceItem.selected=checked;
                            deviceItems.add(deviceItem);

                        }

                        final View customTitle=getLayoutInflater().inflate(R.layout.alertdialog_title, null);

                        TextView textView=(TextView)customTitle.findViewById(R.id.textview_alertdialog_title);
                        textView.setText("Paired Bluetooth devices");

                        AlertDialog.Builder builder=new AlertDialog.Builder(context);

                        View layout=getLayoutInflater().inflate(R.layout.list_generic, null);

                        builder.setView(layout);
                        builder.setCustomTitle(customTitle);

                        // builder.show() creates and displays the dialog in one step; the static
                        // reference lets onCreate and onDestroy dismiss it later.
                        alertDialog=builder.show();

                        alertDialog.setOnCancelListener(new ResetDialogStateListener(4));

                        ListView listView=(ListView)layout.findViewById(R.id.list_item);
                        listView.setAdapter(new ListItemAdapter(context, deviceItems, 0));
                        // The listener receives the same sorted arrays used to build deviceItems,
                        // so row position i maps to pairedDevicesName[i] and
                        // pairedDevicesMacAddress[i].
                        listView.setOnItemClickListener(new PairedDeviceClickListener(this, pairedDevicesName, pairedDevicesMacAddress));

                    }

                }

                // Reached with no bonded devices, or when none had an address. The popup uses
                // state 2, and the stored device, protocol and fast-communication keys are
                // removed.
                if (pairedDevices.size()==0 || id==0)
                {

                    dialogState = 2;

                    AlertDialogBuilder builder=new AlertDialogBuilder(context);

                    View layout=getLayoutInflater().inflate(R.layout.popup_no_devices, null);
                    builder.setView(layout);

                    TextView titleView=(TextView)layout.findViewById(R.id.textview_title);
                    titleView.setText("NO DEVICES");

                    TextView messageView=(TextView)layout.findViewById(R.id.textview_message);
                    messageView.setText(R.string.settingsactivity_bluetooth_no_devices);

                    dialog=builder.create();

                    Button returnButton=layout.findViewById(R.id.button_return);
                    returnButton.setOnClickListener(new BluetoothClickListener(this, 7));

                    dialog.setOnCancelListener(new ResetDialogStateListener(5));
                    dialog.show();

                    AppSettings.editor.remove("key_settings_obdii_bluetooth_device_name");
                    AppSettings.editor.remove("key_settings_obdii_bluetooth_device_mac_address");
                    AppSettings.editor.remove("key_settings_obdii_device_protocol");
                    AppSettings.editor.remove("key_settings_obdii_device_fast_communication");
                    // commit writes synchronously, before the refresh below reads the preferences.
                    AppSettings.editor.commit();

                    ObdSessionState.connected=!ObdSessionState.connected;

                    // The stored name was just removed, so updateDeviceInfo takes its empty-name
                    // branch and shows "N/A" with the checkbox disabled.
                    if(ObdSessionState.handler!=null) {

                        ObdSessionState.handler.activity.updateDeviceInfo(!false);

                    }


                }

            }

    }

    /**
     * Shows the stored device only when menuSelected is true, bluetoothState() is 1,
     * BLUETOOTH_CONNECT is granted (or the API is below S), a name is stored, and a bonded device
     * matches both the stored name and MAC. Each other path writes "N/A" and disables the
     * fast-connection checkbox.
     */
    public final void updateDeviceInfo(boolean menuSelected) {

        boolean shouldDo=false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                shouldDo=true;
            }
        }

        if(menuSelected && UsbSerialConnector.bluetoothState()==1 && !shouldDo) {

            boolean isSelected=false;

            if(!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {

                UsbSerialConnector.bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
                Set pairedDevices=UsbSerialConnector.bluetoothAdapter.getBondedDevices();

                if(pairedDevices.size()>0) {
                    for(Object object : pairedDevices) {
                        BluetoothDevice i=(BluetoothDevice)object;
                        // A named device must match the stored name and MAC. A nameless device
                        // matches when the stored name is the NUL character written by
                        // checkBluetoothPermission and the MAC is equal.
                        if(i.getName()!=null) {
                            if(!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
                                if(Objects.equals(i.getName(), AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
                                    if(!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))) {
                                        if(Objects.equals(i.getAddress(), AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))) {
                                            isSelected=true;
                                        }
                                    }
                                }
                            }
                        }else{
                            if(!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
                                if(Objects.equals("\0", AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
                                    if(!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))) {
                                        if(Objects.equals(i.getAddress(), AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))) {
                                            isSelected=true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if(isSelected) {

                    deviceNameView.setText(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null));
                    macAddressView.setText(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null));

                    if(LicenseChecker.flags!=2) {
                        int protocol=AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
                        // Maps the protocol to a name index: 0→0, 1–2→1, 3→2, 4–5→3, 6–9→4, 10→5,
                        // 11→6, 12→7, anything else→0. For example, protocol 7 falls in 6–9 and
                        // shows protocolNames[4]. The details view indexes protocolDetails
                        // directly by the protocol value.
                        protocolView.setText(ObdConstants.protocolNames[(protocol!=0) ? ((protocol>=1 && protocol<=2) ? 1 : ((protocol==3) ? 2 : ((protocol>=4 && protocol<=5) ? 3 : ((protocol>=6 && protocol<=9) ? 4 : ((protocol==10) ? 5 : ((protocol==11) ? 6 : ((protocol==12) ? 7 : 0))))))) : 0]);
                        protocolAuxView.setText("");
                        protocolDetailsView.setText(ObdConstants.protocolDetails[protocol]);
                        // The checkbox is enabled only here, with its state read from the
                        // fast-communication key, which defaults to false.
                        fastConnectionCheckBox.setEnabled(true);
                        fastConnectionCheckBox.setChecked(AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false));
                    }

                }else{

                    deviceNameView.setText("N/A");
                    macAddressView.setText("N/A");
                    if(LicenseChecker.flags!=2) {
                        protocolView.setText("");
                        protocolAuxView.setText("N/A");
                        protocolDetailsView.setText("");
                        fastConnectionCheckBox.setChecked(false);
                        fastConnectionCheckBox.setEnabled(false);
                    }

                }

            }else{

                deviceNameView.setText("N/A");
                macAddressView.setText("N/A");
                if(LicenseChecker.flags!=2) {
                    protocolView.setText("");
                    protocolAuxView.setText("N/A");
                    protocolDetailsView.setText("");
                    fastConnectionCheckBox.setChecked(false);
                    fastConnectionCheckBox.setEnabled(false);
                }

            }

        }else{

            deviceNameView.setText("N/A");
            macAddressView.setText("N/A");
            if(LicenseChecker.flags!=2) {
                protocolView.setText("");
                protocolAuxView.setText("N/A");
                protocolDetailsView.setText("");
                fastConnectionCheckBox.setChecked(false);
                fastConnectionCheckBox.setEnabled(false);
            }

        }

    }

    public final void showProtocolDialog() {

        // Sets bit 2 so a recreation reopens this list.
        dialogState=4;

        int selectedProtocol=AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);

        LinearLayout linearLayout=(LinearLayout)findViewById(R.id.linearlayout_settings_root);
        // The root layout is passed only so the inflated title gets layout parameters; false keeps
        // it unattached, because the dialog adopts it as its title.
        final View customTitle=getLayoutInflater().inflate(R.layout.alertdialog_title, linearLayout, false);

        TextView textView=(TextView)customTitle.findViewById(R.id.textview_alertdialog_title);
        textView.setText("Select OBD-II protocol");

        AlertDialog.Builder builder=new AlertDialog.Builder(context);

        View layout=getLayoutInflater().inflate(R.layout.list_generic, null);

        builder.setView(layout);
        builder.setCustomTitle(customTitle);

        alertDialog=builder.show();

        ListView listView=(ListView)layout.findViewById(R.id.list_item);
        listView.setAdapter(ListItemAdapter.instance);
        // The protocol read above is passed to the listener along with this activity; a cancel
        // goes to ResetDialogStateListener code 0.
        listView.setOnItemClickListener(new ProtocolSelectListener(this, selectedProtocol, 0));
        alertDialog.setOnCancelListener(new ResetDialogStateListener(0));

    }

    public final void showCommunicationInterfacePopup() {

        // Sets bit 3. onCreate reopens this popup only when bluetoothState() is not 1.
        dialogState=8;

        AlertDialogBuilder builder=new AlertDialogBuilder(context);

        View layout=getLayoutInflater().inflate(R.layout.popup_protocol_communication_interface, null);

        builder.setView(layout);

        TextView titleView=(TextView)layout.findViewById(R.id.textview_communication_interface);

            titleView.setText("BLUETOOTH");

        TextView messageView=(TextView)layout.findViewById(R.id.textview_message);

            messageView.setText(R.string.settingsactivity_protocol_bluetooth);

        dialog=builder.create();

        Button returnButton=layout.findViewById(R.id.button_return);
        returnButton.setOnClickListener(new BluetoothClickListener(this, 0));

        dialog.setOnCancelListener(new ResetDialogStateListener(1));
        dialog.show();

    }

    public final void showDeviceMissingPopup() {

        // Sets bit 4. onCreate reopens it only when bluetoothState() is 1 and bits 0–3 are clear.
        dialogState=16;

        AlertDialogBuilder builder=new AlertDialogBuilder(context);

        View layout=getLayoutInflater().inflate(R.layout.popup_protocol_device_missing, null);

        builder.setView(layout);

        TextView textView=(TextView)layout.findViewById(R.id.textview_message);
        textView.setText(getResources().getText(R.string.settingsactivity_protocol_bluetooth_missing_device));

        dialog=builder.create();

        Button returnButton=layout.findViewById(R.id.button_return);
        returnButton.setOnClickListener(new BluetoothClickListener(this, 1));

        dialog.setOnCancelListener(new ResetDialogStateListener(2));
        dialog.show();

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {

            case 0: {

                // Request code 0 is the one sent by checkBluetoothPermission. A grant resets the
                // force key so the system dialog is used on the next check.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {

                    AppSettings.editor.putInt("key_bluetooth_permission_force", 0);

                }else{

                    // A denial where the rationale flag went from its earlier value to false is
                    // taken as a lasting refusal, and the force key is written. If the flag did
                    // not change, rationale is still shown, or the request was interrupted, nothing
                    // is written.
                    if(permissions.length>0 && !shouldShowRequestPermissionRationale(permissions[0])) {

                        if(permissionRationale!=shouldShowRequestPermissionRationale(permissions[0])) {

                            // For example: the rationale was true before the request, the user
                            // then chose not to be asked again, and it now reads false. The key
                            // becomes 1, and the next checkBluetoothPermission shows this
                            // activity's own popup instead of the system request.
                            AppSettings.editor.putInt("key_bluetooth_permission_force", 1);

                        }else{

                            // Leaving here skips apply, so the force key keeps its earlier value.
                            break;

                        }

                    }else{

                        break;

                    }

                }

                // Saves whichever putInt ran above; the denial paths that break out of the switch
                // never reach this line.
                AppSettings.editor.apply();

                break;

            }

        }

    }

    @Override
    public final void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Written under the key that onCreate reads, so the dialog open at save time is rebuilt
        // after recreation.
        b.putByte("isAlertDialog", (byte)dialogState);
    }

}
