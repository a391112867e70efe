/*
 * Holds one immutable set of text scales, colour-blind mode and two switches, and the constructor
 * normalises every value, so each instance carries legal percents however it was built. The with
 * methods copy the set with one field replaced, and applyHere pushes the set into AccessColors and
 * Ui. load and save round-trip the set through a properties file, whose path comes from file.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The player's text and colour preferences: three independent scales, the
 * colour-blind filter (see [AccessColors]) and two switches. Kept in its own
 * access.properties file under the storage prefix's "files" folder.
 *
 * The scales are integer percents in [MIN_PERCENT], [MAX_PERCENT] stepped by
 * [STEP]: [step] walks them one press at a time, and integer math keeps the
 * persisted value an exact round trip.
 */
public final class AccessSettings {
    private static final String TAG = "urphost";

    /**
     * 85 and 150 are both multiples of STEP, so snapping to the step and then clamping in percent
     * always lands on the 85, 90, …, 150 grid.
     */
    public static final int MIN_PERCENT = 85;
    public static final int STEP = 5;
    public static final int MAX_PERCENT = 150;
    public static final int DEFAULT_PERCENT = 100;

    /**
     * Mode values double as indexes into MODE_NAMES, MODE_LABELS and MODE_KEYS, so all three
     * arrays must keep this order.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_RED_GREEN = 1;
    public static final int MODE_BLUE_YELLOW = 2;

    /** Mode names for the UI, indexed by the mode values above. */
    public static final String[] MODE_NAMES = {
            "Off", "Red-green", "Blue-yellow"
    };

    /** Resource labels backing [MODE_NAMES]. */
    public static final int[] MODE_LABELS = {
            R.string.acc_mode_off,
            R.string.acc_mode_red_green,
            R.string.acc_mode_blue_yellow,
    };

    /** The mode names translated for [context], indexed like [MODE_NAMES]. */
    public static String[] modeNames(Context context) {
        // The array is sized from MODE_LABELS, and each entry is looked up through L10n for the
        // given context.
        String[] names = new String[MODE_LABELS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = L10n.s(context, MODE_LABELS[i]);
        }
        return names;
    }

    public static final String FILE_NAME = "access.properties";

    private static final String KEY_MENU = "menu_text";
    private static final String KEY_LAUNCHER = "launcher_text";
    private static final String KEY_WORLD = "world_text";
    private static final String KEY_COLOUR = "colour_blind";
    private static final String KEY_HIGH_CONTRAST = "high_contrast";
    private static final String KEY_READABLE_CHAT = "readable_chat";

    /**
     * These are the spellings written to the file. save and toString index this array by
     * colourMode, and modeOf maps a stored spelling back to its index.
     */
    private static final String[] MODE_KEYS = {"off", "red_green", "blue_yellow"};

    public final int menuPercent;
    public final int launcherPercent;
    public final int worldPercent;
    public final int colourMode;
    public final boolean highContrast;
    public final boolean readableChat;

    public AccessSettings(int menuPercent, int launcherPercent, int worldPercent,
                          int colourMode, boolean highContrast, boolean readableChat) {
        // Snapping here means a hand-edited value such as 97 is stored as 95 (97 / 5 = 19.4,
        // rounded to 19) and 98 is stored as 100.
        this.menuPercent = percent(menuPercent);
        this.launcherPercent = percent(launcherPercent);
        this.worldPercent = percent(worldPercent);
        // save and toString index MODE_KEYS by this value, so it has to stay within the three
        // defined modes.
        this.colourMode = AccessColors.clampMode(colourMode);
        this.highContrast = highContrast;
        this.readableChat = readableChat;
    }

    public static AccessSettings defaults() {
        return new AccessSettings(DEFAULT_PERCENT, DEFAULT_PERCENT, DEFAULT_PERCENT,
                MODE_OFF, false, false);
    }

    /** Copies with one field changed. */
    public AccessSettings withMenuPercent(int value) {
        return new AccessSettings(value, launcherPercent, worldPercent, colourMode,
                highContrast, readableChat);
    }

    public AccessSettings withLauncherPercent(int value) {
        return new AccessSettings(menuPercent, value, worldPercent, colourMode,
                highContrast, readableChat);
    }

    public AccessSettings withWorldPercent(int value) {
        return new AccessSettings(menuPercent, launcherPercent, value, colourMode,
                highContrast, readableChat);
    }

    public AccessSettings withColourMode(int value) {
        return new AccessSettings(menuPercent, launcherPercent, worldPercent, value,
                highContrast, readableChat);
    }

    public AccessSettings withHighContrast(boolean highContrast) {
        return new AccessSettings(menuPercent, launcherPercent, worldPercent, colourMode,
                highContrast, readableChat);
    }

    public AccessSettings withReadableChat(boolean readableChat) {
        return new AccessSettings(menuPercent, launcherPercent, worldPercent, colourMode,
                highContrast, readableChat);
    }

    /** Clamp and snap to the nearest step: the stored form is always legal. */
    public static int percent(int value) {
        // Float division makes this round to the nearest step rather than truncate: 149 gives
        // 29.8, then 30, then 150, where integer division would give 145. Out-of-range input is
        // clamped afterwards: 200 becomes 150, and -3 rounds to -5 and becomes 85.
        int stepped = Math.round(value / (float) STEP) * STEP;
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, stepped));
    }

    /** One press of +/- : [percent] stepped and re-clamped. */
    public static int step(int percent, int direction) {
        // The input is snapped first, so an off-grid 97 becomes 95 and one press up gives 100. At
        // 150 a press up computes 155 and is clamped back to 150, so the value stops at either
        // end.
        return percent(percent(percent) + direction * STEP);
    }

    public float menuScale() {
        // A percent of 85 gives 0.85 and 100 gives 1.0.
        return menuPercent / 100f;
    }

    public float launcherScale() {
        return launcherPercent / 100f;
    }

    public float worldScale() {
        return worldPercent / 100f;
    }

    /** Does anything on this system recolour? */
    public boolean colourAid() {
        // High contrast counts as recolouring even when the colour mode is off.
        return colourMode != MODE_OFF || highContrast;
    }

    /** Make these settings live in this process. */
    public void applyHere() {
        AccessColors.setup(colourMode, readableChat, highContrast);
        Ui.applyAccess(this);
    }

    static File file(String storagePrefix) {
        // The path resolves to the prefix, then files, then access.properties.
        return new File(new File(storagePrefix, "files"), FILE_NAME);
    }

    /** Stored preferences, or [defaults] when nothing is stored or readable. */
    public static synchronized AccessSettings load(String storagePrefix) {
        AccessSettings defaults = defaults();
        File file = file(storagePrefix);
        // A missing file is the normal first-run case and returns the defaults without logging.
        if (!file.exists()) {
            return defaults;
        }
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException | IllegalArgumentException exception) {
            // A damaged file falls back to the defaults.
            Log.e(TAG, "Can't read text and colour settings", exception);
            return defaults;
        }
        // Each key falls back on its own when it is missing or unparsable, and parsed numbers
        // still pass through the constructor, so a stored 300 loads as 150. Boolean.parseBoolean
        // returns true only for "true" in any case, and any other text reads as false.
        return new AccessSettings(
                parse(properties.getProperty(KEY_MENU), defaults.menuPercent),
                parse(properties.getProperty(KEY_LAUNCHER), defaults.launcherPercent),
                parse(properties.getProperty(KEY_WORLD), defaults.worldPercent),
                modeOf(properties.getProperty(KEY_COLOUR)),
                Boolean.parseBoolean(
                        properties.getProperty(KEY_HIGH_CONTRAST, Boolean.FALSE.toString())),
                Boolean.parseBoolean(
                        properties.getProperty(KEY_READABLE_CHAT, Boolean.FALSE.toString())));
    }

    public synchronized void save(String storagePrefix) {
        Properties properties = new Properties();
        properties.setProperty(KEY_MENU, Integer.toString(menuPercent));
        properties.setProperty(KEY_LAUNCHER, Integer.toString(launcherPercent));
        properties.setProperty(KEY_WORLD, Integer.toString(worldPercent));
        properties.setProperty(KEY_COLOUR, MODE_KEYS[colourMode]);
        properties.setProperty(KEY_HIGH_CONTRAST, Boolean.toString(highContrast));
        properties.setProperty(KEY_READABLE_CHAT, Boolean.toString(readableChat));

        File file = file(storagePrefix);
        // If the folder can't be created, opening the stream below throws and the failure is
        // logged there.
        file.getParentFile().mkdirs();
        // Written beside the target first, then renamed over it.
        File temporary = new File(file.getPath() + ".tmp");
        // A write error leaves the previous settings file untouched, because only the temporary
        // file has been written.
        try (OutputStream output = new FileOutputStream(temporary)) {
            properties.store(output, "URP Mobile text and colours");
        } catch (IOException exception) {
            Log.e(TAG, "Can't save text and colour settings", exception);
            return;
        }
        // A failed rename is only logged, and load keeps reading whatever file sits at the target
        // path.
        if (!temporary.renameTo(file)) {
            Log.e(TAG, "Can't save text and colour settings: rename failed");
        }
    }

    private static int modeOf(String key) {
        if (key != null) {
            for (int mode = 0; mode < MODE_KEYS.length; mode++) {
                // The stored key is trimmed, but the match is case-sensitive, so "Red_Green" falls
                // through to MODE_OFF.
                if (MODE_KEYS[mode].equals(key.trim())) {
                    return mode;
                }
            }
        }
        return MODE_OFF;
    }

    private static int parse(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Surrounding spaces are accepted, but text such as "12.5" falls back. No range check
            // happens here, because the constructor snaps and clamps the result.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AccessSettings)) {
            return false;
        }
        AccessSettings that = (AccessSettings) other;
        return menuPercent == that.menuPercent
                && launcherPercent == that.launcherPercent
                && worldPercent == that.worldPercent
                && colourMode == that.colourMode
                && highContrast == that.highContrast
                && readableChat == that.readableChat;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same six fields that equals compares, so equal settings hash
        // alike. The two switches sit at bits 20 and 21.
        return menuPercent
                + 31 * launcherPercent
                + 31 * 31 * worldPercent
                + 31 * 31 * 31 * colourMode
                + (highContrast ? 1 << 20 : 0)
                + (readableChat ? 1 << 21 : 0);
    }

    @Override
    public String toString() {
        // The colour mode is printed with its stored key spelling rather than the display name.
        return "text: menus " + menuPercent + "%, launcher " + launcherPercent
                + "%, world " + worldPercent + "%; colours: " + MODE_KEYS[colourMode]
                + (highContrast ? ", high contrast" : "")
                + (readableChat ? ", readable chat" : "");
    }
}
