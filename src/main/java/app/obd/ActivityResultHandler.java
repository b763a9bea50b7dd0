/*
 * Reacts to activity results and refreshes the OBD test screen, with the kind passed in choosing
 * the behaviour. Kind 0 sets ObdSessionState to 1 only for a RESULT_OK result. Every other kind
 * ignores the result and sets state 1 only when UsbSerialConnector.networkTransport reports 1 for
 * the current test activity. scheduleUiUpdate cancels any runnable still queued on a shared static
 * handler, replaces that handler and runs a fresh TestStateRunnable on the UI thread. It keeps
 * that runnable in a static field, so the next call can cancel it.
 */
package app.obd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velnetix.potenzadrive.OBDIITestActivity;

import app.bluetooth.UsbSerialConnector;
import settings.AppSettings;

public final class ActivityResultHandler implements ActivityResultCallback {

    public final OBDIITestActivity activity;
    /**
     * Selects the branch in both methods. In scheduleUiUpdate, 2 uses the AppSettings handler slot
     * and any other value uses the activity's. In onActivityResult, only 0 reads the result code.
     */
    public final int kind;

    public ActivityResultHandler(OBDIITestActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Callbacks are removed before the handler is replaced, so a copy of the runnable still queued
     * on the old handler is dropped. The new runnable is run through runOnUiThread, not posted on
     * the new handler.
     */
    public final void scheduleUiUpdate() {
        switch (this.kind) {
            case 2: {
                if (AppSettings.handler != null) {
                    AppSettings.handler.removeCallbacks(AppSettings.pendingRunnable);
                    AppSettings.handler = null;
                }
                AppSettings.handler = new Handler(Looper.getMainLooper());
                // Kind 2 runs TestStateRunnable kind 0 and keeps it in AppSettings.pendingRunnable
                // for the next cancellation. The default branch below does the same with kind 1
                // and OBDIITestActivity.updateRunnable.
                this.activity.runOnUiThread(AppSettings.pendingRunnable = new TestStateRunnable(this.activity, 0));
                break;
            }
            default: {
                if (OBDIITestActivity.uiHandler != null) {
                    OBDIITestActivity.uiHandler.removeCallbacks(OBDIITestActivity.updateRunnable);
                    OBDIITestActivity.uiHandler = null;
                }
                OBDIITestActivity.uiHandler = new Handler(Looper.getMainLooper());
                this.activity.runOnUiThread(OBDIITestActivity.updateRunnable = new TestStateRunnable(this.activity, 1));
            }
        }
    }

    @Override
    public final void onActivityResult(Object object) {
        transportKinds:
        {
            handled:
            {
                otherKinds:
                {
                    // The labelled breaks send kind 0 to the result-code check at the end. Kind 1
                    // goes to the transport check after otherKinds, and kind 2 or any other value
                    // goes to the identical check just after the switch. For example, kind 2 with
                    // networkTransport 3 breaks to handled and returns with the state unchanged.
                    switch (this.kind) {
                        case 0:
                            break transportKinds;
                        default:
                            break;
                        case 1:
                            break otherKinds;
                        case 2:
                            break;
                    }
                    if (UsbSerialConnector.networkTransport(OBDIITestActivity.currentInstance) != 1) break handled;
                    ObdSessionState.setState(1);
                    break handled;
                }
                if (UsbSerialConnector.networkTransport(OBDIITestActivity.currentInstance) != 1) break handled;
                ObdSessionState.setState(1);
            }
            // Only non-zero kinds reach this return, and they never read the ActivityResult.
            return;
        }
        // A cancelled or failed result leaves the session state unchanged.
        if (((ActivityResult) object).getResultCode() != Activity.RESULT_OK) return;
        ObdSessionState.setState(1);
    }
}
