package net.dramevan.mobile.game;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Suggestions for the text being typed: the player's quick commands first, then commands they
 * sent before, then the server's commands from {@link UrpCommandList}. Once a command is typed in
 * full and its arguments begin, its usage shows as an information chip.
 */
final class CommandSuggest {

    /** One chip. A null {@code fill} marks an information chip that fills nothing. */
    static final class Item {
        final String label;
        final String hint;
        final String fill;
        final boolean history;

        Item(String label, String hint, String fill, boolean history) {
            this.label = label;
            this.hint = hint == null ? "" : hint;
            this.fill = fill;
            this.history = history;
        }
    }

    /** The command names of {@link UrpCommandList#COMMANDS} and their usage ("" for none). */
    private static final String[] NAMES = new String[UrpCommandList.COMMANDS.length];
    private static final String[] USAGES = new String[UrpCommandList.COMMANDS.length];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            String entry = UrpCommandList.COMMANDS[i];
            int tab = entry.indexOf('\t');
            // Names are lowercased with Locale.ROOT so matching against the lowercased typed text
            // does not depend on the device language. An entry without a tab is all name and has
            // usage "".
            NAMES[i] = (tab < 0 ? entry : entry.substring(0, tab)).toLowerCase(Locale.ROOT);
            USAGES[i] = tab < 0 ? "" : entry.substring(tab + 1);
        }
    }

    private final List<QuickCommand> quick;

    CommandSuggest(List<QuickCommand> quick) {
        this.quick = quick == null ? new ArrayList<>() : new ArrayList<>(quick);
    }

    /**
     * At most {@code max} chips for {@code typed}. Lines from {@code history} (newest first) are
     * offered when they continue the typed text; nothing repeats a chip already offered.
     */
    List<Item> suggest(String typed, List<String> history, int max) {
        List<Item> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Only leading whitespace is stripped. A trailing space stays, so "/me " still counts as
        // the start of the arguments.
        String t = typed == null ? "" : typed.replaceAll("^\\s+", "");
        if (t.isEmpty() || max <= 0) return out;
        String low = t.toLowerCase(Locale.ROOT);

        for (QuickCommand c : quick) {
            String text = c.text.toLowerCase(Locale.ROOT);
            // A quick command is offered when its text or its label starts with the typed text. It
            // is skipped once its text equals the typed text, since the chip would then fill
            // nothing new.
            if ((text.startsWith(low) || c.label.toLowerCase(Locale.ROOT).startsWith(low))
                    && !text.equals(low)) {
                add(out, seen, new Item(c.label, c.text, c.text, false), max);
            }
        }
        // Plain chat only gets the quick commands.
        if (!t.startsWith("/")) return out;

        if (history != null) {
            for (String h : history) {
                // Only lines longer than the typed text are offered; an equal line would fill
                // nothing.
                if (h.length() > t.length() && h.toLowerCase(Locale.ROOT).startsWith(low)) {
                    add(out, seen, new Item(h, "", h, true), max);
                }
            }
        }

        int space = t.indexOf(' ');
        if (space >= 0) {
            // The arguments have begun: the command's usage, if the table knows it.
            String name = low.substring(1, space);
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(name) && !USAGES[i].isEmpty()) {
                    add(out, seen, new Item("/" + NAMES[i], USAGES[i], null, false), max);
                }
            }
            return out;
        }
        // The table is in alphabetical order, so an exact name comes before its longer matches.
        String prefix = low.substring(1);
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].startsWith(prefix)) {
                add(out, seen, new Item("/" + NAMES[i], USAGES[i], "/" + NAMES[i] + " ", false), max);
            }
        }
        return out;
    }

    private static void add(List<Item> out, Set<String> seen, Item item, int max) {
        // Past max the chip is dropped, so earlier sources win: quick commands, then history, then
        // the table.
        if (out.size() >= max) return;
        // Chips are compared by what they fill, trimmed and lowercased, so the table's "/me " and
        // a history line "/ME" count as one. Information chips compare by label.
        String key = (item.fill != null ? item.fill : item.label).trim().toLowerCase(Locale.ROOT);
        if (seen.add(key)) out.add(item);
    }
}
