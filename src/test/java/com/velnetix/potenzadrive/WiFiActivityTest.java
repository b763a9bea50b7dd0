/*
 * Tests the Wi-Fi adapter screen under Robolectric by clicking its buttons, setting its number
 * pickers and rotating it. Each test then checks what was written to the shared preferences and
 * what the screen shows. The screen keeps its state in static fields (AppSettings.prefs and
 * editor, LicenseChecker.flags, WiFiActivity.popupDialog, alertDialog and dialogState). setUp
 * fills these in before each activity is built, and tearDown clears them so that nothing carries
 * into the next test. The network() helper decides whether the activity sees Wi-Fi, and it must
 * run before the activity is built or before a result is delivered.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;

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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.obd.LicenseChecker;
import ui.AppDialog;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class WiFiActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The preferences are wired to the same file that AppHost writes, so the assertions read
        // exactly what the activity saved.
        app = RuntimeEnvironment.getApplication();
        AppSettings.prefs = app.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        // The static flags persist across tests in one JVM, so every test starts at 2 and tearDown
        // puts them back to 0; the last test overrides the value before building its activity.
        LicenseChecker.flags = 2;
        // Wi-Fi is the default here, so the activity shows the saved address; the second test
        // replaces it with cellular to take the no-Wi-Fi path.
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void tearDown() {
        LicenseChecker.flags = 0;
        // The dialog references are static and outlive the activity, so they are cleared to stop
        // one test from seeing another test's dialog.
        WiFiActivity.popupDialog = null;
        WiFiActivity.alertDialog = null;
    }

    /**
     * Builds capabilities that carry only the given transport and attaches them to the current
     * active network in the shadow manager; calling it again replaces the earlier capabilities.
     */
    private void network(int transport) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Values go to the pickers in order: the four IP octets, then the port digits from
     * ten-thousands down to units. Passing fewer values leaves the remaining pickers as they are,
     * and passing more than nine throws ArrayIndexOutOfBoundsException.
     */
    private static void set(WiFiActivity a, int... values) {
        NumberPicker[] pickers = {a.ipOctet1Picker, a.ipOctet2Picker, a.ipOctet3Picker, a.ipOctet4Picker,
                a.portTensOfThousandsPicker, a.portThousandsPicker, a.portHundredsPicker, a.portTensPicker, a.portUnitsPicker};
        for (int i = 0; i < values.length; i++) pickers[i].setValue(values[i]);
    }

    @Test
    public void theAddressDialogSavesTheIpAddressAndPortAsHex() {
        ActivityController<WiFiActivity> controller = Robolectric.buildActivity(WiFiActivity.class).setup();
        WiFiActivity activity = controller.get();
        assertEquals("192.168.0.10", activity.ipAddressView.getText().toString());
        assertEquals("35000", activity.portView.getText().toString());

        activity.findViewById(R.id.button_device).performClick();
        assertTrue(WiFiActivity.popupDialog.isShowing());
        set(activity, 10, 0, 0, 1, 0, 8, 0, 8, 0);
        WiFiActivity.popupDialog.findViewById(R.id.button_apply).performClick();
        assertFalse(WiFiActivity.popupDialog.isShowing());
        assertEquals("0A000001", AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", null));
        assertEquals("1F90", AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", null));
        assertEquals("10.0.0.1", activity.ipAddressView.getText().toString());
        assertEquals("8080", activity.portView.getText().toString());

        activity.findViewById(R.id.button_device).performClick();
        // Reopening the dialog loads the saved port back into the pickers, so the thousands digit
        // of 8080 is 8.
        assertEquals(8, activity.portThousandsPicker.getValue());
        WiFiActivity.popupDialog.findViewById(R.id.button_default).performClick();
        WiFiActivity.popupDialog.findViewById(R.id.button_apply).performClick();
        assertEquals("C0A8000A", AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", null));
        assertEquals("88B8", AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", null));

        // Edition 2 reopens no dialog after a rotation; a second rotation must still save cleanly.
        activity.findViewById(R.id.button_device).performClick();
        controller.recreate();
        controller.recreate();
        // Two recreations in a row with the dialog opened must leave the static dialogState at 1.
        assertEquals(1, WiFiActivity.dialogState);
    }

    @Test
    public void withoutWiFiItOpensTheWiFiSettingsAndComesBackToTheDialog() {
        // Cellular is set before the activity is built, so it finds no Wi-Fi at creation: the
        // address reads N/A, and the device button asks for the Wi-Fi settings instead of opening
        // the dialog.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        WiFiActivity activity = Robolectric.buildActivity(WiFiActivity.class).setup().get();
        assertEquals("N/A", activity.ipAddressView.getText().toString());
        activity.findViewById(R.id.button_device).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.WIFI_SETTINGS", request.intent.getAction());

        // Wi-Fi returns before the result arrives. Even a RESULT_CANCELED then opens the dialog
        // and refreshes the address, so the activity checks the network again on any result code.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(WiFiActivity.popupDialog.isShowing());
        assertEquals("192.168.0.10", activity.ipAddressView.getText().toString());
    }

    @Test
    public void picksAreHexEncodedAndThePortStopsAt65535() {
        ActivityController<WiFiActivity> controller = Robolectric.buildActivity(WiFiActivity.class).setup();
        WiFiActivity activity = controller.get();
        activity.showIpAddressDialog();
        NumberPicker units = activity.portUnitsPicker;
        set(activity, 255, 0, 7, 16, 6, 5, 5, 3, 5);
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand. With tens going 2→3 the port reads 6553x, which caps units at 5, and hundreds are
        // capped at 5 under 65xxx.
        shadowOf(activity.portTensPicker).getOnValueChangeListener().onValueChange(activity.portTensPicker, 2, 3);
        assertEquals(5, units.getMaxValue());
        assertEquals(5, activity.portHundredsPicker.getMaxValue());
        activity.portTensPicker.setValue(2);
        // With tens back at 2 the port reads 6552x, so units may again go up to 9.
        shadowOf(activity.portTensPicker).getOnValueChangeListener().onValueChange(activity.portTensPicker, 3, 2);
        assertEquals(9, units.getMaxValue());
        activity.portTensOfThousandsPicker.setValue(5);
        // A ten-thousands digit of 5 frees the thousands digit up to 9, and the ten-thousands
        // picker itself stays capped at 6.
        shadowOf(activity.portTensOfThousandsPicker).getOnValueChangeListener().onValueChange(activity.portTensOfThousandsPicker, 6, 5);
        assertEquals(9, activity.portThousandsPicker.getMaxValue());
        assertEquals(6, activity.portTensOfThousandsPicker.getMaxValue());

        set(activity, 255, 0, 7, 16, 6, 5, 5, 3, 5);
        // Every picker is set again after the maximums changed. Octets 255, 0, 7, 16 become
        // FF000710, and 65535 becomes FFFF.
        WiFiActivity.popupDialog.findViewById(R.id.button_apply).performClick();
        assertEquals("FF000710", AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", null));
        assertEquals("FFFF", AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", null));
        assertEquals("255.0.7.16", activity.ipAddressView.getText().toString());
        assertEquals("65535", activity.portView.getText().toString());
    }

    @Test
    public void theProtocolAndFastCommunicationAreSavedAndOpenDialogsSurviveARotation() {
        LicenseChecker.flags = 0;
        ActivityController<WiFiActivity> controller = Robolectric.buildActivity(WiFiActivity.class).setup();
        WiFiActivity activity = controller.get();
        activity.findViewById(R.id.button_protocol).performClick();
        ListView list = WiFiActivity.alertDialog.findViewById(R.id.list_item);
        assertEquals(11, list.getAdapter().getCount());
        controller.recreate();
        // recreate builds a new activity instance, so the reference is fetched again; alertDialog
        // now points at the dialog shown again by the new instance.
        activity = controller.get();
        assertTrue(WiFiActivity.alertDialog.isShowing());
        list = WiFiActivity.alertDialog.findViewById(R.id.list_item);
        // Choosing position 6 of the 11 protocols saves its index and updates both the protocol
        // label and the details label.
        list.performItemClick(null, 6, 6);
        assertEquals(6, AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0));
        assertEquals("ISO 15765-4 CAN", activity.protocolView.getText().toString());
        assertEquals("11 bit ID, 500 kbaud", activity.protocolDetailsView.getText().toString());

        CheckBox fast = activity.findViewById(R.id.checkbox_device_fast_connection);
        fast.performClick();
        assertTrue(AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false));

        activity.findViewById(R.id.button_device).performClick();
        set(activity, 10, 0, 0, 2);
        // The dialog's unapplied picks survive the rotation: the fourth octet keeps 2 rather than
        // the saved value.
        controller.recreate();
        activity = controller.get();
        assertTrue(WiFiActivity.popupDialog.isShowing());
        assertEquals(2, activity.ipOctet4Picker.getValue());

        // Leaving with the dialog open closes it, and the screen's receivers go with the screen.
        AppDialog dialog = WiFiActivity.popupDialog;
        activity.finish();
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertNull(WiFiActivity.popupDialog);
        // After destroy, no receiver for CONNECTIVITY_ACTION is left registered on the
        // application.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
