/*
 * Keeps the session's log file in a logs folder of internal storage and copies that folder out for
 * the user. save and dump build the file name from the same saved timestamp, falling back to
 * debug.txt, so they address the same file. Only save records the folder and file in the static
 * fields, so getTarget returns null until save has run. exportFiles copies the whole folder to
 * external app storage, replacing earlier copies.
 */
package logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import settings.AppSettings;
import util.ActivityUtils;

/**
 * The log and debug report files, in a folder of the app's files directory. A session's file is
 * named after its timestamp (key_settings_filename_timestamp). The USB adapter's vendor and chip
 * names are kept here for the report.
 */
public final class DebugFileWriter {
    /**
     * Both set by save and null before it.
     */
    public static File directory;
    public static File file;
    public static String vendorName = "Unknown";
    public static String chipName = "Unknown";

    private DebugFileWriter() {
    }

    /**
     * The logs folder of the app's files directory, made when missing. Without a context the
     * folder already known is kept.
     */
    public static File getDirectory(Context context) {
        // The static directory is returned as it is, so with no context and no earlier save this
        // is null.
        if (context == null) return directory;
        File logs = new File(context.getFilesDir(), "logs");
        // A failed mkdirs is only logged; the path is still returned, so a later file creation
        // ends in the IOException branches instead.
        if (!logs.isDirectory() && !logs.mkdirs()) Log.w("DebugFileWriter", "cannot create " + logs);
        return logs;
    }

    /**
     * The file of the session with this timestamp in the folder, created empty when missing.
     */
    public static File createFile(File folder, String timestamp) {
        // A null timestamp falls back to debug, giving debug.txt; a timestamp abc gives abc.txt.
        File target = new File(folder, (timestamp == null ? "debug" : timestamp) + ".txt");
        try {
            if (folder != null) folder.mkdirs();
            // createNewFile leaves an existing file alone, so an earlier session's content stays
            // until writeText replaces it.
            target.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * The file the OBD-II handler logs into: the session's file.
     */
    public static File getTarget() {
        return file;
    }

    /**
     * Writes the text into the file, appending or replacing its content.
     */
    public static void writeText(File target, String text, boolean append) {
        if (target == null || text == null) return;
        // With append false the file is truncated first; try-with-resources closes the writer even
        // when write fails.
        try (FileWriter writer = new FileWriter(target, append)) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the debug report into the session's file.
     */
    public static void save(Context context) {
        directory = getDirectory(context);
        file = createFile(directory, AppSettings.prefs.getString("key_settings_filename_timestamp", null));
        // append is false, so each save replaces the whole report instead of adding to it.
        writeText(file, ActivityUtils.buildReport(context), false);
    }

    /**
     * Prints the session's file to the Android log.
     */
    public static void dump(Context context) {
        // Unlike save, this leaves directory and file untouched, and it creates the file empty if
        // none exists yet.
        File target = createFile(getDirectory(context), AppSettings.prefs.getString("key_settings_filename_timestamp", null));
        try {
            Log.i("DebugFileWriter", target.getName() + "\n" + new String(Files.readAllBytes(target.toPath())));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every file of the logs folder into the app's external files folder, where the user
     * can reach it.
     */
    public static void exportFiles(Context context) {
        // listFiles gives null when the folder is missing or unreadable, and getExternalFilesDir
        // gives null when external storage is unavailable; either case ends the export silently.
        File[] files = getDirectory(context).listFiles();
        File export = context.getExternalFilesDir("logs");
        if (files == null || export == null) return;
        export.mkdirs();
        for (File source : files) {
            try {
                // REPLACE_EXISTING overwrites an earlier export of the same name; a file that
                // fails to copy is skipped and the loop goes on.
                Files.copy(source.toPath(), new File(export, source.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
