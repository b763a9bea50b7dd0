/*
 * Updates PopBangActivity's static popup bit mask when a popup is closed by cancel.
 */
package ui;

import android.content.DialogInterface;

import com.velnetix.potenzadrive.PopBangActivity;

/**
 * Clears the pop-bang info popup's bit when it is cancelled: 0b1 the driving mode popup, 0b0
 * the exhaust position popup.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int popup;

    public CancelListener(int popup) {
        this.popup = popup;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Trace: with dialogState 0b11, popup 0b1 leaves 0b10 and any other popup value leaves
        // 0b01; the other bits are kept.
        PopBangActivity.dialogState &= (popup == 0b1 ? ~0b1 : ~0b10);
    }
}
