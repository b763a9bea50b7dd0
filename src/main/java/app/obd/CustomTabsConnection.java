package app.obd;

import android.content.ComponentName;

import com.velnetix.potenzadrive.SettingsActivity;

import browser.CustomTabsHelper;
import androidx.browser.customtabs.CustomTabsCallback;
import tabs.CustomTabsServiceHelper;
import tabs.TabsServiceConnection;

public final class CustomTabsConnection extends TabsServiceConnection {
    public final SettingsActivity activity;
    public final CustomTabsCallback callback;

    public CustomTabsConnection(SettingsActivity baseHostScreen, UriIgnoringCallback uriIgnoringCallback) {
        this.activity=baseHostScreen;
        this.callback=uriIgnoringCallback;
    }

    @Override
    public final void onHelperConnected(CustomTabsHelper customTabsHelper) {
        CustomTabsServiceHelper session = customTabsHelper.createSession(this.callback, null);
        this.activity.chromeLauncher = session;
        customTabsHelper.prepare();
        this.activity.chromeLauncher.preload(1, ObdConstants.websiteUri);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
