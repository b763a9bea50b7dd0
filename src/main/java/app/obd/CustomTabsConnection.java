/*
 * Binds to a Custom Tabs service for the settings screen. On connection it creates a session with
 * the given callback, stores it in the activity's chromeLauncher, warms up the browser and
 * announces the app website as a likely launch so opening it later starts faster. Disconnection is
 * ignored, so the stored session stays in place.
 */
package app.obd;

import android.content.ComponentName;

import com.velnetix.potenzadrive.SettingsActivity;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public final class CustomTabsConnection extends CustomTabsServiceConnection {
    public final SettingsActivity activity;
    public final CustomTabsCallback callback;

    public CustomTabsConnection(SettingsActivity activity, UriIgnoringCallback uriIgnoringCallback) {
        this.activity=activity;
        this.callback=uriIgnoringCallback;
    }

    @Override
    public final void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
        CustomTabsSession session = client.newSession(this.callback);
        this.activity.chromeLauncher = session;
        client.warmup(0);
        this.activity.chromeLauncher.mayLaunchUrl(ObdConstants.websiteUri, null, null);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
