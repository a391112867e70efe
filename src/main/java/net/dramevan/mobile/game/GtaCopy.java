package net.dramevan.mobile.game;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The pass-through copy of GTA:SA in the app's files: base.apk, the split
 * APKs and lib/&lt;abi&gt;/ with the native libraries of one ABI, described by
 * copy.properties. It stands in for the installed package once that is gone.
 */
public final class GtaCopy {
    private static final String TAG = "urphost";

    /** The copy's folder under the app's files. */
    public static final String DIR = "gta-copy";
    private static final String INFO = "copy.properties";

    private final File dir;
    public final String versionName;
    public final long versionCode;
    public final String abi;
    public final List<String> splits;

    private GtaCopy(File dir, String versionName, long versionCode, String abi, List<String> splits) {
        this.dir = dir;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.abi = abi;
        this.splits = splits;
    }

    /** The copy in [dataDir], or null when there is none or its base APK is gone. */
    public static GtaCopy read(String dataDir) {
        // The copy sits at dataDir/files/gta-copy.
        File dir = new File(new File(dataDir, "files"), DIR);
        File info = new File(dir, INFO);
        if (!info.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(info)) {
            p.load(in);
            // Missing keys fall back to an empty name, code 0, an empty ABI and no splits; a bad
            // versionCode lands in the catch.
            GtaCopy copy = new GtaCopy(dir, p.getProperty("versionName", ""),
                    Long.parseLong(p.getProperty("versionCode", "0")),
                    p.getProperty("abi", ""), list(p.getProperty("splits", "")));
            // Without base.apk the description alone does not count as a copy.
            return copy.baseApk().isFile() ? copy : null;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't read " + info, e);
            return null;
        }
    }

    /** Describes the copy being made in [workDir], where base.apk and the splits already lie. */
    public static void write(File workDir, String versionName, long versionCode, String abi,
            List<String> splits, List<String> dexSplits) throws IOException {
        Properties p = new Properties();
        p.setProperty("versionName", versionName == null ? "" : versionName);
        p.setProperty("versionCode", Long.toString(versionCode));
        p.setProperty("abi", abi);
        p.setProperty("splits", String.join(",", splits));
        // Stored with the rest; read leaves it unparsed.
        p.setProperty("dexSplits", String.join(",", dexSplits));
        try (OutputStream out = new FileOutputStream(new File(workDir, INFO))) {
            p.store(out, "GTA:SA copy");
        }
    }

    private static List<String> list(String text) {
        // Splitting "" gives one empty name, hence the check. Example: "a.apk,b.apk" gives [a.apk,
        // b.apk]. The list is fixed-size.
        return text.isEmpty() ? Collections.emptyList() : Arrays.asList(text.split(","));
    }

    /** The theme of [component] in the copy's package info, 0 when it has none. */
    public static int themeOf(PackageInfo info, String component) {
        if (info == null || info.activities == null) return 0;
        for (ActivityInfo a : info.activities) {
            // Matched by the full class name as the package info lists it.
            if (component.equals(a.name)) return a.getThemeResource();
        }
        return 0;
    }

    public File libDir() {
        return new File(new File(dir, "lib"), abi);
    }

    public File baseApk() {
        return new File(dir, "base.apk");
    }

    /** The APK files: the base, then the splits. */
    public List<File> parts() {
        // Always starts with the base, so it has at least one entry.
        List<File> parts = new ArrayList<>();
        parts.add(baseApk());
        for (String split : splits) parts.add(new File(dir, split));
        return parts;
    }

    /** The base APK's package info with its activities, pointed at the copy's files. */
    public PackageInfo packageInfo(PackageManager pm) {
        // The archive info would name the APK's own paths; these are overwritten so loading uses
        // the copy's files.
        PackageInfo info = pm.getPackageArchiveInfo(baseApk().getPath(), PackageManager.GET_ACTIVITIES);
        if (info == null || info.applicationInfo == null) return null;
        info.applicationInfo.sourceDir = baseApk().getPath();
        info.applicationInfo.publicSourceDir = baseApk().getPath();
        List<File> parts = parts();
        String[] splitDirs = new String[parts.size() - 1];
        // Splits keep the order of the splits list, with the base left out.
        for (int i = 1; i < parts.size(); i++) splitDirs[i - 1] = parts.get(i).getPath();
        info.applicationInfo.splitSourceDirs = splitDirs;
        info.applicationInfo.splitPublicSourceDirs = splitDirs;
        info.applicationInfo.nativeLibraryDir = libDir().getPath();
        return info;
    }

    public String describe() {
        return "copy " + versionName + " (" + versionCode + "), " + abi + ", "
                + parts().size() + " APK(s)";
    }
}
