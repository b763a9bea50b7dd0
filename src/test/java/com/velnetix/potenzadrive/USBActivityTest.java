/*
 * Exercises the USB adapter screen against devices added to Robolectric's UsbManager shadow. It
 * checks what the screen shows for a supported adapter, for an unknown vendor and for no device.
 * It checks how attach, detach and permission broadcasts refresh the screen, and how the baud-rate
 * and protocol dialogs write AppSettings. setUp points AppSettings at the app's preferences and
 * sets LicenseChecker.flags before any activity is built. tearDown clears the static dialogs, the
 * UsbSerialConnector manager and driver, and the DebugFileWriter names, because these outlive one
 * activity and would carry into the next test.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.bluetooth.UsbSerialConnector;
import app.obd.LicenseChecker;
import logging.DebugFileWriter;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class USBActivityTest {
    /**
     * This is the action of the app's own permission broadcast. The tests send it directly, and
     * they also use it to find the PendingIntent the activity created.
     */
    private static final String PERMISSION = "com.velnetix.potenzadrive.obd.USB_PERMISSION";
    private Application app;
    private UsbManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.prefs = app.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        LicenseChecker.flags = 2;
        manager = app.getSystemService(UsbManager.class);
    }

    @After
    public void tearDown() {
        LicenseChecker.flags = 0;
        // The dialogs are static fields, so a test that ends with one open would otherwise hand it
        // to the next test.
        USBActivity.deviceDialog = null;
        USBActivity.protocolDialog = null;
        UsbSerialConnector.usbManager = null;
        UsbSerialConnector.usbDriver = null;
        DebugFileWriter.vendorName = DebugFileWriter.chipName = "Unknown";
    }

    /** An FTDI FT232R adapter (vendor 0x0403, product 0x6001) or a device of another vendor. */
    private UsbDevice attach(int vendorId, boolean permission) {
        // Every device gets this bus path unless a name is given, so a second device needs its own
        // path to exist beside the first in the manager.
        return attach("/dev/bus/usb/001/002", vendorId, permission);
    }

    private UsbDevice attach(String name, int vendorId, boolean permission) {
        // 1027 is 0x0403 and 24577 is 0x6001. The Builder needs an IUsbSerialReader, and the stub
        // returns one fixed serial for any package.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 24577, 0, 0, 0, "FTDI", "OBDLink SX",
                "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A5000001";
                    }
                });
        // With permission false, the manager reports no permission for the device, and the
        // permission test starts from that state.
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static String text(int id) {
        // Reads a label from the static device dialog, so it only works after the device button
        // has opened that dialog.
        return ((TextView) USBActivity.deviceDialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theAttachedAdapterIsShownAndTheBaudRateDialogSavesTheRate() {
        attach(1027, true);
        // The device is attached before setup, so the screen finds it while it is created rather
        // than through a broadcast.
        ActivityController<USBActivity> controller = Robolectric.buildActivity(USBActivity.class).setup();
        USBActivity activity = controller.get();
        assertEquals("OBDLink SX", activity.deviceNameView.getText().toString());
        assertEquals("FTDI FT232R", activity.vendorProductView.getText().toString());
        assertEquals("38400", activity.baudRateView.getText().toString());

        activity.findViewById(R.id.button_device).performClick();
        assertTrue(USBActivity.deviceDialog.isShowing());
        // The picker opens on index 4, which matches the 38400 shown. Index 7 is the entry that
        // saves 9600.
        assertEquals(4, activity.baudRatePicker.getValue());
        activity.baudRatePicker.setValue(7);
        USBActivity.deviceDialog.findViewById(R.id.button_apply).performClick();
        assertFalse(USBActivity.deviceDialog.isShowing());
        assertEquals(9600, AppSettings.prefs.getInt("key_settings_obdii_usb_baudrate", 0));
        assertEquals("9600", activity.baudRateView.getText().toString());

        // Leaving with the dialog open closes it, and the screen's receivers go with the screen.
        activity.findViewById(R.id.button_device).performClick();
        activity.finish();
        // finish comes before destroy, so this is a real exit. After it, the static dialog has
        // been cleared and no receiver is left for the connectivity action.
        controller.pause().stop().destroy();
        assertNull(USBActivity.deviceDialog);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void withoutADeviceOrDriverThePopupSaysSo() {
        USBActivity activity = Robolectric.buildActivity(USBActivity.class).setup().get();
        // With nothing attached there is no rate to show.
        assertEquals("N/A", activity.baudRateView.getText().toString());
        activity.findViewById(R.id.button_device).performClick();
        assertEquals("NO DEVICE", text(R.id.textview_title));
        USBActivity.deviceDialog.findViewById(R.id.button_return).performClick();
        assertFalse(USBActivity.deviceDialog.isShowing());

        // A device from vendor 0x1234 is found but not matched, so the title changes from NO
        // DEVICE to NOT SUPPORTED.
        attach(0x1234, true);
        activity.findViewById(R.id.button_device).performClick();
        assertEquals("NOT SUPPORTED", text(R.id.textview_title));
    }

    @Test
    public void attachDetachAndThePermissionReplyRefreshTheScreen() {
        USBActivity activity = Robolectric.buildActivity(USBActivity.class).setup().get();
        UsbDevice device = attach(1027, false);
        // This attach broadcast carries no device extra. The screen still refreshes from the
        // manager's device list.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        ShadowLooper.idleMainLooper();
        assertEquals("OBDLink SX", activity.deviceNameView.getText().toString());

        // A denied reply leaves the rate unset, even though the device name is already shown.
        app.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        ShadowLooper.idleMainLooper();
        assertEquals("N/A", activity.baudRateView.getText().toString());

        // The device button asks again; the system's grant fills its extras into the app's request.
        activity.findViewById(R.id.button_device).performClick();
        // dialogState stays 0 because the click sends a new permission request instead of opening
        // the dialog.
        assertEquals(0, USBActivity.dialogState);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        // FLAG_NO_CREATE returns the PendingIntent that the activity created for this intent, or
        // null if it created none. FLAG_MUTABLE lets send merge the device and grant extras into
        // it.
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent(PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        try {
            request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means the activity no longer holds its request, and that
            // is turned into a test failure.
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("38400", activity.baudRateView.getText().toString());

        // Another device plugged in and pulled out leaves the adapter shown; the adapter's own detach does not.
        UsbDevice other = attach("/dev/bus/usb/001/003", 0x1234, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        // The device is removed from the manager before the detach is broadcast, so the screen no
        // longer finds it when it handles the broadcast.
        shadowOf(manager).removeUsbDevice(other);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        ShadowLooper.idleMainLooper();
        // The detach named the other device, so the adapter stays on screen.
        assertEquals("OBDLink SX", activity.deviceNameView.getText().toString());
        shadowOf(manager).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        // Once the adapter's own detach arrives, the rate falls back to N/A and the dialog title
        // falls back to NO DEVICE.
        assertEquals("N/A", activity.baudRateView.getText().toString());
        activity.findViewById(R.id.button_device).performClick();
        assertEquals("NO DEVICE", text(R.id.textview_title));
    }

    @Test
    public void theProtocolAndFastCommunicationAreSavedAndOpenDialogsSurviveARotation() {
        // This overrides setUp's value of 2 for this test only, and tearDown sets the flags back
        // to 0.
        LicenseChecker.flags = 0;
        attach(1027, true);
        ActivityController<USBActivity> controller = Robolectric.buildActivity(USBActivity.class).setup();
        controller.get().findViewById(R.id.button_protocol).performClick();
        // The activity is recreated while the protocol dialog is open. The static protocolDialog
        // then belongs to the new activity, whose protocolView changes when a list item is
        // clicked.
        controller.recreate();
        USBActivity activity = controller.get();
        ListView list = USBActivity.protocolDialog.findViewById(R.id.list_item);
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        assertEquals(3, AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0));
        assertEquals("ISO 9141-2", activity.protocolView.getText().toString());

        CheckBox fast = activity.findViewById(R.id.checkbox_device_fast_connection);
        // performClick toggles the box, and the new value is written to the preferences straight
        // away.
        fast.performClick();
        assertTrue(AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false));

        activity.findViewById(R.id.button_device).performClick();
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand with the move from 4 to 0.
        activity.baudRatePicker.setValue(0);
        shadowOf(activity.baudRatePicker).getOnValueChangeListener().onValueChange(activity.baudRatePicker, 4, 0);
        // After this second rotation, the dialog is shown again and the picker keeps the unapplied
        // value 0, not the saved rate.
        controller.recreate();
        activity = controller.get();
        assertTrue(USBActivity.deviceDialog.isShowing());
        assertEquals(0, activity.baudRatePicker.getValue());
    }
}
