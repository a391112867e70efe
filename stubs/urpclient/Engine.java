// Stand-in for the game engine and the project's native library "urpclient" (neither can be had
// here). It keeps the little state the Java side reads back (load state, status, stats,
// position, voice), records every call the Java side makes into the engine, and hands over UI
// events that a run supplies. The shadows beside it (ShadowGameHost, ...) route the natives here.
//
// A run or a test reads and feeds it:
//   - calls: Engine.sent() (one line a call: name, then its arguments, TAB between them), or the
//     file named by the system property urpclient.log, to which each line is appended;
//   - events: Engine.feed("chat", "-1", "Hello") (the fields of one event), or lines appended to
//     the file named by the system property urpclient.events (one event a line, TAB or the unit
//     separator U+001F between its fields); nativePollUi hands them over in GameUi's format.
package urpclient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Engine {
    /** Field separator of UI events (GameUi splits on it). */
    public static final char US = '\u001f';

    /** Answers a run may change: [fps, ping, low, spread x10], position, radar (px l,t,r,b). */
    public static volatile int[] stats = {60, 0, 0, 0};
    public static volatile float[] position = {0f, 0f, 0f};
    public static volatile float[] radar;
    /** The overlay's keys and panels: drive-by (0 none, 1 aim, 2 fire), foot keys, text draws
     *  (areas as screen fractions l,t,r,b; a selection open), who talks (player id to name). */
    public static volatile int driveBy;
    public static volatile boolean passengerNear, showsLeftRight, showsSpace, textDrawSelect;
    public static volatile float[] textDrawAreas = {};
    public static final Map<Integer, String> talking = new ConcurrentHashMap<>();
    public static volatile int controlMode;
    public static volatile boolean gameMenuOpen;
    public static volatile boolean menuOpen;
    /** The game's own touch widgets a run may set: groups of id, left, top, right, bottom (in screen
     *  widths), and their names in the same order. */
    public static volatile float[] widgets = {};
    public static volatile String[] widgetNames = {};

    private static final List<String> sent = new ArrayList<>();
    private static final List<String> events = new ArrayList<>();
    private static long eventsRead;
    private static boolean started;
    private static String server;
    private static boolean joined;
    /** Polls (load state or UI) since connecting: the server is joined at the second, as over a network. */
    private static int joinPolls;
    private static String lastStatus = "";
    private static boolean voiceOn;
    private static String cleoDir;
    private static String textChoice = "auto";

    private Engine() {}

    /** The engine starts with the activity; it is loaded once it started. */
    public static synchronized void start(String[] packNames, String[] packPaths) {
        started = true;
        record("start", packNames, packPaths);
    }

    /** Forgets every state, call and event (between tests). */
    public static synchronized void reset() {
        sent.clear();
        events.clear();
        started = joined = voiceOn = gameMenuOpen = menuOpen = false;
        server = cleoDir = null;
        radar = null;
        driveBy = 0;
        passengerNear = showsLeftRight = showsSpace = textDrawSelect = false;
        textDrawAreas = new float[0];
        talking.clear();
        lastStatus = "";
        textChoice = "auto";
        stats = new int[] {60, 0, 0, 0};
        position = new float[] {0f, 0f, 0f};
        controlMode = 0;
        widgets = new float[0];
        widgetNames = new String[0];
        File in = file("urpclient.events");
        eventsRead = in != null ? in.length() : 0;
    }

    /** Queues one UI event, given as its fields. */
    public static synchronized void feed(String... fields) {
        events.add(String.join(String.valueOf(US), fields));
    }

    /** Every call recorded so far, oldest first. */
    public static synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    /** The arguments of each recorded call of the named method, oldest first. */
    public static synchronized List<String> sent(String name) {
        List<String> out = new ArrayList<>();
        for (String line : sent) {
            if (line.equals(name)) out.add("");
            else if (line.startsWith(name + "\t")) out.add(line.substring(name.length() + 1));
        }
        return out;
    }

    public static synchronized void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object a : args) {
            String s = a instanceof Object[] ? Arrays.toString((Object[]) a)
                    : a instanceof int[] ? Arrays.toString((int[]) a)
                    : a instanceof float[] ? Arrays.toString((float[]) a)
                    : String.valueOf(a);
            line.append('\t').append(s.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t"));
        }
        sent.add(line.toString());
        File log = file("urpclient.log");
        if (log == null) return;
        try (FileWriter out = new FileWriter(log, StandardCharsets.UTF_8, true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            System.err.println("urpclient: can't write " + log + ": " + e);
        }
    }

    private static File file(String property) {
        String path = System.getProperty(property);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    // ---- what the natives answer ----

    static synchronized String[] pollUi() {
        // The overlay polls on after the loading cover is gone, so a reconnect joins here too.
        loadState();
        readEventFile();
        if (events.isEmpty()) return null;
        String[] out = events.toArray(new String[0]);
        events.clear();
        return out;
    }

    /** New whole lines of the events file since the last poll. */
    private static void readEventFile() {
        File in = file("urpclient.events");
        if (in == null || !in.isFile() || in.length() <= eventsRead) return;
        try (RandomAccessFile f = new RandomAccessFile(in, "r")) {
            byte[] bytes = new byte[(int) (f.length() - eventsRead)];
            f.seek(eventsRead);
            f.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            int end = text.lastIndexOf('\n');
            if (end < 0) return;
            eventsRead += text.substring(0, end + 1).getBytes(StandardCharsets.UTF_8).length;
            for (String line : text.substring(0, end).split("\n", -1)) {
                if (!line.isEmpty()) events.add(line.replace('\t', US));
            }
        } catch (IOException e) {
            System.err.println("urpclient: can't read " + in + ": " + e);
        }
    }

    /** 0 until the engine started, 1 when it runs (and while joining), 2 once joined to the server. */
    static synchronized int loadState() {
        if (server != null && !joined && ++joinPolls > 1) {
            joined = true;
            status("Joined the server");
        }
        return joined ? 2 : started ? 1 : 0;
    }

    static synchronized String lastStatus() {
        return lastStatus;
    }

    static synchronized void connect(String host, int port) {
        server = host + ":" + port;
        reconnect();
    }

    static synchronized void leave() {
        if (server != null) status("Disconnected");
        server = null;
        joined = false;
    }

    static synchronized void reconnect() {
        if (server == null) return;
        joined = false;
        joinPolls = 0;
        status("Connecting to " + server + "...");
    }

    private static void status(String text) {
        lastStatus = text;
        feed("status", text);
    }

    static synchronized String statusLine() {
        return "urpclient stand-in: " + (server == null ? "not connected" : server + (joined ? ", joined" : ", joining"))
                + ", " + stats[0] + " FPS, ping " + stats[1];
    }

    static synchronized void voice(boolean on) {
        voiceOn = on;
    }

    /** [state, radio, reserved]: 1 off, 2 linking (not joined yet), 3 on; then (id, flags) of each peer who talks. */
    static synchronized int[] voiceState() {
        int state = !voiceOn ? 1 : joined ? 3 : 2;
        List<Integer> peers = state == 3 ? new ArrayList<>(talking.keySet()) : List.of();
        int[] out = new int[3 + 2 * peers.size()];
        out[0] = state;
        for (int i = 0; i < peers.size(); i++) out[3 + 2 * i] = peers.get(i);
        return out;
    }

    /** Cancels an open text-draw selection; false when none was open. */
    static synchronized boolean cancelTextDrawSelect() {
        boolean was = textDrawSelect;
        textDrawSelect = false;
        return was;
    }

    static synchronized void cleo(String dir) {
        cleoDir = dir;
    }

    /** The .csi scripts in the CLEO folder. */
    static synchronized String[] cleoScripts() {
        String[] names = cleoDir == null ? null : new File(cleoDir).list((d, n) -> n.toLowerCase().endsWith(".csi"));
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    static synchronized void textChoice(String choice) {
        textChoice = choice;
    }

    static synchronized String textChoice() {
        return textChoice;
    }
}
