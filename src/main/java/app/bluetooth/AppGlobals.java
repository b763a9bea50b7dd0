package app.bluetooth;

/**
 * Marker of the class that holds the app's connection globals (UsbSerialConnector).
 */
public interface AppGlobals {
}
