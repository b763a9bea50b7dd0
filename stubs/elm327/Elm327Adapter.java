/*
 * Stand-in for an ELM327-style OBD-II adapter (a device): it takes the commands the app writes,
 * ended by '\r', and queues a reply for each, ended by the '>' prompt. The Wi-Fi link reaches it
 * over TCP on 127.0.0.1, the USB link through the usb-serial port stand-in. Its protocol, reply
 * delay, chip name and engine values are settings.
 */
package elm327;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Elm327Adapter {
    /** The adapter behind the usb-serial port stand-in. */
    public static final Elm327Adapter usb = new Elm327Adapter();

    /** How long each reply takes to come back. */
    public static volatile int replyDelayMillis;
    /** The vehicle's protocol, 1 to 9 as AT DP N names it. */
    public static volatile int protocol = 6;
    /** What AT WS and AT Z name; a chip without "ELM327" in its name answers "?" to the rest. */
    public static volatile String chip = "ELM327 v1.5";
    /** The engine values the mode 01 replies are computed from. */
    public static volatile int rpm = 800;
    public static volatile int load = 25;

    private static ServerSocket server;
    private static final List<Socket> connections = new ArrayList<>();

    private final StringBuilder command = new StringBuilder();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long readyAt;
    private boolean echo = true;
    private boolean linefeeds = true;
    private boolean spaces = true;
    private int selectedProtocol;

    /**
     * Takes bytes written by the app; each '\r' ends a command, whose reply is queued.
     */
    public synchronized void write(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            char c = (char) (data[i] & 0xFF);
            // A character sent while a real ELM327 is still working on an OBD request interrupts
            // it with STOPPED; here each command simply queues its reply after the last.
            if (c == '\r') {
                String text = command.toString();
                String reply = (echo ? text + "\r" : "") + reply(text);
                byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                command.setLength(0);
                pending.write(bytes, 0, bytes.length);
                readyAt = System.currentTimeMillis() + replyDelayMillis;
                notifyAll();
            } else {
                command.append(c);
            }
        }
    }

    /**
     * Copies queued reply bytes into dest once the reply delay has passed, waiting up to
     * timeoutMillis for some; returns the count (0 when none came).
     */
    public synchronized int read(byte[] dest, int timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!ready() && System.currentTimeMillis() < end) {
                long until = pending.size() == 0 ? end : Math.min(end, readyAt);
                wait(Math.max(1, until - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!ready()) return 0;
        byte[] all = pending.toByteArray();
        int n = Math.min(all.length, dest.length);
        System.arraycopy(all, 0, dest, 0, n);
        pending.reset();
        pending.write(all, n, all.length - n);
        return n;
    }

    private boolean ready() {
        return pending.size() > 0 && System.currentTimeMillis() >= readyAt;
    }

    /**
     * The reply to one command, ending with the prompt. Spaces are ignored and case does not
     * matter, as on the chip.
     */
    String reply(String text) {
        String cmd = text.replace(" ", "").toUpperCase();
        String eol = linefeeds ? "\r\n" : "\r";
        String body;
        if (cmd.isEmpty()) {
            // A bare '\r' gets only the prompt here, while a real ELM327 repeats the last command.
            return eol + ">";
        } else if (cmd.equals("ATWS") || cmd.equals("ATZ")) {
            echo = true;
            linefeeds = true;
            spaces = true;
            body = chip;
        } else if (!chip.contains("ELM327")) {
            body = "?";
        } else if (cmd.equals("ATD")) {
            echo = true;
            linefeeds = true;
            spaces = true;
            body = "OK";
        } else if (cmd.matches("ATE[01]")) {
            echo = cmd.endsWith("1");
            body = "OK";
        } else if (cmd.matches("ATL[01]")) {
            linefeeds = cmd.endsWith("1");
            eol = linefeeds ? "\r\n" : "\r";
            body = "OK";
        } else if (cmd.matches("ATS[01]")) {
            spaces = cmd.endsWith("1");
            body = "OK";
        } else if (cmd.matches("ATH[01]") || cmd.equals("ATSI")) {
            // AT H1 is only acknowledged and headers never appear here; on a real ELM327 each
            // reply line then starts with its header bytes.
            body = "OK";
        } else if (cmd.matches("ATSP[0-9A-C]")) {
            selectedProtocol = Character.digit(cmd.charAt(4), 16);
            body = "OK";
        } else if (cmd.equals("ATDPN")) {
            body = selectedProtocol == 0 ? "A" + Integer.toHexString(protocol).toUpperCase()
                    : Integer.toHexString(selectedProtocol).toUpperCase();
        } else if (cmd.matches("01([0-9A-F]{2})+[0-9A-F]?")) {
            // No ECU answers on a selected protocol that is not the vehicle's.
            body = selectedProtocol != 0 && selectedProtocol != protocol ? "NO DATA"
                    : mode01(cmd.substring(2, cmd.length() - cmd.length() % 2));
        } else {
            body = "?";
        }
        return body + eol + eol + ">";
    }

    /**
     * The mode 01 answer to the PIDs (hex pairs, the response-count digit already dropped):
     * "41", then each PID with its data bytes; NO DATA when none is supported.
     */
    private String mode01(String pids) {
        StringBuilder answer = new StringBuilder("41");
        for (int i = 0; i < pids.length(); i += 2) {
            int pid = Integer.parseInt(pids.substring(i, i + 2), 16);
            int[] data;
            if (pid == 0x00) {
                data = new int[]{0x10, 0x10, 0x00, 0x00}; // PIDs 04 and 0C are supported
            } else if (pid == 0x04) {
                data = new int[]{Math.round(load * 255 / 100f)};
            } else if (pid == 0x0C) {
                data = new int[]{rpm * 4 >> 8 & 0xFF, rpm * 4 & 0xFF};
            } else {
                continue;
            }
            answer.append(String.format("%02X", pid));
            for (int b : data) answer.append(String.format("%02X", b));
        }
        if (answer.length() == 2) return "NO DATA";
        if (!spaces) return answer.toString();
        return answer.toString().replaceAll("(..)", "$1 ");
    }

    /**
     * Listens on 127.0.0.1 at the port (0 for any free one) and returns the bound port; each
     * connection gets its own adapter.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        ServerSocket listening = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        server = listening;
        daemon(() -> {
            try {
                while (true) serve(listening.accept());
            } catch (IOException e) {
                // closed by stop()
            }
        });
        return listening.getLocalPort();
    }

    /**
     * Switches the adapter off: the listening socket and every open connection close.
     */
    public static synchronized void stop() {
        try {
            if (server != null) server.close();
            synchronized (connections) {
                for (Socket socket : connections) socket.close();
                connections.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        server = null;
    }

    private static void serve(Socket socket) throws IOException {
        synchronized (connections) {
            connections.add(socket);
        }
        Elm327Adapter adapter = new Elm327Adapter();
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        daemon(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) adapter.write(buffer, n);
            } catch (IOException e) {
                // the connection closed
            }
        });
        daemon(() -> {
            byte[] buffer = new byte[256];
            try {
                while (!socket.isClosed()) {
                    int n = adapter.read(buffer, 100);
                    if (n > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the connection closed
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "elm327");
        thread.setDaemon(true);
        thread.start();
    }
}
