/*
 * Reacts to broadcasts for a Wi-Fi screen, with mode 0 handling connectivity changes and other
 * modes handling Wi-Fi state changes. In mode 0 it combines the active network, the transport code
 * from networkTransport and bit flags in the static WiFiActivity.dialogState. From these it
 * refreshes the device info, closes whichever dialog the flags mark and resets dialogState to 0,
 * then sets up ads for some license flags. The other mode maps the wifi_state extra to
 * updateDeviceInfo(true) or updateDeviceInfo(false).
 */
package app.obd;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velnetix.potenzadrive.WiFiActivity;
import app.bluetooth.UsbSerialConnector;

public final class WifiStateReceiver extends BroadcastReceiver {
    public final WiFiActivity activity;
    public final int mode;
    public WifiStateReceiver(WiFiActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WiFiActivity host = activity;
        // Mode 0 reacts to connectivity changes, any other mode to Wi-Fi state changes
        switch (mode) {
            case 0: {
                try {
                    // The literal "connectivity" is the value of Context.CONNECTIVITY_SERVICE. Any
                    // exception here or in the branches below is printed and swallowed, so the ad
                    // step after the try still runs.
                    NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
                    // The transport code is read even when no network is active, because the null
                    // branch below still uses it.
                    int netType = UsbSerialConnector.networkTransport(host.hostActivity);
                    if (activeNetwork != null) {
                        // An active network that is not connected leads to no change at all.
                        if (activeNetwork.isConnected()) {
                            if (netType == 1) {
                                host.updateDeviceInfo(true);
                                // On transport 1 only bit 2 of dialogState is checked, so state 4
                                // closes popupDialog and resets to 0, while state 1 or 2 is kept.
                                if (((WiFiActivity.dialogState >> 2)&1) == 1) {
                                    Dialog d = WiFiActivity.popupDialog;
                                    // Each dialog is dismissed only if it exists and is showing,
                                    // but dialogState is reset to 0 either way, which clears every
                                    // bit and not just the one tested.
                                    if (d != null) {
                                        if (d.isShowing()) {
                                            WiFiActivity.popupDialog.dismiss();
                                        }
                                    }
                                    WiFiActivity.dialogState = 0;
                                }
                            } else if (netType == 0) {
                                host.updateDeviceInfo(false);
                                // Bits are tested in the order 0, 1, 2 and only the first one set
                                // acts. With state 5, bit 0 closes popupDialog and the reset to 0
                                // also drops bit 2.
                                if ((WiFiActivity.dialogState & 1) == 1) {
                                    Dialog d = WiFiActivity.popupDialog;
                                    if (d != null) {
                                        if (d.isShowing()) {
                                            WiFiActivity.popupDialog.dismiss();
                                        }
                                    }
                                    WiFiActivity.dialogState = 0;
                                } else if (((WiFiActivity.dialogState >> 1)&1) == 1) {
                                    Dialog d = WiFiActivity.alertDialog;
                                    if (d != null) {
                                        if (d.isShowing()) {
                                            WiFiActivity.alertDialog.dismiss();
                                        }
                                    }
                                    WiFiActivity.dialogState = 0;
                                } else if (((WiFiActivity.dialogState >> 2)&1) == 1) {
                                    Dialog d = WiFiActivity.popupDialog;
                                    if (d != null) {
                                        if (d.isShowing()) {
                                            WiFiActivity.popupDialog.dismiss();
                                        }
                                    }
                                    WiFiActivity.dialogState = 0;
                                }
                            } else if (netType == 2) {
                                if ((WiFiActivity.dialogState & 1) == 1)
                                {
                                    Dialog d = WiFiActivity.popupDialog;
                                    if (d != null) {
                                        if (d.isShowing()) {
                                            WiFiActivity.popupDialog.dismiss();
                                        }
                                    }
                                    WiFiActivity.dialogState = 0;
                                } else if (((WiFiActivity.dialogState >> 1)&1) == 1) {
                                    Dialog d = WiFiActivity.alertDialog;
                                    if (d != null) {
                                        if (d.isShowing()) {
                                            WiFiActivity.alertDialog.dismiss();
                                        }
                                    }
                                    WiFiActivity.dialogState = 0;
                                }
                            }
                        }
                    } else if (netType == 0) {
                        host.updateDeviceInfo(false);
                        if ((WiFiActivity.dialogState&1) == 1) {
                            Dialog d = WiFiActivity.popupDialog;
                            if (d != null) {
                                if (d.isShowing()) {
                                    WiFiActivity.popupDialog.dismiss();
                                }
                            }
                            WiFiActivity.dialogState = 0;
                        } else if (((WiFiActivity.dialogState >> 1) & 1) == 1) {
                            Dialog d = WiFiActivity.alertDialog;
                            if (d != null) {
                                if (d.isShowing()) {
                                    WiFiActivity.alertDialog.dismiss();
                                }
                            }
                            WiFiActivity.dialogState = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Ads are set up for flags 1 or 2 whether or not the block above threw.
                if (LicenseChecker.flags == 1 || LicenseChecker.flags == 2) {
                    host.setupAds();
                }
                break;
            }
            default: {
                // The unknown state is both the default for a missing extra and a handled value, so
                // an absent extra reports not connected. Other values change nothing.
                int extra = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
                // Enabling counts as not yet connected, so only the enabled state reports true.
                if (extra == WifiManager.WIFI_STATE_DISABLING || extra == WifiManager.WIFI_STATE_DISABLED
                        || extra == WifiManager.WIFI_STATE_ENABLING) {
                    host.updateDeviceInfo(false);
                    break;
                }
                if (extra == WifiManager.WIFI_STATE_ENABLED) {
                    host.updateDeviceInfo(true);
                    break;
                }
                if (extra != WifiManager.WIFI_STATE_UNKNOWN) {
                    break;
                }
                host.updateDeviceInfo(false);
                break;
            }
        }
    }
}
