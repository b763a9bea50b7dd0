/*
 * Acts on shared static state for the OBD-II test screen. With mode 0 it reads
 * ObdSessionState.state and either starts an ObdCommunicationThread over Bluetooth, Wi-Fi or USB,
 * or stops that thread and reports the LicenseChecker.statusCode reason. Any other mode repaints
 * the screen from OBDIITestActivity's static progress, testStage, packet and timing fields, then
 * scores both tests and grades the result. Worker threads live in UsbSerialConnector's static
 * fields, and a start creates one only while its field is null, so the stop path must join and
 * clear it first. A repaint also stores time scores that a later repaint reads back.
 */
package app.obd;

import a.PointsRewardListener;
import app.bluetooth.UsbSerialConnector;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.velnetix.potenzadrive.OBDIIHandler;
import com.velnetix.potenzadrive.OBDIITestActivity;
import com.velnetix.potenzadrive.obd.R;

import ui.BaseActivity;
import util.ActivityUtils;
import app.layout.LayoutColorizer;
import settings.AppSettings;

import java.util.Objects;
import java.util.Set;
import androidx.core.content.ContextCompat;

// Mode 0 starts or stops the OBD-II connection, any other mode refreshes the test screen.
public final class TestStateRunnable implements Runnable {

	/**
	 * Selects the branch in run(). 0 goes to processConnectionState, and every other value goes to
	 * refreshTestScreen. The USB teardown path posts 1 to request a repaint.
	 */
	public final int mode;
	/**
	 * Screen whose views, launchers, engine button and communicationInterface both branches read
	 * and write. Messages, permission checks and color lookups go through the static
	 * OBDIITestActivity.currentInstance instead.
	 */
	public final OBDIITestActivity activity;

	/**
	 * Only stores the two values. Nothing happens until the instance is run, for example through
	 * runOnUiThread as the USB teardown path does.
	 */
	public TestStateRunnable(OBDIITestActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	/**
	 * State 0 means tear down and report. State 1 means connect, but only while AppSettings.busy
	 * is 0. Any other state does nothing. communicationInterface picks the transport: 0 uses the
	 * Bluetooth adapter and thread, 1 the Wi-Fi thread, and 2 the USB thread.
	 */
	private void processConnectionState() {
		int state = ObdSessionState.state;
		// The teardown runs whatever AppSettings.busy holds. Only the button reset further down
		// checks busy.
		if (state == 0) {
			// Cancels a callback still queued on the shared handler and clears both static
			// references, so the callback cannot fire after the session ended.
			Handler handler = AppSettings.handler;
			if (handler != null) {
				handler.removeCallbacks(AppSettings.pendingRunnable);
				AppSettings.pendingRunnable = null;
				AppSettings.handler = null;
			}
			OBDIITestActivity testActivity = this.activity;
			// The engine button goes to state 0 at once. The later reset with a delay value
			// depends on the transport and the status.
			AppSettings.setEngineButtonState(testActivity.activity, testActivity.engineStartStopButton, 0);
			// The event captures the status code before the end of this branch resets it to 0, so
			// the reason survives in analytics.
			Bundle bundle = new Bundle();
			bundle.putInt("communication_detect", LicenseChecker.statusCode);
			bundle.putInt("communication_interface", this.activity.communicationInterface);
			bundle.putInt("protocol_obd", ObdCommunicationThread.detectedProtocol);
			this.activity.firebaseAnalytics.logEvent("stop_engine", bundle);
			String message = null;
			// Codes 1 to 6 and 9 to 11 only pick a message, which is shown after the switch. Codes
			// 7, 8 and 12 show their message here and also post a ToastRunnable with index 0, 1 or
			// 2 to run 1750 ms later. Code 0 and unknown codes show nothing.
			switch (LicenseChecker.statusCode) {
				case 1:
					message = this.activity.getResources().getString(R.string.vehicleactivity_bluetooth_not_supported);
					break;
				case 2:
					message = this.activity.getResources().getString(R.string.vehicleactivity_bluetooth_no_device_assigned);
					break;
				case 3:
					message = this.activity.getResources().getString(R.string.vehicleactivity_bluetooth_unpaired_device);
					break;
				case 4:
					message = this.activity.getResources().getString(R.string.vehicleactivity_wifi_no_device_assigned);
					break;
				case 5:
					message = this.activity.getResources().getString(R.string.vehicleactivity_usb_no_device_attached);
					break;
				case 6:
					message = this.activity.getResources().getString(R.string.vehicleactivity_usb_no_support);
					break;
				case 7:
					ActivityUtils.showMessage(1, OBDIITestActivity.currentInstance, this.activity.getResources().getString(R.string.vehicleactivity_no_connection));
					(new Handler()).postDelayed(new ToastRunnable(this, 0), 1750L);
					break;
				case 8:
					ActivityUtils.showMessage(1, OBDIITestActivity.currentInstance, this.activity.getResources().getString(R.string.vehicleactivity_lost_connection));
					(new Handler()).postDelayed(new ToastRunnable(this, 1), 1750L);
					break;
				case 9:
					message = this.activity.getResources().getString(R.string.vehicleactivity_lost_connection);
					break;
				case 10:
					message = this.activity.getResources().getString(R.string.vehicleactivity_unstable_connection);
					break;
				case 11:
					message = this.activity.getResources().getString(R.string.vehicleactivity_broken_connection);
					break;
				case 12:
					ActivityUtils.showMessage(1, OBDIITestActivity.currentInstance, this.activity.getResources().getString(R.string.vehicleactivity_elm327));
					(new Handler()).postDelayed(new ToastRunnable(this, 2), 1750L);
					break;
				default:
					break;
			}

			// Only the single-message codes set this, so the three codes that already showed a
			// message do not show a second one.
			if (message != null) {
				ActivityUtils.showMessage(1, OBDIITestActivity.currentInstance, message);
			}

			// Stop the communication thread and drop the worker thread reference
			try {
				int communicationInterface = this.activity.communicationInterface;
				// For Bluetooth nothing is stopped unless an adapter is known. In every transport
				// stop() comes before join(), so the worker is told to end before this thread
				// waits on it.
				if (communicationInterface == 0) {
					if (UsbSerialConnector.bluetoothAdapter != null) {
						ObdCommunicationThread.stop();
						if (UsbSerialConnector.bluetoothThread != null) {
							// join() blocks until the worker exits, and only then is the field
							// cleared. The start branch creates a new worker only while this field
							// is null, so clearing it here is what allows a restart.
							UsbSerialConnector.bluetoothThread.join();
							UsbSerialConnector.bluetoothThread = null;
						}
					}
				} else if (communicationInterface == 1) {
					ObdCommunicationThread.stop();
					if (UsbSerialConnector.wifiThread != null) {
						UsbSerialConnector.wifiThread.join();
						UsbSerialConnector.wifiThread = null;
					}

					UsbSerialConnector.wifiThread = null;
				} else if (communicationInterface == 2) {
					// For USB, the static manager and driver are dropped before the worker is
					// stopped, but only when isUsbReady() reports ready.
					if (UsbSerialConnector.isUsbReady() && UsbSerialConnector.isUsbReady()) {
						UsbSerialConnector.usbManager = null;
						UsbSerialConnector.usbDriver = null;
					}

					ObdCommunicationThread.stop();
					if (UsbSerialConnector.usbThread != null) {
						UsbSerialConnector.usbThread.join();
						UsbSerialConnector.usbThread = null;
					}

					UsbSerialConnector.usbThread = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The button reset is skipped while AppSettings.busy is nonzero. The second argument
			// is 5000 when the transport still looks usable and 0 otherwise. Usable means
			// Bluetooth state 1, Wi-Fi transport 1, or a USB failure other than codes 5 and 6.
			if (AppSettings.busy == 0) {
				OBDIITestActivity current = this.activity;
				int communicationInterface = current.communicationInterface;
				if (communicationInterface == 0) {
					// Code 2 (no Bluetooth device assigned) always gets 0, whatever the adapter
					// state is.
					if (LicenseChecker.statusCode != 2) {
						if (UsbSerialConnector.bluetoothState() == 1) {
							current = this.activity;
							AppSettings.resetEngineButton(current.activity, 5000);
						} else {
							current = this.activity;
							AppSettings.resetEngineButton(current.activity, 0);
						}
					} else {
						AppSettings.resetEngineButton(current.activity, 0);
					}
				} else if (communicationInterface != 1) {
					if (communicationInterface == 2) {
						int statusCode = LicenseChecker.statusCode;
						// Codes 5 and 6 get 0 and also mark the test as running. They queue a mode
						// 1 repaint on the UI thread and keep that runnable in
						// OBDIITestActivity.updateRunnable.
						if (statusCode != 5 && statusCode != 6) {
							AppSettings.resetEngineButton(current.activity, 5000);
						} else {
							AppSettings.resetEngineButton(current.activity, 0);
							OBDIITestActivity.setTestRunning(true);
							OBDIITestActivity target = this.activity;
							target.runOnUiThread(OBDIITestActivity.updateRunnable = new TestStateRunnable(target, 1));
						}
					}
				} else if (LicenseChecker.statusCode != 4) {
					if (UsbSerialConnector.networkTransport(OBDIITestActivity.currentInstance) == 1) {
						current = this.activity;
						AppSettings.resetEngineButton(current.activity, 5000);
					} else {
						current = this.activity;
						AppSettings.resetEngineButton(current.activity, 0);
					}
				} else {
					AppSettings.resetEngineButton(current.activity, 0);
				}
			}

			// Cleared last, so a later teardown without a new failure shows no message and logs 0.
			LicenseChecker.statusCode = 0;
		} else if (state == 1 && AppSettings.busy == 0) {
			// Connect path. Every failure inside it sets the session state back to 0 so that a
			// later request can try again.
			OBDIITestActivity testActivity = this.activity;
			int communicationInterface = testActivity.communicationInterface;
			if (communicationInterface == 0) {
				// From API 31 (Android 12) the BLUETOOTH_CONNECT runtime permission is checked.
				// pendingStep 1 marks it as missing and 0 means nothing is outstanding. Older
				// versions skip the check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if (ContextCompat.checkSelfPermission(OBDIITestActivity.currentInstance, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
						this.activity.pendingStep = 1;
					} else {
						testActivity = this.activity;
						testActivity.pendingStep = 0;
					}
				} else {
					testActivity.pendingStep = 0;
				}

				// Connecting needs both adapter state 1 and pendingStep 0. A missing permission
				// therefore also falls through to the enable-Bluetooth request further down.
				if (UsbSerialConnector.bluetoothState() == 1 && this.activity.pendingStep == 0) {
					// An empty or absent saved device name ends with status 2 and state 0.
					if (!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))) {
						Set<BluetoothDevice> bondedDevices = UsbSerialConnector.bluetoothAdapter.getBondedDevices();
						// An empty bonded set skips the search and is handled like a device that
						// was not found.
						if (bondedDevices.size() > 0) {
							boolean found = false;
							for (BluetoothDevice device : bondedDevices) {
								// A bonded device matches only when both its name and its address
								// equal the saved ones. A null name is swapped for a fixed string
								// so that Objects.equals never compares null. The loop does not
								// stop at a match; found only records that one exists.
								if (!TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))
										&& Objects.equals(device.getName() != null ? device.getName() : "\0",
										AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null))
										&& !TextUtils.isEmpty(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))
										&& Objects.equals(device.getAddress(),
										AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null))) {
									found = true;
								}
							}

							if (found) {
								String deviceName = AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null);
								String deviceAddress = AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null);
								BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
								// The new instance is not stored. This line matters only for what
								// the constructor itself does.
								new UsbSerialConnector(defaultAdapter, deviceName, deviceAddress);
								UsbSerialConnector.bluetoothProtocol = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
								OBDIITestActivity target = this.activity;
								AppSettings.setEngineButtonState(target.activity, target.engineStartStopButton, 1);

								try {
									// A worker starts only if the adapter is set and no Bluetooth
									// worker exists, so repeated start requests do not create a
									// second thread. setProtocol runs first, so the handler has
									// the protocol before the thread begins.
									if (UsbSerialConnector.bluetoothAdapter != null && UsbSerialConnector.bluetoothThread == null) {
										OBDIIHandler.setProtocol(UsbSerialConnector.bluetoothProtocol);
										ObdCommunicationThread communicationThread = new ObdCommunicationThread();
										UsbSerialConnector.bluetoothThread = new Thread(communicationThread);
										UsbSerialConnector.bluetoothThread.start();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Returns so that the not-found handling below is skipped.
								return;
							}
						}

						// The saved device is no longer bonded. The status becomes 3, the state
						// goes back to 0, and the stored name and address are removed, so the next
						// start attempt ends with status 2 instead.
						LicenseChecker.statusCode = 3;
						ObdSessionState.setState(0);
						AppSettings.editor.remove("key_settings_obdii_bluetooth_device_name");
						AppSettings.editor.remove("key_settings_obdii_bluetooth_device_mac_address");
						AppSettings.editor.commit();
						return;
					}

					LicenseChecker.statusCode = 2;
					ObdSessionState.setState(0);
					return;
				}

				// Reached when the adapter is not in state 1 or the permission is missing. The
				// state goes back to 0 and the system enable-Bluetooth request is launched through
				// permissionLauncher.
				ObdSessionState.setState(0);
				Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
				ActivityResultLauncher<Intent> launcher = this.activity.permissionLauncher;
				launcher.launch(intent);
			} else if (communicationInterface == 1) {
				// Wi-Fi requires networkTransport to report 1. Otherwise the state returns to 0
				// and the Wi-Fi settings screen opens through settingsLauncher.
				if (UsbSerialConnector.networkTransport(OBDIITestActivity.currentInstance) != 1) {
					ObdSessionState.setState(0);
					Intent intent = new Intent("android.settings.WIFI_SETTINGS");
					ActivityResultLauncher<Intent> launcher = this.activity.settingsLauncher;
					launcher.launch(intent);
					return;
				}

				// The address and port are stored as hex strings
				String hexAddress = AppSettings.prefs.getString("key_settings_obdii_wifi_device_ip_address", "C0A8000A");
				String hexPort = AppSettings.prefs.getString("key_settings_obdii_wifi_device_port", "88B8");
				String address = Integer.toString(Integer.parseInt(hexAddress.substring(0, 2), 16)).concat(".")
						.concat(Integer.toString(Integer.parseInt(hexAddress.substring(2, 4), 16))).concat(".")
						.concat(Integer.toString(Integer.parseInt(hexAddress.substring(4, 6), 16))).concat(".")
						.concat(Integer.toString(Integer.parseInt(hexAddress.substring(6, 8), 16)));
				// The whole port string is read in base 16, for example "0050" gives 80.
				int port = Integer.parseInt(hexPort, 16);
				int protocol = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
				// Address, port and protocol go into static fields before any worker is created.
				UsbSerialConnector.wifiAddress = address;
				UsbSerialConnector.wifiPort = port;
				UsbSerialConnector.wifiProtocol = protocol;
				OBDIITestActivity target = this.activity;
				AppSettings.setEngineButtonState(target.activity, target.engineStartStopButton, 1);

				try {
					// This is the same single-thread guard as the Bluetooth start, keyed on
					// wifiThread.
					if (UsbSerialConnector.wifiThread == null) {
						OBDIIHandler.setProtocol(UsbSerialConnector.wifiProtocol);
						ObdCommunicationThread communicationThread = new ObdCommunicationThread();
						UsbSerialConnector.wifiThread = new Thread(communicationThread);
						UsbSerialConnector.wifiThread.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (communicationInterface == 2) {
				// USB needs isUsbReady(). Otherwise the state returns to 0 and permission is
				// requested for the current instance.
				if (!UsbSerialConnector.isUsbReady()) {
					ObdSessionState.setState(0);
					UsbSerialConnector.requestUsbPermission(OBDIITestActivity.currentInstance, true);
					return;
				}

				int protocol = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
				// The serial settings are fixed: 38400 baud, 8 data bits, 1 stop bit and parity
				// code 0. Only the protocol comes from preferences.
				UsbSerialConnector.baudRate = 38400;
				UsbSerialConnector.dataBits = 8;
				UsbSerialConnector.stopBits = 1;
				UsbSerialConnector.parity = 0;
				UsbSerialConnector.usbProtocol = protocol;
				OBDIITestActivity target = this.activity;
				AppSettings.setEngineButtonState(target.activity, target.engineStartStopButton, 1);

				try {
					if (UsbSerialConnector.usbThread == null) {
						OBDIIHandler.setProtocol(UsbSerialConnector.usbProtocol);
						ObdCommunicationThread communicationThread = new ObdCommunicationThread();
						UsbSerialConnector.usbThread = new Thread(communicationThread);
						UsbSerialConnector.usbThread.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void run() {
		// Any nonzero mode repaints, not only 1.
		switch (this.mode) {
			case 0:
				processConnectionState();
				return;
			default:
				refreshTestScreen();
		}
	}

	/**
	 * Repaints in three passes. First the overall progress bar, then the block for the current
	 * testStage, then the packet and time bars of both tests. The last pass also stores the time
	 * scores that stages 4 and 7 read.
	 */
	private void refreshTestScreen() {
		float progress = OBDIITestActivity.progress;
		OBDIITestActivity testActivity = this.activity;
		// -1 means there is no progress value. Any other value is rounded and clamped to 0..100
		// before it is shown as text and on the bar: 103.6 becomes 100, and -2.0 becomes 0.
		if (progress != -1.0F) {
			int percentage = Math.max(Math.min(Math.round(progress), 100), 0);
			testActivity.overallPercentageValue.setText(percentage + "%");
			testActivity.overallProgress.setVisibility(View.VISIBLE);
			testActivity.overallResultProgress.setVisibility(View.GONE);
			testActivity.overallProgress.setProgress(percentage);
		}

		// testStage drives the screen: -1 reset, 0 connecting, 1 initializing, 2 and 5 syncing,
		// 3 and 6 a test running, 4 and 7 test results, 8 final rating, 9 aborted, 10 failed.
		int state = OBDIITestActivity.testStage;
		// -1 clears the protocol fields and returns the overall area to its starting text, colors
		// and empty bars.
		if (state == -1) {
			testActivity.protocolValue.setText("");
			testActivity.protocolValueAux.setText("N/A");
			testActivity.protocolDetailsValue.setText("");
			testActivity.fastCommunicationValue.setText("N/A");
			testActivity.overallTestLabel.setText("PROGRESS");
			testActivity.overallPercentageValue.setText("0%");
			testActivity.overallPercentageValue.setTextColor(testActivity.getColor(R.color.colorGoldenPoppy));
			testActivity.overallProgress.setVisibility(View.VISIBLE);
			testActivity.overallProgress.setProgress(0);
			testActivity.overallResultProgress.setVisibility(View.GONE);
			testActivity.overallResultProgress.setProgress(0);
			testActivity.overallValue.setText("");
			testActivity.overallValue.setTextColor(testActivity.getColor(R.color.colorGoldenPoppy));
		} else if (state == 0) {
			testActivity.overallTestLabel.setText("PROGRESS");
			testActivity.overallValue.setText("Connecting...");
		} else if (state == 1) {
			testActivity.overallValue.setText("Initializing...");
		} else if (state == 2 || state == 5) {
			OBDIITestActivity.getOverallValue(testActivity).setText("Syncing...");
			TextView fastView;
			String fastText;
			// protocolNumber 0 means no protocol has been detected yet.
			if (OBDIITestActivity.protocolNumber == 0) {
				OBDIITestActivity.getProtocolValue(testActivity).setText("");
				OBDIITestActivity.getProtocolValueAux(testActivity).setText("Not detected");
				OBDIITestActivity.getProtocolDetailsValue(testActivity).setText("");
				fastView = OBDIITestActivity.getFastCommunicationValue(testActivity);
				fastText = "Unspecified";
			} else {
				TextView protocolView = OBDIITestActivity.getProtocolValue(testActivity);
				String[] protocolNames = ObdConstants.protocolNames;
				int protocol = OBDIITestActivity.protocolNumber;
				int nameIndex;
				// Maps protocol numbers to name entries: 1-2 to 1, 3 to 2, 4-5 to 3, 6-9 to 4, 10
				// to 5, 11 to 6 and 12 to 7. Anything else maps to 0. protocolNames therefore
				// needs at least eight entries.
				if (protocol >= 1 && protocol <= 2) {
					nameIndex = 1;
				} else if (protocol == 3) {
					nameIndex = 2;
				} else if (protocol >= 4 && protocol <= 5) {
					nameIndex = 3;
				} else if (protocol >= 6 && protocol <= 9) {
					nameIndex = 4;
				} else if (protocol == 10) {
					nameIndex = 5;
				} else if (protocol == 11) {
					nameIndex = 6;
				} else if (protocol == 12) {
					nameIndex = 7;
				} else {
					nameIndex = 0;
				}

				protocolView.setText(protocolNames[nameIndex]);
				OBDIITestActivity.getProtocolValueAux(testActivity).setText("");
				// Unlike the names, protocolDetails is indexed by the raw protocol number. It
				// therefore needs an entry for every value protocolNumber can hold.
				OBDIITestActivity.getProtocolDetailsValue(testActivity).setText(ObdConstants.protocolDetails[OBDIITestActivity.protocolNumber]);
				int detectedProtocol = OBDIITestActivity.protocolNumber;
				// Protocols 5 to 10 show YES. The same range later decides whether test 2 counts
				// in the final rating.
				if (detectedProtocol >= 5 && detectedProtocol <= 10) {
					fastView = OBDIITestActivity.getFastCommunicationValue(testActivity);
					fastText = "YES";
				} else {
					fastView = OBDIITestActivity.getFastCommunicationValue(testActivity);
					fastText = "NO";
				}
			}
			fastView.setText(fastText);
		} else if (state == 3) {
			testActivity.overallValue.setText("Running Test 1...");
		} else if (state == 4) {
			// Each half is x*(0.5-(1.26913-0.458658*ln(0.143391x+1.79669))*0.5), clamped to 0..50.
			// One half uses the packet percentage and the other the stored time score. For
			// example, packets 50 give about 18.4, and packets 100 give about 50.3, which is
			// clamped to 50.
			double packets = OBDIITestActivity.normalModeScore;
			double packetsScore = Math.max(Math.min(packets
					* (0.5 - (1.26913 - Math.log(packets * 0.143391 + 1.79669) * 0.458658) * 0.5), 50.0), 0.0);
			// normalModeTimeScore is written near the end of this method from
			// normalModeResponseTime, so this step reads the value stored by an earlier refresh, not
			// by this one.
			int timeScore = OBDIITestActivity.normalModeTimeScore;
			// The sum is clamped to 0..100 and truncated, so halves of 18.4 and 50 store 68.
			testActivity.normalModeResult = (int) Math.max(Math.min(Math.max(Math.min(timeScore
					* (0.5 - (1.26913 - Math.log(timeScore * 0.143391 + 1.79669) * 0.458658) * 0.5), 50.0), 0.0)
					+ packetsScore, 100.0), 0.0);

			// There are four tiles: index 0 uses the speaker fields, 1 wired, 2 bluetooth and 3
			// Android Auto. Each tile gets a delay estimate of (100 - packets) * average ms /
			// 16.27906, truncated, plus the average, plus 120 for index 2 or 75 for index 3. For
			// example, packets 90 and 50 ms give 500 / 16.27906 = 30.7, truncated to 30, so the
			// tiles get 80, 80, 200 and 155.
			for (int index = 0; index < 4; index++) {
				int adjustedTime;
				if (index == 2) {
					adjustedTime = (int) ((100 - OBDIITestActivity.normalModeScore) * OBDIITestActivity.normalModeResponseTime / 16.27906)
							+ OBDIITestActivity.normalModeResponseTime + 120;
				} else if (index == 3) {
					adjustedTime = (int) ((100 - OBDIITestActivity.normalModeScore) * OBDIITestActivity.normalModeResponseTime / 16.27906)
							+ OBDIITestActivity.normalModeResponseTime + 75;
				} else {
					adjustedTime = (int) ((100 - OBDIITestActivity.normalModeScore) * OBDIITestActivity.normalModeResponseTime / 16.27906)
							+ OBDIITestActivity.normalModeResponseTime;
				}

				int score;
				// Below 70 the score is round(0.181818t - 2.72727), clamped to 0..10, so 40 gives
				// 5. From 70 up it is 31.4767*ln(0.0644705t - 2.82754) - 6.4309, clamped to
				// 10..100 and truncated, so 100 gives about 34.06, stored as 34.
				if (adjustedTime < 70) {
					score = (int) Math.max(Math.min(Math.round(adjustedTime * 0.181818 - 2.72727), 10L), 0L);
				} else {
					score = (int) Math.max(Math.min(Math.log(adjustedTime * 0.0644705 - 2.82754) * 31.4767
							- 6.4309, 100.0), 10.0);
				}

				TextView resultView;
				if (index == 0) {
					resultView = testActivity.speakerResultTest1;
				} else if (index == 1) {
					resultView = testActivity.wiredResultTest1;
				} else if (index == 2) {
					resultView = testActivity.bluetoothResultTest1;
				} else {
					resultView = testActivity.androidAutoResultTest1;
				}
				resultView.setText(score + "%");

				// The color bands are 0-5, 6-15, 16-30, 31-50, 51-60, 61-70 and above 70. In test
				// 1 the two lowest bands color either a background view or a layout, depending on
				// the index. Higher bands always go through LayoutColorizer on the tile's layout.
				if (score >= 0 && score <= 5) {
					View background;
					if (index == 0) {
						background = testActivity.speakerBackgroundTest1;
					} else if (index == 1) {
						background = testActivity.wiredBackgroundTest1;
					} else if (index == 2) {
						background = testActivity.bluetoothBackgroundTest1;
					} else {
						background = testActivity.androidAutoBackgroundTest1;
					}
					background.setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.currentInstance, R.color.colorMediumSpringGreen));
				} else if (score >= 6 && score <= 15) {
					if (index == 0) {
						LayoutColorizer.applyColor(R.color.colorSpringGreen, OBDIITestActivity.getSpeakerLayoutTest1(testActivity));
					} else if (index == 1) {
						LayoutColorizer.applyColor(R.color.colorSpringGreen, OBDIITestActivity.getWiredLayoutTest1(testActivity));
					} else if (index == 2) {
						testActivity.bluetoothBackgroundTest1.setBackgroundColor(
								ContextCompat.getColor(OBDIITestActivity.currentInstance, R.color.colorSpringGreen));
					} else {
						View background = testActivity.androidAutoBackgroundTest1;
						background.setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.currentInstance, R.color.colorSpringGreen));
					}
				} else {
					int color;
					if (score >= 16 && score <= 30) {
						color = R.color.colorLemon;
					} else if (score >= 31 && score <= 50) {
						color = R.color.colorSunGlow;
					} else if (score >= 51 && score <= 60) {
						color = R.color.colorNeonCarrot;
					} else if (score >= 61 && score <= 70) {
						color = R.color.colorSunsetOrange;
					} else if (score < 70) {
						continue;
					} else {
						color = R.color.colorAlizarin;
					}

					LinearLayout layout;
					if (index == 0) {
						layout = OBDIITestActivity.getSpeakerLayoutTest1(testActivity);
					} else if (index == 1) {
						layout = OBDIITestActivity.getWiredLayoutTest1(testActivity);
					} else if (index == 2) {
						layout = OBDIITestActivity.getBluetoothLayoutTest1(testActivity);
					} else {
						layout = OBDIITestActivity.getAndroidAutoLayoutTest1(testActivity);
					}
					LayoutColorizer.applyColor(color, layout);
				}
			}

			// Each tile switches from its main label to the aux label and the score text, which
			// the reset pass at the end reverses.
			OBDIITestActivity.getSpeakerLabelMainTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getSpeakerLabelAuxTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getSpeakerResultTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getWiredLabelMainTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getWiredLabelAuxTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getWiredResultTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getBluetoothLabelMainTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getBluetoothLabelAuxTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getBluetoothResultTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getAndroidAutoLabelMainTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getAndroidAutoLabelAuxTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getAndroidAutoResultTest1(testActivity).setVisibility(View.VISIBLE);
		} else if (state == 6) {
			OBDIITestActivity.getOverallValue(testActivity).setText("Running Test 2...");
		} else if (state == 7) {
			// Test 2 reuses the test 1 formulas with the fast-mode packet percentage and time
			// score. The result is stored through setFastModeResult.
			double packets = OBDIITestActivity.fastModeScore;
			double packetsScore = Math.max(Math.min((0.5
					- (1.26913 - Math.log(packets * 0.143391 + 1.79669) * 0.458658) * 0.5) * packets,
					50.0), 0.0);
			// This is the same two-half score as in test 1. getFastModeTimeScore() is set at the end
			// of this method from fastModeResponseTime, so here it still holds the value from an
			// earlier refresh.
			double timeScore = OBDIITestActivity.getFastModeTimeScore();
			OBDIITestActivity.setFastModeResult(testActivity,
					(int) Math.max(Math.min(Math.max(Math.min((0.5 - (1.26913
					- Math.log(OBDIITestActivity.getFastModeTimeScore() * 0.143391 + 1.79669) * 0.458658) * 0.5)
					* timeScore, 50.0), 0.0) + packetsScore, 100.0), 0.0));

			// The delay estimate and score curve match test 1 but use fast-mode values. Unlike
			// test 1, every band colors the tile through its layout.
			for (int index = 0; index < 4; index++) {
				int adjustedTime;
				if (index == 2) {
					adjustedTime = (int) ((100 - OBDIITestActivity.fastModeScore) * OBDIITestActivity.fastModeResponseTime / 16.27906)
							+ OBDIITestActivity.fastModeResponseTime + 120;
				} else if (index == 3) {
					adjustedTime = (int) ((100 - OBDIITestActivity.fastModeScore) * OBDIITestActivity.fastModeResponseTime / 16.27906)
							+ OBDIITestActivity.fastModeResponseTime + 75;
				} else {
					adjustedTime = (int) ((100 - OBDIITestActivity.fastModeScore) * OBDIITestActivity.fastModeResponseTime / 16.27906)
							+ OBDIITestActivity.fastModeResponseTime;
				}

				int score;
				if (adjustedTime < 70) {
					score = (int) Math.max(Math.min(Math.round(adjustedTime * 0.181818 - 2.72727), 10L), 0L);
				} else {
					score = (int) Math.max(Math.min(Math.log(adjustedTime * 0.0644705 - 2.82754)
							* 31.4767 - 6.4309, 100.0), 10.0);
				}

				TextView resultView;
				if (index == 0) {
					resultView = OBDIITestActivity.getSpeakerResultTest2(testActivity);
				} else if (index == 1) {
					resultView = OBDIITestActivity.getWiredResultTest2(testActivity);
				} else if (index == 2) {
					resultView = OBDIITestActivity.getBluetoothResultTest2(testActivity);
				} else {
					resultView = OBDIITestActivity.getAndroidAutoResultTest2(testActivity);
				}
				resultView.setText(score + "%");

				int color;
				if (score >= 0 && score <= 5) {
					color = R.color.colorMediumSpringGreen;
				} else if (score >= 6 && score <= 15) {
					color = R.color.colorSpringGreen;
				} else if (score >= 16 && score <= 30) {
					color = R.color.colorLemon;
				} else if (score >= 31 && score <= 50) {
					color = R.color.colorSunGlow;
				} else if (score >= 51 && score <= 60) {
					color = R.color.colorNeonCarrot;
				} else if (score >= 61 && score <= 70) {
					color = R.color.colorSunsetOrange;
				} else if (score < 70) {
					continue;
				} else {
					color = R.color.colorAlizarin;
				}

				LinearLayout layout;
				if (index == 0) {
					layout = OBDIITestActivity.getSpeakerLayoutTest2(testActivity);
				} else if (index == 1) {
					layout = OBDIITestActivity.getWiredLayoutTest2(testActivity);
				} else if (index == 2) {
					layout = OBDIITestActivity.getBluetoothLayoutTest2(testActivity);
				} else {
					layout = OBDIITestActivity.getAndroidAutoLayoutTest2(testActivity);
				}
				LayoutColorizer.applyColor(color, layout);
			}

			OBDIITestActivity.getSpeakerLabelMainTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getSpeakerLabelAuxTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getSpeakerResultTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getWiredLabelMainTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getWiredLabelAuxTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getWiredResultTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getBluetoothLabelMainTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getBluetoothLabelAuxTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getBluetoothResultTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getAndroidAutoLabelMainTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getAndroidAutoLabelAuxTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getAndroidAutoResultTest2(testActivity).setVisibility(View.VISIBLE);
		} else if (state == 8) {
			// Stage 8 first handles a rewarded ad according to LicenseChecker.flags and then
			// computes the rating.
			BaseActivity hostActivity = testActivity.getHostActivity();
			byte rewardMode = LicenseChecker.flags;
			// Flag 1 acts only below 100 stored points. A loaded ad is shown with a
			// PointsRewardListener built from the current points. With no loaded ad, an internet
			// state of 1 starts a load and shows the reward_load_ad message. Any other internet
			// state shows the reward_internet message.
			if (rewardMode == 1) {
				int points = AppSettings.prefs.getInt("key_my_car_points", 0);
				if (points < 100) {
					RewardedAd rewardedAd = AdUtils.rewardedAd;
					if (rewardedAd != null) {
						rewardedAd.setFullScreenContentCallback(new AdCallback(hostActivity, "ca-app-pub-0000000000000000/0000000000", 1));
						AdUtils.rewardedAd.show(hostActivity, new PointsRewardListener(points));
					} else if (LicenseChecker.flags == 1) {
						String message;
						if (ActivityUtils.getInternetState(hostActivity) == 1) {
							if (AdUtils.rewardedAd == null) {
								AdUtils.loadRewarded(hostActivity, "ca-app-pub-0000000000000000/0000000000");
							}
							message = hostActivity.getResources().getString(R.string.vehicleactivity_reward_load_ad);
						} else {
							message = hostActivity.getResources().getString(R.string.vehicleactivity_reward_internet);
						}
						ActivityUtils.showMessage(0, hostActivity, message);
					}
				}
			} else if (rewardMode == 2) {
				// Flag 2 has no points check. A loaded ad is shown with a new UsbSerialConnector
				// as the reward listener. Without a loaded ad nothing happens.
				RewardedAd rewardedAd = AdUtils.rewardedAd;
				if (rewardedAd != null) {
					rewardedAd.setFullScreenContentCallback(new AdCallback(hostActivity, "ca-app-pub-0000000000000000/0000000000", 2));
					AdUtils.rewardedAd.show(hostActivity, new UsbSerialConnector());
				}
			}

			// When a protocol in 5..10 was detected, the rating weighs the test 1 result 0.35 and
			// the test 2 result 0.65. Any other protocol uses the test 1 result.
			int protocol = OBDIITestActivity.protocolNumber;
			int overall;
			if (protocol >= 5 && protocol <= 10) {
				double weighted = OBDIITestActivity.getFastModeResult(testActivity) * 0.65;
				// For example, test 1 at 80 and test 2 at 90 give 28 + 58.5 = 86.5, truncated to
				// 86.
				overall = (int) (OBDIITestActivity.getNormalModeResult(testActivity) * 0.35 + weighted);
			} else {
				overall = OBDIITestActivity.getNormalModeResult(testActivity);
			}
			OBDIITestActivity.setOverallResult(testActivity, overall);
			// The result is stored twice: first raw, then clamped to 0..100, so the text and the
			// bar stay within that range.
			OBDIITestActivity.setOverallResult(testActivity, Math.max(Math.min(OBDIITestActivity.getOverallResult(testActivity), 100), 0));
			OBDIITestActivity.getOverallTestLabel(testActivity).setText("PERFORMANCE RATING");
			OBDIITestActivity.getOverallPercentageValue(testActivity).setText(OBDIITestActivity.getOverallResult(testActivity) + " / 100");
			OBDIITestActivity.getOverallProgress(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getOverallResultProgress(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getOverallResultProgress(testActivity).setProgress(OBDIITestActivity.getOverallResult(testActivity));
			TextView ratingView;
			String ratingText;
			// The grades are 0-49 FAIL, 50-69 POOR, 70-75 FAIR, 76-81 AVERAGE, 82-88 GOOD, 89-94
			// VERY GOOD and 95-100 EXCELLENT, so 86 is GOOD. Each grade colors both the number and
			// the label.
			if (OBDIITestActivity.getOverallResult(testActivity) <= 49) {
				OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorAlizarin));
				OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorAlizarin));
				ratingView = OBDIITestActivity.getOverallValue(testActivity);
				ratingText = "FAIL";
			} else if (OBDIITestActivity.getOverallResult(testActivity) <= 69) {
				OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorSunsetOrange));
				OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorSunsetOrange));
				ratingView = OBDIITestActivity.getOverallValue(testActivity);
				ratingText = "POOR";
			} else if (OBDIITestActivity.getOverallResult(testActivity) <= 75) {
				OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorNeonCarrot));
				OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorNeonCarrot));
				ratingView = OBDIITestActivity.getOverallValue(testActivity);
				ratingText = "FAIR";
			} else if (OBDIITestActivity.getOverallResult(testActivity) <= 81) {
				OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorSunGlow));
				OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorSunGlow));
				ratingView = OBDIITestActivity.getOverallValue(testActivity);
				ratingText = "AVERAGE";
			} else if (OBDIITestActivity.getOverallResult(testActivity) <= 88) {
				OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorLemon));
				OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorLemon));
				ratingView = OBDIITestActivity.getOverallValue(testActivity);
				ratingText = "GOOD";
			} else if (OBDIITestActivity.getOverallResult(testActivity) <= 94) {
				OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorSpringGreen));
				OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorSpringGreen));
				ratingView = OBDIITestActivity.getOverallValue(testActivity);
				ratingText = "VERY GOOD";
			} else {
				OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorMediumSpringGreen));
				OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorMediumSpringGreen));
				ratingView = OBDIITestActivity.getOverallValue(testActivity);
				ratingText = "EXCELLENT";
			}
			ratingView.setText(ratingText);
		} else if (state == 9) {
			// Stages 9 and 10 clear the protocol fields as -1 does. Stage 9 shows "Test aborted"
			// under PROGRESS. Stage 10 shows "Test failed" under PERFORMANCE RATING with 0 / 100.
			OBDIITestActivity.getProtocolValue(testActivity).setText("");
			OBDIITestActivity.getProtocolValueAux(testActivity).setText("N/A");
			OBDIITestActivity.getProtocolDetailsValue(testActivity).setText("");
			OBDIITestActivity.getFastCommunicationValue(testActivity).setText("N/A");
			OBDIITestActivity.getOverallTestLabel(testActivity).setText("PROGRESS");
			OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorGoldenPoppy));
			OBDIITestActivity.getOverallValue(testActivity).setText("Test aborted");
			OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorGoldenPoppy));
			OBDIITestActivity.getOverallPercentageValue(testActivity).setText("0%");
			OBDIITestActivity.getOverallProgress(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getOverallResultProgress(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getOverallProgress(testActivity).setProgress(0);
		} else if (state == 10) {
			OBDIITestActivity.getProtocolValue(testActivity).setText("");
			OBDIITestActivity.getProtocolValueAux(testActivity).setText("N/A");
			OBDIITestActivity.getProtocolDetailsValue(testActivity).setText("");
			OBDIITestActivity.getFastCommunicationValue(testActivity).setText("N/A");
			OBDIITestActivity.getOverallTestLabel(testActivity).setText("PERFORMANCE RATING");
			OBDIITestActivity.getOverallValue(testActivity).setTextColor(testActivity.getColor(R.color.colorGoldenPoppy));
			OBDIITestActivity.getOverallValue(testActivity).setText("Test failed");
			OBDIITestActivity.getOverallPercentageValue(testActivity).setTextColor(testActivity.getColor(R.color.colorGoldenPoppy));
			OBDIITestActivity.getOverallPercentageValue(testActivity).setText("0 / 100");
			OBDIITestActivity.getOverallProgress(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getOverallResultProgress(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getOverallProgress(testActivity).setProgress(0);
		}

		// The stage is read again after the stage block. Stages 8 to 10 log a stop_engine event
		// with both tests' raw values and results. Every repaint made while the stage is 8 to 10
		// logs again.
		int finalState = OBDIITestActivity.testStage;
		if (finalState >= 8 && finalState <= 10) {
			Bundle bundle = new Bundle();
			bundle.putInt("communication_detect", LicenseChecker.getStatusCode());
			bundle.putInt("communication_interface", OBDIITestActivity.getCommunicationInterface(testActivity));
			bundle.putInt("protocol_obd", ObdCommunicationThread.detectedProtocol);
			bundle.putInt("test_1_packets", OBDIITestActivity.normalModeScore);
			bundle.putInt("test_1_time_average", OBDIITestActivity.normalModeResponseTime);
			bundle.putInt("result_test_1", OBDIITestActivity.getNormalModeResult(testActivity));
			bundle.putInt("test_2_packets", OBDIITestActivity.fastModeScore);
			bundle.putInt("test_2_time_average", OBDIITestActivity.fastModeResponseTime);
			bundle.putInt("result_test_2", OBDIITestActivity.getFastModeResult(testActivity));
			bundle.putInt("result_overall", OBDIITestActivity.getOverallResult(testActivity));
			OBDIITestActivity.getFirebaseAnalytics(testActivity).logEvent("stop_engine", bundle);
		}

		// -1 means test 1 has no packet result yet. The bar and text are cleared, and all four
		// tiles return to silver with their main labels shown.
		if (OBDIITestActivity.normalModeScore == -1) {
			OBDIITestActivity.getPacketsProgressTest1(testActivity).setProgress(0);
			OBDIITestActivity.getPacketsTextTest1(testActivity).setText("");
			OBDIITestActivity.getSpeakerLayoutTest1(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getSpeakerLabelMainTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getSpeakerLabelAuxTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getSpeakerResultTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getWiredLayoutTest1(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getWiredLabelMainTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getWiredLabelAuxTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getWiredResultTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getBluetoothLayoutTest1(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getBluetoothLabelMainTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getBluetoothLabelAuxTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getBluetoothResultTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getAndroidAutoLayoutTest1(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getAndroidAutoLabelMainTest1(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getAndroidAutoLabelAuxTest1(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getAndroidAutoResultTest1(testActivity).setVisibility(View.GONE);
		} else {
			OBDIITestActivity.getPacketsTextTest1(testActivity).setText(OBDIITestActivity.normalModeScore + "%");
			OBDIITestActivity.getPacketsProgressTest1(testActivity).setProgress(OBDIITestActivity.normalModeScore);
		}

		// Test 1 time score: 0 ms gives 100. Up to 150 ms the score is 143.75 - 0.625*max(ms-1,
		// 70), capped at 100, so 71 ms or less gives 100, 100 ms gives 81, and 150 gives 50. Above
		// 150 it is 71.43 - 0.142857*(ms-1), floored at 0, so 201 gives 42 and about 500 ms or
		// more gives 0.
		if (OBDIITestActivity.normalModeResponseTime == -1) {
			OBDIITestActivity.getTimeAverageProgressTest1(testActivity).setProgress(0);
			OBDIITestActivity.getTimeAverageTextTest1(testActivity).setText("");
		} else {
			OBDIITestActivity.getTimeAverageTextTest1(testActivity).setText(OBDIITestActivity.normalModeResponseTime + " ms");
			int averageMillis = OBDIITestActivity.normalModeResponseTime;
			if (averageMillis == 0) {
				OBDIITestActivity.setNormalModeTimeScore(100);
			} else if (averageMillis <= 150) {
				OBDIITestActivity.setNormalModeTimeScore(Math.min((int) (Math.max(averageMillis - 1, 70) * -0.625F + 143.75F), 100));
			} else {
				OBDIITestActivity.setNormalModeTimeScore(Math.max((int) ((averageMillis - 1) * -0.14285715F + 71.42857F), 0));
			}
			OBDIITestActivity.getTimeAverageProgressTest1(testActivity).setProgress(OBDIITestActivity.getNormalModeTimeScore());
		}

		// Test 2 tiles get the same reset when fastModeScore is -1.
		if (OBDIITestActivity.fastModeScore == -1) {
			OBDIITestActivity.getPacketsProgressTest2(testActivity).setProgress(0);
			OBDIITestActivity.getPacketsTextTest2(testActivity).setText("");
			OBDIITestActivity.getSpeakerLayoutTest2(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getSpeakerLabelMainTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getSpeakerLabelAuxTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getSpeakerResultTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getWiredLayoutTest2(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getWiredLabelMainTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getWiredLabelAuxTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getWiredResultTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getBluetoothLayoutTest2(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getBluetoothLabelMainTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getBluetoothLabelAuxTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getBluetoothResultTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getAndroidAutoLayoutTest2(testActivity).setBackgroundColor(ContextCompat.getColor(OBDIITestActivity.getInstance(), R.color.colorSilver));
			OBDIITestActivity.getAndroidAutoLabelMainTest2(testActivity).setVisibility(View.VISIBLE);
			OBDIITestActivity.getAndroidAutoLabelAuxTest2(testActivity).setVisibility(View.GONE);
			OBDIITestActivity.getAndroidAutoResultTest2(testActivity).setVisibility(View.GONE);
		} else {
			OBDIITestActivity.getPacketsTextTest2(testActivity).setText(OBDIITestActivity.fastModeScore + "%");
			OBDIITestActivity.getPacketsProgressTest2(testActivity).setProgress(OBDIITestActivity.fastModeScore);
		}

		// Test 2 time score: 0 ms gives 100. Up to 125 ms the score is 128.125 - 0.625*(ms-1),
		// capped at 100, so 100 ms gives 66 and 125 gives 50. Above 125 it is 66.67 -
		// 0.1333*(ms-1), floored at 0, so 226 gives 36. Unlike test 1, the slope starts at 1 ms,
		// so the score drops below 100 from 47 ms.
		if (OBDIITestActivity.fastModeResponseTime == -1) {
			OBDIITestActivity.getTimeAverageProgressTest2(testActivity).setProgress(0);
			OBDIITestActivity.getTimeAverageTextTest2(testActivity).setText("");
		} else {
			OBDIITestActivity.getTimeAverageTextTest2(testActivity).setText(OBDIITestActivity.fastModeResponseTime + " ms");
			int averageMillis = OBDIITestActivity.fastModeResponseTime;
			if (averageMillis == 0) {
				OBDIITestActivity.setFastModeTimeScore(100);
			} else {
				OBDIITestActivity.setFastModeTimeScore(averageMillis <= 125 ? Math.min((int) ((averageMillis - 1) * -0.625F + 128.125F), 100)
						: Math.max((int) ((averageMillis - 1) * -0.13333334F + 66.666664F), 0));
			}
			OBDIITestActivity.getTimeAverageProgressTest2(testActivity).setProgress(OBDIITestActivity.getFastModeTimeScore());
		}
	}
}
