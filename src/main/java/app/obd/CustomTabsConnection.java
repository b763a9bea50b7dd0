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

    public CustomTabsConnection(SettingsActivity baseHostScreen, UriIgnoringCallback uriIgnoringCallback) {
        this.activity=baseHostScreen;
        this.callback=uriIgnoringCallback;
    }

    @Override
    public final void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsHelper) {
        CustomTabsSession session = customTabsHelper.newSession(this.callback);
        this.activity.chromeLauncher = session;
        customTabsHelper.warmup(0);
        this.activity.chromeLauncher.mayLaunchUrl(ObdConstants.websiteUri, null, null);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
