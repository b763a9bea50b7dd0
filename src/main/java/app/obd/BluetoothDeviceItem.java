/*
 * Mutable row data for the Bluetooth device list: display name, MAC address and selection flag.
 */
package app.obd;

public final class BluetoothDeviceItem {
    public String name;
    public String macAddress;
    public boolean selected;
}
