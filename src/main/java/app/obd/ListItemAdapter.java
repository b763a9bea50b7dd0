/*
 * Adapter for two single-choice lists, Bluetooth devices and OBD protocols, chosen by viewType at
 * construction. getView reuses a recycled row when given one, otherwise inflates the matching
 * layout, then copies the item's name, second text and selected flag into the row's two text views
 * and radio button. The items list is stored untyped, so it must hold BluetoothDeviceItem for view
 * type 0 and DeviceProtocolItem for any other type; a mismatch fails with ClassCastException when
 * a row is drawn.
 */
package app.obd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public final class ListItemAdapter extends ArrayAdapter {
    public final Object context;
    /**
     * The same list object handed to ArrayAdapter, kept here so getView can read items with their
     * concrete type.
     */
    public final Object items;
    public static ListItemAdapter instance;
    public final int viewType;

    public ListItemAdapter(BaseActivity baseActivity, ArrayList arrayList, int viewType) {
        // Resource 0 is passed because getView inflates its own layouts instead of using
        // ArrayAdapter's default view.
        super(baseActivity, 0, arrayList);
        this.viewType = viewType;
        this.context = baseActivity;
        this.items = arrayList;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        switch (this.viewType) {
            case 0: {
                BluetoothDeviceItem bluetoothDeviceItem;
                // Each adapter instance uses a single layout, so any convertView it gets back
                // already has the expected views and is reused as is.
                if (convertView == null) {
                    Context context = (Context) this.context;
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    view = layoutInflater.inflate(R.layout.item_bluetooth_devices, parent, false);
                } else {
                    view = convertView;
                }
                bluetoothDeviceItem = ((List<BluetoothDeviceItem>) this.items).get(position);
                TextView textView = view.findViewById(R.id.textview_device_name);
                textView.setText(bluetoothDeviceItem.name);
                textView = view.findViewById(R.id.textview_device_mac_address);
                textView.setText(bluetoothDeviceItem.macAddress);
                RadioButton radioButton = view.findViewById(R.id.radiobutton_device);
                // The checked state is set on every bind, so a recycled row never keeps the
                // previous item's selection.
                radioButton.setChecked(bluetoothDeviceItem.selected);
                return view;
            }
            default: {
                DeviceProtocolItem deviceProtocolItem;
                if (convertView == null) {
                    Context context = (Context) this.context;
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    view = layoutInflater.inflate(R.layout.item_obd_protocols, parent, false);
                } else {
                    view = convertView;
                }
                deviceProtocolItem = ((List<DeviceProtocolItem>) this.items).get(position);
                TextView textView = view.findViewById(R.id.textview_protocol_name);
                textView.setText(deviceProtocolItem.name);
                textView = view.findViewById(R.id.textview_protocol_details);
                textView.setText(deviceProtocolItem.details);
                RadioButton radioButton = view.findViewById(R.id.radiobutton_protocol);
                // Set on every bind for the same reason, clearing any check left from a recycled
                // row.
                radioButton.setChecked(deviceProtocolItem.selected);
                return view;
            }
        }
    }
}
