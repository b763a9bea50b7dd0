/*
 * Builds log lines and holds shared date formats for ISO-style timestamps and file names.
 * formatLogLine gives "tag - [msg]" when extra is null, "tag - msg: extra" otherwise, or just
 * extra when tag is null; with encode the trailing newline is dropped and the line is
 * Base64-encoded from its default-charset bytes.
 */
package app.obd;

import android.util.Base64;

import java.text.SimpleDateFormat;

public abstract class LogUtils {
    public static String cachedValue;
    public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public static String formatLogLine(String tag, String msg, String extra, boolean encode) {
        String lineEnd = "\n";
        String line;
        if (tag == null) {
            line = extra.concat(encode ? "" : lineEnd);
        } else {
            line = tag.concat(" - ").concat(extra == null ? "[" + msg + "]" : msg)
                    .concat(extra == null ? "" : ": ".concat(extra)).concat(encode ? "" : lineEnd);
        }
        return encode ? Base64.encodeToString(line.getBytes(), Base64.DEFAULT) : line;
    }

}
