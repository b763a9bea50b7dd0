/*
 * Stand-in for the usb-serial library's driver: one USB device with one serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public final class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort());
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
