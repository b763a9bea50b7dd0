/*
 * Shows a message on OBDIITestActivity's current instance when run, with the text read from the
 * owning TestStateRunnable's activity resources. Kinds 0 and 1 both show the engine-off string,
 * and any other kind shows the ELM327 details string.
 */
package app.obd;

import com.velnetix.potenzadrive.OBDIITestActivity;
import com.velnetix.potenzadrive.obd.R;

import util.ActivityUtils;

public final class ToastRunnable implements Runnable {

    public final TestStateRunnable owner;
    public final int kind;

    public ToastRunnable(TestStateRunnable owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The text comes from the owner's activity, but the message is shown against
                // currentInstance. For every kind, ActivityUtils.showMessage receives 1 as its
                // first argument.
                ActivityUtils.showMessage(1, OBDIITestActivity.currentInstance, this.owner.activity.getResources().getString(R.string.vehicleactivity_engine_off));
                break;
            }
            case 1: {
                ActivityUtils.showMessage(1, OBDIITestActivity.currentInstance, this.owner.activity.getResources().getString(R.string.vehicleactivity_engine_off));
                break;
            }
            default: {
                ActivityUtils.showMessage(1, OBDIITestActivity.currentInstance, this.owner.activity.getResources().getString(R.string.vehicleactivity_elm327_details));
            }
        }
    }
}
