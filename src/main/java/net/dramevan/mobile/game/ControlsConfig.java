package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.dramevan.mobile.R;

// Driving controls: steering, tilt, bike-analog and aim settings, the button layout and the saved
// layout profiles. Stored in a properties file and handed to the native code through toNative().
public final class ControlsConfig {

    public static final int GAME = -1;

    static final String FILE_NAME = "controls.properties";
    private static final String TAG = "urphost";

    // Prefix of an exportable control config code.
    static final String CODE_PREFIX = "URP1-";

    // Longest accepted decoded code text.
    private static final int MAX_CODE_TEXT = 64 * 1024;

    public static String[] steeringNames(Context context) {
        return GraphicsConfig.names(context, STEERING_NAMES);
    }
    public static String[] tiltNames(Context context) {
        return GraphicsConfig.names(context, TILT_NAMES);
    }

    // Names of the settings, indexed by raw value.
    private static final int[] STEERING_NAMES = {R.string.gctl_steer_analog, R.string.gctl_steer_buttons, R.string.gctl_steer_flick};
    private static final int[] TILT_NAMES = {R.string.gctl_level_off, R.string.gctl_tilt_light, R.string.gctl_tilt_heavy};

    // Maximum driving profiles kept at once.
    public static final int MAX_PROFILES = 12;
    // Longest accepted profile name. Profiles are stored as properties keys, so names can't carry
    // '=' or ':' — see cleanName().
    public static final int MAX_NAME = 24;

    public final int steering;
    public final int tilt;
    public final int bikeAnalog;
    // Aiming stick setting; GAME follows the game's default.
    public final int aim;
    private final ControlLayout layout;
    private final Map<String, ControlLayout> profiles;

    public ControlsConfig(int steering, int tilt, int bikeAnalog, int aim, ControlLayout layout, Map<String, ControlLayout> profiles) {
        // Each setting is clamped through pick(): steering and tilt accept 0..2, bikeAnalog and
        // aim accept 0..1, and anything else, including GAME, is stored as GAME.
        this.steering = pick(steering, STEERING_NAMES.length - 1);
        this.tilt = pick(tilt, TILT_NAMES.length - 1);
        this.bikeAnalog = pick(bikeAnalog, 1);
        this.aim = pick(aim, 1);
        // Layouts are copied both coming in and going out, so this object never shares a mutable
        // layout with a caller.
        this.layout = layout != null ? layout.copy() : new ControlLayout();
        LinkedHashMap<String, ControlLayout> kept = new LinkedHashMap<>();
        if (profiles != null) for (Map.Entry<String, ControlLayout> e : profiles.entrySet()) {
            String name = cleanName(e.getKey());
            // Names are cleaned here too, so two raw keys that clean to the same name collapse
            // into one, with the later value winning. Entries past MAX_PROFILES are dropped in map
            // order.
            if (name.isEmpty() || e.getValue() == null || kept.size() >= MAX_PROFILES) continue;
            kept.put(name, e.getValue().copy());
        }
        this.profiles = kept;
    }

    public static ControlsConfig defaults() {
        return new ControlsConfig(GAME, GAME, GAME, GAME, new ControlLayout(), null);
    }

    public ControlLayout layout() { return layout.copy(); }

    public List<String> profileNames() {
        return Collections.unmodifiableList(new ArrayList<>(profiles.keySet()));
    }

    // Copy of a stored profile, or null when the name is unknown.
    public ControlLayout profile(String name) {
        ControlLayout found = profiles.get(cleanName(name));
        return found != null ? found.copy() : null;
    }

    public ControlsConfig withSteering(int v) {
        return new ControlsConfig(v, tilt, bikeAnalog, aim, layout, profiles);
    }

    public ControlsConfig withTilt(int v) {
        return new ControlsConfig(steering, v, bikeAnalog, aim, layout, profiles);
    }

    public ControlsConfig withBikeAnalog(int v) {
        return new ControlsConfig(steering, tilt, v, aim, layout, profiles);
    }

    // The aim setting with GAME resolved to 1, the value shown in the settings.
    public int aimShown() { return aim == GAME ? 1 : aim; }

    public ControlsConfig withAim(int v) {
        return new ControlsConfig(steering, tilt, bikeAnalog, v, layout, profiles);
    }

    public ControlsConfig withLayout(ControlLayout replacement) {
        return new ControlsConfig(steering, tilt, bikeAnalog, aim, replacement, profiles);
    }

    // Save the layout under `name`. No room left just returns the config unchanged, so the caller
    // never has to check the count first.
    public ControlsConfig withProfileSaved(String name) {
        String key = cleanName(name);
        if (key.isEmpty()) return this;
        LinkedHashMap<String, ControlLayout> updated = new LinkedHashMap<>(profiles);
        updated.remove(key); // re-saving replaces the old entry
        // The old entry is removed before this check, so re-saving an existing name still works
        // when all MAX_PROFILES slots are full.
        if (updated.size() >= MAX_PROFILES) return this;
        // The stored layout is copied again by the constructor, so later changes to this config's
        // layout don't reach the profile.
        updated.put(key, layout);
        return new ControlsConfig(steering, tilt, bikeAnalog, aim, layout, updated);
    }

    public ControlsConfig withProfileRemoved(String name) {
        LinkedHashMap<String, ControlLayout> updated = new LinkedHashMap<>(profiles);
        updated.remove(cleanName(name));
        return new ControlsConfig(steering, tilt, bikeAnalog, aim, layout, updated);
    }

    // Put the layout of `name` into the session; for a profile without quick slots the quick slots
    // already in the session stay as they are.
    public ControlsConfig withProfileLoaded(String name) {
        ControlLayout stored = profiles.get(cleanName(name));
        if (stored == null) return this; // unknown profile
        // A profile with no quick slots would otherwise clear the quick slots the session has;
        // those are kept instead.
        return withLayout(stored.onlyQuick().isEmpty() ? stored.withQuickFrom(layout) : stored);
    }

    // Takes over a new arrangement, combined with the quick slots of the current layout
    // (see ControlLayout.withQuickFrom).
    public ControlsConfig withSharedLayout(ControlLayout arrangement) {
        return withLayout(arrangement.withQuickFrom(layout));
    }

    // The driving controls passed to the native code: steering, tilt, bike-analog setting and aim, as
    // raw values (GAME where a setting is left to the game).
    public int[] toNative() { return new int[]{steering, tilt, bikeAnalog, aim}; }

    // A profile name as stored: trimmed, at most MAX_NAME characters, and free of control characters,
    // '=' and ':'.
    static String cleanName(String name) {
        if (name == null) return "";
        StringBuilder kept = new StringBuilder();
        for (char c : name.trim().toCharArray())
            if (c >= 0x20 && c != 0x7F && c != '=' && c != ':' && c != '\n') kept.append(c);
        String s = kept.toString().trim();
        // The name is trimmed again after cutting it, so a 24th character that is a space doesn't
        // leave trailing blanks. Empty input yields "", which callers treat as "no name".
        return s.length() > MAX_NAME ? s.substring(0, MAX_NAME).trim() : s;
    }

    // A control layout as an importable code (CODE_PREFIX + Base64url of the deflated encode() text +
    // big endian CRC-32). Quick slots are stripped.
    public static String shareCode(ControlLayout layout) {
        return pack(CODE_PREFIX, layout.withoutQuick().encode());
    }

    // Deflate + CRC-32 envelope around a prefixed Base64url code.
    static String pack(String prefix, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // With nowrap set to true the output has no zlib header or checksum; unpack() has to use
        // Inflater(true) to match.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true); // raw deflate, no zip header
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        while (!deflater.finished()) packed.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        CRC32 crc = new CRC32();
        crc.update(data);
        long sum = crc.getValue();
        // Appends the CRC of the uncompressed text, most significant byte first. For example, a
        // CRC of 0x1A2B3C4D is written as 1A 2B 3C 4D.
        packed.write((int) (sum >>> 24));
        packed.write((int) (sum >>> 16));
        packed.write((int) (sum >>> 8));
        packed.write((int) sum);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(packed.toByteArray());
    }

    // The layout in a share code, or null when the code is malformed, has a bad checksum, or has a
    // non-blank line that doesn't decode into an entry.
    public static ControlLayout fromShareCode(String code) {
        String text = unpack(CODE_PREFIX, code);
        if (text == null) return null;
        ControlLayout layout = ControlLayout.decode(text);
        int lines = 0;
        // Counts non-blank lines so that a line decode() skipped makes the counts differ and
        // rejects the whole code rather than importing part of it.
        for (String line : text.split("\n")) if (!line.trim().isEmpty()) lines++;
        return layout.size() == lines ? layout : null;
    }

    // A code's deflated payload as plain text, or null when it can't be one: whitespace is dropped
    // first, then prefix, Base64url, size cap, raw inflate and checksum all have to fit.
    static String unpack(String prefix, String code) {
        if (code == null) return null;
        // Whitespace is dropped so a code that was wrapped or padded when pasted still decodes.
        String clean = code.replaceAll("\\s+", "");
        // A bare prefix with nothing after it is rejected before Base64 decoding.
        if (!clean.startsWith(prefix) || clean.length() <= prefix.length()) return null;
        byte[] packed;
        try {
            packed = Base64.getUrlDecoder().decode(clean.substring(prefix.length()));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        if (packed.length < 5) return null; // at least one deflated byte plus the 4-byte CRC
        Inflater inflater = new Inflater(true);
        // The trailing 4 bytes are the CRC, so only the bytes before them are fed to the inflater.
        inflater.setInput(packed, 0, packed.length - 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // A zero-byte inflate while not finished and needing input means the deflate
                // stream stopped early; returning here keeps the loop from spinning forever.
                if (n == 0 && !inflater.finished()) {
                    if (inflater.needsInput() || inflater.needsDictionary()) return null; // incomplete input
                }
                out.write(buf, 0, n);
                // Checked after each chunk, so the text can go past 64 KiB by at most one
                // 1024-byte buffer before it is rejected.
                if (out.size() > MAX_CODE_TEXT) return null; // refuse an abusive expansion
            }
        } catch (DataFormatException broken) {
            return null;
        } finally {
            // Frees the native zlib memory on every exit path, including the early returns inside
            // the loop.
            inflater.end();
        }
        byte[] data = out.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(data);
        long expected = crc.getValue();
        // Reads the last 4 bytes as the big-endian CRC-32 written by pack(); masking with 0xFFL
        // keeps the sign bit of each byte from spreading into the long.
        long stored = ((packed[packed.length - 4] & 0xFFL) << 24) | ((packed[packed.length - 3] & 0xFFL) << 16)
                | ((packed[packed.length - 2] & 0xFFL) << 8) | (packed[packed.length - 1] & 0xFFL);
        if (stored != expected) return null; // truncated or altered codes are rejected, not half-applied
        return new String(data, StandardCharsets.UTF_8);
    }

    static File file(String dataDir) {
        return new File(new File(dataDir, "files"), FILE_NAME);
    }

    public static synchronized ControlsConfig load(String dataDir) {
        File out = file(dataDir);
        // A missing file is the first-run case, not an error, so it is not logged.
        if (!out.exists()) return defaults();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(out)) {
            props.load(in);
        } catch (IOException | IllegalArgumentException problem) { // unreadable or corrupted file -> defaults
            Log.e(TAG, "Can't read controls, using the defaults", problem);
            return defaults();
        }
        LinkedHashMap<String, ControlLayout> profiles = new LinkedHashMap<>();
        int count = integer(props, "profiles", 0);
        // The "profiles" count is capped at MAX_PROFILES so an edited file can't make this loop
        // run for a very long time; slots with a missing key are skipped.
        for (int i = 0; i < count && i < MAX_PROFILES; i++) {
            String name = props.getProperty("profile." + i + ".name");
            String stored = props.getProperty("profile." + i + ".layout");
            if (name != null && stored != null) // cleaned again inside the constructor
                profiles.put(name, ControlLayout.decode(stored));
        }
        return new ControlsConfig(integer(props, "steering", GAME), integer(props, "tilt", GAME),
                integer(props, "bikeAnalog", GAME), integer(props, "aim", GAME),
                ControlLayout.decode(props.getProperty("layout", "")), profiles);
    }

    public synchronized void save(String dataDir) {
        Properties props = new Properties();
        props.setProperty("steering", Integer.toString(steering));
        props.setProperty("tilt", Integer.toString(tilt));
        props.setProperty("bikeAnalog", Integer.toString(bikeAnalog));
        props.setProperty("aim", Integer.toString(aim));
        props.setProperty("layout", layout.encode());
        props.setProperty("profiles", Integer.toString(profiles.size()));
        int i = 0;
        for (Map.Entry<String, ControlLayout> profile : profiles.entrySet()) {
            props.setProperty("profile." + i + ".name", profile.getKey());
            props.setProperty("profile." + i + ".layout", profile.getValue().encode());
            i++;
        }
        // Write to a temporary file first and then rename, so a crash mid-write can never leave a
        // half-written (and thus unreadable) configuration behind.
        File out = file(dataDir);
        // The result of mkdirs() is ignored; if the directory is still missing, opening the
        // temporary file fails and that failure is logged.
        out.getParentFile().mkdirs();
        File tmp = new File(out.getPath() + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            props.store(o, "URP Mobile controls");
        } catch (IOException problem) {
            Log.e(TAG, "Can't save controls", problem);
            return;
        }
        // If the rename fails, the .tmp file stays behind and the previous controls file is left
        // untouched.
        if (!tmp.renameTo(out)) Log.e(TAG, "Can't save controls (rename)");
    }

    private static int integer(Properties props, String key, int fallback) {
        try {
            // A missing key parses the default's own text; a non-numeric value falls back to the
            // default as well.
            return Integer.parseInt(props.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // Values outside 0..highestKnown fall back to GAME.
    private static int pick(int value, int highestKnown) {
        return (value < 0 || value > highestKnown) ? GAME : value;
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof ControlsConfig)) return false;
        ControlsConfig o = (ControlsConfig) other;
        // Profile order is part of the comparison.
        return steering == o.steering && tilt == o.tilt && bikeAnalog == o.bikeAnalog && aim == o.aim
                && layout.equals(o.layout) && profiles.equals(o.profiles)
                && new ArrayList<>(profiles.keySet()).equals(new ArrayList<>(o.profiles.keySet()));
    }

    @Override public int hashCode() {
        // Profiles are left out of the hash. That stays consistent with equals, because equal
        // configs always have equal fields here.
        return ((steering * 31 + tilt) * 31 + bikeAnalog) * 31 + aim + layout.hashCode() * 17;
    }
}
