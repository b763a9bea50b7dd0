/*
 * Routes the pop-bang screen's clicks by the action fixed at construction: 1 and 2 call the
 * activity to open an info popup, and any other action clears one bit of the shared static
 * dialogState and dismisses the shared static alertDialog.
 */
package ui;

import android.view.View;

import com.velnetix.potenzadrive.PopBangActivity;

/**
 * The pop-bang screen's buttons: 1 and 2 open the driving mode and exhaust position info
 * popups; 0b11 and 0b00 are their Return buttons, which close them.
 */
public final class PopBangClickListener implements View.OnClickListener {
    public final PopBangActivity activity;
    public final int action;

    public PopBangClickListener(PopBangActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 1:
                activity.showDrivingModeInfo();
                break;
            case 2:
                activity.showExhaustPositionInfo();
                break;
            default:
                // Action 0b11 clears bit 0b1 and every other action clears bit 0b10; for example,
                // dialogState 0b11 with action 0b00 becomes 0b01.
                PopBangActivity.dialogState &= (action == 0b11 ? ~0b1 : ~0b10);
                PopBangActivity.alertDialog.dismiss();
                break;
        }
    }
}
