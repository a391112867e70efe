// Stand-in for the installed base game, package com.rockstargames.gtasa (not to be had here): it
// registers the package with Robolectric's package manager, with a base.apk and a native library
// folder holding libGame.so (64-bit ELF header only) under the given folder; or, for another
// build, the game library named (libGame.so, or libGTASA.so of the older build) with the ELF class
// (32 or 64) given, in the ABI folder given.
package urpclient;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public final class BaseGame {
    public static final String PACKAGE = "com.rockstargames.gtasa";

    private BaseGame() {}

    /** Installs the base game of the given version under dir; returns its package info. */
    public static PackageInfo install(Context context, File dir, String versionName, long versionCode)
            throws IOException {
        return install(context, dir, versionName, versionCode, "libGame.so", 64, "arm64");
    }

    /** As above, as the build whose game library is lib/ABI/LIBRARY with the ELF class BITS. */
    public static PackageInfo install(Context context, File dir, String versionName, long versionCode,
            String library, int bits, String abi) throws IOException {
        File libs = new File(dir, "lib/" + abi);
        if (!libs.isDirectory() && !libs.mkdirs()) throw new IOException("can't make " + libs);
        File apk = new File(dir, "base.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        try (FileOutputStream out = new FileOutputStream(new File(libs, library))) {
            out.write(new byte[] {0x7f, 'E', 'L', 'F', (byte) (bits == 32 ? 1 : 2), 1, 1, 0});
        }
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.sourceDir = app.publicSourceDir = apk.getPath();
        app.nativeLibraryDir = libs.getPath();
        app.dataDir = new File(dir, "data").getPath();
        app.flags = ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_HAS_CODE;
        info.applicationInfo = app;
        ActivityInfo game = new ActivityInfo();
        game.name = PACKAGE + ".GameActivity";
        game.packageName = PACKAGE;
        game.applicationInfo = app;
        ActivityInfo legacy = new ActivityInfo();
        legacy.name = PACKAGE + ".GTASA";
        legacy.packageName = PACKAGE;
        legacy.applicationInfo = app;
        info.activities = new ActivityInfo[] {game, legacy};
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }
}
