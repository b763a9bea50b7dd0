/*
 * Sends text commands to an OBD-II adapter over one of three links and turns its mode 01 replies
 * into numbers handed to native methods. Link 0 uses the plain streams, link 1 the Data streams
 * and link 2 the UsbSerialPort. A caller writes initCommands and the strings built into
 * pidCommands with writeCommand, then collects the reply with readResponse into the shared
 * responseBuffer. It then passes that reply to parseResponse or parseDataValue, which decode the
 * hex or decimal digits and, depending on LicenseChecker.flags, forward the value natively and
 * write a log line. Every member is static, so the buffers, skipCount and rpmToggle carry over
 * between calls, and readResponse also reads and sets ObdCommunicationThread.running and
 * responseLength.
 */
package com.velnetix.potenzadrive;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import app.obd.LicenseChecker;
import app.obd.LogUtils;
import app.obd.ObdCommunicationThread;

import logging.DebugFileWriter;

import util.ActivityUtils;

/**
 * Holds no instance state; every caller shares the buffers, map and counters below, so overlapping
 * calls from different threads would overwrite each other's data.
 */
public abstract class OBDIIHandler {
    /**
     * The reply returned by readResponse is this same array, zeroed and refilled on each call, so
     * a caller must finish with one reply before reading the next; bytes past the reply stay 0.
     */
    public static final byte[] responseBuffer = new byte[128];
    /**
     * Scratch space for one read chunk of at most 64 bytes; readResponse copies each chunk into
     * responseBuffer and zeroes this again before the next read.
     */
    public static final byte[] readBuffer = new byte[64];
    /**
     * Request strings keyed by quantity name; null until buildPidCommands first runs, then cleared
     * and refilled in place by each later call.
     */
    public static HashMap<String, String> pidCommands;
    /**
     * Number of further NO DATA replies the combined load and RPM parse ignores before it sends
     * zeros; starts at 3 and is set back to 2 after each decoded load or RPM while
     * LicenseChecker.flags is 0, 1 or 3.
     */
    public static int skipCount = 3;
    /**
     * Flipped after each RPM decoded by the combined parse, which forwards RPM only while this is
     * false, so every second reading reaches rpmFromJNI.
     */
    public static boolean rpmToggle = false;

    /**
     * Native receivers for decoded or configured values; the Java side passes each one int and
     * uses no result.
     */
    private static native void dynamicTimeFromJNI(int i);

    private static native void fuelFromJNI(int i);

    private static native void loadFromJNI(int i);

    private static native void obdFromJNI(int i);

    private static native void rpmFromJNI(int i);

    private static native void speedFromJNI(int i);

    private static native void supportISO157654CANFromJNI(int i);

    private static native void throttleFromJNI(int i);

    /**
     * Commands meant to be sent in array order during setup, each ending in a carriage return;
     * setProtocol rewrites the one entry containing "AT SP" in place, so the change is seen by
     * every user of this shared array.
     */
    public static final String[] initCommands = {" \r", "AT D\r", "AT WS\r", "AT E0\r", "AT L0\r", "AT S0\r", "AT H0\r", "AT SP 0\r", "01 00\r", "AT DP N\r", "AT SI\r"};

    /**
     * Fills pidCommands with mode 01 requests ending in \r, with the parts split by single spaces
     * when spacesEnabled. A pid from 1 to 255 is appended in uppercase hex; 0 or a value above 255
     * appends nothing. Example: pid 1 with spaces gives Engine_RPM "01 0C 1\r" and Engine_Load_RPM
     * "01 04 0C 1\r", while pid 0 without spaces gives "010C\r".
     */
    public static void buildPidCommands(int pid, boolean spacesEnabled) {
        // Reusing the existing map keeps a reference a caller already holds pointing at the
        // rebuilt entries.
        if (pidCommands == null) {
            pidCommands = new HashMap();
        } else {
            pidCommands.clear();
        }
        String divider = spacesEnabled ? " " : "";
        String strPid = "";
        // Integer.toHexString adds no leading zero, so 10 becomes "A" and 255 becomes "FF".
        if (pid != 0 && pid <= 255) {
            StringBuilder sb = new StringBuilder();
            sb.append(spacesEnabled ? " " : "");
            sb.append(Integer.toHexString(pid).toUpperCase());
            strPid = sb.toString();
        }
        pidCommands.put("Engine_Load", "01" + divider + "04" + strPid + "\r");
        pidCommands.put("Engine_RPM", "01" + divider + "0C" + strPid + "\r");
        pidCommands.put("Vehicle_Speed", "01" + divider + "0D" + strPid + "\r");
        pidCommands.put("Accelerator_Pedal_Position_D", "01" + divider + "49" + strPid + "\r");
        pidCommands.put("Fuel_Type", "01" + divider + "51" + strPid + "\r");
        // Asks for load and RPM in one request; parseResponse's driverType 1 branch expects a
        // reply shaped like this, load first and RPM second.
        pidCommands.put("Engine_Load_RPM", "01" + divider + "04" + divider + "0C" + strPid + "\r");
    }

    /**
     * Returns the shared responseBuffer. If running is false, or nothing arrives within timeout
     * polls spaced waitTime apart, or the thread stops, the buffer comes back zeroed and
     * responseLength is 0. With promptReadEnabled, reading goes on until a '>' byte appears, for
     * at most 250 extra waits of 20 ms (about 5 s) plus the read time; a reply still without
     * it comes back zeroed with responseLength 0 too.
     */
    public static byte[] readResponse(InputStream bluetoothInput, DataInputStream tcpInput, UsbSerialPort serialPort, int connectionType, boolean running, int timeout, int waitTime, boolean promptReadEnabled) throws IOException {
        // Clearing both buffers first keeps stale bytes from the previous reply out of this one,
        // and the zero bytes mark where the new reply ends.
        Arrays.fill(responseBuffer, (byte) 0);
        Arrays.fill(readBuffer, (byte) 0);
        if (running) {
            int charCount = 0;
            // Each pass is one poll. With timeout 10 and waitTime 50, a silent adapter costs ten
            // sleeps of 50 ms, about 500 ms, before the empty reply is returned.
            for (int attempt = 0; attempt < timeout; attempt++) {
                // Links 0 and 1 only ask how many bytes are ready. Link 2's poll already reads up
                // to 64 bytes into readBuffer with a 10 ms timeout, and those bytes are kept for
                // the first pass of the read loop.
                if (connectionType == 0) {
                    charCount = bluetoothInput.available();
                }
                if (connectionType == 1) {
                    charCount = tcpInput.available();
                } else if (connectionType == 2) {
                    charCount = serialPort.read(readBuffer, 10);
                }
                if (charCount > 0) {
                    int promptWaits = 0;
                    int totalCount = 0;
                    readLoop:
                    while (promptWaits < 250) {
                        if (connectionType == 0) {
                            charCount = bluetoothInput.read(readBuffer);
                        } else if (connectionType == 1) {
                            charCount = tcpInput.read(readBuffer);
                        } else if (connectionType == 2 && charCount == 0) {
                            charCount = serialPort.read(readBuffer, 10);
                        }
                        totalCount += charCount;
                        // Chunks are copied only while the running total stays under 128, so for a
                        // longer reply only the earlier chunks are kept while totalCount still
                        // grows. Example: chunks of 8 and 6 bytes land at offsets 0 and 8, giving
                        // totalCount 14.
                        if (totalCount < responseBuffer.length && charCount >= 0) {
                            System.arraycopy(readBuffer, 0, responseBuffer, totalCount - charCount, charCount);
                        }
                        Arrays.fill(readBuffer, (byte) 0);
                        if (promptReadEnabled) {
                            // keep reading until the '>' prompt is in the buffer
                            int i = 0;
                            while (true) {
                                // The whole 128-byte buffer was scanned without a '>': wait 20 ms,
                                // return an empty reply if ObdCommunicationThread.running has gone
                                // false, otherwise read another chunk.
                                if (i >= responseBuffer.length) {
                                    ActivityUtils.sleep(20, true);
                                    if (!ObdCommunicationThread.running) {
                                        Arrays.fill(responseBuffer, (byte) 0);
                                        ObdCommunicationThread.responseLength = 0;
                                        return responseBuffer;
                                    }
                                    promptWaits++;
                                    charCount = 0;
                                    continue readLoop;
                                }
                                // 62 is the ASCII code of '>'. For "41 0C 1A F8\r\r>" arriving as
                                // 8 and then 6 bytes, the first scan fails and the second finds
                                // it, ending with responseLength 14.
                                if (responseBuffer[i] == 62) {
                                    break;
                                }
                                i++;
                            }
                        }
                        // Callers read the byte count from ObdCommunicationThread, not from the
                        // array. Without promptReadEnabled the first chunk alone is taken as the
                        // whole reply.
                        ObdCommunicationThread.responseLength = totalCount;
                        break;
                    }
                    // 250 waits means the prompt never came; the outer loop is left and the code
                    // after it empties the reply.
                    if (promptWaits < 250) return responseBuffer;
                    break;
                }
                // Only polls that found nothing reach this sleep; a stop request ends polling at
                // once instead of using up the remaining attempts.
                ActivityUtils.sleep(waitTime, true);
                if (!ObdCommunicationThread.running) {
                    break;
                }
            }
        }
        // Reached when not running, after the poll or prompt limit, or on stop. Callers then see an
        // empty reply.
        Arrays.fill(responseBuffer, (byte) 0);
        ObdCommunicationThread.responseLength = 0;
        return responseBuffer;
    }

    // Reads the number that follows the first 'A' in the reply
    public static int parseDataValue(byte[] buffer) {
        // Returns 0 for an empty array without calling obdFromJNI; otherwise obdFromJNI receives
        // the result whenever LicenseChecker.flags is 0, 1 or 3.
        int length = buffer.length;
        int value = 0;
        if (length != 0) {
            boolean run = true;
            boolean found = false;
            int accumulated = 0;
            // The for loop always stops at the first 'A' or 'a' or at the last byte, so this outer
            // loop runs only once.
            while (run) {
                int next;
                for (int i = 0; i < buffer.length; i = next) {
                    next = i + 1;
                    if (next < buffer.length) {
                        byte first = buffer[i];
                        // 65 and 97 are 'A' and 'a'; any other byte moves the scan on.
                        if (first != 65 && first != 97) {
                            continue;
                        }
                        int digit = buffer[next];
                        // 49 is '1'. A second decimal digit after it forms a two-digit value whose
                        // digits are read as hex nibbles: "A12" gives (1 << 4) + 2 = 18 and "A19"
                        // gives 25, while "A1" followed by anything else gives 1.
                        if (digit == 49) {
                            if (next < buffer.length) {
                                int third = i + 2;
                                if (third < buffer.length && buffer[third] >= 48 && buffer[third] <= 57) {
                                    for (int k = 0; k < 2; k++) {
                                        // Shift binds looser than minus, so this is (digit - '0')
                                        // << (4 - 4k): the first digit fills bits 4 to 7 and the
                                        // second bits 0 to 3. accumulated is still 0 here because
                                        // only the first 'A' is handled.
                                        accumulated += buffer[i + k + 1] - 48 << 4 - k * 4;
                                    }
                                    value = accumulated;
                                } else {
                                    value = digit - 48;
                                }
                                byte mode = LicenseChecker.flags;
                                if (mode == 0 || mode == 1 || mode == 3) {
                                    obdFromJNI(value);
                                }
                                found = true;
                                accumulated = value;
                            }
                        } else if (next < buffer.length && digit >= 48 && digit <= 57) {
                            value = digit - 48;
                            byte mode = LicenseChecker.flags;
                            if (mode == 0 || mode == 1 || mode == 3) {
                                obdFromJNI(value);
                            }
                            found = true;
                            accumulated = value;
                        }
                    } else if (i != buffer.length - 1) {
                        continue;
                    }
                    run = false;
                    break;
                }
            }
            // With no digit after the first 'A', or no 'A' at all, obdFromJNI is still called with
            // 0.
            if (!found) {
                byte mode = LicenseChecker.flags;
                if (mode == 0 || mode == 1 || mode == 3) {
                    obdFromJNI(value);
                }
            }
        }
        return value;
    }

    /**
     * Decodes the first "41" reply in str and forwards its value to a native method. Returns 0
     * once a value is decoded, 2 when SEARCHING...\rUNABLE TO CONNECT appears before any "41", and
     * 1 otherwise, including an empty array and NO DATA. Forwarding needs LicenseChecker.flags 0,
     * 1 or 3 and isObd false; flags 2 or 3 also write a timestamped log line for each decoded
     * value.
     */
    public static int parseResponse(byte[] str, boolean isObd, byte driverType) {
        int result = 1;
        try {
            if (str.length == 0) {
                return result;
            }
            // && binds tighter than ||, so this branch runs for driverType 1 whatever isObd is and
            // for driverType 2 only with isObd. It expects load and RPM in one reply; every other
            // case uses the single-PID branch below.
            if (driverType == 1 || driverType == 2 && isObd) {
                boolean run = true;
                int accumulated = 0;
                // Runs once: every path through the for loop either moves to the next index or
                // leaves with run false.
                while (run) {
                    int next;
                    for (int i = 0; i < str.length; i = next) {
                        next = i + 1;
                        if (next < str.length) {
                            byte first = str[i];
                            handled:
                            {
                                // 52 and 49 are '4' and '1'. Text other than "41" is checked
                                // against the two error replies and otherwise skipped one byte at
                                // a time.
                                if (first != 52 || str[next] != 49) {
                                    // "NO DATA"
                                    if ((first == 78 || first == 110) && (str[next] == 79 || str[next] == 111) && str[i + 2] == 32
                                            && (str[i + 3] == 68 || str[i + 3] == 100) && (str[i + 4] == 65 || str[i + 4] == 97)
                                            && (str[i + 5] == 84 || str[i + 5] == 116) && (str[i + 6] == 65 || str[i + 6] == 97)) {
                                        byte mode = LicenseChecker.flags;
                                        // NO DATA with flags other than 0, 1 or 3, or with isObd,
                                        // ends the scan with result 1 and leaves skipCount
                                        // unchanged.
                                        if (mode != 0 && mode != 1 && mode != 3 || isObd) {
                                            break handled;
                                        }
                                        // Load and RPM are zeroed only once skipCount is used up.
                                        // After a good reading skipCount is 2, so the first two NO
                                        // DATA replies take it to 1 and 0 and the third and each
                                        // later one send zeros; from the starting value 3 it takes
                                        // four.
                                        if (skipCount == 0) {
                                            loadFromJNI(0);
                                            rpmFromJNI(0);
                                            break handled;
                                        }
                                        skipCount--;
                                        break handled;
                                    }
                                    // "SEARCHING...\rUNABLE TO CONNECT"
                                    if ((first == 83 || first == 115) && (str[next] == 69 || str[next] == 101)
                                            && (str[i + 2] == 65 || str[i + 2] == 97) && (str[i + 3] == 82 || str[i + 3] == 114)
                                            && (str[i + 4] == 67 || str[i + 4] == 99) && (str[i + 5] == 72 || str[i + 5] == 104)
                                            && (str[i + 6] == 73 || str[i + 6] == 105) && (str[i + 7] == 78 || str[i + 7] == 110)
                                            && (str[i + 8] == 71 || str[i + 8] == 103) && str[i + 9] == 46 && str[i + 10] == 46
                                            && str[i + 11] == 46 && str[i + 12] == 13
                                            && (str[i + 13] == 85 || str[i + 13] == 117) && (str[i + 14] == 78 || str[i + 14] == 110)
                                            && (str[i + 15] == 65 || str[i + 15] == 97) && (str[i + 16] == 66 || str[i + 16] == 98)
                                            && (str[i + 17] == 76 || str[i + 17] == 108) && (str[i + 18] == 69 || str[i + 18] == 101)
                                            && str[i + 19] == 32
                                            && (str[i + 20] == 84 || str[i + 20] == 116) && (str[i + 21] == 79 || str[i + 21] == 111)
                                            && str[i + 22] == 32
                                            && (str[i + 23] == 67 || str[i + 23] == 99) && (str[i + 24] == 79 || str[i + 24] == 111)
                                            && (str[i + 25] == 78 || str[i + 25] == 110) && (str[i + 26] == 78 || str[i + 26] == 110)
                                            && (str[i + 27] == 69 || str[i + 27] == 101) && (str[i + 28] == 67 || str[i + 28] == 99)
                                            && (str[i + 29] == 84 || str[i + 29] == 116)) {
                                        // Returns at once so the caller can tell this reply apart
                                        // from an ordinary miss, which gives 1.
                                        return 2;
                                    }
                                    continue;
                                }
                                // "41" reply: engine load followed by RPM
                                int spaceIndex = i + 2;
                                // An optional space after a byte pair shifts every later offset by
                                // one, so i is advanced instead of the indexes being rewritten;
                                // the same step follows the PID and the value bytes below.
                                if (spaceIndex < str.length && str[spaceIndex] == 32) {
                                    i = next;
                                }
                                int loadPidEnd = i + 3;
                                // Load part, PID '0' '4'. Example "41 04 7F 0C 1A F8": after the
                                // two space shifts the value digits are '7' and 'F', giving 127
                                // and Math.round(127 / 255 * 100) = 50 percent.
                                if (loadPidEnd < str.length && str[i + 2] == 48 && str[loadPidEnd] == 52) {
                                    int loadSpace = i + 4;
                                    if (loadSpace < str.length && str[loadSpace] == 32) {
                                        i++;
                                    }
                                    if (i + 5 < str.length) {
                                        for (int k = 0; k < 2; k++) {
                                            // Hex digit to value: '0' to '9' minus 48, 'A' to 'F'
                                            // minus 55, and anything else minus 87, which maps 'a'
                                            // to 'f' onto 10 to 15.
                                            int nibble = str[i + k + 4];
                                            if (nibble >= 48 && nibble <= 57) {
                                                nibble -= 48;
                                            } else if (nibble >= 65 && nibble <= 70) {
                                                nibble -= 55;
                                            } else {
                                                nibble -= 87;
                                            }
                                            accumulated += nibble << 4 - k * 4;
                                        }
                                        int percent = Math.round(accumulated / 255.0f * 100.0f);
                                        byte mode = LicenseChecker.flags;
                                        if (mode == 0 || mode == 1 || mode == 3) {
                                            if (!isObd) {
                                                loadFromJNI(percent);
                                            }
                                            // skipCount is reset even when isObd holds back the
                                            // native call, so any decoded value restarts the NO
                                            // DATA allowance.
                                            skipCount = 2;
                                        }
                                        byte logMode = LicenseChecker.flags;
                                        if (logMode == 2 || logMode == 3) {
                                            // LogUtils.cachedValue is overwritten with the current
                                            // time, formatted by LogUtils.isoFormat, right before
                                            // the line is written.
                                            LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                            DebugFileWriter.writeText(DebugFileWriter.getTarget(), LogUtils.formatLogLine(LogUtils.cachedValue, "LOAD", Integer.toString(percent), true), true);
                                        }
                                        // Success is recorded here even if the RPM part below then
                                        // finds nothing.
                                        result = 0;
                                    }
                                }
                                // The RPM part runs whether or not the load part matched; its
                                // offsets assume the load PID and value came first.
                                int rpmSpace = i + 6;
                                if (rpmSpace < str.length && str[rpmSpace] == 32) {
                                    i++;
                                }
                                int rpmPidEnd = i + 7;
                                if (rpmPidEnd < str.length && str[i + 6] == 48) {
                                    byte pidLow = str[rpmPidEnd];
                                    if (pidLow == 67 || pidLow == 99) {
                                        int valueSpace = i + 8;
                                        if (valueSpace < str.length && str[valueSpace] == 32) {
                                            i++;
                                        }
                                        // Requires room for four hex digits plus one space between
                                        // the two value bytes.
                                        if (i + 11 < str.length) {
                                            accumulated = 0;
                                            for (int k = 0; k < 4; k++) {
                                                int index = i + k;
                                                // A space between the two value bytes is passed over
                                                // by bumping i once. Continuing the example, '1' and
                                                // 'A', then 'F' and '8' after the space, give 0x1AF8
                                                // = 6904.
                                                if (str[index + 8] == 32) {
                                                    index += 10;
                                                    if (index < str.length) {
                                                        i++;
                                                    }
                                                }
                                                int nibble = str[i + k + 8];
                                                if (nibble >= 48 && nibble <= 57) {
                                                    nibble -= 48;
                                                } else if (nibble >= 65 && nibble <= 70) {
                                                    nibble -= 55;
                                                } else {
                                                    nibble -= 87;
                                                }
                                                accumulated += nibble << 12 - k * 4;
                                            }
                                            // Divides by 4 with rounding: 6904 becomes 1726.
                                            int condensed = Math.round(accumulated / 4.0f);
                                            byte mode = LicenseChecker.flags;
                                            if (mode == 0 || mode == 1 || mode == 3) {
                                                if (!isObd) {
                                                    // Only every second decoded RPM is forwarded: while
                                                    // false it forwards and the flag flips to true, and
                                                    // the next decode only flips it back.
                                                    if (!rpmToggle) {
                                                        rpmFromJNI(condensed);
                                                    }
                                                    rpmToggle = !rpmToggle;
                                                }
                                                skipCount = 2;
                                            }
                                            byte logMode = LicenseChecker.flags;
                                            if (logMode == 2 || logMode == 3) {
                                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                                DebugFileWriter.writeText(DebugFileWriter.getTarget(), LogUtils.formatLogLine(LogUtils.cachedValue, "RPM", Integer.toString(condensed), true), true);
                                            }
                                            result = 0;
                                        }
                                    }
                                }
                            }
                            // Any "41" or NO DATA ends the scan, so only the first reply in the
                            // buffer is used.
                            run = false;
                            break;
                        }
                        // The last byte cannot start a two-byte token, so reaching it ends the
                        // scan with result still 1.
                        if (i == str.length - 1) {
                            run = false;
                            break;
                        }
                    }
                }
                return result;
            }
            // Single-PID branch: the PID after "41" selects load, RPM, speed, accelerator pedal or
            // fuel type, and one value is decoded per call.
            boolean run = true;
            int accumulated = 0;
            while (run) {
                int next;
                for (int i = 0; i < str.length; i = next) {
                    next = i + 1;
                    handled:
                    {
                        if (next < str.length) {
                            byte first = str[i];
                            if (first != 52 || str[next] != 49) {
                                // "NO DATA"
                                if ((first == 78 || first == 110) && (str[next] == 79 || str[next] == 111) && str[i + 2] == 32
                                        && (str[i + 3] == 68 || str[i + 3] == 100) && (str[i + 4] == 65 || str[i + 4] == 97)
                                        && (str[i + 5] == 84 || str[i + 5] == 116) && (str[i + 6] == 65 || str[i + 6] == 97)) {
                                    byte mode = LicenseChecker.flags;
                                    // Unlike the combined branch, NO DATA here zeroes load and RPM
                                    // on the first occurrence and leaves skipCount alone.
                                    if (mode != 0 && mode != 1 && mode != 3 || isObd) {
                                        break handled;
                                    }
                                    loadFromJNI(0);
                                    rpmFromJNI(0);
                                    break handled;
                                }
                                // "SEARCHING...\rUNABLE TO CONNECT"
                                if ((first == 83 || first == 115) && (str[next] == 69 || str[next] == 101)
                                        && (str[i + 2] == 65 || str[i + 2] == 97) && (str[i + 3] == 82 || str[i + 3] == 114)
                                        && (str[i + 4] == 67 || str[i + 4] == 99) && (str[i + 5] == 72 || str[i + 5] == 104)
                                        && (str[i + 6] == 73 || str[i + 6] == 105) && (str[i + 7] == 78 || str[i + 7] == 110)
                                        && (str[i + 8] == 71 || str[i + 8] == 103) && str[i + 9] == 46 && str[i + 10] == 46
                                        && str[i + 11] == 46 && str[i + 12] == 13
                                        && (str[i + 13] == 85 || str[i + 13] == 117) && (str[i + 14] == 78 || str[i + 14] == 110)
                                        && (str[i + 15] == 65 || str[i + 15] == 97) && (str[i + 16] == 66 || str[i + 16] == 98)
                                        && (str[i + 17] == 76 || str[i + 17] == 108) && (str[i + 18] == 69 || str[i + 18] == 101)
                                        && str[i + 19] == 32
                                        && (str[i + 20] == 84 || str[i + 20] == 116) && (str[i + 21] == 79 || str[i + 21] == 111)
                                        && str[i + 22] == 32
                                        && (str[i + 23] == 67 || str[i + 23] == 99) && (str[i + 24] == 79 || str[i + 24] == 111)
                                        && (str[i + 25] == 78 || str[i + 25] == 110) && (str[i + 26] == 78 || str[i + 26] == 110)
                                        && (str[i + 27] == 69 || str[i + 27] == 101) && (str[i + 28] == 67 || str[i + 28] == 99)
                                        && (str[i + 29] == 84 || str[i + 29] == 116)) {
                                    return 2;
                                }
                                continue;
                            }
                            // "41" reply for a single PID
                            int spaceIndex = i + 2;
                            // Same space handling as above: a space after "41" advances i, so
                            // str[i + 2] and str[i + 3] are the PID digits either way.
                            if (spaceIndex < str.length && str[spaceIndex] == 32) {
                                i = next;
                            }
                            int pidEnd = i + 3;
                            if (pidEnd < str.length) {
                                byte pidHigh = str[i + 2];
                                // 04: one byte scaled to a percent, so "41 04 FF" gives 100.
                                if (pidHigh == 48 && str[pidEnd] == 52) {
                                    int valueSpace = i + 4;
                                    if (valueSpace < str.length && str[valueSpace] == 32) {
                                        i++;
                                    }
                                    if (i + 5 < str.length) {
                                        for (int k = 0; k < 2; k++) {
                                            int nibble = str[i + k + 4];
                                            if (nibble >= 48 && nibble <= 57) {
                                                nibble -= 48;
                                            } else if (nibble >= 65 && nibble <= 70) {
                                                nibble -= 55;
                                            } else {
                                                nibble -= 87;
                                            }
                                            accumulated += nibble << 4 - k * 4;
                                        }
                                        int percent = Math.round(accumulated / 255.0f * 100.0f);
                                        byte mode = LicenseChecker.flags;
                                        if ((mode == 0 || mode == 1 || mode == 3) && !isObd) {
                                            loadFromJNI(percent);
                                        }
                                        byte logMode = LicenseChecker.flags;
                                        if (logMode == 2 || logMode == 3) {
                                            LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                            DebugFileWriter.writeText(DebugFileWriter.getTarget(), LogUtils.formatLogLine(LogUtils.cachedValue, "LOAD", Integer.toString(percent), true), true);
                                        }
                                        result = 0;
                                    }
                                } else {
                                    // 0C: four hex digits with the space between the two bytes
                                    // skipped. For "41 0C 1A F8", i moves from 0 to 1 to 2, then
                                    // to 3 at the inner space, reading '1', 'A', 'F', '8' = 6904,
                                    // and Math.round(6904 / 4) = 1726.
                                    if (pidHigh == 48 && (str[pidEnd] == 67 || str[pidEnd] == 99)) {
                                        int valueSpace = i + 4;
                                        if (valueSpace < str.length && str[valueSpace] == 32) {
                                            i++;
                                        }
                                        if (i + 7 < str.length) {
                                            for (int k = 0; k < 4; k++) {
                                                int index = i + k;
                                                if (str[index + 4] == 32) {
                                                    index += 6;
                                                    if (index < str.length) {
                                                        i++;
                                                    }
                                                }
                                                int nibble = str[i + k + 4];
                                                if (nibble >= 48 && nibble <= 57) {
                                                    nibble -= 48;
                                                } else if (nibble >= 65 && nibble <= 70) {
                                                    nibble -= 55;
                                                } else {
                                                    nibble -= 87;
                                                }
                                                // Digits are shifted in from the top nibble down:
                                                // 12, 8, 4, then 0 bits.
                                                accumulated += nibble << 12 - k * 4;
                                            }
                                            int condensed = Math.round(accumulated / 4.0f);
                                            byte mode = LicenseChecker.flags;
                                            if ((mode == 0 || mode == 1 || mode == 3) && !isObd) {
                                                rpmFromJNI(condensed);
                                            }
                                            byte logMode = LicenseChecker.flags;
                                            if (logMode == 2 || logMode == 3) {
                                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                                DebugFileWriter.writeText(DebugFileWriter.getTarget(), LogUtils.formatLogLine(LogUtils.cachedValue, "RPM", Integer.toString(condensed), true), true);
                                            }
                                            result = 0;
                                        }
                                        // Leaves the labeled block, so the scan ends after this
                                        // PID whether or not enough digits were present.
                                        break handled;
                                    }
                                    // 0D: the raw byte goes unscaled to speedFromJNI and the log,
                                    // so "41 0D 3C" gives 60.
                                    if (pidHigh == 48 && (str[pidEnd] == 68 || str[pidEnd] == 100)) {
                                        int valueSpace = i + 4;
                                        if (valueSpace < str.length && str[valueSpace] == 32) {
                                            i++;
                                        }
                                        if (i + 5 < str.length) {
                                            for (int k = 0; k < 2; k++) {
                                                int nibble = str[i + k + 4];
                                                if (nibble >= 48 && nibble <= 57) {
                                                    nibble -= 48;
                                                } else if (nibble >= 65 && nibble <= 70) {
                                                    nibble -= 55;
                                                } else {
                                                    nibble -= 87;
                                                }
                                                accumulated += nibble << 4 - k * 4;
                                            }
                                            byte mode = LicenseChecker.flags;
                                            if ((mode == 0 || mode == 1 || mode == 3) && !isObd) {
                                                speedFromJNI(accumulated);
                                            }
                                            byte logMode = LicenseChecker.flags;
                                            if (logMode == 2 || logMode == 3) {
                                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                                DebugFileWriter.writeText(DebugFileWriter.getTarget(), LogUtils.formatLogLine(LogUtils.cachedValue, "SPEED", Integer.toString(accumulated), true), true);
                                            }
                                            result = 0;
                                        }
                                        break handled;
                                    }
                                    // 49: scaled like load, so "41 49 80" gives Math.round(128 /
                                    // 255 * 100) = 50.
                                    if (pidHigh == 52 && str[pidEnd] == 57) {
                                        int valueSpace = i + 4;
                                        if (valueSpace < str.length && str[valueSpace] == 32) {
                                            i++;
                                        }
                                        if (i + 5 < str.length) {
                                            for (int k = 0; k < 2; k++) {
                                                int nibble = str[i + k + 4];
                                                if (nibble >= 48 && nibble <= 57) {
                                                    nibble -= 48;
                                                } else if (nibble >= 65 && nibble <= 70) {
                                                    nibble -= 55;
                                                } else {
                                                    nibble -= 87;
                                                }
                                                accumulated += nibble << 4 - k * 4;
                                            }
                                            int percent = Math.round(accumulated / 255.0f * 100.0f);
                                            byte mode = LicenseChecker.flags;
                                            if ((mode == 0 || mode == 1 || mode == 3) && !isObd) {
                                                throttleFromJNI(percent);
                                            }
                                            byte logMode = LicenseChecker.flags;
                                            if (logMode == 2 || logMode == 3) {
                                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                                DebugFileWriter.writeText(DebugFileWriter.getTarget(), LogUtils.formatLogLine(LogUtils.cachedValue, "ACCELERATOR PEDAL POSITION", Integer.toString(percent), true), true);
                                            }
                                            result = 0;
                                        }
                                    } else if (pidHigh == 53 && str[pidEnd] == 49) {
                                        int valueSpace = i + 4;
                                        if (valueSpace < str.length && str[valueSpace] == 32) {
                                            i++;
                                        }
                                        if (i + 5 < str.length) {
                                            for (int k = 0; k < 2; k++) {
                                                int nibble = str[i + k + 4];
                                                if (nibble >= 48 && nibble <= 57) {
                                                    nibble -= 48;
                                                } else if (nibble >= 65 && nibble <= 70) {
                                                    nibble -= 55;
                                                } else {
                                                    nibble -= 87;
                                                }
                                                accumulated += nibble << 4 - k * 4;
                                            }
                                            byte mode = LicenseChecker.flags;
                                            if ((mode == 0 || mode == 1 || mode == 3) && !isObd) {
                                                fuelFromJNI(accumulated);
                                            }
                                            byte logMode = LicenseChecker.flags;
                                            if (logMode == 2 || logMode == 3) {
                                                LogUtils.cachedValue = LogUtils.isoFormat.format(new Date());
                                                DebugFileWriter.writeText(DebugFileWriter.getTarget(), LogUtils.formatLogLine(LogUtils.cachedValue, "FUEL TYPE", Integer.toString(accumulated), true), true);
                                            }
                                            result = 0;
                                        }
                                    }
                                }
                            }
                        } else if (i != str.length - 1) {
                            continue;
                        }
                    }
                    run = false;
                    break;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Passes the value unchanged to dynamicTimeFromJNI; nothing here checks or keeps it.
     */
    public static void setDynamicTime(int dynamicTime) {
        dynamicTimeFromJNI(dynamicTime);
    }

    /**
     * Does nothing when running is false. Link type 2 writes with a 10 ms timeout; the
     * other links flush so the command leaves at once.
     */
    public static void writeCommand(OutputStream bluetoothOutput, DataOutputStream tcpOutput, UsbSerialPort serialPort, int connectionType, boolean running, String command) throws IOException {
        if (running) {
            if (connectionType == 0) {
                // String.getBytes uses the platform default charset; the commands in this class
                // are plain ASCII, so each character becomes one byte.
                bluetoothOutput.write(command.getBytes());
                bluetoothOutput.flush();
            } else if (connectionType == 1) {
                tcpOutput.write(command.getBytes());
                tcpOutput.flush();
            } else if (connectionType == 2) {
                // Any connectionType other than 0, 1 or 2 sends nothing and raises no error.
                serialPort.write(command.getBytes(), 10);
            }
        }
    }

    /**
     * Rewrites the "AT SP" entry of initCommands with protocol in uppercase hex: 6 gives "AT SP
     * 6\r" and 10 gives "AT SP A\r". The new text still contains "AT SP", so later calls find and
     * replace it again; only commands sent after the call see the change.
     */
    public static void setProtocol(int protocol) {
        for (int i = 0; i < initCommands.length; i++) {
            if (initCommands[i].contains("AT SP")) {
                initCommands[i] = "AT SP " + Integer.toHexString(protocol).toUpperCase() + "\r";
            }
        }
    }

    /**
     * Forwards enable to the native side only when LicenseChecker.flags is 0, 1 or 3; for other
     * values the call is dropped without notice.
     */
    public static void enableIso157654Can(int enable) {
        if (LicenseChecker.flags == 0 || LicenseChecker.flags == 1 || LicenseChecker.flags == 3) {
            supportISO157654CANFromJNI(enable);
        }
    }
}
