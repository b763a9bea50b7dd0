/*
 * Routes value changes from number pickers to the screen that owns them. Indexes 0 to 4 stand for
 * the five Wi-Fi port digit pickers, from tens of thousands down to units, and any other index for
 * the USB baud-rate picker. The host is cast to the activity type the index implies, so a mismatch
 * throws ClassCastException.
 */
package app.obd;

import android.widget.NumberPicker;

import com.velnetix.potenzadrive.USBActivity;
import com.velnetix.potenzadrive.WiFiActivity;
import ui.BaseActivity;

public final class PickerChangeListener implements NumberPicker.OnValueChangeListener {
    public final BaseActivity host;
    public final int index;
    public PickerChangeListener(BaseActivity host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        switch (index) {
            case 0: {
                WiFiActivity wiFiActivity = (WiFiActivity) host;
                // Each port case passes the changed picker in its own slot and the activity's
                // other four pickers in the rest, keeping the argument order of limitPortPickers
                // fixed.
                WiFiActivity.limitPortPickers(picker, wiFiActivity.portThousandsPicker, wiFiActivity.portHundredsPicker, wiFiActivity.portTensPicker, wiFiActivity.portUnitsPicker);
                break;
            }
            case 1: {
                WiFiActivity wiFiActivity = (WiFiActivity) host;
                WiFiActivity.limitPortPickers(wiFiActivity.portTensOfThousandsPicker, picker, wiFiActivity.portHundredsPicker, wiFiActivity.portTensPicker, wiFiActivity.portUnitsPicker);
                break;
            }
            case 2: {
                WiFiActivity wiFiActivity = (WiFiActivity) host;
                WiFiActivity.limitPortPickers(wiFiActivity.portTensOfThousandsPicker, wiFiActivity.portThousandsPicker, picker, wiFiActivity.portTensPicker, wiFiActivity.portUnitsPicker);
                break;
            }
            case 3: {
                WiFiActivity wiFiActivity = (WiFiActivity) host;
                WiFiActivity.limitPortPickers(wiFiActivity.portTensOfThousandsPicker, wiFiActivity.portThousandsPicker, wiFiActivity.portHundredsPicker, picker, wiFiActivity.portUnitsPicker);
                break;
            }
            case 4: {
                WiFiActivity wiFiActivity = (WiFiActivity) host;
                WiFiActivity.limitPortPickers(wiFiActivity.portTensOfThousandsPicker, wiFiActivity.portThousandsPicker, wiFiActivity.portHundredsPicker, wiFiActivity.portTensPicker, picker);
                break;
            }
            default: {
                USBActivity usbActivity = (USBActivity) host;
                // The rate comes from the picker's current value used as an index into baudRates,
                // not from newValue, so value 2 parses baudRates[2]. A non-numeric entry would
                // throw NumberFormatException.
                usbActivity.baudRate = Integer.parseInt(USBActivity.baudRates[picker.getValue()]);
            }
        }
    }
}
