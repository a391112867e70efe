/*
 * Keeps gyro aiming as an immutable value whose speeds the constructor clamps to 10–300 percent,
 * so every instance, built or loaded, is in range. load reads gyro.properties under dataDir/files
 * and save writes it back through a temporary file; available only asks the sensor service for a
 * gyroscope.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Aiming by turning the phone: on or off, and the sideways and up-down speeds in percent. */
public final class GyroSettings {

    static final String FILE_NAME = "gyro.properties";
    private static final String TAG = "urphost";

    private static final int MIN_PERCENT = 10;
    private static final int DEFAULT_PERCENT = 100;
    private static final int MAX_PERCENT = 300;

    public final boolean enabled;
    public final int horizontal;
    public final int vertical;

    public GyroSettings(boolean enabled, int horizontal, int vertical) {
        this.enabled = enabled;
        // Out-of-range speeds are pulled to the nearest limit: 500 becomes 300, and 0 or any
        // negative becomes 10.
        this.horizontal = clamp(horizontal);
        this.vertical = clamp(vertical);
    }

    public static GyroSettings defaults() {
        return new GyroSettings(false, DEFAULT_PERCENT, DEFAULT_PERCENT);
    }

    private static int clamp(int p) {
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, p));
    }

    /** Whether the phone has a gyroscope at all. */
    public static boolean available(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    static File file(String dataDir) { return new File(new File(dataDir, "files"), FILE_NAME); }

    /** Defaults when the file is missing or unreadable; a bad number falls back on its own. */
    public static synchronized GyroSettings load(String dataDir) {
        File source = file(dataDir);
        // A missing file is the first-run case, answered with defaults and nothing logged.
        if (!source.exists()) return defaults();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(source)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Can't read gyro settings", e);
            return defaults();
        }
        // parseBoolean makes anything but "true" (any case) mean off; a bad speed comes back as
        // 100 from integer and then passes through clamp.
        return new GyroSettings(Boolean.parseBoolean(p.getProperty("enabled", "false").trim()),
            integer(p, "horizontal"), integer(p, "vertical"));
    }

    /** Written to a .tmp sibling and renamed, so a failed write keeps the previous file. */
    public synchronized void save(String dataDir) {
        Properties p = new Properties();
        p.setProperty("enabled", Boolean.toString(enabled));
        p.setProperty("horizontal", Integer.toString(horizontal));
        p.setProperty("vertical", Integer.toString(vertical));
        File target = file(dataDir);
        // The mkdirs result is ignored; if the folder can't be made, opening the temp file fails
        // and is logged below.
        target.getParentFile().mkdirs();
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            p.store(out, "URP Mobile gyro aiming");
        } catch (IOException e) {
            Log.e(TAG, "Can't save gyro settings", e);
            return;
        }
        // When the rename fails the .tmp file stays behind and the previous gyro.properties is
        // left as it was.
        if (!temp.renameTo(target)) Log.e(TAG, "Can't save gyro settings: rename failed");
    }

    private static int integer(Properties p, String key) {
        try {
            return Integer.parseInt(p.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            // A missing key reads as "", which fails to parse, so an absent and a garbled speed
            // both give 100.
            return DEFAULT_PERCENT;
        }
    }
}
