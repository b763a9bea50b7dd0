/*
 * Stand-in for the usb-serial library's port: once opened on a device connection, what is
 * written goes to the OBD adapter stand-in (elm327.Elm327Adapter.usb) and reads return its
 * replies.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

import elm327.Elm327Adapter;

public final class UsbSerialPort {
    private UsbDeviceConnection connection;

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IOException("no device connection");
        if (this.connection != null) throw new IOException("already open");
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
    }

    public void write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        Elm327Adapter.usb.write(src, src.length);
    }

    /**
     * Reads what the adapter has sent, waiting up to timeoutMillis; returns the count read.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        checkOpen();
        // Waits at most timeoutMillis, so a timeout of 0 returns at once, while in the usb-serial
        // library a read timeout of 0 waits without limit.
        return Elm327Adapter.usb.read(dest, timeoutMillis);
    }

    public void close() throws IOException {
        checkOpen();
        connection = null;
    }

    private void checkOpen() throws IOException {
        if (connection == null) throw new IOException("port not open");
    }
}
