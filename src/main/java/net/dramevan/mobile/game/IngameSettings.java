/*
 * Merges key/value pairs into a properties file in the data directory's "files" folder. put wraps
 * one pair and hands it to putAll. putAll reads the file, lays the new values over it, writes
 * everything to a ".part" file and renames that into place. putAll is synchronized on the class,
 * so callers in one process can't interleave their read-merge-write.
 */
package net.dramevan.mobile.game;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings changed while playing, kept in files/ingame_settings.properties
 * for the launcher to take over.
 */
public final class IngameSettings {
    private static final String TAG = "urpgame";

    public static final String FILE = "ingame_settings.properties";

    private IngameSettings() {
    }

    public static void put(String dataDir, String key, String value) {
        Properties one = new Properties();
        one.setProperty(key, value);
        putAll(dataDir, one);
    }

    /** Adds [values] over what the file holds; written through a .part file. */
    public static synchronized void putAll(String dataDir, Properties values) {
        File file = new File(new File(dataDir, "files"), FILE);
        Properties all = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                all.load(in);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Can't read " + file, e);
            }
        }
        // A key present in both keeps the new value.
        all.putAll(values);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(tmp)) {
            all.store(out, "URP Mobile in-game settings");
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + file, e);
            // Returning here keeps a partly written ".part" from replacing the file.
            return;
        }
        // If the rename fails, the old file stays as it was.
        if (!tmp.renameTo(file)) Log.e(TAG, "Can't replace " + file);
    }
}
