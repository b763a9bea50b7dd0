/*
 * Runs LicenseChecker.checkLicense twice on a Robolectric activity, first with the default network
 * and then with a disconnected Wi-Fi network. It expects licenseState to end at 0 both times.
 */
package app.obd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void aCheckIsRefusedOnlineAndOffline() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c2a9e0b7d3c44");

        // Online: the installer and licence server stand-ins refuse.
        LicenseChecker.checkLicense(activity);
        assertEquals(0, LicenseChecker.licenseState);

        // Offline: no device id was stored by a valid check, so the stored-id check refuses too.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports a disconnected Wi-Fi network as the active one, which sends
        // the check down its offline path.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A nonzero value is set first, so the next assertion passes only if this check writes 0
        // itself.
        LicenseChecker.licenseState = 63;
        LicenseChecker.checkLicense(activity);
        assertEquals(0, LicenseChecker.licenseState);
    }
}
