package net.dramevan.mobile.game;

import android.content.Context;

import java.util.Locale;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/** One user-authored command button: what it labels, what it sends, and how it waits. */
public final class QuickCommand {

    public static final int SEND = 0;
    public static final int ASK = 1;
    public static final int TYPE = 2;
    /** English reference labels only; use {@link #modeNames(Context)} in UI. */
    public static final String[] MODE_NAMES = {"Send", "Ask first", "Type more"};
    public static final int[] MODE_LABELS = {
            R.string.gmisc_mode_send,
            R.string.gmisc_mode_ask,
            R.string.gmisc_mode_type
    };
    public static final int MAX_TEXT = 128;
    public static final int MAX_LABEL = 12;

    /** Stable identity, also used for the on-screen layout key. */
    public final int id;
    public final String label;
    public final String text;
    public final int mode;
    public final boolean onScreen;
    public final String key;

    /** A new command, not yet in a list (id 0), that starts with a slash. */
    public QuickCommand() {
        this(0, "", "/", SEND, true, "");
    }

    public QuickCommand(int id, String label, String text, int mode, boolean onScreen, String key) {
        this.id = id;
        // Text is cleaned before deriving the label, so an empty label falls back to the cleaned
        // text's first word.
        this.text = cleanText(text);
        String cleanLabel = cleanLabel(label);
        this.label = cleanLabel.isEmpty() ? labelFor(this.text) : cleanLabel;
        // Any out-of-range mode falls back to SEND, which keeps MODE_NAMES[mode] in range.
        this.mode = mode < SEND || mode > TYPE ? SEND : mode;
        this.onScreen = onScreen;
        // A key that is not a known binding name is stored as empty, never null.
        this.key = KeyboardBinds.isName(key) ? key : "";
    }

    /**
     * Each with method runs the constructor again, so the cleaning and fallbacks always reapply.
     */
    public QuickCommand withId(int value) {
        return new QuickCommand(value, label, text, mode, onScreen, key);
    }

    public QuickCommand withLabel(String value) {
        return new QuickCommand(id, value, text, mode, onScreen, key);
    }

    public QuickCommand withText(String value) {
        return new QuickCommand(id, label, value, mode, onScreen, key);
    }

    public QuickCommand withMode(int value) {
        return new QuickCommand(id, label, text, value, onScreen, key);
    }

    public QuickCommand withOnScreen(boolean value) {
        return new QuickCommand(id, label, text, mode, value, key);
    }

    public QuickCommand withKey(String value) {
        return new QuickCommand(id, label, text, mode, onScreen, value);
    }

    /** A command is valid when its text is not blank. */
    public boolean isValid() {
        return !text.trim().isEmpty();
    }

    /** Visible waiting-mode names in the current locale. */
    public static String[] modeNames(Context context) {
        String[] localized = new String[MODE_LABELS.length];
        for (int i = 0; i < localized.length; i++) {
            localized[i] = L10n.s(context, MODE_LABELS[i]);
        }
        return localized;
    }

    /** Visible row summary in the current locale. */
    public String summary(Context context) {
        int labelRes = mode == ASK ? R.string.gmisc_summary_ask
                : mode == TYPE ? R.string.gmisc_summary_type : R.string.gmisc_summary_send;
        return text.trim() + " · " + L10n.s(context, labelRes)
                + (key.isEmpty() ? "" : " · " + key);
    }

    /** Field equality ignoring the id. */
    public boolean sameAs(QuickCommand other) {
        return other != null
                && text.equals(other.text)
                && label.equals(other.label)
                && mode == other.mode
                && onScreen == other.onScreen
                && key.equals(other.key);
    }

    /** Replaces control characters, including CR/LF, with spaces, drops leading spaces and caps the length. */
    static String cleanText(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            b.append(ch < 32 || ch == 127 ? ' ' : ch);
        }
        String out = b.toString();
        int lead = 0;
        while (lead < out.length() && out.charAt(lead) == ' ') lead++;   // keep trailing spaces
        out = out.substring(lead);
        // The cap applies after trimming the lead, so up to 128 characters of real content remain.
        if (out.length() > MAX_TEXT) out = out.substring(0, MAX_TEXT);
        return out;
    }

    static String cleanLabel(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // Unlike cleanText, control characters are dropped rather than turned into spaces.
            if (ch >= 32 && ch != 127) b.append(ch);
        }
        String out = b.toString().trim();
        // Trimmed again because the cut can leave a trailing space, e.g. "hello world!!" becomes
        // "hello world!" then stays 12.
        if (out.length() > MAX_LABEL) out = out.substring(0, MAX_LABEL).trim();
        return out;
    }

    /** Default face: first word of the command, for a slash command the word after it. */
    static String labelFor(String text) {
        String s = text.trim();
        if (s.isEmpty()) return "";
        String[] parts = s.split("\\s+");
        // "/me waves" gives "waves"; a lone "/me" has no second word and keeps "/me".
        String word = parts.length > 1 && parts[0].startsWith("/") ? parts[1] : parts[0];
        return cleanLabel(word);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QuickCommand)) return false;
        QuickCommand c = (QuickCommand) o;
        return id == c.id && sameAs(c);
    }

    @Override
    public int hashCode() {
        int h = id;
        h = 31 * h + text.hashCode();
        h = 31 * h + label.hashCode();
        // Mode and the onScreen flag are folded into one term, with the key hash added to it
        // rather than multiplied in.
        h = 31 * h + mode * 2 + (onScreen ? 1 : 0) + key.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "#%d %s = %s (%s%s%s)", id,
                label, text, MODE_NAMES[mode], onScreen ? ", on screen" : "",
                key.isEmpty() ? "" : ", " + key);
    }
}
