/*
 * Stand-in for an ELM327-style OBD-II adapter (a device): it takes the commands the app writes,
 * ended by '\r', and queues a reply for each, ended by the '>' prompt. The Wi-Fi link reaches it
 * over TCP on 127.0.0.1, the USB link through the usb-serial port stand-in. Its protocol, reply
 * delay and engine values are settings.
 */
package elm327;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class Elm327Adapter {
    /** The adapter behind the usb-serial port stand-in. */
    public static final Elm327Adapter usb = new Elm327Adapter();

    public static volatile int replyDelayMillis;

    private final StringBuilder command = new StringBuilder();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * Takes bytes written by the app; each '\r' ends a command, whose reply is queued.
     */
    public synchronized void write(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            char c = (char) (data[i] & 0xFF);
            if (c == '\r') {
                byte[] reply = reply(command.toString()).getBytes(StandardCharsets.US_ASCII);
                command.setLength(0);
                pending.write(reply, 0, reply.length);
                notifyAll();
            } else {
                command.append(c);
            }
        }
    }

    /**
     * Copies queued reply bytes into dest, waiting up to timeoutMillis for some; returns the count
     * (0 when none came).
     */
    public synchronized int read(byte[] dest, int timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (pending.size() == 0 && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] all = pending.toByteArray();
        int n = Math.min(all.length, dest.length);
        System.arraycopy(all, 0, dest, 0, n);
        pending.reset();
        pending.write(all, n, all.length - n);
        return n;
    }

    /**
     * The reply to one command, ending with the prompt.
     */
    String reply(String command) {
        return "?\r\r>";
    }
}
