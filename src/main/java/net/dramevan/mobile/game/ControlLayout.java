/*
 * Keeps per-mode overrides of where on-screen controls sit, how big and how opaque they are, and
 * whether they are hidden, with one sorted map per mode keyed by control name. Keys are the fixed
 * names in OURS, "gta" plus a slot below GTA_WIDGETS, or quick keys, and set stores only valid
 * keys with non-default values. encode and decode turn a layout into line-based text and back, and
 * toNative writes just the gta entries with numeric ids. The quick helpers split or merge the
 * quick subset between layouts, and the label methods build display names for keys.
 */
package net.dramevan.mobile.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * Instances change only through set and the reset methods; copy, withoutQuick, onlyQuick and
 * withQuickFrom return new layouts and leave this one unchanged.
 */
public final class ControlLayout {

    public static final String TALK = "talk";
    public static final String RADIO = "radio";
    public static final String CHAT = "chat";
    public static final String TAB = "tab";
    public static final String H = "h";
    public static final String Y = "y";
    public static final String N = "n";
    public static final String G = "g";
    public static final String SPACE = "space";
    public static final String SEAT = "seat";
    public static final String FIRE = "fire";
    public static final String DRIVEBY = "driveby";
    public static final String SHOT = "shot";
    public static final String QUICK_PANEL = "qpanel";
    public static final String CLEO = "cleo";
    public static final String WEAPON = "weapon";

    public static final String A = "a";
    public static final String D = "d";

    public static final String QUICK = "q";

    private static final String GTA = "gta";

    /**
     * gtaId accepts only slots 0 to 189, that is, below this count.
     */
    public static final int GTA_WIDGETS = 190;

    public static final float MIN_SCALE = 0.5f;

    public static final float MAX_SCALE = 2.0f;

    /**
     * The length of MODE_NAMES, MODE_LABELS and MODE_LETTERS, whose index order must match FOOT,
     * DRIVER and PASSENGER.
     */
    public static final int MODES = 3;

    public static final int FOOT = 0;

    public static final int DRIVER = 1;

    public static final int PASSENGER = 2;

    public static final String[] MODE_NAMES =
            { "On foot", "Driving", "Passenger" };

    private static final int[] MODE_LABELS =
            {
                    R.string.gctl_mode_foot,
                    R.string.gctl_mode_driving,
                    R.string.gctl_mode_passenger
            };

    /**
     * encode and toNative write these as the first field of each line, and modeOf maps them back,
     * so they must stay distinct single characters.
     */
    private static final char[] MODE_LETTERS = { 'f', 'd', 'p' };

    /**
     * validKey accepts these fixed keys; QUICK_PANEL is not listed and passes through isQuick
     * instead.
     */
    public static final String[] OURS =
            {
                    CHAT, Y, H, N, G, TAB, TALK, RADIO,
                    DRIVEBY, FIRE, SHOT, WEAPON, SEAT, A,
                    D, CLEO, SPACE
            };

    /**
     * Immutable value whose constructor clamps and then quantizes every float, so values that
     * differ by tiny amounts become equal and survive a text round trip unchanged.
     */
    public static final class Tweak {

        /**
         * get returns this for any key with no entry, and isDefault is true for it.
         */
        public static final Tweak NONE = new Tweak(0f, 0f, 1f, 1f, false);

        public final float dx;

        public final float dy;

        public final float scale;

        public final float alpha;

        public final boolean hidden;

        public Tweak(float dx, float dy, float scale, float alpha,
                boolean hidden) {
            // Example: dx 0.123456 becomes 1234.56, rounds to 1235 and is stored as 0.1235; 1.5
            // clamps to 1.0 and NaN falls back to 0.
            this.dx = quantize(clamp(dx, -1f, 1f, 0f), 10000);
            this.dy = quantize(clamp(dy, -1f, 1f, 0f), 10000);
            // A scale of 0.1 clamps up to 0.5, and 3 clamps down to 2.
            this.scale = quantize(
                    clamp(scale, MIN_SCALE, MAX_SCALE, 1f), 1000);
            this.alpha = quantize(clamp(alpha, 0f, 1f, 1f), 1000);
            this.hidden = hidden;
        }

        public Tweak withOffset(float dx, float dy) {
            return new Tweak(dx, dy, scale, alpha, hidden);
        }

        public Tweak withScale(float scale) {
            return new Tweak(dx, dy, scale, alpha, hidden);
        }

        public Tweak withAlpha(float alpha) {
            return new Tweak(dx, dy, scale, alpha, hidden);
        }

        public Tweak withHidden(boolean hidden) {
            return new Tweak(dx, dy, scale, alpha, hidden);
        }

        /**
         * Exact float comparison works because the fields are already quantized, and set uses this
         * to drop entries instead of storing them.
         */
        public boolean isDefault() {
            return dx == 0f && dy == 0f && scale == 1f && alpha == 1f
                    && !hidden;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Tweak)) {
                return false;
            }
            Tweak t = (Tweak) o;
            return dx == t.dx && dy == t.dy && scale == t.scale
                    && alpha == t.alpha && hidden == t.hidden;
        }

        /**
         * Matches equals: clamping removes NaN, and quantize never yields -0, so equal tweaks give
         * equal bits.
         */
        @Override
        public int hashCode() {
            int result = Float.floatToIntBits(dx);
            result = 31 * result + Float.floatToIntBits(dy);
            result = 31 * result + Float.floatToIntBits(scale);
            result = 31 * result + Float.floatToIntBits(alpha);
            result = 31 * result + (hidden ? 1 : 0);
            return result;
        }

        /**
         * Writes the five value fields that decode reads back. Locale.ROOT keeps '.' as the
         * decimal point so Float.parseFloat can parse it under any default locale; NONE prints as
         * "0.0000 0.0000 1.000 1.000 0".
         */
        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "%.4f %.4f %.3f %.3f %d",
                    dx, dy, scale, alpha, hidden ? 1 : 0);
        }
    }

    /**
     * One TreeMap per mode index. Sorted keys make encode output and the changed lists come out in
     * the same order every time.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, Tweak>[] modes = new Map[MODES];

    public ControlLayout() {
        for (int i = 0; i < MODES; i++) {
            modes[i] = new TreeMap<String, Tweak>();
        }
    }

    /**
     * Resolves the MODE_LABELS resources through GraphicsConfig.names, in mode index order.
     */
    public static String[] modeNames(Context context) {
        return GraphicsConfig.names(context, MODE_LABELS);
    }

    /**
     * gta(12) gives "gta12"; no range check happens here, but gtaId rejects slots outside 0 to
     * 189.
     */
    public static String gta(int slot) {
        return GTA + slot;
    }

    /**
     * "gta12" gives 12, "gta190" and "gta-1" give -1 from the range check, and "gtax" gives -1
     * through the caught exception. Leading zeros parse, so "gta05" also gives 5.
     */
    public static int gtaId(String key) {
        if (key == null || !key.startsWith(GTA)) {
            return -1;
        }
        try {
            int id = Integer.parseInt(key.substring(GTA.length()));
            return id >= 0 && id < GTA_WIDGETS ? id : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isOurs(String key) {
        for (String ours : OURS) {
            if (ours.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The gate used by set and decode; keys that fail it are never stored.
     */
    static boolean validKey(String key) {
        return isOurs(key) || gtaId(key) >= 0 || isQuick(key);
    }

    /**
     * quick(3) gives "q3"; quick(0) gives "q0", which quickId rejects.
     */
    public static String quick(int slot) {
        return QUICK + slot;
    }

    /**
     * A length of 2 to 7 allows one to six digits, and the digit loop runs before parseInt, so
     * parsing can neither overflow nor throw. "q12" gives 12, while "q", "q0" and "qpanel" give
     * -1.
     */
    public static int quickId(String key) {
        if (key == null || !key.startsWith(QUICK)
                || key.length() < 2
                || key.length() > 7) {
            return -1;
        }
        for (int i = QUICK.length(); i < key.length(); i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') {
                return -1;
            }
        }
        int slot = Integer.parseInt(key.substring(QUICK.length()));
        return slot > 0 ? slot : -1;
    }

    /**
     * Covers both the panel key and the numbered slots.
     */
    public static boolean isQuick(String key) {
        return QUICK_PANEL.equals(key) || quickId(key) > 0;
    }

    public ControlLayout withoutQuick() {
        ControlLayout out = copy();
        for (Map<String, Tweak> map : out.modes) {
            // removeIf on the keySet view deletes the matching entries from the copied map itself.
            map.keySet().removeIf(ControlLayout::isQuick);
        }
        return out;
    }

    public ControlLayout onlyQuick() {
        ControlLayout out = copy();
        for (Map<String, Tweak> map : out.modes) {
            map.keySet().removeIf(key -> !isQuick(key));
        }
        return out;
    }

    /**
     * Builds a layout from this one's non-quick entries plus the source's quick entries, mode by
     * mode; neither input changes. The entries are copied directly rather than through set.
     */
    public ControlLayout withQuickFrom(ControlLayout source) {
        ControlLayout out = withoutQuick();
        for (int mode = 0; mode < MODES; mode++) {
            for (Map.Entry<String, Tweak> e
                    : source.modes[mode].entrySet()) {
                if (isQuick(e.getKey())) {
                    out.modes[mode].put(e.getKey(), e.getValue());
                }
            }
        }
        return out;
    }

    /**
     * An out-of-range mode reads FOOT through clampMode, and the result is never null.
     */
    public Tweak get(int mode, String key) {
        Tweak t = modes[clampMode(mode)].get(key);
        return t != null ? t : Tweak.NONE;
    }

    /**
     * Invalid keys are ignored silently. A null or default tweak removes the entry, so size,
     * isEmpty and changed count only real overrides.
     */
    public void set(int mode, String key, Tweak tweak) {
        if (!validKey(key)) {
            return;
        }
        Map<String, Tweak> map = modes[clampMode(mode)];
        if (tweak == null || tweak.isDefault()) {
            map.remove(key);
        } else {
            map.put(key, tweak);
        }
    }

    /**
     * No key check is needed here; removing a key that is absent does nothing.
     */
    public void reset(int mode, String key) {
        modes[clampMode(mode)].remove(key);
    }

    public void resetMode(int mode) {
        modes[clampMode(mode)].clear();
    }

    public void resetAll() {
        for (Map<String, Tweak> map : modes) {
            map.clear();
        }
    }

    /**
     * A snapshot in sorted key order; later edits to the layout do not show up in it.
     */
    public List<String> changed(int mode) {
        return Collections.unmodifiableList(
                new ArrayList<String>(modes[clampMode(mode)].keySet()));
    }

    public boolean isEmpty() {
        for (Map<String, Tweak> map : modes) {
            if (!map.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        int total = 0;
        for (Map<String, Tweak> map : modes) {
            total += map.size();
        }
        return total;
    }

    /**
     * Builds new maps but shares the Tweak objects, which is sound because Tweak is immutable.
     */
    public ControlLayout copy() {
        ControlLayout out = new ControlLayout();
        for (int i = 0; i < MODES; i++) {
            out.modes[i].putAll(modes[i]);
        }
        return out;
    }

    /**
     * Writes one line per entry, "letter key dx dy scale alpha hidden", with modes in f, d, p
     * order, for example "d gta12 0.1000 -0.0500 1.250 1.000 0". An empty layout encodes to "".
     */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (int mode = 0; mode < MODES; mode++) {
            for (Map.Entry<String, Tweak> e : modes[mode].entrySet()) {
                sb.append(MODE_LETTERS[mode]).append(' ')
                        .append(e.getKey()).append(' ')
                        .append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Reads leniently: a null text gives an empty layout, and a malformed line is skipped rather
     * than failing the whole decode.
     */
    public static ControlLayout decode(String text) {
        ControlLayout out = new ControlLayout();
        if (text == null) {
            return out;
        }
        for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\s+");
            // Blank lines trim to a single empty field and fail this check, as do lines with extra
            // or missing fields.
            if (f.length != 7 || f[0].length() != 1) {
                continue;
            }
            int mode = modeOf(f[0].charAt(0));
            if (mode < 0 || !validKey(f[1])) {
                continue;
            }
            try {
                float dx = Float.parseFloat(f[2]);
                float dy = Float.parseFloat(f[3]);
                float scale = Float.parseFloat(f[4]);
                float alpha = Float.parseFloat(f[5]);
                int hiddenFlag = Integer.parseInt(f[6]);
                // Float.parseFloat accepts "NaN" and "Infinity", so they are rejected here and the
                // line is dropped; the hidden field must be exactly 0 or 1.
                if (!finite(dx) || !finite(dy) || !finite(scale)
                        || !finite(alpha)
                        || (hiddenFlag != 0 && hiddenFlag != 1)) {
                    continue;
                }
                // Going through set means default tweaks are not stored, and a later line for the
                // same mode and key overwrites an earlier one.
                out.set(mode, f[1], new Tweak(
                        dx, dy, scale, alpha, hiddenFlag == 1));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * Same line shape as encode, but the key becomes its numeric slot and only gta keys are
     * written, so fixed and quick keys are left out. "gta12" in driving mode becomes "d 12 ...".
     */
    public String toNative() {
        StringBuilder sb = new StringBuilder();
        for (int mode = 0; mode < MODES; mode++) {
            for (Map.Entry<String, Tweak> e : modes[mode].entrySet()) {
                int id = gtaId(e.getKey());
                if (id >= 0) {
                    sb.append(MODE_LETTERS[mode]).append(' ')
                            .append(id).append(' ')
                            .append(e.getValue()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Compares the three maps mode by mode, using Tweak.equals on the values.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ControlLayout)) {
            return false;
        }
        ControlLayout other = (ControlLayout) o;
        for (int i = 0; i < MODES; i++) {
            if (!modes[i].equals(other.modes[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (Map<String, Tweak> map : modes) {
            result = 31 * result + map.hashCode();
        }
        return result;
    }

    /**
     * Localized version of the English label below. For keys with no fixed case, it calls the
     * English variant only to decide: with no name, or when that gives the generic "Game button"
     * text, it returns the localized game-button string with the gta id. Otherwise the
     * name-derived English text is returned as it is.
     */
    public static String label(Context context, String key, String name) {
        switch (key) {
            case CHAT:
                return L10n.s(context, R.string.gctl_key_chat);
            case Y:
                return L10n.s(context, R.string.gctl_key_y);
            case H:
                return L10n.s(context, R.string.gctl_key_h);
            case N:
                return L10n.s(context, R.string.gctl_key_n);
            case G:
                return L10n.s(context, R.string.gctl_key_g);
            case TAB:
                return L10n.s(context, R.string.gctl_key_tab);
            case TALK:
                return L10n.s(context, R.string.gctl_key_talk);
            case RADIO:
                return L10n.s(context, R.string.gctl_key_radio);
            case DRIVEBY:
                return L10n.s(context, R.string.gctl_key_driveby);
            case FIRE:
                return L10n.s(context, R.string.gctl_key_fire);
            case SHOT:
                return L10n.s(context, R.string.gctl_key_shot);
            case A:
                return L10n.s(context, R.string.gctl_key_a);
            case D:
                return L10n.s(context, R.string.gctl_key_d);
            case SPACE:
                return L10n.s(context, R.string.gctl_key_space);
            case WEAPON:
                return L10n.s(context, R.string.gctl_key_weapon);
            case SEAT:
                return L10n.s(context, R.string.gctl_key_seat);
            case QUICK_PANEL:
                return L10n.s(context, R.string.gctl_key_commands);
            default:
                if (quickId(key) > 0) {
                    return L10n.s(context, R.string.gctl_key_quick);
                }
                String fallback = label(key, name);
                if (name == null || name.isEmpty()
                        || fallback.startsWith("Game button ")) {
                    return L10n.s(
                            context, R.string.gctl_key_game,
                            Integer.toString(gtaId(key)));
                }
                return fallback;
        }
    }

    /**
     * key must not be null, since a switch on a null String throws NullPointerException.
     */
    public static String label(String key, String name) {
        switch (key) {
            case CHAT:
                return "Chat key";
            case Y:
                return "Y key";
            case H:
                return "H key";
            case N:
                return "N key";
            case G:
                return "G key";
            case TAB:
                return "TAB key";
            case TALK:
                return "Talk";
            case RADIO:
                return "Radio talk";
            case DRIVEBY:
                return "Drive-by aim";
            case FIRE:
                return "Drive-by fire";
            case SHOT:
                return "Screenshot (F8)";
            case A:
                return "A key (left)";
            case D:
                return "D key (right)";
            case SPACE:
                return "SPACE key";
            case WEAPON:
                return "Next weapon";
            case SEAT:
                return "Passenger seat";
            case QUICK_PANEL:
                return "Commands";
            default:
                if (quickId(key) > 0) {
                    return "Quick command";
                }
                if (name != null && !name.isEmpty()) {
                    String base = name.toLowerCase(Locale.ROOT);
                    // The order matters: "widget_explicit_" is tried before "widget_", which would
                    // otherwise leave "explicit_" behind. The break strips at most one prefix.
                    String[] prefixes = { "widget_explicit_", "widget_", "hud_" };
                    for (String prefix : prefixes) {
                        if (base.startsWith(prefix)) {
                            base = base.substring(prefix.length());
                            break;
                        }
                    }
                    StringBuilder out = new StringBuilder();
                    // Example: "WIDGET_EXPLICIT_FIRE_BUTTON" lowercases, loses its prefix to leave
                    // "fire_button", and becomes "Fire Button". Empty parts from doubled
                    // underscores are skipped.
                    for (String part : base.split("_")) {
                        if (part.isEmpty()) {
                            continue;
                        }
                        if (out.length() > 0) {
                            out.append(' ');
                        }
                        out.append(Character.toUpperCase(part.charAt(0)))
                                .append(part.substring(1));
                    }
                    // A name that is only a prefix or only underscores, such as "hud_", leaves
                    // nothing behind and gets the generic text.
                    return out.length() == 0
                            ? "Game button " + gtaId(key)
                            : out.toString();
                }
                return "Game button " + gtaId(key);
        }
    }

    /**
     * Reverses MODE_LETTERS and returns -1 for an unknown letter, which decode treats as a line to
     * skip.
     */
    private static int modeOf(char letter) {
        for (int mode = 0; mode < MODES; mode++) {
            if (MODE_LETTERS[mode] == letter) {
                return mode;
            }
        }
        return -1;
    }

    // Rounds to steps of 1/scale and turns -0 into 0.
    private static float quantize(float value, int scale) {
        // Math.round rounds halves up, so alpha 0.12345 becomes 123.45, then 123, then 0.123.
        // Callers clamp first, so value times scale stays far inside int range.
        float q = Math.round(value * scale) / (float) scale;
        return q == 0f ? 0f : q;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static float clamp(float value, float min, float max,
            float fallback) {
        // A non-finite value takes the fallback instead of a bound, so an infinite scale becomes
        // 1, not 2.
        return !finite(value) ? fallback : Math.max(min, Math.min(max, value));
    }

    /**
     * Any mode outside 0 to 2 maps to FOOT, so a bad mode reads or writes the on-foot map instead
     * of throwing.
     */
    static int clampMode(int mode) {
        return mode < 0 || mode >= MODES ? FOOT : mode;
    }
}
