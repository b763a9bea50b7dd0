/*
 * Drives BluetoothActivity under Robolectric, with a shadowed Bluetooth adapter, permissions and
 * package manager. It checks device listing and choice, the no-device and Bluetooth-off paths, the
 * permission refusal flow, and the protocol and fast-communication settings. setUp points
 * AppSettings at a preferences file before each activity is built. tearDown clears the activity's
 * static dialogs and LicenseChecker.flags, because they outlive a test. Tests open the device list
 * by clicking button_device and read it back through alertDialog and the rows helper.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

import app.obd.BluetoothDeviceItem;
import app.obd.LicenseChecker;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppSettings' static prefs and editor are set by hand so the activity and the assertions
        // read the same preferences.
        AppSettings.prefs = app.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        LicenseChecker.flags = 2;
        // Granted and enabled by default; single tests deny the permission or turn Bluetooth off
        // to take the other paths.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        LicenseChecker.flags = 0;
        // Static fields survive between tests, so a dialog left over from one test would be seen
        // by the next.
        BluetoothActivity.dialog = null;
        BluetoothActivity.alertDialog = null;
    }

    /**
     * Arguments alternate name then address, and a null name makes an unnamed device. The set
     * replaces whatever was paired before, and calling it with no arguments pairs nothing.
     */
    private static void pair(String... nameAndAddress) {
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < nameAndAddress.length; i += 2) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(nameAndAddress[i + 1]);
            shadowOf(device).setName(nameAndAddress[i]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    private static String[] rows(ListAdapter adapter) {
        String[] rows = new String[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            BluetoothDeviceItem item = (BluetoothDeviceItem) adapter.getItem(i);
            // Each row is the name, a space and the address, plus " *" for the selected device,
            // e.g. "OBDII 00:1D:A5:00:00:02 *".
            rows[i] = item.name + " " + item.macAddress + (item.selected ? " *" : "");
        }
        return rows;
    }

    private static ListView deviceList() {
        return BluetoothActivity.alertDialog.findViewById(R.id.list_item);
    }

    @Test
    public void choosingAPairedDeviceSavesItAndChecksItNextTime() {
        pair("OBDII", "00:1D:A5:00:00:02", "Car kit", "00:1D:A5:00:00:01");
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        BluetoothActivity activity = controller.get();
        // Nothing is saved yet, so the name field shows N/A.
        assertEquals("N/A", activity.deviceNameView.getText().toString());

        activity.findViewById(R.id.button_device).performClick();
        assertTrue(BluetoothActivity.alertDialog.isShowing());
        // Car kit comes first by name, though it was listed second.
        assertArrayEquals(new String[] {"Car kit 00:1D:A5:00:00:01", "OBDII 00:1D:A5:00:00:02"}, rows(deviceList().getAdapter()));

        // Position 1 is OBDII in the sorted list; choosing it closes the list and saves both the
        // name and the address.
        deviceList().performItemClick(null, 1, 1);
        assertFalse(BluetoothActivity.alertDialog.isShowing());
        assertEquals("OBDII", AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null));
        assertEquals("00:1D:A5:00:00:02", AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null));
        assertEquals("OBDII", activity.deviceNameView.getText().toString());
        assertEquals("00:1D:A5:00:00:02", activity.macAddressView.getText().toString());

        activity.findViewById(R.id.button_device).performClick();
        // Reopening the list marks the saved device with the selection star.
        assertArrayEquals(new String[] {"Car kit 00:1D:A5:00:00:01", "OBDII 00:1D:A5:00:00:02 *"}, rows(deviceList().getAdapter()));

        // Leaving with the list open closes it, and the screen's receivers go with the screen.
        AlertDialog list = BluetoothActivity.alertDialog;
        activity.finish();
        // finish() followed by the controller's lifecycle calls runs the activity's teardown,
        // which is expected to dismiss the list and clear the static field.
        controller.pause().stop().destroy();
        assertFalse(list.isShowing());
        assertNull(BluetoothActivity.alertDialog);
        // No receiver for connectivity changes may remain registered after destroy.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void devicesAreSortedByNameThenAddressWithUnnamedOnesFirst() {
        // Five devices in mixed order, with one unnamed and two sharing the name a.
        pair("b", "00:00:00:00:00:05", "a", "00:00:00:00:00:04", null, "00:00:00:00:00:03", "a", "00:00:00:00:00:02", "B", "00:00:00:00:00:01");
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // Called directly instead of through the button; with the permission granted, it opens the
        // list.
        activity.checkBluetoothPermission();
        // The unnamed device appears as "\0" and sorts first. Uppercase B comes before lowercase
        // a, as plain character-code order gives. The two a devices are ordered by address, ...02
        // before ...04.
        assertArrayEquals(new String[] {"\0 00:00:00:00:00:03", "B 00:00:00:00:00:01", "a 00:00:00:00:00:02",
                "a 00:00:00:00:00:04", "b 00:00:00:00:00:05"}, rows(deviceList().getAdapter()));
    }

    @Test
    public void noPairedDevicesShowsTheNoDevicesPopupAndForgetsTheDevice() {
        pair();
        // A saved name that no paired device can match.
        AppSettings.editor.putString("key_settings_obdii_bluetooth_device_name", "OBDII").commit();
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        activity.findViewById(R.id.button_device).performClick();
        assertTrue(BluetoothActivity.dialog.isShowing());
        assertEquals("NO DEVICES", ((TextView) BluetoothActivity.dialog.findViewById(R.id.textview_title)).getText().toString());
        // Finding no paired devices also removes the saved device name.
        assertNull(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null));
        BluetoothActivity.dialog.findViewById(R.id.button_return).performClick();
        assertFalse(BluetoothActivity.dialog.isShowing());
        assertEquals(0, BluetoothActivity.dialogState);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndThenListsTheDevices() {
        pair("OBDII", "00:1D:A5:00:00:02");
        // The device is paired but Bluetooth is off, so the click has to go through the system
        // enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        activity.findViewById(R.id.button_device).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Bluetooth is turned on before the OK result arrives, so the listing that follows the
        // result finds the adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(BluetoothActivity.alertDialog.isShowing());
        assertEquals(1, deviceList().getAdapter().getCount());
    }

    /** The user's answer to the system's permission request, as the system hands it back. */
    private static void answer(BluetoothActivity activity, boolean rationaleAfter) {
        // The pending permission request, taken from the shadow so its intent can be answered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Set before the result is delivered, so the activity sees the flag as it stands after the
        // user's answer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, rationaleAfter);
        // The extras copy what the system returns for a permission request: the names asked for
        // and PERMISSION_DENIED for each.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.BLUETOOTH_CONNECT})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void withoutBluetoothConnectItAsksAndAfterALastingRefusalShowsThePopup() {
        // Denied, so the click has to ask for BLUETOOTH_CONNECT.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Stored by an earlier grant.
        AppSettings.editor.putInt("key_bluetooth_permission_force", 0).commit();
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        activity.findViewById(R.id.button_device).performClick();
        // The first click asks the system for the permission rather than showing the app's popup.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A first refusal leaves the system request in place; a refusal with "don't ask again"
        // (the rationale flag falls back to false) switches to the app's own popup.
        answer(activity, true);
        assertEquals(0, AppSettings.prefs.getInt("key_bluetooth_permission_force", 0));
        // An interrupted request hands back empty arrays and changes nothing.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        activity.findViewById(R.id.button_device).performClick();
        answer(activity, false);
        assertEquals(1, AppSettings.prefs.getInt("key_bluetooth_permission_force", 0));

        // With 1 stored, the click opens the app's popup (dialogState 32) rather than a system
        // request, and accepting it opens the app's details settings.
        activity.findViewById(R.id.button_device).performClick();
        assertEquals(32, BluetoothActivity.dialogState);
        BluetoothActivity.dialog.findViewById(R.id.button_accept).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, BluetoothActivity.dialogState);
    }

    @Test
    public void theProtocolAndFastCommunicationAreSavedAndOpenDialogsSurviveARotation() {
        // Cleared for this test only, overriding the value set in setUp.
        LicenseChecker.flags = 0;
        pair("OBDII", "00:1D:A5:00:00:02");
        // The saved device is also paired, so the screen starts with a valid choice.
        AppSettings.editor.putString("key_settings_obdii_bluetooth_device_name", "OBDII")
                .putString("key_settings_obdii_bluetooth_device_mac_address", "00:1D:A5:00:00:02").commit();
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        controller.get().findViewById(R.id.button_protocol).performClick();
        // recreate() rebuilds the activity as a rotation would; the protocol list opened before it
        // is expected to still be showing.
        controller.recreate();
        BluetoothActivity activity = controller.get();
        assertTrue(BluetoothActivity.alertDialog.isShowing());
        ListView list = BluetoothActivity.alertDialog.findViewById(R.id.list_item);
        // The list holds 11 protocols; position 10 is picked, and its index is saved as the
        // protocol number.
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(null, 10, 10);
        assertEquals(10, AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0));
        // The two text views show the chosen protocol's name and its details.
        assertEquals("SAE J1939 CAN", activity.protocolView.getText().toString());
        assertEquals("29 bit ID, 250 kbaud", activity.protocolDetailsView.getText().toString());

        activity.fastConnectionCheckBox.performClick();
        // One click on the unchecked box saves true.
        assertTrue(AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false));
    }
}
