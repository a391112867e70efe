/*
 * Holds three immutable look-speed percentages (on foot, aiming, in a car), each normalised by
 * clampPercent when constructed. The with… methods and step() produce new normalised values, and
 * apply() pushes the triple to native code. load() and save() keep the values in a properties file
 * under the data directory's files folder. A missing or unreadable file falls back to defaults.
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

public final class LookSettings {
    /**
     * clampPercent maps 0 or less, or anything above 3000, to 100. Other values are clamped to
     * 25..300 and rounded to the nearest multiple of 5 by adding 2 before integer division.
     * Examples: 47 → 49/5 = 9 → 45; 48 → 50/5 = 10 → 50; 1000 → 300; 3001 → 100. step moves by 10,
     * so step(295, 1) = 305, which is clamped to 300. apply() logs a missing native instead of
     * throwing.
     */
    public static final int MIN_PERCENT = 25; public static final int DEFAULT_PERCENT = 100; public static final int MAX_PERCENT = 300; public static final int STEP_PERCENT = 5; public static final int BUTTON_STEP = STEP_PERCENT * 2; public final int foot; public final int aim; public final int car; public LookSettings(int foot, int aim, int car) { this.foot = clampPercent(foot); this.aim = clampPercent(aim); this.car = clampPercent(car); } public static LookSettings defaults() { return new LookSettings(DEFAULT_PERCENT, DEFAULT_PERCENT, DEFAULT_PERCENT); } public LookSettings withFoot(int p) { return new LookSettings(p, aim, car); } public LookSettings withAim(int p) { return new LookSettings(foot, p, car); } public LookSettings withCar(int p) { return new LookSettings(foot, aim, p); } public static int step(int p, int dir) { return clampPercent(p + dir * BUTTON_STEP); } public static int clampPercent(int p) { if (p <= 0 || p > 3000) return DEFAULT_PERCENT; return (Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, p)) + 2) / STEP_PERCENT * STEP_PERCENT; } public static String percentLabel(int p) { return clampPercent(p) + "%"; } void apply() { try { GameHost.nativeSetLook(foot, aim, car); } catch (UnsatisfiedLinkError e) { Log.e(TAG, "Look speed native missing", e); } }
    static final String FILE_NAME = "look.properties";
    private static final String TAG = "urphost";
    /**
     * Resolves to <dataDir>/files/look.properties.
     */
    static File file(String dataDir) { return new File(new File(dataDir, "files"), FILE_NAME); }
    /**
     * A missing or non-numeric key becomes 100 through integer(), and out-of-range numbers are
     * then normalised by the constructor.
     */
    public static synchronized LookSettings load(String dataDir) { File source = file(dataDir); if (!source.exists()) return defaults(); Properties p = new Properties(); try (InputStream in = new FileInputStream(source)) { p.load(in); } catch (IOException | IllegalArgumentException e) { Log.e(TAG, "Can't read look speed settings", e); return defaults(); } return new LookSettings(integer(p, "foot"), integer(p, "aim"), integer(p, "car")); }
    /**
     * Writes a .tmp sibling first and only then renames it over the target, so a failed write
     * leaves the previous file untouched; every failure is logged, never thrown.
     */
    public synchronized void save(String dataDir) { Properties p = new Properties(); p.setProperty("foot", Integer.toString(foot)); p.setProperty("aim", Integer.toString(aim)); p.setProperty("car", Integer.toString(car)); File target = file(dataDir); target.getParentFile().mkdirs(); File temp = new File(target.getPath() + ".tmp"); try (OutputStream out = new FileOutputStream(temp)) { p.store(out, "URP Mobile look speed"); } catch (IOException e) { Log.e(TAG, "Can't save look speed settings", e); return; } if (!temp.renameTo(target)) Log.e(TAG, "Can't save look speed settings: rename failed"); }
    /**
     * Surrounding whitespace is trimmed before parsing.
     */
    private static int integer(Properties p, String key) { String value = p.getProperty(key); if (value == null) return DEFAULT_PERCENT; try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) { return DEFAULT_PERCENT; } }
    /**
     * Because the constructor normalises, settings built from 47 and 45 compare equal; hashCode
     * uses the same three fields, keeping it consistent with equals.
     */
    @Override public boolean equals(Object other) { if (!(other instanceof LookSettings o)) return false; return o.foot == foot && o.aim == aim && o.car == car; } @Override public int hashCode() { return (foot * 31 + aim) * 31 + car; } @Override public String toString() { return "look speed on foot " + foot + "%, aiming " + aim + "%, in a car " + car + "%"; }
}
