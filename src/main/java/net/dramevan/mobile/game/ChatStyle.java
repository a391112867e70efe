package net.dramevan.mobile.game;

import android.content.Context;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The user-tunable appearance of the in-game chat.
 *
 * <p>Persisted as a single semicolon-separated {@code key=value} string, so one string
 * round-trips the whole set; unknown keys are ignored when decoding.
 *
 * <li>{@code sp}    text size in *scaled* pixels, 9..20
 * <li>{@code lines} simultaneous visible lines, 5..20
 * <li>{@code bg}    background opacity 0..100 (0 = transparent)
 * <li>{@code edge}  glyph edge: 0 = shadow, 1 = outline, 2 = none
 * <li>{@code hide}  seconds until the log fades out, 0 = never
 */
public final class ChatStyle {

    public static final int MIN_SP = 9;
    public static final int MAX_SP = 20;
    public static final int DEFAULT_SP = 13;

    public static final int MIN_LINES = 5;
    public static final int MAX_LINES = 20;
    public static final int DEFAULT_LINES = 10;

    public static final int MAX_BACKGROUND = 100;

    public static final int EDGE_SHADOW = 0;
    public static final int EDGE_OUTLINE = 1;
    public static final int EDGE_NONE = 2;

    /** String-table IDs for the three edge labels, in {@code EDGE_*} order. */
    public static final int[] EDGE_NAMES = {
            R.string.game_edge_shadow, R.string.game_edge_outline, R.string.game_edge_none,
    };

    /** Seconds until the log fades; 0 = never. */
    public static final int[] HIDE_CHOICES = {0, 5, 10, 30, 60};

    /** Persisted, see {@link #encode}. */
    public final int textSp;
    public final int lines;
    public final int background;
    public final int edge;
    public final int hideSeconds;

    public ChatStyle(int textSp, int lines, int background, int edge, int hideSeconds) {
        this.textSp = clamp(textSp, MIN_SP, MAX_SP);
        this.lines = clamp(lines, MIN_LINES, MAX_LINES);
        this.background = clamp(background, 0, MAX_BACKGROUND);
        // An edge value outside the known range falls back to the shadow.
        this.edge = edge >= EDGE_SHADOW && edge <= EDGE_NONE ? edge : EDGE_SHADOW;
        // This is capped at 600 s, so a stored value can be longer than any entry in HIDE_CHOICES.
        this.hideSeconds = Math.max(0, Math.min(600, hideSeconds));
    }

    /** 13sp, ten lines, no background, shadow edge, never fades. */
    public static ChatStyle defaults() {
        return new ChatStyle(DEFAULT_SP, DEFAULT_LINES, 0, EDGE_SHADOW, 0);
    }

    public ChatStyle withTextSp(int sp) {
        return new ChatStyle(sp, lines, background, edge, hideSeconds);
    }

    public ChatStyle withLines(int n) {
        return new ChatStyle(textSp, n, background, edge, hideSeconds);
    }

    public ChatStyle withBackground(int pct) {
        return new ChatStyle(textSp, lines, pct, edge, hideSeconds);
    }

    public ChatStyle withEdge(int e) {
        return new ChatStyle(textSp, lines, background, e, hideSeconds);
    }

    public ChatStyle withHideSeconds(int s) {
        return new ChatStyle(textSp, lines, background, edge, s);
    }

    // --- Persistence ----------------------------------------------------------------------

    /** Stable key order. */
    public String encode() {
        return "sp=" + textSp
                + ";lines=" + lines
                + ";bg=" + background
                + ";edge=" + edge
                + ";hide=" + hideSeconds;
    }

    /**
     * Parse a stored string. Anything missing or malformed falls back to {@code base}, so a
     * partly malformed value keeps the fields that do parse.
     */
    public static ChatStyle decode(String s, ChatStyle base) {
        // A null base means the defaults are used.
        if (base == null) base = defaults();
        if (s == null || s.isEmpty()) return base;
        int sp = base.textSp, lines = base.lines, bg = base.background,
                edge = base.edge, hide = base.hideSeconds;
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            // A key is required, so a part with no '=' or an empty key like "=5" is skipped.
            if (eq <= 0) continue;
            String k = part.substring(0, eq).trim();
            int v;
            try {
                v = Integer.parseInt(part.substring(eq + 1).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            switch (k) {
                case "sp": sp = v; break;
                case "lines": lines = v; break;
                case "bg": bg = v; break;
                case "edge": edge = v; break;
                case "hide": hide = v; break;
                default: break; // unknown key; keep our other fields
            }
        }
        // The constructor clamps each parsed value, so out-of-range numbers end up at the nearest
        // limit instead of being rejected.
        return new ChatStyle(sp, lines, bg, edge, hide);
    }

    // --- Derived --------------------------------------------------------------------------

    /** Black with the background opacity as its alpha. */
    public int backgroundArgb() {
        // Only the alpha byte is set, so the colour is black. For example, 50 gives round(127.5) =
        // 128, which is 0x80000000. The value 100 gives 255, and the shift still fits in an int as
        // a negative ARGB value.
        return Math.round(background * 255f / MAX_BACKGROUND) << 24;
    }

    /** "10s" / "Never" label for the hide setting. */
    public static String hideLabel(Context ctx, int seconds) {
        if (seconds <= 0) return L10n.s(ctx, R.string.game_hide_never);
        // Whole minutes get the minutes label. For example, 60 shows as 1 and 90 shows as 90
        // seconds.
        if (seconds % 60 == 0) {
            return L10n.s(ctx, R.string.game_hide_minutes, seconds / 60);
        }
        return L10n.s(ctx, R.string.game_hide_seconds, seconds);
    }

    /**
     * Step the hide value one position along {@link #HIDE_CHOICES}.
     */
    public static int stepHide(int value, int dir) {
        int here = 0;
        for (int i = 0; i < HIDE_CHOICES.length; i++) {
            // Finds the last choice not above the value, so a value between choices or above them
            // all snaps to it. For example, 20 steps from 10.
            if (HIDE_CHOICES[i] <= value) here = i;
        }
        // Stepping past either end stays on the first or last choice.
        return HIDE_CHOICES[clamp(here + dir, 0, HIDE_CHOICES.length - 1)];
    }

    /** Maps a text size in sp to a size step 0..2. */
    public static int sizeForSp(int sp) {
        // The range 9..20 is folded into three steps. spForSize maps them back to 11, 13 and 15,
        // so a round trip can change the stored size.
        return sp <= 11 ? 0 : sp <= 13 ? 1 : 2;
    }

    public static int spForSize(int size) {
        return size <= 0 ? 11 : size == 1 ? 13 : 15;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatStyle)) return false;
        ChatStyle s = (ChatStyle) o;
        return s.textSp == textSp && s.lines == lines && s.background == background
                && s.edge == edge && s.hideSeconds == hideSeconds;
    }

    @Override
    public int hashCode() {
        // Matches equals, because encode contains exactly the five fields that equals compares.
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}
