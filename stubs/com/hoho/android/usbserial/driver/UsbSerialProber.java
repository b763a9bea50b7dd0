/*
 * Stand-in for the usb-serial library's prober: lists a driver for each attached USB device of a
 * known USB-serial vendor (Atmel, FTDI, STMicroelectronics, Prolific, ARM, Silabs, Teensy,
 * Digispark, Qinheng, Leaflabs, Arduino), in the order of the manager's device list.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class UsbSerialProber {
    static final int[] VENDOR_IDS = {1003, 1027, 1155, 1659, 3368, 4292, 5824, 5840, 6790, 7855, 9025};

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int vendorId : VENDOR_IDS) {
                // Matches on vendor ID alone; the library's default prober matches listed pairs of
                // vendor and product ID.
                if (device.getVendorId() == vendorId) {
                    drivers.add(new UsbSerialDriver(device));
                }
            }
        }
        return drivers;
    }
}
