package net.dramevan.mobile.game;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Finds the GTA:SA sound banks ({@code .osw} and {@code .osw.idx}) and copies them
 * into the app's files directory:
 *
 * <pre>gtasa_sounds/assets/audio/sfx/&lt;bank&gt;.osw
 * gtasa_sounds/assets/audio/streams/&lt;bank&gt;.osw</pre>
 */
public final class SoundPack {

    private static final String TAG = "urphost";

    /** The package we read sounds out of when it is installed here. */
    private static final String GTA = "com.rockstargames.gtasa";

    /** Sound-effect banks. */
    public static final List<String> SFX = Arrays.asList(
        "feet", "genrl", "pain_a", "script", "spc_ea", "spc_fa", "spc_ga", "spc_na", "spc_pa");
    /** Radio and stream banks. */
    public static final List<String> STREAMS = Arrays.asList(
        "aa", "adverts", "ambience", "beats", "ch", "co", "cr", "cutscene",
        "ds", "hc", "mh", "mr", "nj", "re", "rg", "tk");

    /** Told the number of files copied and the bytes written so far. */
    public interface Progress {
        void onProgress(int files, long bytes);
    }

    /** Counts files and bytes as they are copied. */
    private static final class Counter {
        int files;
        long bytes;
        final Progress progress;

        Counter(Progress progress) { this.progress = progress; }

        void add(long n) {
            bytes += n;
            // Called with 0 after each finished file so listeners also see the file count change.
            if (progress != null) progress.onProgress(files, bytes);
        }
    }

    private SoundPack() {
    }

    /** Under the external files directory, or the internal one when there is none. */
    public static File root(Context context) {
        File ext = context.getExternalFilesDir(null);
        File base = ext != null ? ext : context.getFilesDir();
        return new File(base, "gtasa_sounds");
    }

    private static File sfxDir(Context c) {
        return new File(root(c), "assets/audio/sfx");
    }

    private static File streamsDir(Context c) {
        return new File(root(c), "assets/audio/streams");
    }

    public static int sfxCount(Context c) {
        return count(sfxDir(c), SFX);
    }

    public static int streamCount(Context c) {
        return count(streamsDir(c), STREAMS);
    }

    public static boolean installed(Context c) {
        return sfxCount(c) + streamCount(c) > 0;
    }

    private static int count(File dir, List<String> banks) {
        int n = 0;
        for (String b : banks) {
            // A zero-length file counts as absent, the same as no file, so a failed or empty copy
            // never counts as a bank.
            if (new File(dir, b + ".osw").length() > 0) n++;
        }
        return n;
    }

    /** True when every effect and stream bank is present. */
    public static boolean complete(Context c) {
        return sfxCount(c) == SFX.size() && streamCount(c) == STREAMS.size();
    }

    /**
     * Looks for an installed GTA:SA and copies the sound banks out of its base and
     * split APKs, its obb and data directories, and then out of the shared storage
     * and other volumes. Where it looked is logged under tag {@code urphost}.
     *
     * @param progress called as files go across; may be {@code null}
     * @return how many files we took across
     */
    public static int autoImport(Context context, Progress progress) {
        Counter counter = new Counter(progress);
        // One entry per source, logged at the end.
        List<String> looked = new ArrayList<>();

        // Base and split APKs of the installed game.
        long versionCode = 0;
        try {
            ApplicationInfo ai = context.getPackageManager()
                .getApplicationInfo(GTA, 0);
            // Failure here leaves versionCode at 0, and obbFiles then tries only the fixed list.
            try {
                versionCode = PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(GTA, 0));
            } catch (RuntimeException ignored) {
            }
            List<String> apks = new ArrayList<>();
            apks.add(ai.sourceDir);
            if (ai.splitSourceDirs != null) apks.addAll(Arrays.asList(ai.splitSourceDirs));
            for (String path : apks) {
                int before = counter.files;
                importZipFile(context, new File(path), counter);
                looked.add(new File(path).getName()
                    + (counter.files > before ? " (sounds)" : ""));
            }
        } catch (PackageManager.NameNotFoundException e) {
            looked.add("GTA:SA not installed");
        }

        // The game's obb and data directories on the primary volume.
        File storage = Environment.getExternalStorageDirectory();
        for (String rel : new String[] {
            "Android/obb/" + GTA,
            "Android/data/" + GTA
        }) {
            File dir = new File(storage, rel);
            int before = counter.files;
            boolean ok = false;
            // A null listing means the directory cannot be enumerated even if canRead is true.
            if (dir.canRead() && dir.list() != null) {
                ok = true;
                walkFiles(context, dir, 0, true, counter);
            } else if (rel.startsWith("Android/obb")) {
                // Listing is not allowed: try the expansion files by name.
                for (File f : obbFiles(dir, versionCode)) {
                    if (!f.canRead()) continue;
                    ok = true;
                    importZipFile(context, f, counter);
                }
            }
            looked.add(rel + (ok ? (counter.files > before ? " (sounds)" : " (no sounds)") : (dir.exists() ? " (not readable)" : " (absent or hidden)")));
        }

        // Then every readable storage volume.
        List<File> discovered = new ArrayList<>();
        discovered.add(storage);
        discovered.addAll(otherVolumes(context, storage));
        for (File volume : discovered) {
            String label = volume.equals(storage) ? "shared storage" : "card " + volume.getName();
            // Checked before each volume so a complete set from the APKs or obb skips the volume
            // scans.
            if (complete(context)) break;
            if (!volume.canRead() || volume.list() == null) {
                looked.add(label + " (no access)");
                continue;
            }
            int before = counter.files;
            walkFiles(context, volume, 0, false, counter);
            looked.add(label + (counter.files > before ? " (sounds)" : " (no sounds)"));
        }
        Log.i(TAG, "sounds: looked in " + String.join(", ", looked)
            + "; took " + counter.files + ", now " + sfxCount(context) + "/" + SFX.size()
            + " effects, " + streamCount(context) + "/" + STREAMS.size() + " radio");
        return counter.files;
    }

    /** Main and patch expansion file names to try: the installed version first,
        then a fixed list of versions. */
    private static List<File> obbFiles(File dir, long installedVersion) {
        List<File> out = new ArrayList<>();
        Set<Long> versions = new LinkedHashSet<>();
        if (installedVersion > 0) versions.add(installedVersion);
        // The set keeps insertion order and drops a duplicate when the installed version is also
        // in the fixed list.
        versions.addAll(Arrays.asList(8L, 9L, 10L, 11L, 12L, 13L, 210L));
        for (long v : versions)
            for (String kind : new String[]{"main", "patch"})
                out.add(new File(dir, kind + "." + v + "." + GTA + ".obb"));
        return out;
    }

    /** The other storage volumes — SD cards and the like — to search as well. */
    private static List<File> otherVolumes(Context context, File primary) {
        List<File> out = new ArrayList<>();
        File[] all = context.getExternalFilesDirs(null);
        if (all == null) return out;
        for (File f : all) {
            if (f == null) continue;
            String path = f.getAbsolutePath();
            int i = path.indexOf("/Android/data/");
            // A result of 0 would give an empty volume path, and -1 means no such segment; both
            // are skipped.
            if (i <= 0) continue;
            File volume = new File(path.substring(0, i));
            if (!volume.equals(primary) && !out.contains(volume)) out.add(volume);
        }
        return out;
    }

    /** Walks a directory tree up to depth 7, copying bank files and opening
        archives; outside trusted directories only archives over 1 MB are opened. */
    private static void walkFiles(Context context, File dir, int depth, boolean trusted, Counter counter) {
        // Stops early once every bank is present, so later directories are not walked.
        if (depth > 7 || complete(context)) return;
        File[] entries = dir.listFiles();
        if (entries == null) return;
        String ours = root(context).getAbsolutePath();
        for (File e : entries) {
            // Names are matched case-insensitively.
            String name = e.getName().toLowerCase(Locale.ROOT);
            if (e.isDirectory()) {
                // Hidden directories and our own output tree are skipped so imported files are
                // never read back as sources.
                if (name.startsWith(".") || e.getAbsolutePath().startsWith(ours)) continue;
                // The top-level "android" directory is skipped
                if (depth == 0 && name.equals("android")) continue;
                walkFiles(context, e, depth + 1, trusted, counter);
            } else if (targetForPath(context, dir.getName().toLowerCase(Locale.ROOT) + "/" + name) != null) {
                File target = targetForPath(context, dir.getName().toLowerCase(Locale.ROOT) + "/" + name);
                // Equal length is taken as already copied, so a same-sized file with other
                // contents is not replaced.
                if (target.length() != e.length()) {
                    try (InputStream in = new FileInputStream(e)) {
                        // Index files are copied as they are; any other bank must begin with the
                        // zip local header "PK\3\4".
                        if (copyChecked(in, target, !target.getName().endsWith(".idx"), counter)) {
                            counter.files++;
                            counter.add(0);
                        }
                    } catch (IOException ex) {
                        Log.w(TAG, "sounds: can't read " + e, ex);
                    }
                }
            } else if (name.endsWith(".apk") || name.endsWith(".zip") || name.endsWith(".obb")) {
                // Outside the game's own directories small archives are skipped to avoid opening
                // every zip on the volume.
                if (trusted || e.length() > 1_000_000L) importZipFile(context, e, counter);
            }
        }
    }

    private static void importZipFile(Context context, File file, Counter counter) {
        if (complete(context)) return;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String path = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                File target = targetForPath(context, path);
                if (target == null) continue;
                // Skip what is already there at the same size.
                if (entry.getSize() > 0 && target.length() == entry.getSize()) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    if (copyChecked(in, target, !target.getName().endsWith(".idx"), counter)) {
                        counter.files++;
                        counter.add(0);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "sounds: can't open " + file + ": " + e.getMessage());
        }
    }

    /** Deletes all imported sound files. */
    public static void clear(Context context) {
        deleteTree(root(context));
    }

    /**
     * Imports the picked documents and walks the picked document trees.
     *
     * @throws IOException if reading a document or writing a bank fails
     */
    public static int importFrom(Context context, List<Uri> files, List<Uri> trees, Progress progress) throws IOException {
        ContentResolver cr = context.getContentResolver();
        Counter counter = new Counter(progress);
        for (Uri uri : files) {
            importDocument(context, cr, uri, displayName(cr, uri), counter);
        }
        for (Uri tree : trees) {
            walk(context, cr, tree, DocumentsContract.getTreeDocumentId(tree), 0, counter);
        }
        // Shifting by 20 rounds down to whole MiB, so under 1 MiB logs 0.
        Log.i(TAG, "sounds: imported " + counter.files + " archives (" + (counter.bytes >> 20)
            + " MB), now " + sfxCount(context) + "/" + SFX.size() + " effects, "
            + streamCount(context) + "/" + STREAMS.size() + " radio");
        return counter.files;
    }

    /** Recurses into a granted document tree, up to depth 8. */
    private static void walk(Context context, ContentResolver cr, Uri tree, String parent, int depth, Counter counter)
        throws IOException {
        // Depth starts at 0 at the tree root, so nine levels are visited.
        if (depth > 8) return;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        List<String[]> entries = new ArrayList<>();
        try (Cursor cursor = cr.query(children, new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) return;
            // Read all rows first so the cursor is closed before recursing
            while (cursor.moveToNext()) {
                entries.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        }
        for (String[] e : entries) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(e[2])) {
                walk(context, cr, tree, e[0], depth + 1, counter);
            } else {
                importDocument(context, cr, DocumentsContract.buildDocumentUriUsingTree(tree, e[0]), e[1], counter);
            }
        }
    }

    private static void importDocument(Context context, ContentResolver cr, Uri uri, String name, Counter counter)
        throws IOException {
        // A null name becomes empty, which matches no bank or archive suffix, so the document is
        // ignored.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        File target = targetFor(context, lower);
        if (target != null) {
            try (InputStream in = cr.openInputStream(uri)) {
                // Here the check depends on the name ending in .osw, so .osw.idx documents skip
                // the header check.
                if (in != null && copyChecked(in, target, lower.endsWith(".osw"), counter)) {
                    counter.files++;
                    counter.add(0);
                }
            }
        } else if (lower.endsWith(".apk") || lower.endsWith(".zip") || lower.endsWith(".obb")) {
            try (InputStream in = cr.openInputStream(uri)) {
                if (in != null) importZip(context, in, counter);
            }
        }
    }

    /** Backslash paths are accepted; entries are matched on their path and each
        bank is taken once per archive. */
    private static void importZip(Context context, InputStream in, Counter counter) throws IOException {
        Set<String> taken = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in, 1 << 16))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String path = e.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                File target = targetForPath(context, path);
                // The set is keyed on the target file name, so the first matching entry wins and
                // later duplicates of the same bank in this archive are not read.
                if (target == null || !taken.add(target.getName())) continue;
                if (copyChecked(zip, target, !target.getName().endsWith(".idx"), counter)) {
                    counter.files++;
                    counter.add(0);
                }
            }
        }
    }

    static File targetForPath(Context context, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File target = targetFor(context, name);
        if (target != null) return target;
        // A name with a dot that targetFor rejected is not a bank, so only extension-less names go
        // on to the directory test.
        if (name.contains(".")) return null;
        // Extension-less banks only in their proper directories: a file named
        // "script" anywhere else is not ours
        String dir = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "";
        String parent = dir.substring(dir.lastIndexOf('/') + 1);
        if (parent.equals("sfx") && SFX.contains(name)) return new File(sfxDir(context), name + ".osw");
        if (parent.equals("streams") && STREAMS.contains(name)) return new File(streamsDir(context), name + ".osw");
        return null;
    }

    /** Bank files not present yet. */
    public static List<String> missing(Context c) {
        List<String> out = new ArrayList<>();
        for (String b : SFX) if (new File(sfxDir(c), b + ".osw").length() == 0) out.add(b + ".osw");
        for (String b : STREAMS) if (new File(streamsDir(c), b + ".osw").length() == 0) out.add(b + ".osw");
        return out;
    }

    /** Destination for a bank file name ({@code .osw} or {@code .osw.idx}),
        or null when the name is not one of the known banks. */
    private static File targetFor(Context context, String name) {
        String bank;
        if (name.endsWith(".osw.idx")) {
            bank = name.substring(0, name.length() - ".osw.idx".length());
        } else if (name.endsWith(".osw")) {
            bank = name.substring(0, name.length() - ".osw".length());
        } else {
            return null;
        }
        if (SFX.contains(bank)) return new File(sfxDir(context), name);
        if (STREAMS.contains(bank)) return new File(streamsDir(context), name);
        return null;
    }

    // Copies into a ".part" file that is renamed over the target when done. With
    // mayBeStream the data must start with a zip signature, otherwise it is skipped.
    private static boolean copyChecked(InputStream in, File target, boolean mayBeStream, Counter counter) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create " + dir);
        File part = new File(target.getPath() + ".part");
        byte[] buf = new byte[1 << 16];
        boolean first = true;
        try (OutputStream out = new FileOutputStream(part)) {
            // Stops on a read of 0 as well as -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                if (first) {
                    first = false;
                    // Only the first read is checked, so a stream whose first read returns fewer
                    // than four bytes is rejected even if it is a valid archive.
                    if (mayBeStream && (n < 4 || buf[0] != 'P' || buf[1] != 'K'
                        || buf[2] != 3 || buf[3] != 4)) {
                        Log.w(TAG, "sounds: " + target.getName() + " isn't a sound archive, skipped");
                        part.delete();
                        return false;
                    }
                }
                out.write(buf, 0, n);
                counter.add(n);
            }
        }
        // Renaming only after the whole stream is written means a failed copy leaves the previous
        // target untouched; an empty part never replaces it.
        if (part.length() == 0 || !part.renameTo(target)) {
            part.delete();
            return false;
        }
        return true;
    }

    /** The provider's display name, else the last path segment of the URI. */
    static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (RuntimeException e) {
            Log.w(TAG, "sounds: no name for " + uri, e);
        }
        String seg = uri.getLastPathSegment();
        return seg == null ? "" : seg.substring(seg.lastIndexOf('/') + 1);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        // Children are removed first because a directory must be empty before it can be deleted.
        f.delete();
    }
}
