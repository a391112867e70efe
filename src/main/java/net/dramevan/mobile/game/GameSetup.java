/*
 * Carries every launch setting for the game process and moves it as java.util.Properties text. The
 * text goes either to files/game_setup.properties in the app data dir, through write and read, or
 * to a string, through encode, decode and writeEncoded. The chained constructors fill omitted
 * trailing flags with defaults, and from applies the same defaults for missing keys, so both paths
 * agree. Four mutable fields are set after construction. Static helpers build the launcher intent
 * and pick the game host activity class name.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Всё, что нужно игровому процессу для запуска. Хранится в файле game_setup.properties.
 */
public final class GameSetup {

    private static final String TAG = "urphost";

    static final String FILE_NAME = "game_setup.properties";

    public final String baseApk;
    public final String nativeLibraryDir;
    public final String versionName;
    public final long versionCode;
    public final int gameTheme;
    public final String serverHost;
    public final int serverPort;
    public final String nickname;
    public final String serverPassword;
    public final String serial;
    public final boolean haptics;
    public final boolean biggerMenus;
    public final int chatSize;
    public final boolean resetKeys;
    public final boolean chatTimestamps;
    public final boolean showStats;
    public final boolean serverAudio;
    /**
     * These four fields aren't constructor parameters. Callers assign them after construction, and
     * from sets them from their keys; unset, they stay "" , false, "auto" and "auto".
     */
    public String chatStyle = "";
    public boolean legacy;
    public String textCodepage = "auto";
    public String textHint = "auto";

    public GameSetup(String baseApk, String nativeLibraryDir, String versionName, long versionCode,
            int gameTheme, String serverHost, int serverPort, String nickname, String serverPassword,
            String serial, boolean haptics, boolean biggerMenus, int chatSize, boolean resetKeys) {
        // Defaults chatTimestamps to false.
        this(baseApk, nativeLibraryDir, versionName, versionCode, gameTheme, serverHost, serverPort,
                nickname, serverPassword, serial, haptics, biggerMenus, chatSize, resetKeys, false);
    }

    public GameSetup(String baseApk, String nativeLibraryDir, String versionName, long versionCode,
            int gameTheme, String serverHost, int serverPort, String nickname, String serverPassword,
            String serial, boolean haptics, boolean biggerMenus, int chatSize, boolean resetKeys,
            boolean chatTimestamps) {
        // Defaults showStats to false.
        this(baseApk, nativeLibraryDir, versionName, versionCode, gameTheme, serverHost, serverPort,
                nickname, serverPassword, serial, haptics, biggerMenus, chatSize, resetKeys,
                chatTimestamps, false);
    }

    public GameSetup(String baseApk, String nativeLibraryDir, String versionName, long versionCode,
            int gameTheme, String serverHost, int serverPort, String nickname, String serverPassword,
            String serial, boolean haptics, boolean biggerMenus, int chatSize, boolean resetKeys,
            boolean chatTimestamps, boolean showStats) {
        // Defaults serverAudio to true, the same default from uses when server_audio is missing.
        this(baseApk, nativeLibraryDir, versionName, versionCode, gameTheme, serverHost, serverPort,
                nickname, serverPassword, serial, haptics, biggerMenus, chatSize, resetKeys,
                chatTimestamps, showStats, true);
    }

    public GameSetup(String baseApk, String nativeLibraryDir, String versionName, long versionCode,
            int gameTheme, String serverHost, int serverPort, String nickname, String serverPassword,
            String serial, boolean haptics, boolean biggerMenus, int chatSize, boolean resetKeys,
            boolean chatTimestamps, boolean showStats, boolean serverAudio) {
        this.baseApk = baseApk;
        this.nativeLibraryDir = nativeLibraryDir;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.gameTheme = gameTheme;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.nickname = nickname;
        this.serverPassword = serverPassword;
        this.serial = serial;
        this.haptics = haptics;
        this.biggerMenus = biggerMenus;
        this.chatSize = chatSize;
        this.resetKeys = resetKeys;
        this.chatTimestamps = chatTimestamps;
        this.showStats = showStats;
        this.serverAudio = serverAudio;
    }

    /** Интент к активити лаунчера; из чужого пакета — в новой задаче. */
    static Intent launcherIntent(Context context) {
        // REORDER_TO_FRONT brings an existing launcher activity forward instead of stacking
        // another. When the caller's package differs from the launcher package, the intent also
        // gets NEW_TASK.
        final Intent intent = new Intent()
                .setClassName(LAUNCHER_PACKAGE, LAUNCHER_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!LAUNCHER_PACKAGE.equals(context.getPackageName())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static final String LAUNCHER_PACKAGE = "net.dramevan.mobile";
    private static final String LAUNCHER_ACTIVITY = "net.dramevan.mobile.MainActivity";

    /** Активити-хост игры: legacy или обычный. */
    public static String hostActivity(boolean legacy) {
        return legacy ? "net.dramevan.mobile.game.LegacyGameActivity"
                : "net.dramevan.mobile.game.UrpGameActivity";
    }

    /** Если тёплая игра живёт в этом процессе — её активити, иначе {@link #hostActivity}. */
    static String runningHost(Context context, boolean legacy) {
        // WarmGameActivity is chosen only when a warm record exists and its pid equals this
        // process's pid. With no record or another pid, the choice falls back to hostActivity.
        final WarmGame warm = WarmGame.read(context.getApplicationInfo().dataDir);
        if (warm != null && warm.pid == android.os.Process.myPid()) return "net.dramevan.mobile.game.WarmGameActivity";
        return hostActivity(legacy);
    }

    static java.io.File fileIn(String dataDir) {
        // Resolves to <dataDir>/files/game_setup.properties; write and read both go through this
        // path.
        return new java.io.File(new java.io.File(dataDir, "files"), FILE_NAME);
    }

    public void write(Context context) throws IOException {
        final java.io.File out = fileIn(context.getApplicationInfo().dataDir);
        // Makes sure the files directory exists before the stream opens. The stream then replaces
        // any earlier contents of the file.
        out.getParentFile().mkdirs();
        try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
            properties().store(os, "URP Mobile game host");
        }
    }

    /** Сетап строкой в формате Properties. */
    public String encode() {
        final java.io.StringWriter out = new java.io.StringWriter();
        try {
            // Passing null skips the header comment, though store still writes its date line. A
            // StringWriter does no real I/O, so the catch exists only because store declares
            // IOException.
            properties().store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);   // запись в память не падает
        }
        return out.toString();
    }

    /** То же, что write(Context), только из строки {@link #encode()}. */
    public static void writeEncoded(Context context, String encoded) throws IOException {
        // decode signals bad input with null; turning that into IOException gives callers one
        // failure path, and nothing is written.
        final GameSetup setup = decode(encoded);
        if (setup == null) throw new IOException("bad game setup");
        setup.write(context);
    }

    /**
     * Разобрать строку {@link #encode()}. На любой ошибке разбора или без baseApk возвращаем
     * null, а не роняем процесс.
     */
    public static GameSetup decode(String encoded) {
        final java.util.Properties p = new java.util.Properties();
        try {
            // Null input is read as empty text. That text has no baseApk key, so the result is
            // null.
            p.load(new java.io.StringReader(encoded != null ? encoded : ""));
            // baseApk is the only key required; every other key has a default in from. A bad
            // number, such as serverPort=abc, makes from throw NumberFormatException, which the
            // catch below turns into null.
            return p.getProperty("baseApk") != null ? from(p) : null;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't read a handed-over game setup", e);
            return null;
        }
    }

    /**
     * The keys mix camelCase and snake_case, and from reads each one back by the same spelling.
     * Renaming a key here alone would make reads fall back to the default. The null guards write
     * "" or "auto", matching from's defaults.
     */
    private java.util.Properties properties() {
        final java.util.Properties p = new java.util.Properties();
        p.setProperty("baseApk", baseApk);
        p.setProperty("nativeLibraryDir", nativeLibraryDir);
        p.setProperty("versionName", versionName != null ? versionName : "");
        p.setProperty("versionCode", Long.toString(versionCode));
        p.setProperty("gameTheme", Integer.toString(gameTheme));
        p.setProperty("serverHost", serverHost);
        p.setProperty("serverPort", Integer.toString(serverPort));
        p.setProperty("nickname", nickname);
        p.setProperty("serverPassword", serverPassword);
        p.setProperty("serial", serial);
        p.setProperty("haptics", Boolean.toString(haptics));
        p.setProperty("biggerMenus", Boolean.toString(biggerMenus));
        p.setProperty("chatSize", Integer.toString(chatSize));
        p.setProperty("resetKeys", Boolean.toString(resetKeys));
        p.setProperty("chat_timestamps", Boolean.toString(chatTimestamps));
        p.setProperty("show_stats", Boolean.toString(showStats));
        p.setProperty("server_audio", Boolean.toString(serverAudio));
        p.setProperty("chat_style", chatStyle != null ? chatStyle : "");
        p.setProperty("legacy", Boolean.toString(legacy));
        p.setProperty("text_codepage",
                textCodepage != null ? textCodepage : "auto");
        p.setProperty("text_hint", textHint != null ? textHint : "auto");
        return p;
    }

    /** null — если прочитать не вышло. */
    public static GameSetup read(String dataDir) {
        // A missing file raises FileNotFoundException, an IOException, so it is logged and read
        // returns null. Unlike decode, this path does not check for baseApk.
        final java.io.File in = fileIn(dataDir);
        final java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream is = new java.io.FileInputStream(in)) {
            p.load(is);
            return from(p);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't read " + in, e);
            return null;
        }
    }

    /**
     * Missing keys take defaults: for example, no serverPort gives 7777, no chatSize gives 1, and
     * haptics, biggerMenus and server_audio default to true. Boolean.parseBoolean yields true only
     * for "true", ignoring case, so "yes" reads as false. Integer.parseInt and Long.parseLong
     * throw on bad text, and both callers catch that as a RuntimeException.
     */
    private static GameSetup from(java.util.Properties p) {
        final GameSetup setup = new GameSetup(
                p.getProperty("baseApk"),
                p.getProperty("nativeLibraryDir"),
                p.getProperty("versionName"),
                Long.parseLong(p.getProperty("versionCode", "0")),
                Integer.parseInt(p.getProperty("gameTheme", "0")),
                p.getProperty("serverHost", ""),
                Integer.parseInt(p.getProperty("serverPort", "7777")),
                p.getProperty("nickname", ""),
                p.getProperty("serverPassword", ""),
                p.getProperty("serial", ""),
                Boolean.parseBoolean(p.getProperty("haptics", "true")),
                Boolean.parseBoolean(p.getProperty("biggerMenus", "true")),
                Integer.parseInt(p.getProperty("chatSize", "1")),
                Boolean.parseBoolean(p.getProperty("resetKeys", "false")),
                Boolean.parseBoolean(p.getProperty("chat_timestamps", "false")),
                Boolean.parseBoolean(p.getProperty("show_stats", "false")),
                Boolean.parseBoolean(p.getProperty("server_audio", "true")));
        setup.chatStyle = p.getProperty("chat_style", "");
        setup.legacy = Boolean.parseBoolean(p.getProperty("legacy", "false"));
        setup.textCodepage = p.getProperty("text_codepage", "auto");
        setup.textHint = p.getProperty("text_hint", "auto");
        return setup;
    }
}
