/*
 * Applies a protocol picked from a list dialog on the Bluetooth, USB or Wi-Fi device screen, with
 * kind choosing the screen. Each branch clears that screen's dialog flag and closes its dialog,
 * then saves the clicked position under one shared preference key. When the pick differs from the
 * protocol known at construction, the branch rebuilds two rows of the screen's list. The old row
 * loses its selected mark and the clicked row gains it, and each row is labelled with the name of
 * its group from ObdConstants. The device info is refreshed in every case.
 */
package app.obd;

import android.view.View;
import android.widget.AdapterView;

import com.velnetix.potenzadrive.BluetoothActivity;
import com.velnetix.potenzadrive.USBActivity;
import com.velnetix.potenzadrive.WiFiActivity;

import settings.AppSettings;

import java.util.ArrayList;

public final class ProtocolSelectListener implements AdapterView.OnItemClickListener {

    /**
     * Cast to BluetoothActivity, USBActivity or WiFiActivity according to kind, so kind and the
     * real activity type must agree or the cast throws ClassCastException.
     */
    public final ui.BaseActivity target;
    /**
     * The protocol position saved when the listener was built. The field is final, so the listener
     * keeps comparing against that value for as long as it is in use.
     */
    public final int currentProtocol;
    /**
     * 0 is the Bluetooth screen, 1 the USB screen and any other value the Wi-Fi screen. Each
     * branch touches only that activity's static dialog fields and list.
     */
    public final int kind;

    public ProtocolSelectListener(ui.BaseActivity target, int currentProtocol, int kind) {
        this.kind = kind;
        this.target = target;
        this.currentProtocol = currentProtocol;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View anchor, int position, long id) {
        switch (this.kind) {
            case 0:
                {
                    // The flag is cleared along with the dismiss, so BluetoothStateReceiver no
                    // longer treats the protocol dialog as open.
                    BluetoothActivity.dialogState = 0;
                    BluetoothActivity.alertDialog.dismiss();
                    // The value saved is the raw list position, not the group index worked out
                    // below.
                    AppSettings.editor.putInt("key_settings_obdii_device_protocol", position);
                    AppSettings.editor.apply();
                    // Re-picking the current row skips the list edits, but updateDeviceInfo(true)
                    // still runs after this block.
                    if (this.currentProtocol != position) {
                        // Protocol positions are grouped under shared names
                        int lastProtocolIndex;
                        // 0 maps to group 0, 1 and 2 to 1, 3 to 2, 4 and 5 to 3, 6 to 9 to 4, 10
                        // to 5, 11 to 6 and 12 to 7. Any other value, negative ones included,
                        // falls back to group 0.
                        switch (this.currentProtocol) {
                            case 0: {
                                lastProtocolIndex = 0;
                                break;
                            }
                            case 1:
                            case 2: {
                                lastProtocolIndex = 1;
                                break;
                            }
                            case 3: {
                                lastProtocolIndex = 2;
                                break;
                            }
                            case 4:
                            case 5: {
                                lastProtocolIndex = 3;
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                lastProtocolIndex = 4;
                                break;
                            }
                            case 10: {
                                lastProtocolIndex = 5;
                                break;
                            }
                            case 11: {
                                lastProtocolIndex = 6;
                                break;
                            }
                            case 12: {
                                lastProtocolIndex = 7;
                                break;
                            }
                            default: {
                                lastProtocolIndex = 0;
                                break;
                            }
                        }
                        // The name comes from the group, but the detail text is read from
                        // protocolDetails at the raw position. So protocolDetails needs an entry
                        // for every row, while protocolNames needs at least eight.
                        String lastProtocol = ObdConstants.protocolNames[lastProtocolIndex];
                        ((BluetoothActivity) this.target).protocolItems.set(this.currentProtocol, new DeviceProtocolItem(lastProtocol, ObdConstants.protocolDetails[this.currentProtocol], false));
                        int protocolIndex;
                        // The newly clicked row is mapped with the same grouping.
                        switch (position) {
                            case 0: {
                                protocolIndex = 0;
                                break;
                            }
                            case 1:
                            case 2: {
                                protocolIndex = 1;
                                break;
                            }
                            case 3: {
                                protocolIndex = 2;
                                break;
                            }
                            case 4:
                            case 5: {
                                protocolIndex = 3;
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                protocolIndex = 4;
                                break;
                            }
                            case 10: {
                                protocolIndex = 5;
                                break;
                            }
                            case 11: {
                                protocolIndex = 6;
                                break;
                            }
                            case 12: {
                                protocolIndex = 7;
                                break;
                            }
                            default: {
                                protocolIndex = 0;
                                break;
                            }
                        }
                        // Rebuilding both rows moves the selected mark. For example,
                        // currentProtocol 7 and position 11 turn row 7 into (protocolNames[4],
                        // protocolDetails[7], false) and row 11 into (protocolNames[6],
                        // protocolDetails[11], true).
                        ArrayList<DeviceProtocolItem> arrayList = ((BluetoothActivity) this.target).protocolItems;
                        boolean selected = true;
                        lastProtocol = ObdConstants.protocolNames[protocolIndex];
                        // set replaces the row in place, so the list keeps its size. position must
                        // already be a valid index, or set throws IndexOutOfBoundsException.
                        arrayList.set(position, new DeviceProtocolItem(lastProtocol, ObdConstants.protocolDetails[position], selected));
                    }
                    ((BluetoothActivity) this.target).updateDeviceInfo(true);
                    return;
                }
            case 1:
                {
                    // USB screen: it runs the same steps against USBActivity's static dialogState
                    // and protocolDialog.
                    USBActivity.dialogState = 0;
                    USBActivity.protocolDialog.dismiss();
                    // All three screens write the same preference key, so the last pick on any
                    // screen is the saved protocol.
                    AppSettings.editor.putInt("key_settings_obdii_device_protocol", position);
                    AppSettings.editor.apply();
                    if (this.currentProtocol != position) {
                        int lastProtocolIndex;
                        // The old row's group is computed as in the Bluetooth branch. For example,
                        // currentProtocol 2 maps to group 1.
                        switch (this.currentProtocol) {
                            case 0: {
                                lastProtocolIndex = 0;
                                break;
                            }
                            case 1:
                            case 2: {
                                lastProtocolIndex = 1;
                                break;
                            }
                            case 3: {
                                lastProtocolIndex = 2;
                                break;
                            }
                            case 4:
                            case 5: {
                                lastProtocolIndex = 3;
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                lastProtocolIndex = 4;
                                break;
                            }
                            case 10: {
                                lastProtocolIndex = 5;
                                break;
                            }
                            case 11: {
                                lastProtocolIndex = 6;
                                break;
                            }
                            case 12: {
                                lastProtocolIndex = 7;
                                break;
                            }
                            default: {
                                lastProtocolIndex = 0;
                                break;
                            }
                        }
                        // The row at currentProtocol is rewritten unselected, keeping its own
                        // detail text.
                        String lastProtocol = ObdConstants.protocolNames[lastProtocolIndex];
                        ((USBActivity) this.target).protocolItems.set(this.currentProtocol, new DeviceProtocolItem(lastProtocol, ObdConstants.protocolDetails[this.currentProtocol], false));
                        int protocolIndex;
                        // Example: moving from position 2 to 5 gives row 2 (protocolNames[1],
                        // protocolDetails[2], false) and row 5 (protocolNames[3],
                        // protocolDetails[5], true).
                        switch (position) {
                            case 0: {
                                protocolIndex = 0;
                                break;
                            }
                            case 1:
                            case 2: {
                                protocolIndex = 1;
                                break;
                            }
                            case 3: {
                                protocolIndex = 2;
                                break;
                            }
                            case 4:
                            case 5: {
                                protocolIndex = 3;
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                protocolIndex = 4;
                                break;
                            }
                            case 10: {
                                protocolIndex = 5;
                                break;
                            }
                            case 11: {
                                protocolIndex = 6;
                                break;
                            }
                            case 12: {
                                protocolIndex = 7;
                                break;
                            }
                            default: {
                                protocolIndex = 0;
                                break;
                            }
                        }
                        // The USB screen's list field is protocolItems, as on the Bluetooth
                        // screen.
                        ArrayList<DeviceProtocolItem> arrayList = ((USBActivity) this.target).protocolItems;
                        boolean selected = true;
                        lastProtocol = ObdConstants.protocolNames[protocolIndex];
                        // Only these two rows change, and every other row keeps whatever selected
                        // mark it already had.
                        arrayList.set(position, new DeviceProtocolItem(lastProtocol, ObdConstants.protocolDetails[position], selected));
                    }
                    ((USBActivity) this.target).updateDeviceInfo(true);
                    return;
                }
            default:
                {
                    // Wi-Fi screen, reached by any kind other than 0 and 1. It clears
                    // WiFiActivity's flag and closes its alertDialog.
                    WiFiActivity.dialogState = 0;
                    WiFiActivity.alertDialog.dismiss();
                    AppSettings.editor.putInt("key_settings_obdii_device_protocol", position);
                    AppSettings.editor.apply();
                    // As in the other branches, a repeated pick of the same row only refreshes the
                    // device info.
                    if (this.currentProtocol != position) {
                        int lastProtocolIndex;
                        // An unlisted currentProtocol such as 13 takes the name of group 0, but
                        // row 13 and protocolDetails[13] must still exist.
                        switch (this.currentProtocol) {
                            case 0: {
                                lastProtocolIndex = 0;
                                break;
                            }
                            case 1:
                            case 2: {
                                lastProtocolIndex = 1;
                                break;
                            }
                            case 3: {
                                lastProtocolIndex = 2;
                                break;
                            }
                            case 4:
                            case 5: {
                                lastProtocolIndex = 3;
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                lastProtocolIndex = 4;
                                break;
                            }
                            case 10: {
                                lastProtocolIndex = 5;
                                break;
                            }
                            case 11: {
                                lastProtocolIndex = 6;
                                break;
                            }
                            case 12: {
                                lastProtocolIndex = 7;
                                break;
                            }
                            default: {
                                lastProtocolIndex = 0;
                                break;
                            }
                        }
                        // The old row is rebuilt unselected with the group name and its own
                        // details.
                        String lastProtocol = ObdConstants.protocolNames[lastProtocolIndex];
                        ((WiFiActivity) this.target).protocolList.set(this.currentProtocol, new DeviceProtocolItem(lastProtocol, ObdConstants.protocolDetails[this.currentProtocol], false));
                        int protocolIndex;
                        switch (position) {
                            case 0: {
                                protocolIndex = 0;
                                break;
                            }
                            case 1:
                            case 2: {
                                protocolIndex = 1;
                                break;
                            }
                            case 3: {
                                protocolIndex = 2;
                                break;
                            }
                            case 4:
                            case 5: {
                                protocolIndex = 3;
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                protocolIndex = 4;
                                break;
                            }
                            case 10: {
                                protocolIndex = 5;
                                break;
                            }
                            case 11: {
                                protocolIndex = 6;
                                break;
                            }
                            case 12: {
                                protocolIndex = 7;
                                break;
                            }
                            default: {
                                protocolIndex = 0;
                                break;
                            }
                        }
                        // This screen's list field is named protocolList, not protocolItems.
                        ArrayList<DeviceProtocolItem> arrayList = ((WiFiActivity) this.target).protocolList;
                        boolean selected = true;
                        lastProtocol = ObdConstants.protocolNames[protocolIndex];
                        // The clicked row becomes the only row this call marks selected.
                        arrayList.set(position, new DeviceProtocolItem(lastProtocol, ObdConstants.protocolDetails[position], selected));
                    }
                    ((WiFiActivity) this.target).updateDeviceInfo(true);
                    return;
                }
        }
    }
}
