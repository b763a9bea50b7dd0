/*
 * Checks the screen where the OBD-II interface is chosen: a tap on Bluetooth (0), Wi-Fi (1) or USB
 * (2) stores the choice in key_settings_communication_interface, shows a toast and recolours the
 * three buttons, while each extra icon opens that interface's own screen. applyColorScheme is the
 * one place the colours come from, and one test calls it directly for every index. Which notice
 * and banner appear depends on the edition in LicenseChecker.flags, set to 2 in setUp and changed
 * before build() where a test needs another. The notice is kept in the static popupDialog, which
 * tearDown clears.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.obd.LicenseChecker;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class OBDIIAdapterActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The screen reads and stores the interface through AppSettings, so its prefs and editor
        // must point at this application's file before any activity is built.
        AppSettings.prefs = app.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        // Edition 2 is set before each build, because the screen decides on its notice and banner
        // while it starts.
        LicenseChecker.flags = 2;
    }

    @After
    public void tearDown() {
        LicenseChecker.flags = 0;
        OBDIIAdapterActivity.popupDialog = null;
    }

    private static int color(View view) {
        // Every background these tests read is a plain ColorDrawable, so its colour can be
        // compared with a resource colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void tappingAnInterfaceSelectsItAndTheExtraIconOpensItsScreen() {
        ActivityController<OBDIIAdapterActivity> controller = Robolectric.buildActivity(OBDIIAdapterActivity.class).setup();
        OBDIIAdapterActivity activity = controller.get();
        // With nothing stored, the interface read at start is 0, Bluetooth.
        assertEquals(0, activity.communicationInterface);

        activity.findViewById(R.id.button_wifi).performClick();
        assertEquals(1, AppSettings.prefs.getInt("key_settings_communication_interface", 0));
        assertEquals("Wi-Fi selected", ShadowToast.getTextOfLatestToast());
        // Only the chosen button's background turns Cinnabaro; the others stay Gunmetal.
        assertEquals(ContextCompat.getColor(activity, R.color.colorCinnabaro), color(activity.wifiBackground));
        assertEquals(ContextCompat.getColor(activity, R.color.colorGunmetal), color(activity.bluetoothBackground));

        activity.findViewById(R.id.button_usb).performClick();
        // USB is stored as 2.
        assertEquals(2, AppSettings.prefs.getInt("key_settings_communication_interface", 0));

        activity.findViewById(R.id.button_bluetooth_extra).performClick();
        assertEquals(BluetoothActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_wifi_extra).performClick();
        assertEquals(WiFiActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_usb_extra).performClick();
        assertEquals(USBActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Edition 2 shows no notice, and its banner a moment after the screen opens.
        assertNull(OBDIIAdapterActivity.popupDialog);
        // 75 ms of looper time is enough for the banner the screen posts after it opens.
        ShadowLooper.idleMainLooper(75, TimeUnit.MILLISECONDS);
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.ad_view_container)).getChildCount());

        // The connectivity receiver goes with the screen.
        controller.pause().stop().destroy();
        // Once the screen is destroyed, no receiver for CONNECTIVITY_ACTION is left registered
        // with the application.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void otherEditionsShowTheImportantNoticeUntilItIsMarkedRead() {
        // Changing the edition before build() replaces the 2 set in setUp, so this screen shows
        // the notice.
        LicenseChecker.flags = 0;
        ActivityController<OBDIIAdapterActivity> controller = Robolectric.buildActivity(OBDIIAdapterActivity.class).setup();
        assertTrue(OBDIIAdapterActivity.popupDialog.isShowing());
        CheckBox checkBox = OBDIIAdapterActivity.popupDialog.findViewById(R.id.checkbox_read);
        // A tap on the "don't show again" text ticks the box as well, not only a tap on the box
        // itself.
        OBDIIAdapterActivity.popupDialog.findViewById(R.id.textview_dont_show_this_message_again).performClick();
        assertTrue(checkBox.isChecked());

        // The tick survives a rotation.
        controller.recreate();
        checkBox = OBDIIAdapterActivity.popupDialog.findViewById(R.id.checkbox_read);
        assertTrue(checkBox.isChecked());
        // Confirm closes the notice, clears popupDialog and, with the box ticked, stores
        // key_settings_important_read as true.
        OBDIIAdapterActivity.popupDialog.findViewById(R.id.button_confirm).performClick();
        assertNull(OBDIIAdapterActivity.popupDialog);
        assertTrue(AppSettings.prefs.getBoolean("key_settings_important_read", false));

        // With the notice marked read, a new screen shows none.
        Robolectric.buildActivity(OBDIIAdapterActivity.class).setup();
        assertNull(OBDIIAdapterActivity.popupDialog);
    }

    @Test
    public void theSelectedInterfaceIsOrangeAndTheOthersGrey() {
        OBDIIAdapterActivity activity = Robolectric.buildActivity(OBDIIAdapterActivity.class).setup().get();
        int selected = ContextCompat.getColor(activity, R.color.colorCinnabaro);
        int selectedTitle = ContextCompat.getColor(activity, R.color.colorMandarianOrange);
        int other = ContextCompat.getColor(activity, R.color.colorGunmetal);
        int otherTitle = ContextCompat.getColor(activity, R.color.colorBlueCharcoal);
        // One row per interface in index order, 0 Bluetooth, 1 Wi-Fi, 2 USB: background, title and
        // extra icon.
        View[][] buttons = {
                {activity.bluetoothBackground, activity.bluetoothTitle, activity.bluetoothExtra},
                {activity.wifiBackground, activity.wifiTitle, activity.wifiExtra},
                {activity.usbBackground, activity.usbTitle, activity.usbExtra}};
        for (int chosen = 0; chosen < 3; chosen++) {
            activity.applyColorScheme(chosen);
            for (int i = 0; i < 3; i++) {
                // For each chosen index only that row gets the selected colours; its title and
                // extra icon both use MandarianOrange, and the other rows Gunmetal and
                // BlueCharcoal.
                assertEquals(i == chosen ? selected : other, color(buttons[i][0]));
                assertEquals(i == chosen ? selectedTitle : otherTitle, color(buttons[i][1]));
                assertEquals(i == chosen ? selectedTitle : otherTitle, color(buttons[i][2]));
            }
        }
        // An unknown interface leaves the colours as they were.
        activity.applyColorScheme(3);
        // After index 2 was applied last, index 3 leaves USB selected and Bluetooth grey.
        assertEquals(selected, color(activity.usbBackground));
        assertEquals(other, color(activity.bluetoothBackground));
    }
}
