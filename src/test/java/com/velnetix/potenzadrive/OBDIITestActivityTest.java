/*
 * Runs the OBD-II test screen against the adapter that Elm327Adapter serves, over Wi-Fi, Bluetooth
 * and USB, and checks the formulas and parsers the results come from. A tap on the start button
 * makes UsbSerialConnector start a worker thread; the worker talks to the adapter through
 * ObdCommunicationThread and posts each stage to the main looper, and the test thread must run
 * that looper itself (waitFor) to see the screen change. The progress is shared through statics:
 * OBDIITestActivity.testStage (3 while test 1 runs, 8 at the rating, 9 after back during a test),
 * ObdSessionState.state (0 when idle) and AppSettings.busy during the button's five-second wait.
 * tearDown stops the adapter and the worker before destroying the screen and then clears every
 * static, so no thread or socket outlives its test.
 */
package com.velnetix.potenzadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnetix.potenzadrive.obd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.bluetooth.UsbSerialConnector;
import app.obd.LicenseChecker;
import app.obd.ObdCommunicationThread;
import app.obd.ObdSessionState;
import app.obd.PressWaitTimer;
import app.obd.TestStateRunnable;
import elm327.Elm327Adapter;
import settings.AppSettings;

/**
 * The OBD-II test screen with the real worker against the ELM327 adapter stand-in, and the rules
 * its results rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class OBDIITestActivityTest {
    private Context context;
    private ActivityController<OBDIITestActivity> controller;
    private OBDIITestActivity screen;
    /**
     * The worker started by the last tap, kept so the test can wait for it to end and tearDown can
     * join it.
     */
    private Thread worker;
    /**
     * The two threads that copy bytes between the Bluetooth socket and the adapter in the
     * Bluetooth test.
     */
    private final Thread[] bridge = new Thread[2];

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.prefs = context.getSharedPreferences("potenza_drive_saved_preferences", Context.MODE_PRIVATE);
        AppSettings.editor = AppSettings.prefs.edit();
        // Edition 2 is set so the screen runs the test itself and shows no edition notice.
        LicenseChecker.flags = 2;
        // Every test starts with Wi-Fi as the active transport, because the Wi-Fi interface
        // refuses to start without it.
        transport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        // The adapter and the link are stopped first so that a worker blocked on a read ends, and
        // only then is it joined for up to 15 s.
        Elm327Adapter.stop();
        ObdCommunicationThread.stop();
        if (worker != null) worker.join(15000);
        for (Thread thread : bridge) if (thread != null) thread.interrupt();
        // Destroying the screen last means the worker's final posts can no longer reach a live
        // screen.
        if (controller != null) controller.pause().stop().destroy();
        ObdCommunicationThread.tcpSocket = null;
        ObdSessionState.state = 0;
        LicenseChecker.statusCode = 0;
        UsbSerialConnector.wifiThread = null;
        UsbSerialConnector.bluetoothThread = null;
        UsbSerialConnector.usbThread = null;
        UsbSerialConnector.usbManager = null;
        UsbSerialConnector.usbDriver = null;
        Elm327Adapter.replyDelayMillis = 0;
        Elm327Adapter.chip = "ELM327 v1.5";
    }

    private void transport(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(type);
        // The capabilities are attached to the current active network, which is the one the screen
        // checks before a Wi-Fi test.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private void open(int communicationInterface) {
        // The interface is stored before build(), because the screen reads it when it is created.
        AppSettings.editor.putInt("key_settings_communication_interface", communicationInterface).commit();
        controller = Robolectric.buildActivity(OBDIITestActivity.class).setup();
        screen = controller.get();
    }

    private void pointWifiAt(int port) {
        // Address and port are both stored as hex strings; the port becomes hex through
        // Integer.toHexString, so 35000 is stored as "88b8".
        AppSettings.editor.putString("key_settings_obdii_wifi_device_ip_address", "7F000001")
                .putString("key_settings_obdii_wifi_device_port", Integer.toHexString(port)).commit();
    }

    /** Taps the engine button and keeps the worker the tap started. */
    private void tap() {
        screen.engineStartStopButton.performClick();
        // Only the Wi-Fi and Bluetooth workers are picked up here; the USB test reads
        // UsbSerialConnector.usbThread itself.
        Thread started = UsbSerialConnector.wifiThread != null ? UsbSerialConnector.wifiThread : UsbSerialConnector.bluetoothThread;
        if (started != null) worker = started;
    }

    /** Runs the main looper until the condition holds, as the UI thread would. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Looper posts from the worker run only when this thread idles the main looper, so the
        // loop sleeps 10 ms, idles and checks again, and gives up after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private void waitForStop() throws InterruptedException {
        // The worker thread must have ended and the session state be back to 0; one more idle then
        // runs the screen updates the worker queued last.
        waitFor(() -> !worker.isAlive() && ObdSessionState.state == 0);
        ShadowLooper.idleMainLooper();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private int color(int res) {
        return context.getColor(res);
    }

    private int runToRating() throws InterruptedException {
        tap();
        // Stage 8 is the rating stage, so the test has run through to its end.
        waitFor(() -> OBDIITestActivity.testStage == 8);
        waitForStop();
        assertEquals("PERFORMANCE RATING", screen.overallTestLabel.getText().toString());
        String rating = screen.overallPercentageValue.getText().toString();
        // The rating reads "N / 100"; the number before the first space is returned.
        assertTrue(rating, rating.matches("\\d+ / 100"));
        return Integer.parseInt(rating.split(" ")[0]);
    }

    @Test
    public void wifiTestRatesTheAdapterAndEachSessionWritesItsLog() throws Exception {
        // Elm327Adapter.start(0) returns the port the adapter is listening on, which is stored for
        // the Wi-Fi interface.
        pointWifiAt(Elm327Adapter.start(0));
        open(1);

        int rating = runToRating();
        assertEquals("ISO 15765-4 CAN", screen.protocolValue.getText().toString());
        assertEquals("11 bit ID, 500 kbaud", screen.protocolDetailsValue.getText().toString());
        // The adapter reports protocol 6, and the fast-communication tile reads YES for it.
        assertEquals("YES", screen.fastCommunicationValue.getText().toString());
        assertEquals("100%", screen.packetsTextTest1.getText().toString());
        assertEquals("100%", screen.packetsTextTest2.getText().toString());
        assertTrue(screen.timeAverageTextTest1.getText().toString().matches("\\d+ ms"));
        assertTrue(screen.timeAverageTextTest2.getText().toString().matches("\\d+ ms"));
        for (View tile : new View[]{screen.speakerResultTest1, screen.androidAutoResultTest1, screen.speakerResultTest2, screen.androidAutoResultTest2}) {
            assertEquals(View.VISIBLE, tile.getVisibility());
        }
        assertEquals("START", ((TextView) screen.engineStartStopButton).getText().toString());
        String firstLog = AppSettings.prefs.getString("key_settings_filename_timestamp", null);

        // After the button's wait, the same test against a slower adapter rates lower.
        idle(5000);
        // Adding 60 ms to every adapter reply raises the measured times, and with them the time
        // scores drop, so the second rating must be lower.
        Elm327Adapter.replyDelayMillis = 60;
        int slowerRating = runToRating();
        assertTrue(slowerRating + " < " + rating, slowerRating < rating);

        // Each session has its own log file, named after its timestamp, with the report first.
        String secondLog = AppSettings.prefs.getString("key_settings_filename_timestamp", null);
        // Each session stores a new timestamp, so two sessions must give two different log names.
        assertNotEquals(firstLog, secondLog);
        for (String name : new String[]{firstLog, secondLog}) {
            String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "logs/" + name + ".txt").toPath()));
            assertTrue(log, log.startsWith("App: ") && log.contains("Interface: 1"));
            assertTrue(log.contains("-----BEGIN DEBUG DETAILS BLOCK-----"));
            // Each log begins with the report ("App: ", the interface number), holds the debug
            // block and has more than 400 lines.
            assertTrue(log.split("\n").length > 400);
        }
    }

    @Test
    public void stopDuringATestResetsTheScreenAndTheButtonWaits() throws Exception {
        pointWifiAt(Elm327Adapter.start(0));
        open(1);
        tap();
        // Stage 3 is test 1 running; stopping here cuts the session in the middle of its requests.
        waitFor(() -> OBDIITestActivity.testStage == 3);
        ShadowLog.clear();
        tap();
        // The stop is synchronous: when the tap returns the session state is 0 and the worker has
        // already ended.
        assertEquals(0, ObdSessionState.state);
        // The stop waits for the running reader to end.
        assertFalse(worker.isAlive());
        // The first analytics event logged after the stop tap names the stop, "stop_engine".
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("stop_engine"));
        waitForStop();
        assertEquals("Test aborted", screen.overallValue.getText().toString());
        assertEquals("", screen.packetsTextTest1.getText().toString());
        // busy stays 1 while the button's five-second wait runs.
        assertEquals(1, AppSettings.busy);

        // A tap during the wait starts nothing and tells how long is left.
        tap();
        idle(200);
        assertEquals(0, ObdSessionState.state);
        // A tap during the wait starts no session and shows the seconds still left.
        assertEquals("Wait 5 seconds", ShadowToast.getTextOfLatestToast());
        idle(5000);
        assertEquals("Press button again", ShadowToast.getTextOfLatestToast());
        // When the wait ends the toast says to press again and busy drops back to 0.
        assertEquals(0, AppSettings.busy);
    }

    @Test
    public void failuresShowTheirMessagesByStatusCode() throws Exception {
        open(1);

        // No Wi-Fi: the Wi-Fi settings open instead.
        transport(NetworkCapabilities.TRANSPORT_CELLULAR);
        tap();
        // With only a cellular transport the Wi-Fi settings are opened for a result, and no
        // session starts.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, ObdSessionState.state);
        transport(NetworkCapabilities.TRANSPORT_WIFI);

        // Nothing listening: status 7.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointWifiAt(closed.getLocalPort());
        }
        tap();
        waitForStop();
        assertEquals("Test failed", screen.overallValue.getText().toString());
        assertEquals(context.getString(R.string.vehicleactivity_no_connection), ShadowToast.getTextOfLatestToast());
        // The second toast follows 1750 ms after the first.
        idle(1750);
        assertEquals(context.getString(R.string.vehicleactivity_engine_off), ShadowToast.getTextOfLatestToast());
        // Each failure starts the button's five-second wait, so 5000 ms is run before the next
        // tap.
        idle(5000);

        // An adapter that is no ELM327: status 12.
        Elm327Adapter.chip = "STN1110";
        pointWifiAt(Elm327Adapter.start(0));
        tap();
        waitForStop();
        assertEquals(context.getString(R.string.vehicleactivity_elm327), ShadowToast.getTextOfLatestToast());
        idle(1750);
        assertEquals(context.getString(R.string.vehicleactivity_elm327_details), ShadowToast.getTextOfLatestToast());
        idle(5000);

        // The adapter goes away during a test: status 8.
        Elm327Adapter.chip = "ELM327 v1.5";
        pointWifiAt(Elm327Adapter.start(0));
        tap();
        waitFor(() -> OBDIITestActivity.testStage == 3);
        // Stopping the adapter in the middle of test 1 loses the link: status 8, and the worker
        // must leave its socket closed or cleared.
        Elm327Adapter.stop();
        waitForStop();
        // The lost link is closed.
        assertTrue(ObdCommunicationThread.tcpSocket == null || ObdCommunicationThread.tcpSocket.isClosed());
        assertEquals(context.getString(R.string.vehicleactivity_lost_connection), ShadowToast.getTextOfLatestToast());
        idle(1750);
        assertEquals(context.getString(R.string.vehicleactivity_engine_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoredProtocolRatesTheLinkOnlyWhenItIsTheVehicles() throws Exception {
        pointWifiAt(Elm327Adapter.start(0));
        // With protocol 8 stored the test fails; with 6, the protocol the adapter answers on, it
        // completes and rates above 50.
        AppSettings.editor.putInt("key_settings_obdii_device_protocol", 8).commit();
        open(1);
        tap();
        waitForStop();
        assertEquals("Test failed", screen.overallValue.getText().toString());
        idle(5000);

        AppSettings.editor.putInt("key_settings_obdii_device_protocol", 6).commit();
        assertTrue(runToRating() > 50);
    }

    @Test
    public void backRightAfterAFailureOrDuringATestClosesTheScreen() throws Exception {
        open(1);
        try (ServerSocket closed = new ServerSocket(0)) {
            pointWifiAt(closed.getLocalPort());
        }
        tap();
        waitForStop();
        // Back right after a failure, then destroying the screen; the 2000 ms of looper time then
        // runs what the worker had queued with the screen gone.
        screen.onBackPressed();
        controller.pause().stop().destroy();
        idle(2000);

        // The refreshes the stopping worker queued run after the screen is gone.
        pointWifiAt(Elm327Adapter.start(0));
        open(1);
        tap();
        waitFor(() -> OBDIITestActivity.testStage == 3);
        // Back during test 1 stops the worker; the join waits up to 15 s for it before the screen
        // is destroyed.
        screen.onBackPressed();
        worker.join(15000);
        controller.pause().stop().destroy();
        // controller is cleared so tearDown does not destroy the screen a second time.
        controller = null;
        waitForStop();
        // Stage 9 is the stage left once back has ended a running test.
        assertEquals(9, OBDIITestActivity.testStage);
    }

    @Test
    public void bluetoothRunsOverTheBondedDeviceAndForgetsAnUnpairedOne() throws Exception {
        // The Bluetooth interface needs the BLUETOOTH_CONNECT permission, an enabled adapter and a
        // device whose name and address match the stored ones.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("OBDII");
        AppSettings.editor.putString("key_settings_obdii_bluetooth_device_name", "OBDII")
                .putString("key_settings_obdii_bluetooth_device_mac_address", "00:11:22:33:44:55")
                .putInt("key_settings_obdii_device_protocol", 6).commit();
        open(0);

        // Not bonded (any more): its message, and the saved device is dropped.
        tap();
        assertEquals(context.getString(R.string.vehicleactivity_bluetooth_unpaired_device), ShadowToast.getTextOfLatestToast());
        assertNull(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_name", null));
        assertNull(AppSettings.prefs.getString("key_settings_obdii_bluetooth_device_mac_address", null));
        idle(5000);

        // Bonded: the RFCOMM socket's streams reach the adapter, with the stored protocol.
        AppSettings.editor.putString("key_settings_obdii_bluetooth_device_name", "OBDII")
                .putString("key_settings_obdii_bluetooth_device_mac_address", "00:11:22:33:44:55").commit();
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        tap();
        // The worker opens the RFCOMM socket itself; the bridge can only be built once that socket
        // is connected.
        waitFor(() -> ObdCommunicationThread.bluetoothSocket != null && ObdCommunicationThread.bluetoothSocket.isConnected());
        Elm327Adapter adapter = new Elm327Adapter();
        // The sink holds what the app writes to the socket and the feeder supplies what the app
        // reads from it.
        InputStream fromApp = shadowOf(ObdCommunicationThread.bluetoothSocket).getOutputStreamSink();
        OutputStream toApp = shadowOf(ObdCommunicationThread.bluetoothSocket).getInputStreamFeeder();
        bridge[0] = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // Copies what the app sends to the adapter until read returns 0 or less, or throws
                // when the socket closes.
                for (int n; (n = fromApp.read(buffer)) > 0; ) adapter.write(buffer, n);
            } catch (Exception e) {
                // the session ended
            }
        });
        bridge[1] = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Waits up to 100 ms for a reply and passes on only what arrived, so the loop
                    // can see an interrupt from tearDown.
                    int n = adapter.read(buffer, 100);
                    if (n > 0) toApp.write(buffer, 0, n);
                }
            } catch (Exception e) {
                // the session ended
            }
        });
        for (Thread thread : bridge) thread.start();
        waitFor(() -> OBDIITestActivity.testStage == 3);
        assertEquals("Running Test 1...", screen.overallValue.getText().toString());
        assertEquals("ISO 15765-4 CAN", screen.protocolValue.getText().toString());
        // The stored protocol is sent to the adapter as "AT SP 6" among the init commands.
        assertTrue(Arrays.asList(OBDIIHandler.initCommands).contains("AT SP 6\r"));
        tap();
        waitForStop();
        assertEquals("Test aborted", screen.overallValue.getText().toString());
    }

    @Test
    public void ratingFormulasScoreThePacketsTimesTilesAndOverall() {
        open(1);
        // The refresh is built for the screen and run directly on the test thread, so each stage's
        // values can be set by hand and its output checked at once.
        TestStateRunnable refresh = new TestStateRunnable(screen, 1);

        // Test 1 at 90% and 50 ms: the time score is 100, the result 43 + 50.
        OBDIITestActivity.testStage = 4;
        OBDIITestActivity.normalModeScore = 90;
        OBDIITestActivity.normalModeResponseTime = 50;
        OBDIITestActivity.normalModeTimeScore = 100;
        refresh.run();
        assertEquals(93, screen.normalModeResult);
        assertEquals(100, screen.timeAverageProgressTest1.getProgress());
        assertEquals("20% 20% 66% 55%", screen.speakerResultTest1.getText() + " " + screen.wiredResultTest1.getText() + " "
                + screen.bluetoothResultTest1.getText() + " " + screen.androidAutoResultTest1.getText());
        // Each tile's colour follows its percentage: 20% Lemon, 66% SunsetOrange, 55% NeonCarrot.
        assertEquals(color(R.color.colorLemon), color(screen.speakerBackgroundTest1));
        assertEquals(color(R.color.colorSunsetOrange), color(screen.bluetoothBackgroundTest1));
        assertEquals(color(R.color.colorNeonCarrot), color(screen.androidAutoBackgroundTest1));

        // Test 2 at 100% and 10 ms: a full result; the time bands bend at 125 ms.
        OBDIITestActivity.testStage = 7;
        OBDIITestActivity.fastModeScore = 100;
        OBDIITestActivity.fastModeResponseTime = 10;
        OBDIITestActivity.fastModeTimeScore = 100;
        refresh.run();
        assertEquals(100, OBDIITestActivity.getFastModeResult(screen));
        assertEquals("0% 0% 47% 24%", screen.speakerResultTest2.getText() + " " + screen.wiredResultTest2.getText() + " "
                + screen.bluetoothResultTest2.getText() + " " + screen.androidAutoResultTest2.getText());
        assertEquals(color(R.color.colorMediumSpringGreen), color(screen.speakerBackgroundTest2));
        assertEquals(color(R.color.colorSunGlow), color(screen.bluetoothBackgroundTest2));
        assertEquals(color(R.color.colorLemon), color(screen.androidAutoBackgroundTest2));
        // Each row is a response time in ms and the time scores it gives to test 1 and test 2: 150
        // ms gives 50 and 46, 300 ms gives 28 and 26, and 501 ms gives 0 for both.
        int[][] times = {{150, 50, 46}, {300, 28, 26}, {501, 0, 0}};
        for (int[] time : times) {
            OBDIITestActivity.normalModeResponseTime = time[0];
            OBDIITestActivity.fastModeResponseTime = time[0];
            refresh.run();
            assertEquals(time[1], screen.timeAverageProgressTest1.getProgress());
            assertEquals(time[2], screen.timeAverageProgressTest2.getProgress());
        }

        // Overall: 0.35 of test 1 and 0.65 of test 2 for the fast protocols 5 to 10.
        OBDIITestActivity.testStage = 8;
        screen.normalModeResult = 80;
        OBDIITestActivity.setFastModeResult(screen, 90);
        // For protocol 6, 0.35 × 80 + 0.65 × 90 = 28 + 58.5 = 86.5, shown as 86, GOOD.
        OBDIITestActivity.protocolNumber = 6;
        refresh.run();
        assertEquals("86 / 100 GOOD", screen.overallPercentageValue.getText() + " " + screen.overallValue.getText());
        // For protocol 3 the overall matches test 1's result in both checks: 80 gives AVERAGE and
        // 49 gives FAIL, in Alizarin.
        OBDIITestActivity.protocolNumber = 3;
        refresh.run();
        assertEquals("80 / 100 AVERAGE", screen.overallPercentageValue.getText() + " " + screen.overallValue.getText());
        screen.normalModeResult = 49;
        refresh.run();
        assertEquals("49 / 100 FAIL", screen.overallPercentageValue.getText() + " " + screen.overallValue.getText());
        assertEquals(color(R.color.colorAlizarin), screen.overallValue.getCurrentTextColor());
    }

    @Test
    public void protocolsMapToTheirNamesDetailsAndFastCommunication() {
        open(1);
        TestStateRunnable refresh = new TestStateRunnable(screen, 1);
        // Stage 2 is the stage whose refresh fills in the protocol fields.
        OBDIITestActivity.testStage = 2;
        // Columns: protocol number, name, second line, details, fast communication; 0 shows "Not
        // detected" on the second line and "Unspecified", and protocols 5 and above read YES.
        String[][] expected = {
                {"0", "", "Not detected", "", "Unspecified"},
                {"1", "SAE J1850 PWM", "", "41.6 kbaud", "NO"},
                {"2", "SAE J1850 PWM", "", "10.4 kbaud", "NO"},
                {"3", "ISO 9141-2", "", "5 baud init, 10.4 kbaud", "NO"},
                {"4", "ISO 14230-4 KWP", "", "5 baud init, 10.4 kbaud", "NO"},
                {"5", "ISO 14230-4 KWP", "", "fast init, 10.4 kbaud", "YES"},
                {"7", "ISO 15765-4 CAN", "", "29 bit ID, 500 kbaud", "YES"},
                {"9", "ISO 15765-4 CAN", "", "29 bit ID, 250 kbaud", "YES"},
                {"10", "SAE J1939 CAN", "", "29 bit ID, 250 kbaud", "YES"}};
        for (String[] row : expected) {
            OBDIITestActivity.protocolNumber = Integer.parseInt(row[0]);
            refresh.run();
            assertEquals(String.join("|", row), row[0] + "|" + screen.protocolValue.getText() + "|" + screen.protocolValueAux.getText()
                    + "|" + screen.protocolDetailsValue.getText() + "|" + screen.fastCommunicationValue.getText());
        }
    }

    @Test
    public void theReplyParserReadsSpacesNoDataAndSearching() {
        byte[][] replies = {"41 0C 1A F8 \r\r>".getBytes(), "410C1AF8\r\r>".getBytes(), "41 04 80 \r\r>".getBytes(),
                "NO DATA\r\r>".getBytes(), "SEARCHING...\rUNABLE TO CONNECT\r\r>".getBytes(), "?\r\r>".getBytes()};
        // Expected codes: 0 for data with or without spaces, 1 for NO DATA and for "?", 2 for
        // SEARCHING followed by UNABLE TO CONNECT.
        int[] single = {0, 0, 0, 1, 2, 1};
        for (int i = 0; i < replies.length; i++) {
            assertEquals(new String(replies[i]), single[i], OBDIIHandler.parseResponse(replies[i], false, (byte) 0));
        }
        // The combined load-then-RPM layout needs both PIDs.
        assertEquals(0, OBDIIHandler.parseResponse("41 04 80 0C 1A F8 \r\r>".getBytes(), true, (byte) 1));
        assertEquals(0, OBDIIHandler.parseResponse("4104800C1AF8\r\r>".getBytes(), true, (byte) 2));
        // A reply with only PID 0C gives 1, the same code as NO DATA, when the combined layout is
        // asked for.
        assertEquals(1, OBDIIHandler.parseResponse("410C1AF8\r\r>".getBytes(), true, (byte) 2));
        assertEquals(1, OBDIIHandler.parseResponse("NO DATA\r\r>".getBytes(), true, (byte) 1));
        assertEquals(2, OBDIIHandler.parseResponse("SEARCHING...\rUNABLE TO CONNECT\r\r>".getBytes(), true, (byte) 1));
    }

    @Test
    public void theCooldownTellsTheSecondsLeftNearWholeSeconds() {
        open(1);
        PressWaitTimer timer = new PressWaitTimer(5000, screen);
        // buttonWaitStarted is set as a running wait would set it; onFinish must clear it again.
        AppSettings.buttonWaitStarted = true;
        // Toasts come only near a whole second: 4920 (80 ms below 5000) and 3050 (50 ms above
        // 3000) show one, 3350 and 850 show none, and 1000 gives the singular "second".
        long[] ticks = {4920, 3350, 3050, 1000, 850};
        String[] shown = {"Wait 5 seconds", null, "Wait 3 seconds", "Wait 1 second", null};
        for (int i = 0; i < ticks.length; i++) {
            // Resetting the toasts first makes null mean that this tick showed nothing.
            ShadowToast.reset();
            timer.onTick(ticks[i]);
            assertEquals(shown[i], ShadowToast.getTextOfLatestToast());
        }
        AppSettings.busy = 1;
        timer.onFinish();
        assertEquals("Press button again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppSettings.busy);
        assertTrue(!AppSettings.buttonWaitStarted);
    }

    @Test
    public void usbTestTalksToTheAdapterThroughTheSerialPort() throws Exception {
        open(2);
        tap();
        idle(0);
        // With no USB device attached, a tap shows the no-device toast and starts nothing.
        assertEquals(context.getString(R.string.vehicleactivity_usb_no_device_attached), ShadowToast.getTextOfLatestToast());

        // The device is built with vendor id 1027 and product id 24577 and the serial returned by
        // its reader; it is added with permission already granted.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24577, 0, 0, 0, "FTDI", "FT232R",
                "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A5000001";
                    }
                });
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Two taps with the looper idled between them are what start the USB worker in this test,
        // and the second tap's worker is kept.
        tap();
        idle(0);
        tap();
        worker = UsbSerialConnector.usbThread;

        // The permission is refused during a test: the reader stops, and once it is granted again
        // the next start has a reader of its own.
        waitFor(() -> OBDIITestActivity.testStage == 3);
        // A permission broadcast that refuses the device during test 1 must end the reader and
        // clear usbThread.
        context.sendBroadcast(new Intent("com.velnetix.potenzadrive.obd.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle(0);
        assertFalse(worker.isAlive());
        assertNull(UsbSerialConnector.usbThread);
        // After the five-second wait, the same two taps start a new reader, which runs the test
        // through to its rating.
        idle(5000);
        tap();
        idle(0);
        tap();
        worker = UsbSerialConnector.usbThread;
        waitFor(() -> OBDIITestActivity.testStage == 8);
        waitForStop();
        assertEquals("PERFORMANCE RATING", screen.overallTestLabel.getText().toString());
        assertEquals("100%", screen.packetsTextTest1.getText().toString());
    }
}
