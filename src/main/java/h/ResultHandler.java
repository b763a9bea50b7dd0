/*
 * Callback for the result of the main screen's share screen; the result object is ignored and only
 * the licence flags decide what happens.
 */
package h;

import androidx.activity.result.ActivityResultCallback;

import com.velnetix.potenzadrive.MainActivity;

import app.obd.LicenseChecker;
import logging.DebugFileWriter;

/**
 * The return from sharing the main screen's debug report: editions 0 and 1 export the log files,
 * as the settings screen's report does.
 */
public final class ResultHandler implements ActivityResultCallback {
    public final MainActivity activity;

    public ResultHandler(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        // Any flags value other than 0 or 1 skips the export, so nothing is copied when the share
        // returns.
        if (LicenseChecker.flags == 0 || LicenseChecker.flags == 1) DebugFileWriter.exportFiles(activity.mainActivityContext);
    }
}
