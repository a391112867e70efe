package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The game session's crash folder and its "running" marker, which
 * crash/CrashReports reads once the game process is gone: the start time in
 * millis while the game is on screen, "background:&lt;start millis&gt;" while
 * it is in the background, and "clean" after a deliberate exit.
 */
public final class CrashCapture {
    private static final String TAG = "urpcrash";

    private static final String RUNNING = "running";
    private static final String BACKGROUND = "background:";
    private static final String CLEAN = "clean";

    private CrashCapture() {
    }

    /** The crash folder in the app's data folder; the same for every process. */
    public static File dir(Context context) {
        // The data folder is the same for every process of the app, so the game and crash
        // reporting share this folder.
        return dir(context.getApplicationInfo().dataDir);
    }

    public static File dir(String dataDir) {
        File dir = new File(dataDir, "crash");
        // The mkdirs result is ignored; if the folder is missing, write only logs the error.
        dir.mkdirs();
        return dir;
    }

    /** A new game starts: crash files of an earlier session go, the start time is written. */
    public static void markLaunch(Context context) {
        File dir = dir(context);
        // Crash files from an earlier session are removed so a later report cannot mix them with
        // this one.
        new File(dir, "game-java.txt").delete();
        new File(dir, "game-native.txt").delete();
        write(dir, Long.toString(System.currentTimeMillis()));
    }

    public static void markForeground(Context context) {
        File dir = dir(context);
        // The original start time is kept; only the background prefix is dropped.
        write(dir, Long.toString(startedAt(dir)));
    }

    public static void markBackground(Context context) {
        File dir = dir(context);
        write(dir, BACKGROUND + startedAt(dir));
    }

    public static void markCleanExit(Context context) {
        write(dir(context), CLEAN);
    }

    /** The start time the marker holds; now when there is none. */
    private static long startedAt(File dir) {
        File marker = new File(dir, RUNNING);
        if (marker.isFile()) {
            try (InputStream in = new FileInputStream(marker)) {
                // 64 bytes hold the prefix plus any long value, since 11 + 20 characters is under
                // 64. One read is enough.
                byte[] buf = new byte[64];
                // An empty file reads -1, which becomes "" here and then a NumberFormatException,
                // so the session counts from now.
                int n = Math.max(0, in.read(buf));
                String text = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
                if (text.startsWith(BACKGROUND)) text = text.substring(BACKGROUND.length());
                return Long.parseLong(text);
            } catch (IOException | NumberFormatException ignored) {
                // "clean" or a damaged marker: the session counts from now.
            }
        }
        return System.currentTimeMillis();
    }

    private static void write(File dir, String text) {
        File marker = new File(dir, RUNNING);
        // FileOutputStream truncates the file, so the marker holds only the latest state.
        try (OutputStream out = new FileOutputStream(marker)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + marker, e);
        }
    }
}
