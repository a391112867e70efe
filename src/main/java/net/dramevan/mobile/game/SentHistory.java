package net.dramevan.mobile.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lines the player sent, newest last, kept across sessions as one string. The up and down keys
 * step through them: {@link #older()} and {@link #newer()} walk away from and back to the line
 * being typed.
 */
final class SentHistory {

    /**
     * The number of lines kept; the oldest goes first.
     */
    static final int MAX = 100;

    private final List<String> lines = new ArrayList<>();
    /** How many steps back the recall is; 0 is the fresh, empty line. */
    private int back;

    private SentHistory() {}

    /** Reads what {@link #encode()} wrote; anything unreadable gives an empty history. */
    static SentHistory decode(String encoded) {
        SentHistory h = new SentHistory();
        if (encoded == null || encoded.isEmpty()) return h;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            // A backslash takes the next character literally, except that "n" means a line break.
            // A lone trailing backslash is kept as it is.
            if (c == '\\' && i + 1 < encoded.length()) {
                char n = encoded.charAt(++i);
                cur.append(n == 'n' ? '\n' : n);
            } else if (c == '\n') {
                h.keep(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last entry has no line break after it.
        h.keep(cur.toString());
        return h;
    }

    /** One line per entry, oldest first; backslashes and line breaks inside an entry are escaped. */
    String encode() {
        StringBuilder out = new StringBuilder();
        for (String s : lines) {
            if (out.length() > 0) out.append('\n');
            // Backslashes are escaped before line breaks. The other way round, the backslash of
            // each "\n" escape would be doubled too.
            out.append(s.replace("\\", "\\\\").replace("\n", "\\n"));
        }
        return out.toString();
    }

    /** Records a sent line as the newest; an earlier copy of it is dropped. Browsing restarts. */
    void add(String line) {
        keep(line);
        resetBrowsing();
    }

    private void keep(String line) {
        // Blank lines are never stored. An exact, case-sensitive copy moves to the newest place.
        if (line == null || line.trim().isEmpty()) return;
        lines.remove(line);
        lines.add(line);
        // The oldest line goes once the history is full.
        if (lines.size() > MAX) lines.remove(0);
    }

    /** One step back in time; stays on the oldest line. "" when nothing was sent. */
    String older() {
        // back can reach lines.size(), which is the oldest line.
        if (back < lines.size()) back++;
        return current();
    }

    /** One step toward the newest; past the newest it gives the empty line. */
    String newer() {
        if (back > 0) back--;
        return current();
    }

    private String current() {
        // Counted from the end: back 1 is the newest line.
        return back == 0 ? "" : lines.get(lines.size() - back);
    }

    void resetBrowsing() {
        back = 0;
    }

    /** The newest distinct "/" commands, newest first, at most {@code max}. */
    List<String> recentCommands(int max) {
        List<String> out = new ArrayList<>();
        for (int i = lines.size() - 1; i >= 0 && out.size() < max; i--) {
            String s = lines.get(i).trim();
            // The dedupe ignores case, so "/Help" and "/help" appear once, as the newer of the
            // two.
            if (s.startsWith("/") && s.length() > 1 && !containsIgnoreCase(out, s)) out.add(s);
        }
        return out;
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        String low = s.toLowerCase(Locale.ROOT);
        for (String x : list) if (x.toLowerCase(Locale.ROOT).equals(low)) return true;
        return false;
    }
}
