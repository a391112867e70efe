package net.dramevan.mobile.game;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The player's quick commands, in their order, with the two switches that go with them. Immutable:
 * each change returns a new list. Stored as a text file in the data directory's "files" folder.
 */
public final class QuickCommands {

    public static final int MAX = 20;
    static final String FILE_NAME = "quick_commands.txt";
    /** Share codes of quick commands; "URP1-" codes are control layouts. */
    static final String CODE_PREFIX = "URPQ1-";
    private static final String TAG = "urphost";
    private static final String COMMAND = "cmd";
    private static final String PANEL = "panel";
    private static final String KEYBOARD = "keyboard";

    /** The commands in their shown order; ids are unique and start at 1. */
    public final List<QuickCommand> commands;
    /** A command that waits for more text opens the keyboard at once. */
    public final boolean autoOpenKeyboard;
    /** The on-screen button that opens the panel of all commands is shown. */
    public final boolean panelButton;

    /** What a share code holds: the commands and the places of their buttons. */
    public static final class Shared {
        public final QuickCommands commands;
        public final ControlLayout layout;

        Shared(QuickCommands commands, ControlLayout layout) {
            this.commands = commands;
            this.layout = layout;
        }
    }

    /**
     * Keeps the first {@link #MAX} commands; a command without an id (0) or with one already
     * taken gets the next free id.
     */
    public QuickCommands(List<QuickCommand> commands, boolean autoOpenKeyboard, boolean panelButton) {
        int next = 1;
        // Fresh ids start above the highest id given, so they never collide with a later command's
        // id: ids 3, 0, 3 become 3, 4, 5.
        for (QuickCommand c : commands) if (c != null) next = Math.max(next, c.id + 1);
        List<QuickCommand> out = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        for (QuickCommand c : commands) {
            // Null entries and anything past MAX are dropped.
            if (c == null || out.size() >= MAX) continue;
            if (c.id <= 0 || used.contains(c.id)) c = c.withId(next++);
            used.add(c.id);
            out.add(c);
        }
        this.commands = Collections.unmodifiableList(out);
        this.autoOpenKeyboard = autoOpenKeyboard;
        this.panelButton = panelButton;
    }

    public static QuickCommands defaults() {
        return new QuickCommands(Collections.emptyList(), true, false);
    }

    /** The starter commands, reached through the commands panel. */
    public static QuickCommands withDefaults() {
        return new QuickCommands(starters(false), true, true);
    }

    /** Common commands offered to start a list, each with its own button when {@code onScreen}. */
    public static List<QuickCommand> starters(boolean onScreen) {
        return Arrays.asList(
                new QuickCommand(0, "", "/help", QuickCommand.SEND, onScreen, ""),
                new QuickCommand(0, "", "/stats", QuickCommand.SEND, onScreen, ""),
                new QuickCommand(0, "", "/me waves", QuickCommand.SEND, onScreen, ""),
                new QuickCommand(0, "", "/pm ", QuickCommand.TYPE, onScreen, ""),
                new QuickCommand(0, "", "/report ", QuickCommand.TYPE, onScreen, ""));
    }

    public boolean isEmpty() { return commands.isEmpty(); }

    public int size() { return commands.size(); }

    public List<QuickCommand> list() { return commands; }

    public boolean isFull() { return commands.size() >= MAX; }

    /** Whether a command already sends this text, spaces around it aside. */
    public boolean hasText(String text) {
        for (QuickCommand c : commands) if (c.text.trim().equals(text.trim())) return true;
        return false;
    }

    /** The commands that get their own on-screen button. */
    public List<QuickCommand> onScreen() {
        List<QuickCommand> out = new ArrayList<>();
        for (QuickCommand c : commands) if (c.onScreen && c.isValid()) out.add(c);
        return out;
    }

    /** The command bound to a hardware key name, or null. */
    QuickCommand forKey(String key) {
        // An empty key never matches, even when an empty key name is asked for.
        for (QuickCommand c : commands) if (!c.key.isEmpty() && c.key.equals(key)) return c;
        return null;
    }

    public QuickCommands copy(List<QuickCommand> commands, boolean autoOpenKeyboard) {
        return new QuickCommands(commands, autoOpenKeyboard, panelButton);
    }

    public QuickCommands withPanelButton(boolean on) {
        return new QuickCommands(commands, autoOpenKeyboard, on);
    }

    /** Appends a copy of the command under a new id; a full list stays as it is. */
    public QuickCommands withAdded(QuickCommand command) {
        if (isFull()) return this;
        List<QuickCommand> out = new ArrayList<>(commands);
        // Id 0 makes the constructor give the copy the next free id, so it never shares an id with
        // the original.
        out.add(command.withId(0));
        return copy(out, autoOpenKeyboard);
    }

    public QuickCommands withRemoved(int id) {
        List<QuickCommand> out = new ArrayList<>(commands);
        // An unknown id leaves the list as it was.
        out.removeIf(c -> c.id == id);
        return copy(out, autoOpenKeyboard);
    }

    /** Puts the command with the same id in place of the old one. */
    public QuickCommands withReplaced(QuickCommand command) {
        List<QuickCommand> out = new ArrayList<>(commands);
        // A command whose id is not in the list changes nothing.
        for (int i = 0; i < out.size(); i++) if (out.get(i).id == command.id) out.set(i, command);
        return copy(out, autoOpenKeyboard);
    }

    /** Moves a command by {@code delta} places, stopping at either end. */
    public QuickCommands withMoved(int id, int delta) {
        List<QuickCommand> out = new ArrayList<>(commands);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).id != id) continue;
            // The target is clamped to the list: index 1 moved by -5 lands at 0. After the
            // removal, index size-1 is still a valid place to add.
            int to = Math.max(0, Math.min(out.size() - 1, i + delta));
            out.add(to, out.remove(i));
            break;
        }
        return copy(out, autoOpenKeyboard);
    }

    // --- sharing ---

    /** The commands with the places of their buttons in {@code layout}, as an importable code. */
    public String shareCode(ControlLayout layout) {
        // The command lines and the layout lines are joined into one text, and fromShareCode tells
        // them apart with isOwnLine.
        return ControlsConfig.pack(CODE_PREFIX, encode() + layout.onlyQuick().encode());
    }

    /** The commands that can run, as a code without button places. */
    public static String exportString(QuickCommands q) {
        List<QuickCommand> enabled = new ArrayList<>();
        for (QuickCommand c : q.commands) if (c.isValid()) enabled.add(c);
        // An empty layout means the code carries no button places.
        return q.copy(enabled, q.autoOpenKeyboard).shareCode(new ControlLayout());
    }

    /** What a code holds, or null when it is no quick-commands code, is damaged or holds none. */
    public static Shared fromShareCode(String code) {
        String text = ControlsConfig.unpack(CODE_PREFIX, code);
        if (text == null) return null;
        QuickCommands q = decode(text);
        StringBuilder layout = new StringBuilder();
        int layoutLines = 0;
        for (String line : text.split("\n")) {
            // Every non-blank line that isn't a command, panel or keyboard line counts as a layout
            // line.
            if (line.trim().isEmpty() || isOwnLine(line)) continue;
            layout.append(line).append('\n');
            layoutLines++;
        }
        ControlLayout places = ControlLayout.decode(layout.toString());
        // A line that neither part reads rejects the whole code, as with layout codes.
        if (q == null || q.isEmpty() || places.size() != layoutLines) return null;
        return new Shared(q, places);
    }

    // --- storage ---

    String encode() {
        StringBuilder out = new StringBuilder();
        // The switch lines use a space and command lines a tab; isOwnLine relies on exactly these
        // prefixes.
        out.append(PANEL).append(' ').append(panelButton ? 1 : 0).append('\n');
        out.append(KEYBOARD).append(' ').append(autoOpenKeyboard ? 1 : 0).append('\n');
        // Text and label hold no control characters, so a tab can't occur inside a field.
        for (QuickCommand c : commands) {
            // The field order is cmd, id, mode, onScreen, key, label, text, which is the 7 fields
            // decode reads back.
            out.append(COMMAND).append('\t').append(c.id).append('\t').append(c.mode)
                    .append('\t').append(c.onScreen ? 1 : 0).append('\t').append(c.key)
                    .append('\t').append(c.label).append('\t').append(c.text).append('\n');
        }
        return out.toString();
    }

    private static boolean isOwnLine(String line) {
        return line.startsWith(COMMAND + '\t') || line.startsWith(PANEL + ' ')
                || line.startsWith(KEYBOARD + ' ');
    }

    /** The commands in the text, or null when one of its own lines is malformed. */
    static QuickCommands decode(String text) {
        QuickCommands base = defaults();
        boolean panel = base.panelButton, keyboard = base.autoOpenKeyboard;
        List<QuickCommand> list = new ArrayList<>();
        try {
            for (String line : text.split("\n")) {
                if (line.startsWith(PANEL + ' ')) {
                    // Any value other than "1" reads as off.
                    panel = line.substring(PANEL.length()).trim().equals("1");
                } else if (line.startsWith(KEYBOARD + ' ')) {
                    keyboard = line.substring(KEYBOARD.length()).trim().equals("1");
                } else if (line.startsWith(COMMAND + '\t')) {
                    // A limit of -1 keeps trailing empty fields, so a command with empty text
                    // still splits into 7.
                    String[] f = line.split("\t", -1);
                    // One command line with the wrong field count rejects the whole text.
                    if (f.length != 7) return null;
                    list.add(new QuickCommand(Integer.parseInt(f[1]), f[5], f[6],
                            Integer.parseInt(f[2]), "1".equals(f[3]), f[4]));
                }
            }
        } catch (NumberFormatException bad) {
            return null;
        }
        // Lines this class doesn't own are skipped here, and the constructor renumbers missing or
        // repeated ids.
        return new QuickCommands(list, keyboard, panel);
    }

    static File file(String dataDir) {
        return new File(new File(dataDir, "files"), FILE_NAME);
    }

    public static synchronized QuickCommands load(String dataDir) {
        File in = file(dataDir);
        // With no file, the result is an empty list with the keyboard switch on and the panel
        // button off.
        if (!in.exists()) return defaults();
        try {
            // Read as UTF-8, the same charset save writes.
            QuickCommands q = decode(new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8));
            if (q != null) return q;
            Log.e(TAG, "Quick commands are damaged, using the defaults");
        } catch (IOException problem) {
            Log.e(TAG, "Can't read quick commands, using the defaults", problem);
        }
        return defaults();
    }

    /** Written to a temporary file first and renamed, so a crash never leaves half a list. */
    public synchronized void save(String dataDir) {
        File out = file(dataDir);
        out.getParentFile().mkdirs();
        // Writing to .tmp and renaming means a failed write leaves the old list in place.
        File tmp = new File(out.getPath() + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(encode().getBytes(StandardCharsets.UTF_8));
        } catch (IOException problem) {
            Log.e(TAG, "Can't save quick commands", problem);
            return;
        }
        if (!tmp.renameTo(out)) Log.e(TAG, "Can't save quick commands (rename)");
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof QuickCommands)) return false;
        QuickCommands o = (QuickCommands) other;
        return commands.equals(o.commands) && autoOpenKeyboard == o.autoOpenKeyboard
                && panelButton == o.panelButton;
    }

    @Override public int hashCode() {
        // The two switches take the low two bits, and the list's hash fills the rest.
        return commands.hashCode() * 4 + (autoOpenKeyboard ? 2 : 0) + (panelButton ? 1 : 0);
    }
}
