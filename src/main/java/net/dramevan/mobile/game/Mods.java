package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.dramevan.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User mods: native libraries in the launcher's own mods folder, AML mods,
 * MonetLoader Lua scripts and CLEO scripts.
 * <p>
 * {@link #modsDir} is the launcher's folder: {@link #list} shows it and
 * {@link #prepare} loads from it. {@link #amlModsDir}, {@link #monetDir} and
 * {@link #cleoDir} belong to the loaders; {@link #listAll} shows them too.
 * An AML mod found in the launcher's folder is moved to AML's folder by
 * {@link #tidy}. Switches of mods in the launcher's folder live in
 * mods.properties under mod.&lt;path&gt;; mods in the other folders are
 * switched off by a .off suffix.
 */
public final class Mods {

    /** Where a mod is installed. */
    public enum Place { MODS, AML, MONET, CLEO }

    /** Name of the mods folder. */
    public static final String MODS_DIR = "mods";

    /** Name of MonetLoader's folder. */
    public static final String MONET_DIR = "monetloader";

    public static final String CLEO_DIR = "cleo";

    /** A disabled mod carries this in the end of its file name. */
    public static final String OFF = ".off";

    /** Package name AML is told to fake. */
    public static final String GTA_PACKAGE = "com.rockstargames.gtasa";

    /** What a mod is. */
    public enum Kind {
        AML(R.string.mods_kind_aml),
        CLEO(R.string.mods_kind_cleo),
        MONETLOADER(R.string.mods_kind_monetloader),
        /** A library that other mods in the launcher's folder depend on. */
        LIBRARY(R.string.mods_kind_library),
        /** A native library that is none of the other kinds. */
        NATIVE(R.string.mods_kind_native),
        /** A library exporting __GetModInfo and not JNI_OnLoad: a mod for AML. */
        AML_MOD(R.string.mods_kind_aml_mod),
        /** A Lua script for MonetLoader. */
        LUA(R.string.mods_kind_lua),
        /** A CLEO script (.cs, .csa, .csi). */
        CLEO_SCRIPT(R.string.mods_kind_cleo_script),
        /** A CLEO text file (.fxt). */
        CLEO_TEXT(R.string.mods_kind_cleo_text);

        /** String resource naming the kind. */
        public final int label;

        Kind(int label) {
            this.label = label;
        }

        /** Is this kind a mod loader. */
        public boolean loader() {
            return this == AML || this == CLEO || this == MONETLOADER;
        }

        /** Is this kind a native library. */
        public boolean nativeCode() {
            // Relies on declaration order: AML, CLEO, MONETLOADER, LIBRARY, NATIVE and AML_MOD
            // come first, so every kind up to AML_MOD is native code and LUA and the CLEO files
            // are not. A new kind must go on the correct side of AML_MOD.
            return ordinal() <= AML_MOD.ordinal();
        }
    }

    /** One mod file. */
    public static final class Mod {
        /** Its relative path without .off; in the launcher's folder also the key of its switch. */
        public final String path;
        /** The file on disk. */
        public final File file;
        public final Kind kind;
        public final Place place;
        /** Whether the kind is a mod loader. */
        public final boolean loader;
        public final boolean enabled;
        /** ELF info of a native library, or null. */
        public final ElfInfo elf;
        /** Whether a Lua script contains SAMP markers. */
        public final boolean usesSamp;

        Mod(String path, File file, boolean enabled) {
            this(path, file, kindByName(file.getName()), Place.MODS, enabled, null, false);
        }

        Mod(String path, File file, Kind kind, Place place, boolean enabled,
                ElfInfo elf, boolean usesSamp) {
            this.path = path;
            this.file = file;
            this.kind = kind;
            this.place = place;
            this.loader = kind.loader();
            this.enabled = enabled;
            this.elf = elf;
            this.usesSamp = usesSamp;
        }

        /** The file name without .off. */
        public String name() {
            String name = file.getName();
            return name.endsWith(OFF) ? name.substring(0, name.length() - OFF.length()) : name;
        }

        public long size() {
            return file.length();
        }
    }

    private Mods() {
    }

    /** The launcher's own folder: external files, or internal files when there is none. */
    public static File root(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static File modsDir(Context context) {
        return new File(root(context), MODS_DIR);
    }

    /** AML's mods folder, next to the launcher's root. */
    public static File amlModsDir(Context context) {
        return new File(root(context).getParentFile(), MODS_DIR);
    }

    /** AML's config folder, holding ModLoaderCore.ini. */
    public static File amlConfigDir(Context context) {
        return new File(root(context).getParentFile(), "configs");
    }

    /**
     * Where MonetLoader reads Lua scripts from: the monetloader folder in the
     * package's first external media folder, or in Android/media/&lt;package&gt;
     * next to the app's data folder when there is none.
     */
    public static File monetDir(Context context) {
        File media = null;
        try {
            File[] dirs = context.getExternalMediaDirs();
            if (dirs != null && dirs.length > 0) {
                media = dirs[0];
            }
        } catch (RuntimeException ex) {
            Log.w(TAG, "no media folder", ex);
        }
        if (media == null) {
            // Assumes root is Android/data/<package>/files, so this is Android/data/<package> and
            // two levels up is Android.
            File packageDir = root(context).getParentFile(); // .../Android/data/<package>
            File androidSide = packageDir.getParentFile().getParentFile(); // .../Android
            media = new File(new File(androidSide, "media"), context.getPackageName());
        }
        return new File(media, MONET_DIR);
    }

    public static File cleoDir(Context context) {
        return new File(root(context), CLEO_DIR);
    }

    /** The loaders' script folders. */
    public static List<File> scriptFolders(Context context) {
        return Arrays.asList(cleoDir(context), monetDir(context), amlModsDir(context));
    }

    /**
     * Creates the mods, CLEO and MonetLoader folders, and moves an old
     * monetloader folder from the launcher's root into the new one.
     */
    public static void makeFolders(Context context) {
        modsDir(context).mkdirs();
        cleoDir(context).mkdirs();
        File monet = monetDir(context);
        monet.mkdirs();
        File legacy = new File(root(context), MONET_DIR);
        // Nothing is moved when MonetLoader's folder is the launcher's own monetloader folder,
        // which would mean moving a folder into itself.
        if (!legacy.equals(monet) && legacy.isDirectory()) {
            moveInto(legacy, monet);
        }
    }

    /** Moves a folder's content into another folder; existing files are not overwritten. */
    private static void moveInto(File from, File to) {
        File[] entries = from.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                File target = new File(to, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    moveInto(entry, target);
                } else if (target.exists() || entry.renameTo(target)) {
                    // Same file system: renamed or there is a user file of the same name
                } else {
                    // renameTo fails across file systems, so the file is copied and the original
                    // is deleted only when the copy worked.
                    try (InputStream in = new FileInputStream(entry)) {
                        if (copy(in, target)) {
                            entry.delete();
                        }
                    } catch (IOException ex) {
                        Log.w(TAG, "can't move " + entry, ex);
                    }
                }
            }
        }
        // This only removes the folder if it is now empty; entries that could not be moved keep it
        // in place.
        from.delete();
    }

    /**
     * The mods in the launcher's folder, searched recursively, in load order.
     * A library that other mods there need is a {@link Kind#LIBRARY}.
     */
    public static List<Mod> list(Context context) {
        Properties config = readConfig(context.getApplicationInfo().dataDir);

        List<File> files = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        collect(modsDir(context), "", 0, files, paths);

        // The libraries needed by any of the mods
        List<ElfInfo> elfs = new ArrayList<>();
        Set<String> needed = new HashSet<>();
        for (File so : files) {
            ElfInfo elf = ElfInfo.read(so);
            elfs.add(elf);
            if (elf != null) {
                for (String name : elf.needed) {
                    // Only the last path segment is kept, so a needed entry like "lib/libfoo.so"
                    // matches a mod file named libfoo.so in any subfolder.
                    needed.add(name.substring(name.lastIndexOf('/') + 1));
                }
            }
        }

        List<Mod> mods = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // elfs holds one entry per file at the same index, null when the ELF could not be
            // read, so files, paths and elfs stay aligned.
            ElfInfo elf = elfs.get(i);
            Kind kind = kindOf(file.getName(), elf, needed);
            // A mod with no switch in mods.properties is on by default; only an explicit "false"
            // switches it off.
            boolean enabled = Boolean.parseBoolean(
                    config.getProperty(KEY_MOD + paths.get(i), "true"));
            mods.add(new Mod(paths.get(i), file, kind, Place.MODS, enabled, elf, false));
        }
        // ORDER sorts by rank, so libraries always load before the loaders and the loaders before
        // the other mods.
        Collections.sort(mods, ORDER);
        return mods;
    }

    /**
     * The launcher's mods followed by the AML mods, MonetLoader scripts and
     * CLEO scripts of the loaders' folders.
     */
    public static List<Mod> listAll(Context context) {
        List<Mod> all = new ArrayList<>(list(context));
        List<Mod> extra = new ArrayList<>();
        for (File file : files(amlModsDir(context))) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // The name was lower-cased before the test, so ".SO.OFF" also counts; a matching name
            // always leaves the mod disabled.
            if (name.endsWith(".so") || name.endsWith(".so" + OFF)) {
                extra.add(new Mod("aml/" + bare(file.getName()), file, Kind.AML_MOD, Place.AML,
                        !name.endsWith(OFF), ElfInfo.read(file), false));
            }
        }
        for (File file : files(monetDir(context))) {
            String name = bare(file.getName()).toLowerCase(Locale.ROOT);
            if (name.endsWith(".lua") || name.endsWith(".luac")) {
                extra.add(new Mod("monetloader/" + bare(file.getName()), file, Kind.LUA,
                        Place.MONET, !file.getName().endsWith(OFF), null, usesSamp(file)));
            }
        }
        for (File file : files(cleoDir(context))) {
            String name = bare(file.getName()).toLowerCase(Locale.ROOT);
            Kind kind = cleoKind(name);
            if (kind != null) {
                extra.add(new Mod("cleo/" + bare(file.getName()), file, kind, Place.CLEO,
                        !file.getName().endsWith(OFF), null, false));
            }
        }
        // Sorted by Place in enum order (AML, MONET, CLEO), then by name ignoring case; the
        // launcher's own mods keep their load order in front.
        Collections.sort(extra, new Comparator<Mod>() {
            @Override
            public int compare(Mod a, Mod b) {
                int c = a.place.compareTo(b.place);
                return c != 0 ? c : a.name().compareToIgnoreCase(b.name());
            }
        });
        all.addAll(extra);
        return all;
    }

    private static Kind cleoKind(String bare) {
        if (bare.endsWith(".fxt")) {
            return Kind.CLEO_TEXT;
        }
        if (isCleoScript(bare)) {
            return Kind.CLEO_SCRIPT;
        }
        return null;
    }

    /** Does a lower-case name without .off end like a CLEO script. */
    static boolean isCleoScript(String lowerCaseBare) {
        return lowerCaseBare.endsWith(".csa")
                || lowerCaseBare.endsWith(".csi")
                || lowerCaseBare.endsWith(".cs");
    }

    /** The file name without .off. */
    private static String bare(String name) {
        return name.endsWith(OFF) ? name.substring(0, name.length() - OFF.length()) : name;
    }

    /** Non-hidden, non-empty files of a folder; empty if it can't be listed. */
    private static List<File> files(File dir) {
        List<File> out = new ArrayList<>();
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                if (kid.isFile() && !kid.getName().startsWith(".") && kid.length() > 0) {
                    out.add(kid);
                }
            }
        }
        return out;
    }

    /** Collects non-hidden, non-empty .so files, up to six folders deep. */
    private static void collect(File dir, String prefix, int depth,
            List<File> files, List<String> paths) {
        File[] kids = dir.listFiles();
        // The check runs after listing, so folders at depths 0 to 6 are searched: seven levels
        // counting the mods folder itself.
        if (kids == null || depth > 6) {
            return;
        }
        for (File kid : kids) {
            String name = kid.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (kid.isDirectory()) {
                collect(kid, prefix + name + "/", depth + 1, files, paths);
            } else if (name.toLowerCase(Locale.ROOT).endsWith(".so")
                    && kid.length() > 0) {
                files.add(kid);
                paths.add(prefix + name);
            }
        }
    }

    /** Kind by file name alone. */
    static Kind kindByName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith("libaml")) {
            return Kind.AML;
        }
        if (lower.startsWith("libcleo")) {
            return Kind.CLEO;
        }
        if (lower.startsWith("libmonetloader") || lower.startsWith("libmoonloader")) {
            return Kind.MONETLOADER;
        }
        return Kind.NATIVE;
    }

    /**
     * Kind by name, then by the ELF exports, then by whether other mods need
     * the library.
     */
    public static Kind kindOf(String name, ElfInfo info, Set<String> needed) {
        Kind kind = kindByName(name);
        if (kind != Kind.NATIVE) {
            return kind;
        }
        if (info != null) {
            // A library exporting both __GetModInfo and JNI_OnLoad is not an AML mod and falls
            // through to the LIBRARY or NATIVE checks.
            if (info.exports("__GetModInfo") && !info.exports("JNI_OnLoad")) {
                return Kind.AML_MOD;
            }
            // A library counts as needed when its file name or its soname is listed by any mod,
            // itself included. It only becomes LIBRARY after the AML_MOD test, so an AML mod that
            // others need stays an AML_MOD.
            if (needed.contains(name) || (info.soname != null && needed.contains(info.soname))) {
                return Kind.LIBRARY;
            }
        }
        return Kind.NATIVE;
    }

    /** Load order rank: libraries first, then the loaders, then the rest. */
    static int rank(Kind kind) {
        switch (kind) {
            case LIBRARY:
                return 0;
            case AML:
                return 1;
            case CLEO:
                return 2;
            case MONETLOADER:
                return 3;
            default:
                return 4;
        }
    }

    /** By rank, then by path ignoring case, then by path. */
    private static final Comparator<Mod> ORDER = (a, b) -> {
        int c = Integer.compare(rank(a.kind), rank(b.kind));
        if (c != 0) {
            return c;
        }
        c = a.path.toLowerCase(Locale.ROOT).compareTo(b.path.toLowerCase(Locale.ROOT));
        if (c != 0) {
            return c;
        }
        // The case-sensitive comparison only decides between paths that differ in case alone, such
        // as A.so and a.so, so the order stays total and the same on every run.
        return a.path.compareTo(b.path);
    };

    /** Strings found in scripts that use SAMP. */
    static final String[] SAMP_MARKERS = {
            // module names
            "samp.events", "lib.samp", "sampfuncs", "samp.raknet", "lib.raknet",
            // SAMP API
            "sampRegisterChatCommand", "sampAddChatMessage",
            "sampSend", "sampGet", "sampIs", "sampSet",
            "sampProcessChatInput",
            // SAMP state
            "isSampAvailable", "isSampLoaded", "isSampfuncsLoaded",
            // RakNet / BitStream
            "raknetNewBitStream",
            // callbacks
            "onReceiveRpc", "onSendRpc", "onReceivePacket", "onSendPacket",
    };

    /** Only this many leading bytes of a file are searched. */
    private static final long SAMP_SCAN_LIMIT = 2L << 20;

    /** Does the file contain any of {@link #SAMP_MARKERS}. */
    public static boolean usesSamp(File file) {
        // Reads at most 2 MiB (2L << 20 = 2,097,152 bytes), which also keeps the cast to int in
        // range. A marker past that point is not found.
        int n = (int) Math.min(file.length(), SAMP_SCAN_LIMIT);
        byte[] buf = new byte[n];
        try (InputStream in = new FileInputStream(file)) {
            for (int off = 0; off < n; ) {
                int r = in.read(buf, off, n - off);
                // A short read ends the loop, and the zero bytes left in the buffer then contain
                // no marker.
                if (r <= 0) {
                    break;
                }
                off += r;
            }
        } catch (IOException ex) {
            return false;
        }
        // ISO-8859-1 maps every byte to one char, so any file decodes without error and the ASCII
        // markers match byte for byte.
        String blob = new String(buf, StandardCharsets.ISO_8859_1);
        for (String marker : SAMP_MARKERS) {
            if (blob.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    private static final String TAG = "urpmods";

    /** The config file of the mods. */
    static final String CONFIG = "mods.properties";

    private static String mod(String path) {
        return KEY_MOD + path;
    }

    private static final String KEY_LOAD = "load_mods";

    /** Prefix of a mod's switch. */
    private static final String KEY_MOD = "mod.";

    public static boolean loadMods(Context context) {
        return Boolean.parseBoolean(readConfig(context.getApplicationInfo().dataDir)
                .getProperty(KEY_LOAD, "false"));
    }

    public static void setLoadMods(Context context, boolean on) {
        Properties config = readConfig(context.getApplicationInfo().dataDir);
        config.setProperty(KEY_LOAD, Boolean.toString(on));
        if (on) {
            // Switching loading back on clears the crash notice.
            config.remove(KEY_CRASHED);
        }
        writeConfig(context, config);
    }

    /** Set when the mods were switched off after a crash. */
    private static final String KEY_CRASHED = "crash_notice";

    public static void setEnabled(Context context, String path, boolean enabled) {
        Properties config = readConfig(context.getApplicationInfo().dataDir);
        config.setProperty(mod(path), Boolean.toString(enabled));
        writeConfig(context, config);
    }

    /**
     * Switches a mod: by the config in the launcher's folder, elsewhere by
     * renaming the file with or without .off.
     */
    public static boolean setEnabled(Context context, Mod mod, boolean enabled) {
        if (mod.place == Place.MODS) {
            setEnabled(context, mod.path, enabled);
            return true;
        }
        // Renaming to the same state is skipped, so a no-op never fails on an existing target.
        if (mod.enabled == enabled) {
            return true;
        }
        File dir = mod.file.getParentFile();
        File next = new File(dir, enabled ? mod.name() : mod.name() + OFF);
        // Refuses when the target name exists, so switching never overwrites another copy of the
        // same mod.
        return !next.exists() && mod.file.renameTo(next);
    }

    /** Deletes the mod's file and, in the launcher's folder, its switch. */
    public static boolean delete(Context context, Mod mod) {
        // A file that is already gone counts as deleted, so its stale switch is still dropped.
        boolean ok = mod.file.delete() || !mod.file.exists();
        if (ok && mod.place == Place.MODS) {
            Properties config = readConfig(context.getApplicationInfo().dataDir);
            config.remove(mod(mod.path));
            writeConfig(context, config);
        }
        return ok;
    }

    /**
     * Moves the AML mods found in the launcher's folder into AML's folder,
     * unless the name is taken there. Returns how many were moved.
     */
    public static int tidy(Context context) {
        int moved = 0;
        for (Mod mod : list(context)) {
            if (mod.kind != Kind.AML_MOD) {
                continue;
            }
            File dir = amlModsDir(context);
            dir.mkdirs();
            // A switched-off mod keeps its state as a .off file
            File to = new File(dir, mod.enabled ? mod.name() : mod.name() + OFF);
            // Both the plain and the .off name count as taken, so a mod is never present twice in
            // AML's folder.
            if (new File(dir, mod.name()).exists() || new File(dir, mod.name() + OFF).exists()) {
                continue; // the name is taken there
            }
            // The switch is dropped only after a successful move; the moved file now carries its
            // state by its name.
            if (mod.file.renameTo(to)) {
                Properties config = readConfig(context.getApplicationInfo().dataDir);
                config.remove(mod(mod.path));
                writeConfig(context, config);
                moved++;
                Log.i(TAG, "AML mod " + mod.path + " moved to " + dir);
            }
        }
        return moved;
    }

    /** Message shown after the mods were switched off by a crash. */
    public static final int CRASH_NOTICE = R.string.mods_crash_notice;

    public static boolean crashNotice(Context context) {
        return Boolean.parseBoolean(readConfig(context.getApplicationInfo().dataDir)
                .getProperty(KEY_CRASHED, "false"));
    }

    /** Reads and clears the crash notice, so that each crash is reported once. */
    public static boolean takeCrashMarker(Context context) {
        Properties config = readConfig(context.getApplicationInfo().dataDir);
        if (!Boolean.parseBoolean(config.getProperty(KEY_CRASHED, "false"))) {
            return false;
        }
        config.remove(KEY_CRASHED);
        writeConfig(context, config);
        return true;
    }

    /**
     * If the game died while loading mods, switches off the loading and every
     * mod, AML mods included, and sets the crash notice.
     */
    public static boolean switchOffIfLoadCrashed(Context context) {
        File marker = marker(context.getApplicationInfo().dataDir);
        if (!marker.exists()) {
            return false;
        }
        Properties config = readConfig(context.getApplicationInfo().dataDir);
        // The config is written before renaming the AML mods, because setEnabled for AML mods
        // renames files and never touches the config.
        config.setProperty(KEY_LOAD, "false");
        config.setProperty(KEY_CRASHED, "true");
        // Every mod is a suspect
        for (Mod mod : list(context)) {
            config.setProperty(mod(mod.path), "false");
        }

        writeConfig(context, config);
        // The AML mods too
        for (Mod mod : listAll(context)) {
            if (mod.place == Place.AML && mod.enabled) {
                setEnabled(context, mod, false);
            }
        }

        // The marker is removed last, so if this method itself dies, the next start repeats the
        // switch-off.
        marker.delete();
        Log.w(TAG, "the game died while loading mods: all mods switched off");
        return true;
    }

    /**
     * Copies the enabled mods of the launcher's folder into codeCacheDir/mods
     * under their relative paths and returns the copies in load order.
     */
    public static List<File> prepare(Context context) {
        return prepare(context, null);
    }

    /**
     * @param gtasaName file name of the game library, or null; MonetLoader's
     *                  profile is pointed at it when MonetLoader is loaded.
     */
    public static List<File> prepare(Context context, String gtasaName) {
        List<File> ours = new ArrayList<>();
        File dir = new File(context.getCodeCacheDir(), MODS_DIR);
        // The old copies are always wiped first, so a switched-off or deleted mod never lingers in
        // the code cache, even when mods are off.
        deleteTree(dir);
        if (!loadMods(context)) {
            Log.i(TAG, "mods off");
            return ours;
        }

        List<String> order = new ArrayList<>();
        boolean hasMonet = false;
        boolean hasAml = false;
        for (Mod mod : list(context)) {
            if (!mod.enabled) {
                Log.i(TAG, "skipped (switched off): " + mod.path);
                continue;
            }
            // AML loads these from its own folder
            if (mod.kind == Kind.AML_MOD) {
                Log.i(TAG, "skipped (an AML mod, AML loads it from "
                        + amlModsDir(context) + "): " + mod.path);
                continue;
            }
            File target = new File(dir, mod.path);
            try (InputStream in = new FileInputStream(mod.file)) {
                // An empty copy returns false, so an unreadable or empty mod is simply left out of
                // the order and of the loader checks.
                if (copy(in, target)) {
                    ours.add(target);
                    order.add(mod.path);
                    hasMonet |= mod.kind == Kind.MONETLOADER;
                    hasAml |= mod.kind == Kind.AML;
                }
            } catch (IOException ex) {
                Log.e(TAG, "can't copy " + mod.path + ", skipped", ex);
            }
        }
        Log.i(TAG, "load order: " + (order.isEmpty() ? "(none)" : String.join(", ", order)));
        // Point the loaders at the game
        if (hasMonet && gtasaName != null) {
            matchMonetLoader(context, gtasaName);
        }
        if (hasAml) {
            amlGame(context);
        }
        return ours;
    }

    /**
     * Points MonetLoader's compat/profile.json at the game library. An
     * unreadable profile is renamed to .bad. An existing profile only gets
     * gtasa_name changed; without one, nothing is written for libGTASA.so and
     * a new profile is made for any other name.
     */
    public static void matchMonetLoader(Context context, String gtasaName) {
        File profile = new File(monetDir(context), "compat/profile.json");
        JSONObject object = null;
        if (profile.isFile()) {
            try {
                object = new JSONObject(readText(profile));
            } catch (IOException | JSONException ex) {
                Log.w(TAG, "MonetLoader profile unreadable, replaced: " + profile, ex);
                // The bad profile is kept as .bad rather than overwritten, then a profile is built
                // as if none existed.
                profile.renameTo(new File(profile.getPath() + ".bad"));
            }
        }
        try {
            if (object == null) {
                // Without a profile, nothing is written for the default library name.
                if ("libGTASA.so".equals(gtasaName)) {
                    return;
                }
                object = monetProfile(gtasaName, android.os.Process.is64Bit());
            } else if (gtasaName.equals(object.optString("gtasa_name"))) {
                return;
            } else {
                object.put("gtasa_name", gtasaName);
            }
            profile.getParentFile().mkdirs();
            try (InputStream in = new ByteArrayInputStream(
                    object.toString(2).getBytes(StandardCharsets.UTF_8))) {
                copy(in, profile);
            }
            Log.i(TAG, "MonetLoader pointed at " + gtasaName + " (" + profile + ")");
        } catch (IOException | JSONException ex) {
            Log.e(TAG, "can't write " + profile, ex);
        }
    }

    /** A MonetLoader profile for the game library, without SAMP. */
    static JSONObject monetProfile(String gtasaName, boolean is64Bit) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("gtasa_name", gtasaName);
        object.put("compat_scripts", new JSONArray());
        object.put("profile_name",
                "URP Mobile " + gtasaName + (is64Bit ? " 64-bit" : " 32-bit") + " SAMP:NULL");
        object.put("samp_name", "");
        object.put("receiveignorerpc_pattern", "");
        object.put("cnetgame_ctor_pattern", "");
        object.put("rakclientinterface_netgame_offset", 0);
        object.put("use_samp_touch_workaround", false);
        object.put("nveventinsertnewest_offset", 0);
        return object;
    }

    /**
     * Sets FakePackageName in AML's ModLoaderCore.ini to {@link #GTA_PACKAGE},
     * unless the key already has a value.
     */
    public static void amlGame(Context context) {
        File file = new File(amlConfigDir(context), "ModLoaderCore.ini");
        try {
            String text = file.isFile() ? readText(file) : "";
            String fixed = withIniValue(text, "Preferences", "FakePackageName", GTA_PACKAGE);
            if (fixed == null) {
                return; // already set
            }
            file.getParentFile().mkdirs();
            try (InputStream in = new ByteArrayInputStream(fixed.getBytes(StandardCharsets.UTF_8))) {
                copy(in, file);
            }
            Log.i(TAG, "AML: FakePackageName = " + GTA_PACKAGE);
        } catch (IOException ex) {
            Log.e(TAG, "can't write " + file, ex);
        }
    }

    /**
     * Returns the ini text with the key set in the section, or null if the key
     * already has a value there. The other lines are kept as they are.
     */
    static String withIniValue(String text, String section, String key, String value) {
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
        // split with -1 keeps a trailing empty string for text ending in a newline; dropping it
        // avoids a blank line being added each time. For "a\n" the list is ["a"] and the output is
        // "a\n" again.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        // The section's header line and the line that ends the section
        int head = -1;
        int end = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                if (head < 0) {
                    // Only the first section with this name counts; a later header ends it.
                    if (line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section)) {
                        head = i;
                    }
                } else {
                    end = i;
                    break;
                }
            }
        }
        String wanted = key + " = " + value;
        if (head < 0) {
            // No such section: add it after a blank line
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).trim().isEmpty()) {
                lines.add("");
            }
            lines.add("[" + section + "]");
            lines.add(wanted);
        } else {
            int insertAt = head + 1;
            boolean replaced = false;
            for (int i = head + 1; i < end; i++) {
                String line = lines.get(i).trim();
                int eq = line.indexOf('=');
                // eq > 0 skips lines starting with '=', and the key compare ignores case, so
                // "fakepackagename=" is found and replaced.
                if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                    // A key with any value is left as it is and null tells the caller not to
                    // write. Only an empty value is filled in.
                    if (!line.substring(eq + 1).trim().isEmpty()) {
                        return null;
                    }
                    lines.set(i, wanted);
                    replaced = true;
                    break;
                }
                if (!line.isEmpty()) {
                    // The new key goes after the last non-blank line of the section, so blank
                    // lines before the next header stay below it.
                    insertAt = i + 1;
                }
            }
            if (!replaced) {
                lines.add(insertAt, wanted);
            }
        }
        // Lines are joined with "\n", so CRLF endings of the source become LF.
        return String.join("\n", lines) + "\n";
    }

    /** Marker file that exists while the mods are loading. */
    public static File marker(String dataDir) {
        return new File(CrashCapture.dir(dataDir), LOADING);
    }

    /** Writes the marker with the current time. */
    public static File markLoading(String dataDir) {
        File marker = marker(dataDir);
        try (OutputStream out = new FileOutputStream(marker)) {
            // The time written is in milliseconds since the epoch; only the existence of the file
            // is checked by switchOffIfLoadCrashed.
            out.write(Long.toString(System.currentTimeMillis())
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Log.e(TAG, "Can't write " + marker, ex);
        }
        return marker;
    }

    public static final String LOADING = "mods-loading";

    /** mods.properties in the app's files folder. */
    private static File configFile(String dataDir) {
        return new File(new File(dataDir, "files"), CONFIG);
    }

    private static Properties readConfig(String dataDir) {
        Properties properties = new Properties();
        File file = configFile(dataDir);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException | RuntimeException ex) {
                Log.e(TAG, "Can't read " + file, ex);
            }
        }
        return properties;
    }

    /** Writes the config through a .part file. */
    private static void writeConfig(Context context,
            Properties properties) {
        File file = configFile(context.getApplicationInfo().dataDir);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".part");
        // Writing to .part first means a failed write leaves the old mods.properties untouched.
        try (OutputStream out = new FileOutputStream(tmp)) {
            properties.store(out, "URP Mobile mods");
        } catch (IOException ex) {
            Log.e(TAG, "Can't write " + file, ex);
            return;
        }
        // If the rename fails the .part file stays behind and the old config remains in effect.
        if (!tmp.renameTo(file)) {
            Log.e(TAG, "Can't replace " + file);
        }
    }

    /** Reads a file as UTF-8. */
    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) {
                out.write(buf, 0, r);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Copies a stream into a file. */
    public static boolean copyInto(InputStream in, File dst) throws IOException {
        return copy(in, dst);
    }

    /**
     * Copies a stream to {@code dst} through {@code dst.part} in the same
     * folder. An empty copy is dropped and false is returned.
     */
    static boolean copy(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        File tmp = new File(dst.getPath() + ".part");
        byte[] buffer = new byte[65536];
        try (OutputStream out = new FileOutputStream(tmp)) {
            // A read of 0 also ends the copy.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        // An empty result is never installed and any old dst is left as it was.
        if (tmp.length() == 0) {
            tmp.delete();
            return false;
        }
        if (tmp.renameTo(dst)) {
            return true;
        }
        // Retry after deleting the old file
        dst.delete();
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    public static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Deletes children first because File.delete only removes empty folders; called on a plain
        // file it just deletes that file.
        dir.delete();
    }
}
