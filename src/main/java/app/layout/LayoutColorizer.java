/*
 * Three stateless static helpers: a colour resolved through the tile's own context, a timestamp
 * string, and a fixed index-to-key switch.
 */
package app.layout;

import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers of the OBD-II test: the colour of a result tile, the current time in a log
 * format, and the preference keys the worker reads by index.
 */
public final class LayoutColorizer {

    private LayoutColorizer() {
    }

    /**
     * Paints the tile's background with the colour resource.
     */
    public static void applyColor(int colorRes, LinearLayout layout) {
        // ContextCompat resolves the resource with the layout's context, so that context's theme
        // and configuration decide the colour.
        layout.setBackgroundColor(ContextCompat.getColor(layout.getContext(), colorRes));
    }

    /**
     * The current time in the given format.
     */
    public static String formatNow(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /**
     * The preference key at the index: 16 the communication interface, 24 the session log's
     * timestamp.
     */
    public static String getPreferenceKey(int index) {
        // Every other index returns null, so a caller must check the key before use;
        // getPreferenceKey(17), for example, gives null.
        switch (index) {
            case 16:
                return "key_settings_communication_interface";
            case 24:
                return "key_settings_filename_timestamp";
            default:
                return null;
        }
    }
}
