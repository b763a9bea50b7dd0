/*
 * Runs one settings button per action, and every branch ends by refreshing the banner through
 * setupAds when LicenseChecker.flags is 1 or 2. The log branch keeps the resolved directory and
 * file in DebugFileWriter's statics, fills the file according to the same flag, then hands it to
 * ActivityUtils.shareFile with the screen's launcher.
 */
package app.obd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.velnetix.potenzadrive.OBDIIAdapterActivity;
import com.velnetix.potenzadrive.SettingsActivity;
import com.velnetix.potenzadrive.obd.R;

import logging.DebugFileWriter;
import settings.AppSettings;
import androidx.browser.customtabs.CustomTabsIntent;
import util.ActivityUtils;

import java.io.File;

/**
 * action picks the button: 0 opens the adapter screen, 1 opens the website, and any other value
 * builds and shares a debug log.
 */
public final class SettingsMenuClickListener implements View.OnClickListener {
    public final int action;
    /**
     * The settings screen whose two activity references, launchers and setupAds the branches use.
     */
    public final SettingsActivity activity;

    public SettingsMenuClickListener(SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity settingsActivity = this.activity;
        switch (this.action) {
            case 0: {
                // The adapter screen is started from the clicked view's context, not from the held
                // activity.
                Intent intent = new Intent(view.getContext(), OBDIIAdapterActivity.class);
                view.getContext().startActivity(intent);
                // Ads are refreshed only in modes 1 and 2, after the new screen has been started.
                byte flag = LicenseChecker.flags;
                if (flag == 1 || flag == 2) {
                    settingsActivity.setupAds();
                }
                return;
            }
            case 1: {
                try {
                    // If no custom-tabs handler exists, a plain VIEW intent is tried instead. Any
                    // other failure shows a browser-not-found message.
                    try {
                    // The builder takes settingsActivity.chromeLauncher, and the page launches
                    // from activityCopy.
                    new CustomTabsIntent.Builder(settingsActivity.chromeLauncher).build()
                            .launchUrl(settingsActivity.activityCopy, ObdConstants.websiteUri);
                } catch (ActivityNotFoundException e) {
                    // The fallback view intent starts from the activity itself; if it throws as
                    // well, the outer catch shows the message.
                    Intent intent = new Intent("android.intent.action.VIEW", ObdConstants.websiteUri);
                    settingsActivity.startActivity(intent);
                    }
                } catch (Exception e) {
                    String message = settingsActivity.getResources().getString(R.string.browser_not_found);
                    ActivityUtils.showMessage(1, settingsActivity.activityCopy, message);
                }
                // This is reached whether the page opened or the message was shown, since the
                // catch does not return, so a failed launch still refreshes the banner.
                byte flag = LicenseChecker.flags;
                if (flag == 1 || flag == 2) {
                    settingsActivity.setupAds();
                }
                return;
            }
            default: {
                // The log directory is stored in DebugFileWriter as a side effect before the file
                // is resolved. The saved timestamp setting is null if never stored.
                File logFile = DebugFileWriter.createFile(
                        DebugFileWriter.directory = DebugFileWriter.getDirectory(settingsActivity.activityCopy),
                        AppSettings.prefs.getString("key_settings_filename_timestamp", null));
                // Stored before the mode check because the empty-file branch and the share read
                // the file back from DebugFileWriter.file.
                DebugFileWriter.file = logFile;
                // For example, flag 3 with a non-empty log writes nothing and shares the old
                // content; flag 0 writes the report first; flag 4 only shares.
                byte flag = LicenseChecker.flags;
                // Modes 0 and 1 write the report every time. Modes 2 and 3 write only into an
                // empty file, so existing content is kept. Other modes write nothing.
                if (flag != 0 && flag != 1) {
                    // only fill an empty log file in these modes
                    if ((flag == 2 || flag == 3) && logFile.length() == 0L) {
                        logFile = DebugFileWriter.file;
                        DebugFileWriter.writeText(logFile, ActivityUtils.buildReport(settingsActivity.activityCopy), false);
                    }
                } else {
                    DebugFileWriter.writeText(logFile, ActivityUtils.buildReport(settingsActivity.activityCopy), false);
                }
                // The share gets both activity references the settings screen holds, activity as
                // host and activityCopy as context.
                SettingsActivity hostActivity = settingsActivity.activity;
                SettingsActivity contextActivity = settingsActivity.activityCopy;
                File currentLogFile = DebugFileWriter.file;
                // The file shared is the one resolved above, even when nothing was written to it.
                ActivityUtils.shareFile(hostActivity, contextActivity, settingsActivity.launcher, currentLogFile);
                // The flag is read again after the share, and the same 1-or-2 rule decides the
                // banner refresh.
                byte flagAfter = LicenseChecker.flags;
                if (flagAfter == 1 || flagAfter == 2) {
                    settingsActivity.setupAds();
                }
                return;
            }
        }
    }
}
