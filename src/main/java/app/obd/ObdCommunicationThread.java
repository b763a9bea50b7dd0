/*
 * Runs one OBD-II adapter session as a Runnable over Bluetooth RFCOMM, TCP or USB serial, as
 * chosen by connectionType, and keeps the links, buffers and protocol results in static fields
 * that all methods share. run() opens the link, then calls initAdapter() to send the AT setup
 * commands and learn the protocol, then synchronizeProtocol() to settle on a request mode, then
 * pollEngineData() to request engine values. sendRequest() is the single write-then-read step used
 * by the last two, and closeConnections() releases whichever link is open. LicenseChecker.flags
 * picks the vehicle path (0, 1, 3) or the OBDIITestActivity test path (2), and flags 2 and 3 also
 * log every exchange to a debug file.
 */
package app.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;

import app.bluetooth.UsbSerialConnector;
import logging.DebugFileWriter;
import app.layout.LayoutColorizer;
import settings.AppSettings;
import util.ActivityUtils;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.velnetix.potenzadrive.OBDIIHandler;
import com.velnetix.potenzadrive.OBDIITestActivity;
import com.velnetix.potenzadrive.VehicleActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import androidx.core.content.ContextCompat;

/**
 * All state is static, so only one session can run at a time, and a new run() starts by resetting
 * the protocol fields through resetState().
 */
public final class ObdCommunicationThread implements Runnable {
    /**
     * Volatile so that stop() and closeConnections() called from another thread end the request
     * loops, which check this flag before each request.
     */
    public static volatile boolean running;
    /**
     * 0 selects the Bluetooth streams, 1 the TCP streams and 2 the USB port; run(),
     * closeConnections() and every OBDIIHandler read and write branch on it.
     */
    public static int connectionType;
    public static UsbSerialPort usbPort;
    /**
     * Replaced by the array that OBDIIHandler.readResponse returns, and zero-filled after each
     * parse so stale bytes do not leak into the next response.
     */
    public static byte[] responseBuffer = new byte[128];
    /**
     * Number of valid bytes in responseBuffer; sendRequest() and initAdapter() copy only this many
     * bytes for logging and parsing.
     */
    public static int responseLength;
    public static InputStream bluetoothInput;
    public static OutputStream bluetoothOutput;
    public static UsbDeviceConnection usbConnection;
    public static BluetoothSocket bluetoothSocket;
    public static Socket tcpSocket;
    public static DataInputStream tcpInput;
    public static DataOutputStream tcpOutput;
    /**
     * Set on the first successful poll so that ObdSessionState moves from 1 to 2 only once, and so
     * an error limit reports status 9 rather than 10 once data has been received.
     */
    public static boolean firstResponseSeen;
    /**
     * True when the AT WS reply contained ELM327; the failure paths of synchronizeProtocol()
     * report 10 or 11 when true and 12 when false.
     */
    public static boolean protocolVerified;
    /**
     * 0 alternates two PID commands, 2 cycles three during synchronization, and 1 sends only the
     * combined Engine_Load_RPM command; ranges 6 to 9 start as 2 and synchronizeProtocol() may
     * narrow that to 1.
     */
    public static byte protocolMode;
    /**
     * Per-request wait in milliseconds; initAdapter() sets it to 70, 110, 135 or 160 from the
     * detected protocol, and pollEngineData() sizes its buffers from it.
     */
    public static int protocolThreshold = 160;
    /**
     * 0 means not yet known; initAdapter() only parses the adapter's answer while it is still 0.
     */
    public static int detectedProtocol;
    /**
     * Progress through the protocol 3/4 detour in initAdapter(): 0 before it, 1 after AT SP 3 or
     * AT SP 4, 2 once AT SI has been handled.
     */
    public static int initStage;

    /**
     * Sends one PID request and reads the reply, returning 2 when the session is stopped or no
     * bytes came back and otherwise the result of OBDIIHandler.parseResponse; callers treat 0 as
     * success, 1 as an error answer and 2 as no answer. pidIndex picks the command (0 RPM, 1 load,
     * 2 combined load and RPM, 3 pedal position) unless protocolMode is 1.
     */
    public static int sendRequest(int pidIndex, int timeoutMs, boolean isInit, boolean fastMode) throws IOException {
        // Returning early keeps a stopped session from writing to streams that closeConnections()
        // may already have nulled.
        if (!running) return 2;
        int maxRetries;

        // The timestamp is taken before the write so the OUTPUT log line records when the request
        // left, not when logging happened.
        if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
            LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
        }

        // In mode 1 the combined command replaces every per-index choice, so pidIndex is ignored.
        if (protocolMode == 1) {
            OBDIIHandler.writeCommand(bluetoothOutput, tcpOutput, usbPort, connectionType, running, Objects.requireNonNull(OBDIIHandler.pidCommands.get("Engine_Load_RPM")));
            if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "OUTPUT", OBDIIHandler.pidCommands.get("Engine_Load_RPM"), true), true);
            }
        } else {
            // An index outside 0 to 3 writes nothing, yet the read below still runs and waits for
            // a reply.
            switch (pidIndex) {
                case 0:
                    OBDIIHandler.writeCommand(bluetoothOutput, tcpOutput, usbPort, connectionType, running, Objects.requireNonNull(OBDIIHandler.pidCommands.get("Engine_RPM")));
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "OUTPUT", OBDIIHandler.pidCommands.get("Engine_RPM"), true), true);
                    }
                    break;
                case 1:
                    OBDIIHandler.writeCommand(bluetoothOutput, tcpOutput, usbPort, connectionType, running, Objects.requireNonNull(OBDIIHandler.pidCommands.get("Engine_Load")));
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "OUTPUT", OBDIIHandler.pidCommands.get("Engine_Load"), true), true);
                    }
                    break;
                case 2:
                    OBDIIHandler.writeCommand(bluetoothOutput, tcpOutput, usbPort, connectionType, running, Objects.requireNonNull(OBDIIHandler.pidCommands.get("Engine_Load_RPM")));
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "OUTPUT", OBDIIHandler.pidCommands.get("Engine_Load_RPM"), true), true);
                    }
                    break;
                case 3:
                    OBDIIHandler.writeCommand(bluetoothOutput, tcpOutput, usbPort, connectionType, running, Objects.requireNonNull(OBDIIHandler.pidCommands.get("Accelerator_Pedal_Position_D")));
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "OUTPUT", OBDIIHandler.pidCommands.get("Accelerator_Pedal_Position_D"), true), true);
                    }
                    break;
            }
        }

        // The read budget depends on the caller: the test path scales it with timeoutMs, the
        // vehicle path always allows 60 reads, and any other flags value allows a single read.
        switch (LicenseChecker.flags) {
            case 2:
                if (isInit) {
                    maxRetries = 60;
                } else if (fastMode) {
                    // Example: timeoutMs 110 gives 110 / 5 = 22, times 1.3 = 28.6, rounded to 29
                    // reads; fast mode skips the sleep below, so these extra reads take its place.
                    maxRetries = (int) Math.round((timeoutMs / 5f) * 1.3);
                } else {
                    // Only the four threshold values set by initAdapter() have their own budget;
                    // any other timeout falls to 14.
                    if (timeoutMs == 70) maxRetries = 6;
                    else if (timeoutMs == 110) maxRetries = 8;
                    else if (timeoutMs == 135) maxRetries = 12;
                    else maxRetries = 14;
                }
                break;
            case 0, 1, 3:
                maxRetries = 60;
                break;
            default:
                maxRetries = 1;
                break;
        }

        // In normal mode the adapter is given the full threshold time to answer before reading
        // begins.
        if (!fastMode) ActivityUtils.sleep(timeoutMs, true);

        // The final true argument differs from initAdapter(), which passes false only for the
        // blank command.
        responseBuffer = OBDIIHandler.readResponse(bluetoothInput, tcpInput, usbPort, connectionType, running, maxRetries, 5, true);

        if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
            LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
            DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "INPUT", new String(Arrays.copyOf(responseBuffer, responseLength), StandardCharsets.UTF_8), true), true);
        }

        // An empty read is reported as no answer without parsing, and the buffer is left as read.
        if (responseLength == 0) return 2;

        // protocolMode is passed along so the parser can tell a combined reply from a single-PID
        // reply.
        int result = OBDIIHandler.parseResponse(Arrays.copyOf(Arrays.copyOf(responseBuffer, responseLength), responseLength), isInit, protocolMode);
        // Clears the shared buffer so the next request cannot parse bytes left from this one.
        Arrays.fill(responseBuffer, (byte) 0);
        return result;
    }

    /**
     * Sends the adapter setup commands in OBDIIHandler.initCommands in order, reading and logging
     * each reply, and fills protocolVerified, detectedProtocol, protocolMode and
     * protocolThreshold. The outer index i is reassigned to jump ahead; it is set to the target
     * index minus one because the loop's i++ then lands on the target.
     */
    public static void initAdapter() throws IOException {
        int maxRepeats;

        // Exactly 11 commands are walked, so initCommands must hold at least 11 entries.
        for (int i = 0; i < 11; i++) {
            // The repeat count is chosen per command: AT WS up to 5 tries, AT DP N up to 10, AT SI
            // none unless initStage is 1, and every other command once.
            if (OBDIIHandler.initCommands[i].equals("AT WS\r")) {
                maxRepeats = 5;
            } else if (OBDIIHandler.initCommands[i].equals("AT DP N\r")) {
                maxRepeats = 10;
            } else if (OBDIIHandler.initCommands[i].equals("AT SI\r") && initStage != 1) {
                maxRepeats = 0;
            } else {
                maxRepeats = 1;
            }

            // The label lets a match inside the ELM327 byte search leave both the search and the
            // repeat loop at once.
            outerLoop:
            for (int j = 0; j < maxRepeats; j++) {
                if (!running) return;

                // The adapter is given 1 s before AT SI and 3 s before the first 01 00 request,
                // ahead of the write.
                if (OBDIIHandler.initCommands[i].equals("AT SI\r")) {
                    ActivityUtils.sleep(1000, true);
                } else if (OBDIIHandler.initCommands[i].equals("01 00\r")) {
                    ActivityUtils.sleep(3000, true);
                }

                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                }
                OBDIIHandler.writeCommand(bluetoothOutput, tcpOutput, usbPort, connectionType, running, OBDIIHandler.initCommands[i]);
                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "OUTPUT", OBDIIHandler.initCommands[i], true), true);
                }

                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                }
                // Up to 100 reads per command; the blank command passes false as the last
                // argument, unlike all others.
                responseBuffer = OBDIIHandler.readResponse(bluetoothInput, tcpInput, usbPort, connectionType, running, 100, 25, !OBDIIHandler.initCommands[i].equals(" \r"));
                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "INPUT", new String(Arrays.copyOf(responseBuffer, responseLength), StandardCharsets.UTF_8), true), true);
                }

                // The AT WS reply is searched for ELM327 on each repeat until found.
                if (OBDIIHandler.initCommands[i].equals("AT WS\r")) {
                    byte[] response = Arrays.copyOf(responseBuffer, responseLength);
                    if (response.length != 0) {
                        for (int k = 0; k < response.length; k++) {
                            if (k + 5 < response.length && (response[k] == 0x45 || response[k] == 0x65) && (response[k + 1] == 0x4C || response[k + 1] == 0x6C) && (response[k + 2] == 0x4D || response[k + 2] == 0x6D) && response[k + 3] == 0x33 && response[k + 4] == 0x32 && response[k + 5] == 0x37) { // Look for "ELM327" in the response, letters in either case
                                protocolVerified = true;
                                break outerLoop;
                            }
                        }
                    }
                    // protocolVerified turns false only after the last repeat also failed to
                    // match; earlier misses just try again.
                    if (j == maxRepeats - 1) protocolVerified = false;
                } else if (OBDIIHandler.initCommands[i].equals("AT DP N\r")) {
                    // A stored protocol setting of 0 means automatic: the adapter's own answer is
                    // parsed, otherwise the setting is used as the protocol number directly.
                    if (AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0) == 0) {
                        if (detectedProtocol == 0) {
                            detectedProtocol = OBDIIHandler.parseDataValue(Arrays.copyOf(responseBuffer, responseLength));
                            // Only on the first pass (initStage 0) does protocol 3 or 4 send the
                            // loop back to AT SP 0, so the detour cannot repeat once initStage has
                            // moved on.
                            if (initStage == 0 && (detectedProtocol == 3 || detectedProtocol == 4)) {
                                // Example: if AT SP 0 sits at index 4, i becomes 3 and the outer
                                // i++ resumes at 4; the break below then ends this command's
                                // repeats because detectedProtocol is nonzero.
                                i = Arrays.asList(OBDIIHandler.initCommands).indexOf("AT SP 0\r") - 1;
                                OBDIIHandler.setProtocol(detectedProtocol);
                            }
                        }
                    } else {
                        // A fixed protocol from the settings overrides whatever the adapter
                        // reports.
                        detectedProtocol = AppSettings.prefs.getInt("key_settings_obdii_device_protocol", 0);
                    }
                    // Protocols 6 to 9 start in mode 2 so synchronizeProtocol() tries the combined
                    // command as a third request; every other protocol alternates two commands.
                    protocolMode = detectedProtocol >= 6 && detectedProtocol <= 9
                            ? (byte) 2
                            : (byte) 0;
                    // Example: protocol 8 maps to 110 ms, 11 to 135 ms, and an unknown 0 to the
                    // shortest wait of 70 ms; anything else, including 1 to 5, gets 160 ms.
                    protocolThreshold = detectedProtocol == 0 ? 70 : switch (detectedProtocol) {
                        case 6, 7 -> 70;
                        case 8, 9, 10 -> 110;
                        case 11 -> 135;
                        default -> 160;
                    };

                    // While detection still returns 0, AT DP N is repeated up to 10 times; the
                    // first nonzero result stops the repeats.
                    if (detectedProtocol != 0) break;
                } else if (OBDIIHandler.initCommands[i].equals("AT SP 3\r") || OBDIIHandler.initCommands[i].equals("AT SP 4\r")) {
                    if (initStage == 0) {
                        i = Arrays.asList(OBDIIHandler.initCommands).indexOf("AT SI\r") - 1;
                        initStage = 1;
                    } else {
                        initStage = 2;
                    }
                } else if (OBDIIHandler.initCommands[i].equals("AT SI\r")) {
                    // AT SI in stage 1 then jumps to the first 01 00 request and marks stage 2, so
                    // the commands between them are skipped on the detour.
                    if (initStage == 1) {
                        i = Arrays.asList(OBDIIHandler.initCommands).indexOf("01 00\r") - 1;
                        initStage = 2;
                    }
                } else if (OBDIIHandler.initCommands[i].equals(" \r")) {
                    // The blank command is followed by a 2.5 s pause before the next command is
                    // sent.
                    ActivityUtils.sleep(2500, true);
                }
                // Each reply is cleared after its checks, before the next repeat or command.
                Arrays.fill(responseBuffer, (byte) 0);
            }
        }

        // The result is handed to the screen that started the session; the test path then waits 1
        // s before continuing.
        switch (LicenseChecker.flags) {
            case 0, 1, 3:
                VehicleActivity.protocol = detectedProtocol;
                break;
            case 2:
                OBDIITestActivity.protocolNumber = detectedProtocol;
                ActivityUtils.sleep(1000, true);
                break;
        }
    }

    /**
     * Polls engine values in a loop and publishes response statistics. On the test path it runs a
     * fixed number of requests for test stage 3 (normal mode, 100) or stage 6 (fast mode, 200) and
     * returns scores; on the vehicle path it loops until running turns false or errorLimit errors
     * in a row end the session.
     */
    public static void pollEngineData() throws IOException {
        boolean fastMode = AppSettings.prefs.getBoolean("key_settings_obdii_device_fast_communication", false);
        int bufferSize, errorLimit, hitBufferSize;

        // Shorter thresholds get larger sample buffers and a higher error limit: 70 ms gives 100
        // samples and 30 errors, 160 ms or any unlisted value gives 25 and 15.
        switch (protocolThreshold) {
            case 70 -> {
                bufferSize = 100;
                errorLimit = 30;
                hitBufferSize = 100;
            }
            case 110 -> {
                bufferSize = 75;
                errorLimit = 25;
                hitBufferSize = 75;
            }
            case 135 -> {
                bufferSize = 50;
                errorLimit = 20;
                hitBufferSize = 50;
            }
            default -> {
                bufferSize = 25;
                errorLimit = 15;
                hitBufferSize = 25;
            }
        }

        // flags 2 runs the timed test and returns; 0, 1 and 3 fall through to the live loop; any
        // other value returns without polling.
        switch (LicenseChecker.flags) {
            case 2: {
                int maxTests;
                // The test stage overrides the user's fast-mode setting, so each stage measures
                // one mode only; any other stage runs zero requests.
                if (OBDIITestActivity.testStage == 3) {
                    fastMode = false;
                    maxTests = 100;
                } else if (OBDIITestActivity.testStage == 6) {
                    maxTests = 200;
                    fastMode = true;
                } else {
                    maxTests = 0;
                }
                int sleepTime = 0;

                // One slot per request; the slot index is the number of requests already done,
                // counted down from the total.
                float[] responseTimes = new float[maxTests];
                int successCount = 0;
                float totalResponseTime = 0f;

                while (maxTests > 0) {
                    long start = System.nanoTime();
                    // sleepTime is passed as the PID index and alternates 0 and 1 in modes 0 and
                    // 2, so RPM and load requests take turns.
                    int status = sendRequest(protocolMode == 1 ? 0 : sleepTime, protocolThreshold, false, fastMode);
                    long end = System.nanoTime();

                    float responseTime = (end - start) / 1e6f;
                    // Example: with maxTests 100 at the start, the first request fills slot 0 and
                    // the last fills slot 99.
                    responseTimes[responseTimes.length - maxTests] = responseTime;
                    totalResponseTime += responseTime;

                    if (protocolMode == 0 || protocolMode == 2) {
                        sleepTime++;
                        if (sleepTime > 1) sleepTime = 0;
                    }
                    if (status == 0) successCount++;

                    if (OBDIITestActivity.testStage == 3) {
                        // Progress per request: 100 × 0.375 = 37.5 for protocols 5 to 10, which
                        // also run the fast stage, or 100 × 0.85 = 85 for the rest; the fast stage
                        // adds 200 × 0.1875 = 37.5.
                        OBDIITestActivity.progress += (detectedProtocol >= 5 && detectedProtocol <= 10) ? 0.375f : 0.85f;
                        OBDIITestActivity.normalModeScore = Math.max(Math.min(successCount, 100), 0);
                        OBDIITestActivity.normalModeResponseTime = ActivityUtils.calculateAverage(responseTimes);
                    } else if (OBDIITestActivity.testStage == 6) {
                        OBDIITestActivity.progress += 0.1875f;
                        // The fast score is half the successes, so 150 successes of 200 give
                        // round(75.0) = 75, clamped to 0..100.
                        OBDIITestActivity.fastModeScore = Math.max(Math.min(Math.round(successCount / 2f), 100), 0);
                        OBDIITestActivity.fastModeResponseTime = ActivityUtils.calculateAverage(responseTimes);
                    }

                    // The screen is refreshed after each request whose measured time is positive,
                    // and the running total is cleared right after.
                    if (totalResponseTime > 0) {
                        OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                        totalResponseTime = 0f;
                    }
                    maxTests--;
                }

                // Final scores are stored once more after the loop; the live averages include
                // slots not yet filled with zeros.
                if (OBDIITestActivity.testStage == 3) {
                    OBDIITestActivity.normalModeScore = Math.max(Math.min(successCount, 100), 0);
                    OBDIITestActivity.normalModeResponseTime = ActivityUtils.calculateAverage(responseTimes);
                    Arrays.fill(responseTimes, 0f);
                } else if (OBDIITestActivity.testStage == 6) {
                    OBDIITestActivity.fastModeScore = Math.max(Math.min(Math.round(successCount / 2f), 100), 0);
                    OBDIITestActivity.fastModeResponseTime = ActivityUtils.calculateAverage(responseTimes);
                }
                LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                return;
            }
            case 0, 1, 3:
                break;
            default:
                return;
        }

        // Ten recent response times feed the median used for OBDIIHandler's dynamic wait time; the
        // other two buffers feed the screen statistics.
        float[] responseTimes = new float[10];
        float[] timingSamples = new float[bufferSize];
        float[] hitSamples = new float[hitBufferSize];
        float totalElapsed = 0f;
        // currentFastMode can drop to normal mode after errors and return to fast mode after a
        // success, but only if the user enabled fastMode.
        boolean currentFastMode = fastMode;
        int pidIndex = 0, errorCount = 0, sampleIndex = 0;

        // Each pass sends one request, records timing and success, and every 200 ms of accumulated
        // request time pushes statistics to VehicleActivity.
        while (running) {
            long start = System.nanoTime();
            int status = sendRequest(pidIndex, protocolThreshold, false, currentFastMode);
            long end = System.nanoTime();
            // On success the PID index alternates 0 and 1 in modes 0 and 2, and any error streak
            // is cleared, so errorLimit counts consecutive errors only.
            if (status == 0) {
                if (protocolMode == 0 || protocolMode == 2) {
                    pidIndex++;
                    if (pidIndex > 1) pidIndex = 0;
                }
                // Fast mode comes back only on the first success after an error streak, and only
                // if the setting allowed it.
                if (errorCount > 0) {
                    if (!currentFastMode && fastMode) currentFastMode = true;
                    errorCount = 0;
                }
                // The session state moves from 1 to 2 on the first answered request only.
                if (!firstResponseSeen) {
                    if (ObdSessionState.state == 1) {
                        ObdSessionState.setState(2);
                    }
                    firstResponseSeen = true;
                }

                // Only successful requests feed the ten-sample response-time window.
                ActivityUtils.addSample((end - start) / 1e6f, responseTimes);
                // The array always holds 10 samples, so the even branch below applies: the median
                // is the mean of sorted[4] and sorted[5], rounded.
                float[] sorted = Arrays.copyOf(responseTimes, 10);
                Arrays.sort(sorted);

                // Median of the latest response times
                OBDIIHandler.setDynamicTime(sorted.length % 2 != 0
                        ? (sorted.length == 1 ? Math.round(sorted[0]) : Math.round(sorted[sorted.length / 2]))
                        : Math.round((sorted[(sorted.length - 1) / 2] + sorted[sorted.length / 2]) / 2f));

                // A 1 marks an answered request in the hit window; errors and no-answers add 0.
                ActivityUtils.addSample(1f, hitSamples);
            } else if (status == 1) {
                errorCount++;
                // Fast mode is dropped once a third of the error limit is reached; for example
                // errorLimit 25 gives floor(8.33) = 8 consecutive errors.
                if (currentFastMode && errorCount == (int) Math.floor(errorLimit / 3f)) {
                    currentFastMode = false;
                }
                // Reaching the limit ends the session with status 9 if data was received earlier
                // or 10 if it never was; unanswered requests (status 2) never count toward it.
                if (errorCount >= errorLimit) {
                    if (firstResponseSeen) {
                        LicenseChecker.statusCode = 9;
                    } else LicenseChecker.statusCode = 10;
                    if (LicenseChecker.flags == 3) {
                        LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                    }
                    ObdSessionState.setState(0);
                    return;
                }
                ActivityUtils.addSample(0f, hitSamples);
            } else if (status == 2) {
                ActivityUtils.addSample(0f, hitSamples);
            }
            // Every request, answered or not, adds its time to the timing buffer and to the 200 ms
            // publishing counter.
            float elapsed = (end - start) / 1e6f;
            ActivityUtils.addSample(elapsed, timingSamples);
            totalElapsed += elapsed;
            // sampleIndex counts requests up to the hit buffer size and is the divisor for the hit
            // rate, so early readings are not diluted by empty slots.
            if (sampleIndex < hitBufferSize) sampleIndex++;
            // Statistics are published after more than 200 ms of summed request time, then the
            // counter restarts.
            if (totalElapsed > 200) {
                float hitSum = 0f;
                for (int i = 0; i < hitBufferSize; i++) {
                    hitSum += hitSamples[i];
                }
                // Example: 8 ones among the first 10 requests give 8 / 10 × 100 = 80 percent.
                VehicleActivity.packets = Math.round(hitSum / sampleIndex * 100f);
                VehicleActivity.timeAverage = ActivityUtils.calculateAverage(timingSamples);
                VehicleActivity.setPendingUpdate(true);

                totalElapsed = 0f;
            }
        }
    }

    /**
     * Tests whether the adapter answers PID requests, returning true once it does, and chooses the
     * final protocolMode. It runs up to four stages, each building a different PID command set
     * with OBDIIHandler.buildPidCommands, and on failure sets a status code, ends the session
     * state and returns false.
     */
    public static boolean synchronizeProtocol() throws IOException {
        // timeoutMs equals protocolThreshold when that is 70, 110 or 135 and is 160 otherwise.
        int timeoutMs = switch (protocolThreshold) {
            case 70 -> 70;
            case 110 -> 110;
            case 135 -> 135;
            default -> 160;
        };
        // writingBufferSize counts requests across all stages and is not reset between them, while
        // threshold counts down consecutive timeouts from 3.
        int maxAttempts = 10, sampleIndex = 1, errorCount = 0, timeoutCount = 0,
                debugCount = 0, altDebugErrorCount = 0, writingBufferSize = 0,
                pidIndex = 0, initSuccessCount = 0, threshold = 3;

        // Each stage selects another PID command set and extends the request budget
        while (sampleIndex <= 4) {
            // Stages 1 and 2 pass 1 as the first argument and stages 3 and 4 pass 0; stages 2 and
            // 4 pass true as the second.
            OBDIIHandler.buildPidCommands(sampleIndex <= 2 ? 1 : 0, sampleIndex == 2 || sampleIndex == 4);

            // The request budget grows per stage: 10, then 10 + 10/1 = 20, then 20 + 20/2 = 30,
            // then 30 + 30/3 = 40.
            if (sampleIndex != 1) maxAttempts += maxAttempts / (sampleIndex - 1);
            threshold = 3;

            // Because writingBufferSize carries over, each later stage gets only the added
            // requests, ten per stage.
            while (writingBufferSize < maxAttempts) {
                if (!running) return false;

                // Step the request delay from the start value down towards the current threshold
                float delta = (float) (timeoutMs - protocolThreshold) / maxAttempts;
                // Example: with timeoutMs 160 and protocolThreshold 160, delta is 0 and every
                // request waits 160 ms; the isInit flag gives each request the full 60-read budget
                // on the test path.
                int status = sendRequest(pidIndex, (int) (timeoutMs - delta * writingBufferSize), true, false);
                writingBufferSize++;
                // A success refills the timeout counter to 3, so only three timeouts in a row end
                // a stage early; error answers leave it unchanged.
                if (status == 0) {
                    initSuccessCount++;
                    threshold = 3;
                } else if (status == 1) {
                    errorCount++;
                    if (pidIndex == 2) altDebugErrorCount++;
                } else if (status == 2) {
                    timeoutCount++;
                    if (pidIndex == 2) altDebugErrorCount++;
                    // Timeouts on the combined command (pidIndex 2) are also counted as failures
                    // of that command.
                    threshold--;
                    if (threshold == 0) break;
                }
                // Mode 0 alternates indices 0 and 1, mode 2 cycles 0, 1 and 2 and counts each
                // combined request sent; mode 1 keeps index 0.
                if (protocolMode == 0) {
                    pidIndex++;
                    if (pidIndex > 1) pidIndex = 0;
                } else if (protocolMode == 2) {
                    if (pidIndex == 2) debugCount++;
                    pidIndex++;
                    if (pidIndex > 2) pidIndex = 0;
                }
            }
            // Any success in a stage stops the stage loop; otherwise the next stage begins after 1
            // s with a fresh timeout counter.
            if (initSuccessCount != 0) break;
            ActivityUtils.sleep(1000, true);
            sampleIndex++;
        }

        // threshold reaches 0 only when the last stage ended on three timeouts with no success
        // between them.
        if (threshold == 0) {
            if (protocolVerified) {
                LicenseChecker.statusCode = 11;
            } else {
                LicenseChecker.statusCode = 12;
            }
            switch (LicenseChecker.flags) {
                case 0, 1, 3:
                    break;
                case 2:
                    OBDIITestActivity.testStage = 10;
                    OBDIITestActivity.setTestRunning(false);
                    OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                    break;
            }
            if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
            }
            ObdSessionState.setState(0);
            return false;
        }
        // Every request so far returned an error answer; this failure also closes the link.
        if (errorCount == maxAttempts) {
            if (protocolVerified) {
                LicenseChecker.statusCode = 10;
            } else {
                LicenseChecker.statusCode = 12;
            }
            switch (LicenseChecker.flags) {
                case 0, 1, 3:
                    break;
                case 2:
                    OBDIITestActivity.testStage = 10;
                    OBDIITestActivity.setTestRunning(false);
                    OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                    break;
            }
            if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
            }
            ObdSessionState.setState(0);
            // closeConnections() clears running, so run() proceeds no further.
            closeConnections();
            return false;
        }
        // Every request so far went unanswered.
        if (timeoutCount == maxAttempts) {
            if (protocolVerified) {
                LicenseChecker.statusCode = 11;
            } else {
                LicenseChecker.statusCode = 12;
            }
            switch (LicenseChecker.flags) {
                case 0, 1, 3:
                    break;
                case 2:
                    OBDIITestActivity.testStage = 10;
                    OBDIITestActivity.setTestRunning(false);
                    OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                    break;
            }
            if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
            }
            ObdSessionState.setState(0);
            return false;
        }
        // Mode 1 is chosen when the counts of combined requests sent and of combined-request
        // failures differ, as happens when at least one combined request succeeded;
        // pollEngineData() then sends only the combined command.
        if (protocolMode == 2 && debugCount != altDebugErrorCount) {
            protocolMode = 1;
        }
        // The final mode is passed to OBDIIHandler before polling starts.
        OBDIIHandler.enableIso157654Can(protocolMode);
        return true;
    }

    /**
     * Signals all loops to stop at their next check of running.
     */
    public static void stop() {
        running = false;
        // Only a Bluetooth socket that is not yet connected is closed here, which lets a connect()
        // blocking on another thread return with an exception.
        if (connectionType == 0 && bluetoothSocket != null && !bluetoothSocket.isConnected()) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the results of initAdapter() so a new session detects the protocol from scratch.
     */
    public static void resetState() {
        protocolVerified = false;
        detectedProtocol = 0;
        initStage = 0;
    }

    /**
     * Closes the streams and then the socket or port of the current connection type and nulls each
     * field, so a later session cannot reuse them.
     */
    public static void closeConnections() throws IOException {
        // Clearing running first makes every loop that checks it stop before touching the closed
        // streams.
        if (running) running = false;
        if (connectionType == 0) {
            if (bluetoothInput != null) {
                bluetoothInput.close();
                bluetoothInput = null;
            }
            if (bluetoothOutput != null) {
                bluetoothOutput.close();
                bluetoothOutput = null;
            }
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
        } else if (connectionType == 1) {
            if (tcpInput != null) {
                tcpInput.close();
                tcpInput = null;
            }
            if (tcpOutput != null) {
                tcpOutput.close();
                tcpOutput = null;
            }
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }
        } else if (connectionType == 2) {
            if (usbPort != null) {
                usbPort.close();
                usbPort = null;
            }
            if (usbConnection != null) {
                usbConnection.close();
                usbConnection = null;
            }
        }
    }

    /**
     * Drives a whole session: resets state, reads the connection type, opens the debug file if
     * needed, connects, then runs initialization, synchronization and polling; any IOException is
     * turned into a status code and the link is closed.
     */
    @Override
    public final void run() {
        int maxAttempts;
        running = true;

        // Protocol results from a previous session are cleared before the new one starts.
        resetState();
        // The stored connection type decides which link below is opened; a value other than 0, 1
        // or 2 opens none.
        connectionType = AppSettings.prefs.getInt(LayoutColorizer.getPreferenceKey(16), 0);

        // The test screen starts at stage 0 with zero progress.
        switch (LicenseChecker.flags) {
            case 0, 1, 3:
                break;
            case 2:
                OBDIITestActivity.testStage = 0;
                OBDIITestActivity.progress = 0f;
                OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                break;
        }

        // The debug file name comes from the current time, which is also saved in the preferences.
        if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
            LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.fileNameFormat);

            switch (LicenseChecker.flags) {
                case 2:
                    DebugFileWriter.directory = DebugFileWriter.getDirectory(OBDIITestActivity.currentInstance);
                    break;
                case 3:
                    DebugFileWriter.directory = DebugFileWriter.getDirectory(null);
                    break;
                default:
                    DebugFileWriter.directory = null;
                    break;
            }

            // editor.apply() saves the file name timestamp in the background.
            AppSettings.editor.putString(LayoutColorizer.getPreferenceKey(24), LogUtils.cachedValue);
            AppSettings.editor.apply();

            // The file starts with a report header, then a begin marker; each failure path below
            // writes a matching end marker.
            DebugFileWriter.file = DebugFileWriter.createFile(DebugFileWriter.directory, LogUtils.cachedValue);
            switch (LicenseChecker.flags) {
                case 3:
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, ActivityUtils.buildReport(null), false), false);
                    break;
                case 2:
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, ActivityUtils.buildReport(OBDIITestActivity.currentInstance), false), false);
                    break;
            }

            DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "\n\n" + "-----BEGIN DEBUG DETAILS BLOCK-----", false), true);
        }

        // Bluetooth checks run in order and each failure ends the session: no adapter gives status
        // 1, and no chosen device gives status 2.
        if (connectionType == 0) {
            if (UsbSerialConnector.bluetoothAdapter == null) {
                LicenseChecker.statusCode = 1;
                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                }
                ObdSessionState.setState(0);
                return;
            }
            // deviceName is the device chosen earlier; without it there is nothing to look up.
            if (UsbSerialConnector.deviceName == null) {
                LicenseChecker.statusCode = 2;
                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                }
                ObdSessionState.setState(0);
                return;
            }

            BluetoothDevice device = null;
            boolean permitted = true;
            // From Android 12 (API 31, version S) BLUETOOTH_CONNECT must be granted before bonded
            // devices can be listed; the activity that started the session is used for the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (LicenseChecker.flags != 2) {
                    permitted = ContextCompat.checkSelfPermission(VehicleActivity.instance, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                } else {
                    permitted = ContextCompat.checkSelfPermission(OBDIITestActivity.currentInstance, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                }
            }
            if (permitted) {
                Set<BluetoothDevice> bondedDevices = UsbSerialConnector.bluetoothAdapter.getBondedDevices();
                if (bondedDevices.size() > 0) {
                    for (BluetoothDevice d : bondedDevices) {
                        // A device matches only when both name and address equal the stored ones;
                        // a null name is replaced before comparing, so getName() is never compared
                        // as null.
                        if (Objects.equals(d.getName() != null ? d.getName() : "\0", UsbSerialConnector.deviceName) && Objects.equals(d.getAddress(), UsbSerialConnector.deviceAddress)) {
                            device = d;
                            break;
                        }
                    }
                }
            }
            if (device == null) {
                LicenseChecker.statusCode = 2;
                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                }
                ObdSessionState.setState(0);
                return;
            }

            // Up to three RFCOMM attempts; startTime is taken at the first attempt and endTime at
            // the latest failure.
            maxAttempts = 3;
            long startTime = 0;
            long endTime = 0;
            for (int retry = 0; retry < maxAttempts; retry++) {
                if (!running) break;
                try {
                    // The UUID is the standard Serial Port Profile service UUID used by Bluetooth
                    // serial adapters.
                    bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    // Only the first attempt sets startTime, so endTime - startTime spans all
                    // attempts.
                    if (startTime == 0) startTime = System.currentTimeMillis();
                    bluetoothSocket.connect();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    endTime = System.currentTimeMillis();
                    // A socket that did not connect is closed before the next attempt replaces it.
                    try {
                        if (bluetoothSocket != null) bluetoothSocket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }

            // A null socket means no attempt created one, reported as status 7.
            if (bluetoothSocket == null) {
                LicenseChecker.statusCode = 7;
                switch (LicenseChecker.flags) {
                    case 0, 1, 3:
                        break;
                    case 2:
                        OBDIITestActivity.testStage = 10;
                        OBDIITestActivity.setTestRunning(false);
                        OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                        break;
                }
                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                }
                ObdSessionState.setState(0);
                return;
            } else if (!bluetoothSocket.isConnected()) {
                // State 0 is reported as status 0, which the test screen shows as stage 9 rather
                // than the error stage 10.
                if (ObdSessionState.state == 0) {
                    LicenseChecker.statusCode = 0;
                    switch (LicenseChecker.flags) {
                        case 0, 1, 3:
                            break;
                        case 2:
                            OBDIITestActivity.testStage = 9;
                            OBDIITestActivity.setTestRunning(false);
                            OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                            break;
                    }
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                    }
                } else if (ObdSessionState.state == 1) {
                    // Failures spanning under 10 s are reported as status 12, longer ones as
                    // status 7.
                    if (endTime - startTime < 10000) {
                        LicenseChecker.statusCode = 12;
                    } else {
                        LicenseChecker.statusCode = 7;
                    }
                    switch (LicenseChecker.flags) {
                        case 0, 1, 3:
                            break;
                        case 2:
                            OBDIITestActivity.testStage = 10;
                            OBDIITestActivity.setTestRunning(false);
                            OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                            break;
                    }
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                    }
                    ObdSessionState.setState(0);
                }
                return;
            } else {
                // Fields are nulled first so that a failing getInputStream leaves null rather than
                // a stream from an earlier socket, which the check below catches.
                try {
                    bluetoothInput = null;
                    bluetoothOutput = null;
                    bluetoothInput = bluetoothSocket.getInputStream();
                    bluetoothOutput = bluetoothSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Either stream missing ends the session without a status code.
                if (bluetoothInput == null || bluetoothOutput == null) {
                    ObdSessionState.setState(0);
                    return;
                }
            }
        } else if (connectionType == 1) {
            // maxAttempts is three for TCP as for Bluetooth.
            maxAttempts = 3;
            long startTime = 0;
            // Socket(host, port) comes from wifiAddress and wifiPort. Attempts are 3 s apart, and
            // a failure that took 10 s or more stops further attempts.
            for (int retry = 0; retry < maxAttempts; retry++) {
                if (!running) break;
                try {
                    startTime = System.currentTimeMillis();
                    tcpSocket = new Socket(UsbSerialConnector.wifiAddress, UsbSerialConnector.wifiPort);
                    break;
                } catch (IOException e) {
                    // Example: a refused connection that fails within a second is logged and
                    // retried after 3 s, while one that hangs past 10 s ends all attempts.
                    if (System.currentTimeMillis() - startTime < 10000) {
                        e.printStackTrace();
                        if (retry < maxAttempts - 1) ActivityUtils.sleep(3000, true);
                    } else break;
                }
            }

            // With no socket the outcome mirrors the Bluetooth case, except that state 1 always
            // gives status 7.
            if (tcpSocket == null) {
                if (ObdSessionState.state == 0) {
                    LicenseChecker.statusCode = 0;
                    switch (LicenseChecker.flags) {
                        case 0, 1, 3:
                            break;
                        case 2:
                            OBDIITestActivity.testStage = 9;
                            OBDIITestActivity.setTestRunning(false);
                            OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                            break;
                    }
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                    }
                } else if (ObdSessionState.state == 1) {
                    LicenseChecker.statusCode = 7;
                    switch (LicenseChecker.flags) {
                        case 0, 1, 3:
                            break;
                        case 2:
                            OBDIITestActivity.testStage = 10;
                            OBDIITestActivity.setTestRunning(false);
                            OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                            break;
                    }
                    if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                        LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                        DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                    }
                    ObdSessionState.setState(0);
                }
                return;
            }
            // Both streams are buffered and wrapped for OBDIIHandler's reads and writes.
            try {
                tcpInput = new DataInputStream(new BufferedInputStream(tcpSocket.getInputStream()));
                tcpOutput = new DataOutputStream(new BufferedOutputStream(tcpSocket.getOutputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If getting the streams threw, at least one field is still null and the session ends.
            if (tcpInput == null || tcpOutput == null) {
                ObdSessionState.setState(0);
                return;
            }
        } else if (connectionType == 2) {
            // Without a ready driver or USB permission the method returns at once, without
            // changing ObdSessionState.
            if (!UsbSerialConnector.isUsbReady() || !UsbSerialConnector.usbManager.hasPermission(UsbSerialConnector.usbDriver.getDevice())) return;
            usbConnection = UsbSerialConnector.usbManager.openDevice(UsbSerialConnector.usbDriver.getDevice());
            // Only the first port of the driver is used, and it is stored in usbPort for later
            // reads and writes.
            UsbSerialPort port = usbPort = UsbSerialConnector.usbDriver.getPorts().get(0);
            try {
                port.open(usbConnection);
            } catch (IOException e) {
                e.printStackTrace();
                ObdSessionState.setState(0);
                return;
            }
            try {
                // A failure to set baud rate, data bits, stop bits or parity is only logged; the
                // session continues with the port as opened.
                usbPort.setParameters(UsbSerialConnector.baudRate,
                        UsbSerialConnector.dataBits,
                        UsbSerialConnector.stopBits,
                        UsbSerialConnector.parity);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // usbPort is set above before this check.
            if (usbPort == null) {
                ObdSessionState.setState(0);
                return;
            }
        }
        // Every IOException from the stages below is handled by the catch at the end, which closes
        // the link and sets status 8 for Bluetooth and TCP.
        try {
            switch (LicenseChecker.flags) {
                case 0, 1, 3:
                    if (running) {
                        if (LicenseChecker.flags == 3) {
                            LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                            DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "INITIALIZATION", null, true), true);
                        }
                        initAdapter();
                    }
                    if (running) {
                        if (LicenseChecker.flags == 3) {
                            LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                            DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "SYNCHRONIZATION", null, true), true);
                        }
                        // Polling starts only if synchronization succeeded and the session was not
                        // stopped meanwhile.
                        if (synchronizeProtocol() && running) {
                            if (LicenseChecker.flags == 3) {
                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "RUN", null, true), true);
                            }
                            // Cleared before polling so the first successful response moves the
                            // session state to 2.
                            firstResponseSeen = false;
                            pollEngineData();
                        }
                    }
                    break;
                case 2:
                    // Two passes: pass 0 initializes the adapter and tests normal mode, pass 1
                    // tests fast mode on the same connection.
                    for (int i = 0; i < 2; i++) {
                        if (i == 0) {
                            if (running) {
                                OBDIITestActivity.testStage = 1;
                                OBDIITestActivity.progress += 5f;
                                OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);

                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "INITIALIZATION", null, true), true);
                                initAdapter();
                            }
                        }

                        // The fast-mode pass runs only for protocols 5 to 10; for others pass 1
                        // just advances the stage and skips synchronization and polling.
                        if (!(i == 1 && (detectedProtocol < 5 || detectedProtocol > 10))) {
                            if (running) {
                                // Stages for pass 0 are 2, 3 and 4, and for pass 1 are 5, 6 and 7;
                                // pollEngineData() reads testStage 3 or 6 to choose its mode.
                                OBDIITestActivity.testStage = 2 + (i * 3);
                                OBDIITestActivity.progress += 5f;
                                OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);

                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "SYNCHRONIZATION", null, true), true);
                                if (synchronizeProtocol() && running) {
                                    OBDIITestActivity.testStage = 3 + (i * 3);
                                    OBDIITestActivity.progress += 5f;
                                    OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);

                                    LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "RUN", null, true), true);
                                    pollEngineData();
                                }
                            }
                        }
                        // Stage 4 or 7 marks the end of a pass; pass 1 refreshes the screen only
                        // when the fast test actually ran.
                        if (running) {
                            OBDIITestActivity.testStage = 4 + (i * 3);

                            switch (i) {
                                case 0:
                                    OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                                    break;
                                case 1:
                                    if (detectedProtocol >= 5 && detectedProtocol <= 10) {
                                        OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                                    }
                                    break;
                            }
                            // After pass 0 the wait is 5 s for protocols 5 to 10 and 1 s for
                            // others; after pass 1 it is 1 s only when the fast test ran.
                            switch (OBDIITestActivity.testStage) {
                                case 4:
                                    if (detectedProtocol >= 5 && detectedProtocol <= 10) {
                                        ActivityUtils.sleep(5000, true);
                                    } else ActivityUtils.sleep(1000, true);
                                    break;
                                case 7:
                                    if (!(detectedProtocol >= 5 && detectedProtocol <= 10)) {
                                        ActivityUtils.sleep(0, true);
                                        break;
                                    } else ActivityUtils.sleep(1000, true);
                                    break;
                            }
                        }
                    }
                    // Completing both passes while still running marks the test finished at stage
                    // 8 with status 0.
                    if (running) {
                        OBDIITestActivity.testStage = 8;
                        OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);

                        LicenseChecker.statusCode = 0;
                        ObdSessionState.setState(0);
                    } else {
                        // A stop with no error code shows stage 9; a stop with a code set
                        // elsewhere keeps the stage already shown.
                        if (LicenseChecker.statusCode == 0) {
                            OBDIITestActivity.testStage = 9;
                            OBDIITestActivity.setTestRunning(false);
                            OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                        }
                    }
                    break;
                default:
                    return;
            }
            // The link is closed after every completed path through the switch.
            closeConnections();
        } catch (IOException e) {
            e.printStackTrace();
            // The failed link is closed, as a finished session's is.
            try {
                closeConnections();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            // USB failures only close the port; Bluetooth and TCP failures also set a status and
            // update the screens.
            if (connectionType == 0 || connectionType == 1) {
                if (ObdSessionState.state == 0) {
                    LicenseChecker.statusCode = 0;
                    switch (LicenseChecker.flags) {
                        case 0, 1, 3:
                            break;
                        case 2:
                            OBDIITestActivity.testStage = 9;
                            OBDIITestActivity.setTestRunning(false);
                            OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                            break;
                    }
                } else {
                    // A lost link during an active session is reported as status 8 and ends the
                    // session state.
                    LicenseChecker.statusCode = 8;
                    ObdSessionState.setState(0);
                    switch (LicenseChecker.flags) {
                        case 0, 1, 3:
                            break;
                        case 2:
                            OBDIITestActivity.testStage = 10;
                            OBDIITestActivity.setTestRunning(false);
                            OBDIITestActivity.updateProgress(!OBDIITestActivity.refreshFlag);
                            break;
                    }
                }
                if (LicenseChecker.flags == 2 || LicenseChecker.flags == 3) {
                    LogUtils.cachedValue = LayoutColorizer.formatNow(LogUtils.isoFormat);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(LogUtils.cachedValue, "COMMUNICATION DETECT", Integer.toString(LicenseChecker.statusCode), true), true);
                    DebugFileWriter.writeText(DebugFileWriter.file, LogUtils.formatLogLine(null, null, "------END DEBUG DETAILS BLOCK------", false), true);
                }
            }
        }
    }
}
