/*
 * Connection helpers that keep all transport state in public static fields, so every caller shares
 * one Bluetooth adapter, USB manager and driver, device name and address, worker threads and
 * serial settings. The Bluetooth, network and USB checks each report a small integer code instead
 * of throwing. requestUsbPermission stores the USB manager and driver, so it has to run before
 * isUsbReady can report true. The same class also serves unrelated callbacks: it sizes a card's
 * shadow padding, turns an AdRequestData record into a WorkSpec, and runs a database step on
 * WorkSpec enqueue times.
 */
package app.bluetooth;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import app.obd.ObdCommunicationThread;
import card.LayeredDrawable;
import card.ShadowMath;
import common.CardHolder;
import logging.DebugFileWriter;
import database.SqlDatabase;
import database.WorkSpec;
import migration.ResetCallback;
import storage.AdRequestData;
import storage.RequestResult;
import storage.RewardAdLoader;
import ui.BaseActivity;

import java.util.List;

public final class UsbSerialConnector implements AppGlobals, ResetCallback, OnUserEarnedRewardListener, RewardAdLoader {
    /**
     * One worker thread per transport; volatile so a thread started or cleared on one thread is
     * seen by code checking it from another.
     */
    public static volatile Thread usbThread;
    public static UsbManager usbManager;
    public static UsbSerialDriver usbDriver;
    public static String deviceName;
    public static String deviceAddress;
    public static BluetoothAdapter bluetoothAdapter;
    public static String wifiAddress;
    public static volatile Thread wifiThread;
    public static volatile Thread bluetoothThread;
    /**
     * Protocol, port and serial-line settings are static, so they are shared by all instances and
     * keep their last values for the life of the process.
     */
    public static int wifiProtocol;
    public static int usbProtocol;
    public static int stopBits;
    public static int parity;
    public static int baudRate;
    public static int dataBits;
    public static int bluetoothProtocol;
    public static int wifiPort;

    // Returns 2 when there is no adapter, 1 when it is enabled, 0 when it is disabled.
    public static int bluetoothState() {
        // The adapter is fetched again on every call, replacing whatever a constructor stored.
        UsbSerialConnector.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A running Bluetooth thread triggers a stop of the OBD communication thread before the
        // state is reported, so this check is not free of side effects.
        if(UsbSerialConnector.bluetoothThread != null) {
            ObdCommunicationThread.stop();
        }

        if(UsbSerialConnector.bluetoothAdapter != null) {
            if(UsbSerialConnector.bluetoothAdapter.isEnabled()) {
                return 1;
            }

            return 0;
        }

        return 2;
    }

    /**
     * Keeps the card background's radius, compat-padding and corner-overlap flags in step with the
     * card, then sets the view's shadow padding from them.
     */
    public void applyCardElevation(CardHolder bridgeDelegate, float elevation) {
        LayeredDrawable background = (LayeredDrawable)bridgeDelegate.background;
        boolean useCompatPadding = ((CardView)bridgeDelegate.cardView).getUseCompatPadding();
        boolean preventCornerOverlap = bridgeDelegate.preventCornerOverlap();
        // The drawable's bounds are recomputed and it is redrawn only when one of the three values
        // changed, which avoids needless redraws on repeated calls with the same elevation.
        if(elevation != background.radius || background.compatPadding != useCompatPadding || background.preventCorners != preventCornerOverlap) {
            background.radius = elevation;
            background.compatPadding = useCompatPadding;
            background.preventCorners = preventCornerOverlap;
            background.updateBounds(null);
            background.invalidateSelf();
        }

        // Without compat padding the shadow is given no room, so all four paddings are zero.
        if(!((CardView)bridgeDelegate.cardView).getUseCompatPadding()) {
            bridgeDelegate.setShadowPadding(0, 0, 0, 0);
            return;
        }

        LayeredDrawable drawable = (LayeredDrawable)bridgeDelegate.background;
        float radius = drawable.radius;
        float shadowSize = drawable.shadowSize;
        // Each padding is rounded up to whole pixels so the shadow is never clipped; a computed
        // 3.2 becomes 4. Left and right share the horizontal value, top and bottom the vertical
        // one.
        int horizontalPadding = ((int)Math.ceil(ShadowMath.horizontalPadding(radius, shadowSize, bridgeDelegate.preventCornerOverlap())));
        int verticalPadding = ((int)Math.ceil(ShadowMath.verticalPadding(radius, shadowSize, bridgeDelegate.preventCornerOverlap())));
        bridgeDelegate.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    /**
     * Every instance overwrites the shared static adapter, device name and address and resets the
     * Bluetooth protocol to 0, so the last instance created wins.
     */
    public UsbSerialConnector(BluetoothAdapter bluetoothAdapter, String deviceName, String deviceAddress) {
        super();
        UsbSerialConnector.bluetoothAdapter = bluetoothAdapter;
        UsbSerialConnector.deviceName = deviceName;
        UsbSerialConnector.deviceAddress = deviceAddress;
        UsbSerialConnector.bluetoothProtocol = 0;
    }

    // Returns 1 on a Wi-Fi transport, 2 on any other transport or without a connectivity service, 0 without network capabilities.
    public static int networkTransport(BaseActivity activity) {
        // The string is the platform's connectivity service name; a missing service falls through
        // to the result 2.
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService("connectivity");
        if(connectivityManager != null) {
            // Capabilities come back null when no usable network is active, and the method then
            // returns 0.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if(capabilities == null) {
                return 0;
            }

            if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 1;
            }

            return 2;
        }

        return 2;
    }

    public static boolean isUsbReady() {
        // Both values are written by requestUsbPermission; usbDriver keeps its last value when a
        // later call finds no driver and returns 1.
        return UsbSerialConnector.usbManager != null && UsbSerialConnector.usbDriver != null;
    }

    // Picks the first USB serial driver, records its vendor and chip names and asks for permission when needed.
    public static int requestUsbPermission(BaseActivity activity, boolean showPermission) {
        // The manager is looked up again on each call, and a null manager or an empty device list
        // makes the method return 1 without probing.
        UsbSerialConnector.usbManager = (UsbManager)activity.getSystemService("usb");
        boolean usbDeviceEnumerationHasBeenWorking = UsbSerialConnector.usbManager != null && !UsbSerialConnector.usbManager.getDeviceList().isEmpty();
        if(usbDeviceEnumerationHasBeenWorking) {
            // Only the first driver in the prober's list is used, so with several adapters plugged
            // in the rest are ignored.
            List<UsbSerialDriver> usbDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(UsbSerialConnector.usbManager);
            if(usbDrivers.isEmpty()) {
                return 1;
            }

            UsbSerialConnector.usbDriver = usbDrivers.get(0);
            // The vendor ID picks the name written to DebugFileWriter.vendorName, and the product
            // ID within that vendor picks the chip label; a product ID not listed leaves the label
            // as "Unknown". For example vendor 1027 with product 24599 sets the vendor name but
            // keeps the chip label "Unknown".
            String usbDevice = "Unknown";
            switch(UsbSerialConnector.usbDriver.getDevice().getVendorId()) {
                case 1003: {
                    DebugFileWriter.vendorName = "Atmel";
                    usbDevice = "Unknown";
                    if(UsbSerialConnector.usbDriver.getDevice().getProductId() == 8260) {
                        usbDevice = "LUFA";
                    }

                    break;
                }
                case 1027: {
                    DebugFileWriter.vendorName = "FTDI";
                    usbDevice = "Unknown";
                    switch(UsbSerialConnector.usbDriver.getDevice().getProductId()) {
                        case 24577: {
                            usbDevice = "FT232R";
                            break;
                        }
                        case 24592: {
                            usbDevice = "FT2232H";
                            break;
                        }
                        case 24593: {
                            usbDevice = "FT4232H";
                            break;
                        }
                        case 24596: {
                            usbDevice = "FT232H";
                            break;
                        }
                        case 24597: {
                            usbDevice = "FT230X, FT231X, FT234XD";
                            break;
                        }
                    }

                    break;
                }
                case 1155: {
                    DebugFileWriter.vendorName = "STMicroelectronics";
                    usbDevice = "Unknown";
                    if(UsbSerialConnector.usbDriver.getDevice().getProductId() == 22336) {
                        usbDevice = "CDC";
                    }

                    break;
                }
                case 1659: {
                    DebugFileWriter.vendorName = "Prolific";
                    usbDevice = "Unknown";
                    switch(UsbSerialConnector.usbDriver.getDevice().getProductId()) {
                        case 8963: {
                            usbDevice = "PL2303HX/PL2303HXD/PL2303TA";
                            break;
                        }
                        case 9123: {
                            usbDevice = "PL2303GC";
                            break;
                        }
                        case 9139: {
                            usbDevice = "PL2303GB";
                            break;
                        }
                        case 9155: {
                            usbDevice = "PL2303GT";
                            break;
                        }
                        case 9171: {
                            usbDevice = "PL2303GL";
                            break;
                        }
                        case 9187: {
                            usbDevice = "PL2303GE";
                            break;
                        }
                        case 9203: {
                            usbDevice = "PL2303GS";
                            break;
                        }
                    }

                    break;
                }
                case 3368: {
                    DebugFileWriter.vendorName = "ARM";
                    usbDevice = "Unknown";
                    if(UsbSerialConnector.usbDriver.getDevice().getProductId() == 516) {
                        usbDevice = "Mbed";
                    }

                    break;
                }
                case 4292: {
                    DebugFileWriter.vendorName = "Silabs";
                    usbDevice = "Unknown";
                    switch(UsbSerialConnector.usbDriver.getDevice().getProductId()) {
                        case 60000: {
                            usbDevice = "CP2102/CP210x";
                            break;
                        }
                        case 60016: {
                            usbDevice = "CP2105";
                            break;
                        }
                        case 60017: {
                            usbDevice = "CP2108";
                            break;
                        }
                    }

                    break;
                }
                case 5824: {
                    DebugFileWriter.vendorName = "Teensy";
                    usbDevice = "Unknown";
                    if(UsbSerialConnector.usbDriver.getDevice().getProductId() == 1155) {
                        usbDevice = "Teensyduino";
                    }

                    break;
                }
                case 5840: {
                    DebugFileWriter.vendorName = "Digispark";
                    usbDevice = "Unknown";
                    if(UsbSerialConnector.usbDriver.getDevice().getProductId() == 2174) {
                        usbDevice = "Attiny85";
                    }

                    break;
                }
                case 6790: {
                    DebugFileWriter.vendorName = "Qinheng";
                    usbDevice = "Unknown";
                    switch(UsbSerialConnector.usbDriver.getDevice().getProductId()) {
                        case 21795: {
                            usbDevice = "CH341A";
                            break;
                        }
                        case 29987: {
                            usbDevice = "CH340";
                            break;
                        }
                    }

                    break;
                }
                case 7855: {
                    DebugFileWriter.vendorName = "Leaflabs";
                    usbDevice = "Unknown";
                    if(UsbSerialConnector.usbDriver.getDevice().getProductId() == 4) {
                        usbDevice = "Maple";
                    }

                    break;
                }
                case 9025: {
                    DebugFileWriter.vendorName = "Arduino";
                    DebugFileWriter.chipName.getClass();
                    break;
                }

                default: {
                    // A vendor ID with no case still gets a vendor name of "Unknown" and, through
                    // the assignment below, a chip label of "Unknown".
                    DebugFileWriter.vendorName = "Unknown";
                    break;
                }
            }

            // The chip label is written once after the switch, so every matched vendor overwrites
            // the previous device's label.
            DebugFileWriter.chipName = usbDevice;
        }
        else {
            return 1;
        }

        // From Android 14 on, permission is requested whatever showPermission says; before that
        // only when the caller asks for it.
        if((showPermission) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
            PendingIntent broadcast;
            Intent intent = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent("com.velnetix.potenzadrive.obd.USB_PERMISSION").setPackage(activity.getPackageName());
                // Android 14 rejects a mutable PendingIntent that wraps an implicit intent, so the
                // intent names this app, and stays mutable for the system's extras.
                broadcast = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            }
            else {
                // Before Android 14 the same action is sent without naming a package.
                intent = new Intent("com.velnetix.potenzadrive.obd.USB_PERMISSION");
                broadcast = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            }

            // The answer comes back later as a broadcast with this action, so the 0 returned below
            // means a device was found and, where asked, a request was sent, not that permission
            // was granted.
            UsbSerialConnector.usbManager.requestPermission(UsbSerialConnector.usbDriver.getDevice(), broadcast);
        }

        return 0;
    }

    @Override  // storage.RewardAdLoader
    public RequestResult convertRequest(AdRequestData adRequestData) {
        // Copies the five fields of the request into a new WorkSpec, field for field.
        return new WorkSpec(adRequestData.id, adRequestData.workerClassName, adRequestData.input, adRequestData.tags, adRequestData.runAttemptCount);
    }

    @Override
    public void onUserEarnedReward() {
    }

    @Override  // migration.ResetCallback
    public void resetEnqueueTimes(SqlDatabase database) {
        // Only rows whose enqueue time is exactly 0 become -1; every other row, including ones
        // already at -1, is left as it is.
        database.execSQL("UPDATE WorkSpec SET `last_enqueue_time` = -1 WHERE `last_enqueue_time` = 0");
    }

    /**
     * Unlike the three-argument constructor, this one leaves all shared static state untouched.
     */
    public UsbSerialConnector() {
    }
}
