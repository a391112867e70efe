/*
 * Holds the client's graphics settings as an immutable value. Every public constructor passes
 * through a private one that clamps each number into its range. Each change (with*, withPreset,
 * effective) copies the fields into a mutable Values bag, edits the copy and builds a new instance
 * from it. load reads a properties file under the data directory and fills absent or unparsable
 * keys from defaults(); save writes all sixteen fields back through a temporary file. effective()
 * applies potato mode and the battery saver over the stored values, toNative() flattens that
 * result into an int array for native code, and preset() finds the named preset that the seven
 * picture fields match, which toString puts in its log line.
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
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * Graphics settings of the game client.
 *
 * The settings live in a {@code graphics.properties} file and reach the native code through
 * {@link #toNative()} as 12 values in a fixed order:
 *
 * <pre>
 *   effects (0..3), drawDistance (0..100), shadows (0..2),
 *   reflections, carReflections (0..1), resolutionScale (50..100 %),
 *   fpsLimit (unlimited, or 30..240), particles (0..3),
 *   potato, fov (60..100), perfReports, autoQuality (-1..1)
 * </pre>
 *
 * Battery saver and potato mode are applied over the user's values by {@link #effective()}.
 */
public final class GraphicsConfig {
    // Unlimited fps.
    public static final int UNLIMITED = 0;

    // Auto-quality states: -1 follow the phone's default, 1 on, 0 off.
    public static final int AUTO_PHONE = -1;
    /**
     * Together with AUTO_PHONE, these are the only values autoQuality can hold after construction,
     * and toNative passes the value through unchanged.
     */
    public static final int AUTO_ON = 1;
    public static final int AUTO_OFF = 0;

    /**
     * Clamp bounds for fov in the constructor, so withFov(120) yields 100 and a stored 45 loads as
     * 60. DEFAULT_FOV is the value a Values bag starts with, and the one toString leaves out.
     */
    public static final int MIN_FOV = 60;
    public static final int DEFAULT_FOV = 70;
    public static final int MAX_FOV = 100;

    /**
     * Resolved under the data directory's files folder by file(); save first writes a sibling with
     * ".tmp" appended.
     */
    static final String FILE_NAME = "graphics.properties";
    private static final String TAG = "urphost";

    /**
     * Named bundles of the seven picture fields, effects through particles. withPreset sets them,
     * and preset() maps a config back to the first preset that matches exactly.
     */
    public enum Preset {
        LOW("Low", R.string.gctl_low),
        MEDIUM("Medium", R.string.gctl_medium),
        HIGH("High", R.string.gctl_high),
        ULTRA("Ultra", R.string.gctl_ultra),
        /** Picture settings that no preset produces. */
        CUSTOM("Custom", R.string.gctl_custom);

        /**
         * A fixed English name used by toString, the same whatever the device language.
         */
        public final String logName;
        private final int labelRes;

        Preset(String logName, int labelRes) {
            this.logName = logName;
            this.labelRes = labelRes;
        }

        /** Localized; logs keep {@link #logName} as the neutral handle. */
        public String label(Context ctx) {
            return L10n.s(ctx, labelRes);
        }
    }

    /**
     * Leaves potato mode and frame times off.
     */
    public GraphicsConfig(int effects, int drawDistance, int shadows, boolean reflections,
            boolean carReflections, int resolutionScale, int particles, int fpsLimit,
            boolean fpsCounter, boolean showPing, boolean batterySaver) {
        this(effects, drawDistance, shadows, reflections, carReflections, resolutionScale,
                particles, fpsLimit, fpsCounter, showPing, batterySaver, false, false);
    }

    public GraphicsConfig(int effects, int drawDistance, int shadows, boolean reflections,
            boolean carReflections, int resolutionScale, int particles, int fpsLimit,
            boolean fpsCounter, boolean showPing, boolean batterySaver,
            boolean potato, boolean frameTimes) {
        // The Values field initializers supply fov 70, perfReports true and autoQuality
        // AUTO_PHONE, because its constructor doesn't take them.
        this(new Values(effects, drawDistance, shadows, reflections, carReflections,
                resolutionScale, particles, fpsLimit, fpsCounter, showPing, batterySaver,
                potato, frameTimes));
    }

    /**
     * The only place the fields are assigned, so every instance holds in-range values however it
     * was built or changed. Out-of-range input is clamped, not rejected.
     */
    private GraphicsConfig(Values values) {
        effects = clamp(values.effects, 0, 3);
        drawDistance = clamp(values.drawDistance, 0, 100);
        shadows = clamp(values.shadows, 0, 2);
        reflections = values.reflections;
        carReflections = values.carReflections;
        resolutionScale = clamp(values.resolutionScale, 50, 100);
        particles = clamp(values.particles, 0, 3);
        // Any limit of zero or below means unlimited. Positive limits are pulled into 30..240, so
        // 20 becomes 30 and 300 becomes 240.
        fpsLimit = values.fpsLimit > 0 ? clamp(values.fpsLimit, 30, 240)
                : UNLIMITED;
        this.fpsCounter = values.fpsCounter;
        this.showPing = values.showPing;
        this.batterySaver = values.batterySaver;
        this.potato = values.potato;
        this.frameTimes = values.frameTimes;
        fov = clamp(values.fov, MIN_FOV, MAX_FOV);
        perfReports = values.perfReports;
        // Any other stored number, e.g. 7 from a hand-edited file, becomes AUTO_PHONE.
        autoQuality = values.autoQuality == AUTO_ON || values.autoQuality == AUTO_OFF
                ? values.autoQuality : AUTO_PHONE;
    }

    /** Effect level names, lowest first; also the settings screen's dropdown entries. */
    private static final int[] EFFECT_NAMES = {
        R.string.gctl_low,
        R.string.gctl_medium,
        R.string.gctl_high,
        R.string.gctl_max,
    };

    /** "Max" for an unlimited fps, else the number. */
    public static String fpsLabel(int fps) {
        // Not localized; toString uses this form, so logs read the same on every device.
        return fps == UNLIMITED ? "Max" : Integer.toString(fps);
    }

    /** As {@link #fpsLabel(int)}, but "Max" speaks the screen's language. */
    public static String fpsLabel(Context ctx, int fps) {
        return fps == UNLIMITED ? L10n.s(ctx, R.string.gctl_max) : Integer.toString(fps);
    }

    /** The entry a picker shows for a configured limit - see {@link #fpsChoices}. */
    public static int shownFps(int fps, List<Integer> choices) {
        return FrameRates.shown(fps, choices);
    }

    /** The fps list for screens of the given refresh rates. */
    public static List<Integer> fpsChoices(float... refreshRates) {
        return FrameRates.choices(refreshRates);
    }

    /** Shadow quality names: off, low, high. */
    private static final int[] SHADOW_NAMES = {
        R.string.gctl_level_off,
        R.string.gctl_low,
        R.string.gctl_high,
    };

    /**
     * Index i of the result names effect level i, which matches the 0..3 range the constructor
     * enforces.
     */
    public static String[] effectNames(Context ctx) {
        return names(ctx, EFFECT_NAMES);
    }

    /**
     * Three entries, one for each shadow level 0..2.
     */
    public static String[] shadowNames(Context ctx) {
        return names(ctx, SHADOW_NAMES);
    }

    /**
     * Resolves each resource id in order, so the output has the same length and order as res.
     */
    static String[] names(Context ctx, int[] res) {
        String[] result = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            result[i] = L10n.s(ctx, res[i]);
        }
        return result;
    }

    // Battery saver limits: FPS fixed at 30, resolution up to 60 %, draw distance up to 30.
    // We never raise a value below them (52 % stays 52 %): we limit high values only.
    static final int[] FPS_STEPS = FrameRates.STEPS;
    /** The FPS the battery saver sets. */
    static final int SAVER_FPS = 30;
    /**
     * Used as a cap through Math.min in effective(), not as a fixed value.
     */
    static final int SAVER_SCALE = 60;

    // Potato mode numbers: everything off or minimal.
    static final int POTATO_SCALE = 50;
    /**
     * With potato on, draw distance drops to this before the battery saver's cap applies, so the
     * cap leaves it at 0.
     */
    static final int POTATO_DRAW = 0;
    /** The battery saver's draw distance cap. */
    static final int SAVER_DRAW = 30;

    /**
     * Effect level 0..3, used as an index into EFFECT_NAMES.
     */
    public final int effects;
    /** Position on our scale ({@link #drawDistance}), 0..100. */
    public final int drawDistance;
    /**
     * Shadow level 0..2, used as an index into SHADOW_NAMES.
     */
    public final int shadows;
    public final boolean reflections;
    public final boolean carReflections;
    /**
     * A percentage, clamped to 50..100.
     */
    public final int resolutionScale;
    /**
     * Either UNLIMITED (0) or a value in 30..240.
     */
    public final int fpsLimit;
    /**
     * Particle level, clamped to 0..3.
     */
    public final int particles;
    public final boolean fpsCounter;
    public final boolean showPing;
    /**
     * The user's switch as stored. Its limits appear only in effective() and toNative(), not in
     * the other fields of this instance.
     */
    public final boolean batterySaver;
    /** Potato mode: everything off, minimum quality and resolution. */
    public final boolean potato;
    /** Whether frame times are shown. */
    public final boolean frameTimes;
    /** Field of view in degrees, {@link #MIN_FOV}..{@link #MAX_FOV}. */
    public final int fov;
    /** Whether performance reports are sent; on by default. */
    public final boolean perfReports;
    /** Auto-quality state ({@link #AUTO_PHONE}/{@link #AUTO_ON}/{@link #AUTO_OFF}). */
    public final int autoQuality;

    /**
     * The picture part equals the MEDIUM preset, so preset() on these defaults returns MEDIUM. The
     * fps limit is 60 and both overlays are off.
     */
    public static GraphicsConfig defaults() {
        return new GraphicsConfig(1, 60, 1, false, true, 75, 1, 60,
                false, false, false);
    }

    /** Sets the picture settings from a preset. {@link Preset#CUSTOM} has nothing to set. */
    public GraphicsConfig withPreset(Preset preset) {
        // Each case goes through picture(), which keeps the fps limit, overlays, fov and the other
        // non-picture fields of this config.
        switch (preset) {
            case LOW:
                return picture(0, 25, 0, false, false, 60, 0);
            case MEDIUM:
                return picture(1, 60, 1, false, true, 75, 1);
            case HIGH:
                return picture(2, 80, 2, false, true, 90, 2);
            case ULTRA:
                return picture(3, 100, 2, true, true, 100, 3);
            default:
                return this;
        }
    }

    /** Which preset these picture settings match exactly, or {@link Preset#CUSTOM}. */
    public Preset preset() {
        // Checks the presets in declaration order, LOW to ULTRA, building each one from this
        // config and comparing only the picture fields. For example, effects 2, draw 80, shadows
        // 2, no reflections, car reflections on, scale 90 and particles 2 gives HIGH; the same
        // with draw 81 gives CUSTOM.
        for (Preset preset : Preset.values()) {
            if (preset != Preset.CUSTOM && samePicture(withPreset(preset))) {
                return preset;
            }
        }
        return Preset.CUSTOM;
    }

    /** Compares the picture settings only, the ones a preset sets. */
    private boolean samePicture(GraphicsConfig o) {
        // equals reuses this method for its first seven fields.
        return effects == o.effects
                && drawDistance == o.drawDistance
                && shadows == o.shadows
                && reflections == o.reflections
                && carReflections == o.carReflections
                && resolutionScale == o.resolutionScale
                && particles == o.particles;
    }

    private GraphicsConfig picture(int effects, int drawDistance, int shadows, boolean reflections,
            boolean carReflections, int resolutionScale, int particles) {
        // Copying first carries over the non-picture fields. The new values then pass through the
        // clamping constructor.
        Values values = copy();
        values.effects = effects;
        values.drawDistance = drawDistance;
        values.shadows = shadows;
        values.reflections = reflections;
        values.carReflections = carReflections;
        values.resolutionScale = resolutionScale;
        values.particles = particles;
        return new GraphicsConfig(values);
    }

    /** One setting this may change. Every {@code with*} below is one call of {@link #with}. */
    private interface Change {
        /**
         * Changes only the copied bag; the instance it came from is left as it was.
         */
        void apply(Values values);
    }

    /**
     * Rebuilding through the private constructor applies all clamping again, so
     * withResolutionScale(30) yields 50 and withShadows(5) yields 2.
     */
    private GraphicsConfig with(Change change) {
        Values values = copy();
        change.apply(values);
        return new GraphicsConfig(values);
    }

    public GraphicsConfig withEffects(int value) { return with(t -> t.effects = value); }
    public GraphicsConfig withDrawDistance(int value) { return with(t -> t.drawDistance = value); }
    public GraphicsConfig withShadows(int value) { return with(t -> t.shadows = value); }
    public GraphicsConfig withReflections(boolean value) { return with(t -> t.reflections = value); }
    public GraphicsConfig withCarReflections(boolean value) { return with(t -> t.carReflections = value); }
    public GraphicsConfig withResolutionScale(int value) { return with(t -> t.resolutionScale = value); }
    public GraphicsConfig withParticles(int value) { return with(t -> t.particles = value); }
    public GraphicsConfig withFpsLimit(int value) { return with(t -> t.fpsLimit = value); }
    public GraphicsConfig withFpsCounter(boolean value) { return with(t -> t.fpsCounter = value); }
    public GraphicsConfig withShowPing(boolean value) { return with(t -> t.showPing = value); }
    public GraphicsConfig withBatterySaver(boolean value) { return with(t -> t.batterySaver = value); }
    public GraphicsConfig withPotato(boolean value) { return with(t -> t.potato = value); }
    public GraphicsConfig withFrameTimes(boolean value) { return with(t -> t.frameTimes = value); }
    public GraphicsConfig withFov(int value) { return with(t -> t.fov = value); }
    public GraphicsConfig withPerfReports(boolean value) { return with(t -> t.perfReports = value); }
    /**
     * A boolean can only choose on or off; none of the with methods returns autoQuality to
     * AUTO_PHONE.
     */
    public GraphicsConfig withAutoQuality(boolean value) {
        return with(t -> t.autoQuality = value ? AUTO_ON : AUTO_OFF);
    }

    /** The resolved state: on, or following the phone whose default is on. */
    public boolean autoQualityOn(Boolean phoneDefault) {
        // Boolean.TRUE.equals treats a null phoneDefault as off, so AUTO_PHONE with an unknown
        // phone default gives false. AUTO_OFF gives false whatever the phone says.
        return autoQuality == AUTO_ON || (autoQuality == AUTO_PHONE && Boolean.TRUE.equals(phoneDefault));
    }

    /** The settings actually applied to the game: raw values with the battery saver and potato mode applied. */
    public GraphicsConfig effective() {
        // Works on a copy, so the stored values, which save writes, keep the user's choices.
        Values values = copy();
        // Potato mode runs before the battery saver so that the saver's caps see potato's values.
        // With both on, draw becomes min(0, 30) = 0 and scale becomes min(50, 60) = 50. The fps
        // limit, fov and overlays are not touched here.
        if (potato) {
            values.effects = 0;
            values.drawDistance = POTATO_DRAW;
            values.shadows = 0;
            values.reflections = false;
            values.carReflections = false;
            values.resolutionScale = POTATO_SCALE;
            values.particles = 0;
        }
        if (batterySaver) {
            // Caps only: scale 90 becomes 60 and draw 80 becomes 30, while scale 52 and draw 25
            // stay as they are.
            values.drawDistance = Math.min(values.drawDistance, SAVER_DRAW);
            values.resolutionScale = Math.min(values.resolutionScale, SAVER_SCALE);
            // Replaces the limit outright, so both unlimited (0) and 60 become 30.
            values.fpsLimit = SAVER_FPS;
        }
        return new GraphicsConfig(values);
    }

    /**
     * The effective settings for native code, one value per element:
     * effects, drawDistance, shadows, reflections, carReflections (0/1), resolutionScale,
     * fpsLimit, particles, potato (0/1), fov, perfReports (0/1), autoQuality.
     */
    public int[] toNative() {
        // Native code gets the derived values, which is why batterySaver itself is not in the
        // array. fpsCounter, showPing and frameTimes are not sent either.
        GraphicsConfig effective = effective();
        // Native code reads by position, so reordering or inserting an element changes what each
        // index means.
        return new int[] {
            effective.effects,
            effective.drawDistance,
            effective.shadows,
            effective.reflections ? 1 : 0,
            effective.carReflections ? 1 : 0,
            effective.resolutionScale,
            effective.fpsLimit,
            effective.particles,
            effective.potato ? 1 : 0,
            effective.fov,
            effective.perfReports ? 1 : 0,
            effective.autoQuality,
        };
    }

    static File file(String dataDir) {
        // The path is dataDir/files/graphics.properties.
        return new File(new File(dataDir, "files"), FILE_NAME);
    }

    /** Whether a settings file has been saved. */
    public static boolean exists(String dataDir) {
        return file(dataDir).exists();
    }

    /**
     * Absent keys fall back one at a time to defaults(), so a file written before a key existed
     * still loads.
     */
    public static synchronized GraphicsConfig load(String dataDir, boolean firstLaunch) {
        File file = file(dataDir);
        // Without a file: the defaults, with the fps counter and ping shown on first launch.
        GraphicsConfig defaults = defaults();
        if (!file.exists()) {
            return firstLaunch ? defaults.withFpsCounter(true).withShowPing(true) : defaults;
        }

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            Log.e("urphost", "Can't read graphics settings", e);
            // An unreadable file gives the plain defaults, without the first-launch fps counter
            // and ping.
            return defaults;
        }

        // The constructor clamps every value afterwards, so a file with effects=9 loads as 3.
        Values values = new Values(
                integer(props, "effects", defaults.effects),
                integer(props, "drawDistance", defaults.drawDistance),
                integer(props, "shadows", defaults.shadows),
                bool(props, "reflections", defaults.reflections),
                bool(props, "carReflections", defaults.carReflections),
                integer(props, "resolutionScale", defaults.resolutionScale),
                integer(props, "particles", defaults.particles),
                integer(props, "fpsLimit", defaults.fpsLimit),
                bool(props, "fpsCounter", defaults.fpsCounter),
                bool(props, "showPing", defaults.showPing),
                bool(props, "batterySaver", defaults.batterySaver),
                bool(props, "potato", defaults.potato),
                bool(props, "frameTimes", defaults.frameTimes));
        // Set after construction because the Values constructor doesn't take these three.
        values.fov = integer(props, "fov", defaults.fov);
        values.perfReports = bool(props, "perfReports", defaults.perfReports);
        // An absent key keeps following the phone.
        values.autoQuality = integer(props, "autoQuality", defaults.autoQuality);
        return new GraphicsConfig(values);
    }

    /**
     * Writes the raw user values, not the effective() ones, so a later load returns an equal
     * config.
     */
    public synchronized void save(String dataDir) {
        Properties props = new Properties();
        props.setProperty("effects", Integer.toString(effects));
        props.setProperty("drawDistance", Integer.toString(drawDistance));
        props.setProperty("shadows", Integer.toString(shadows));
        props.setProperty("reflections", Boolean.toString(reflections));
        props.setProperty("carReflections", Boolean.toString(carReflections));
        props.setProperty("resolutionScale", Integer.toString(resolutionScale));
        props.setProperty("particles", Integer.toString(particles));
        props.setProperty("fpsLimit", Integer.toString(fpsLimit));
        props.setProperty("fpsCounter", Boolean.toString(fpsCounter));
        props.setProperty("showPing", Boolean.toString(showPing));
        props.setProperty("batterySaver", Boolean.toString(batterySaver));
        props.setProperty("potato", Boolean.toString(potato));
        props.setProperty("frameTimes", Boolean.toString(frameTimes));
        props.setProperty("fov", Integer.toString(fov));
        props.setProperty("perfReports", Boolean.toString(perfReports));
        props.setProperty("autoQuality", Integer.toString(autoQuality));

        File file = file(dataDir);
        // Creates the files directory on the first save, so the stream can be opened.
        file.getParentFile().mkdirs();
        // Writing to a temporary file and renaming it afterwards leaves the existing settings file
        // in place if the write fails partway.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, "URP Mobile graphics");
        } catch (IOException e) {
            Log.e("urphost", "Can't save graphics settings", e);
            return;
        }
        // A failed rename only produces a log line; the method does not throw.
        if (!tmp.renameTo(file)) {
            Log.e("urphost", "Can't save graphics settings (rename)");
        }
    }

    private static int integer(Properties props, String key, int fallback) {
        try {
            // Passing the fallback as a default string makes an absent key parse to the fallback.
            // A present but non-numeric value, such as "abc" or an empty string, also returns the
            // fallback through the exception.
            return Integer.parseInt(props.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean bool(Properties props, String key, boolean fallback) {
        // Boolean.parseBoolean accepts only "true", ignoring case, so any other present value,
        // such as "yes" or "1", reads as false rather than the fallback.
        String value = props.getProperty(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : fallback;
    }

    private static int clamp(int value, int min, int max) {
        // Returns min for values below it and max for values above it; for example, clamp(120, 60,
        // 100) = 100.
        return Math.max(min, Math.min(max, value));
    }

    /** The raw value bag behind construction, copying and (de)serialization. */
    private static final class Values {
        /**
         * The fields are mutable and unchecked, so they may hold out-of-range numbers until the
         * bag reaches the private constructor.
         */
        int effects;
        int drawDistance;
        int shadows;
        boolean reflections;
        boolean carReflections;
        int resolutionScale;
        int particles;
        int fpsLimit;
        boolean fpsCounter;
        boolean showPing;
        boolean batterySaver;
        boolean potato;
        boolean frameTimes;
        /**
         * These initializers are the defaults for the fields the constructor leaves out.
         */
        int fov = DEFAULT_FOV;
        boolean perfReports = true;
        int autoQuality = AUTO_PHONE;

        Values(int effects, int drawDistance, int shadows, boolean reflections,
                boolean carReflections, int resolutionScale, int particles, int fpsLimit,
                boolean fpsCounter, boolean showPing, boolean batterySaver,
                boolean potato, boolean frameTimes) {
            this.effects = effects;
            this.drawDistance = drawDistance;
            this.shadows = shadows;
            this.reflections = reflections;
            this.carReflections = carReflections;
            this.resolutionScale = resolutionScale;
            this.particles = particles;
            this.fpsLimit = fpsLimit;
            this.fpsCounter = fpsCounter;
            this.showPing = showPing;
            this.batterySaver = batterySaver;
            this.potato = potato;
            this.frameTimes = frameTimes;
        }
    }

    private Values copy() {
        Values values = new Values(effects, drawDistance, shadows, reflections, carReflections,
                resolutionScale, particles, fpsLimit, fpsCounter, showPing, batterySaver,
                potato, frameTimes);
        // fov, perfReports and autoQuality must be copied here as well; otherwise every with* call
        // would reset them to the Values initializers.
        values.fov = fov;
        values.perfReports = perfReports;
        values.autoQuality = autoQuality;
        return values;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof GraphicsConfig)) {
            return false;
        }
        GraphicsConfig o = (GraphicsConfig) other;
        // Compares all sixteen fields; hashCode must cover the same set.
        return samePicture(o)
                && fpsLimit == o.fpsLimit
                && fpsCounter == o.fpsCounter
                && showPing == o.showPing
                && batterySaver == o.batterySaver
                && potato == o.potato
                && frameTimes == o.frameTimes
                && fov == o.fov
                && perfReports == o.perfReports
                && autoQuality == o.autoQuality;
    }

    @Override
    public int hashCode() {
        // Booleans become 0 or 1 so the same sixteen fields that equals compares feed one array
        // hash, which keeps the hashes of equal configs equal.
        return Arrays.hashCode(new int[] {
            effects, drawDistance, shadows, reflections ? 1 : 0, carReflections ? 1 : 0,
            resolutionScale, particles, fpsLimit, fpsCounter ? 1 : 0, showPing ? 1 : 0,
            batterySaver ? 1 : 0, potato ? 1 : 0, frameTimes ? 1 : 0,
            fov, perfReports ? 1 : 0, autoQuality,
        });
    }

    @Override
    public String toString() {
        // Optional parts appear only when they differ from a default: fov when not 70, reports
        // when off, battery saver and potato when on. For defaults() this gives "graphics Medium
        // (effects 1, draw 60, shadows 1, reflections false/true, scale 75%, particles 1, fps
        // 60)".
        StringBuilder sb = new StringBuilder("graphics ").append(preset().logName)
                .append(" (effects ").append(effects)
                .append(", draw ").append(drawDistance)
                .append(", shadows ").append(shadows)
                .append(", reflections ").append(reflections).append("/")
                .append(carReflections)
                .append(", scale ").append(resolutionScale).append("%")
                .append(", particles ").append(particles)
                .append(", fps ").append(fpsLabel(fpsLimit))
                .append(batterySaver ? ", battery saver" : "")
                .append(potato ? ", potato" : "")
                .append(fov != DEFAULT_FOV ? ", fov " + fov : "")
                .append(perfReports ? "" : ", no reports");
        // Following the phone is left out; only an explicit on or off is logged.
        if (autoQuality != AUTO_PHONE) {
            sb.append(autoQuality == AUTO_ON ? ", auto quality" : ", no auto quality");
        }
        return sb.append(")").toString();
    }
}
