package app.obd;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velnetix.potenzadrive.BluetoothActivity;

/**
 * Continues to the permission check only when the request to turn Bluetooth on returns RESULT_OK;
 * a refusal does nothing.
 */
public final class BluetoothEnableResultCallback implements ActivityResultCallback {

    public final BluetoothActivity activity;

    public BluetoothEnableResultCallback(BluetoothActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object object) {
        if (((ActivityResult) object).getResultCode() != Activity.RESULT_OK) return;
        this.activity.checkBluetoothPermission();
    }
}
