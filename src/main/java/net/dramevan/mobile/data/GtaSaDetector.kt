/*
 * Finds the GTA:SA build this app should work with: first the installed package through
 * PackageManager, and only when that lookup throws NameNotFoundException, the pass-through copy
 * read from this app's data directory. detect wraps the result in a GtaStatus, build turns the
 * chosen library directory into a GtaBuild via buildOf, and source gives the paths and theme
 * lookup the activities are loaded from. buildOf picks the native library, reads its ELF class and
 * matches it against the table through the shared tables instance. Each public call repeats the
 * package lookup, so results follow installs and removals between calls.
 */
package net.dramevan.mobile.data

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileInputStream
import net.dramevan.mobile.NativeBridge
import net.dramevan.mobile.game.GtaCopy

/**
 * Inspects the installed GTA:SA build via PackageManager, or the pass-through
 * copy when the game's package is not installed.
 */
object GtaSaDetector {
    const val PACKAGE = "com.rockstargames.gtasa"

    /**
     * Shared by every buildOf call; the lambda hands the library path and version name to
     * NativeBridge.identifyGameOrNull and wraps whatever it returns, possibly null, with
     * GtaTableMatch.of.
     */
    private val tables = TableCache { path, version ->
        GtaTableMatch.of(NativeBridge.identifyGameOrNull(path, version))
    }

    fun detect(context: Context): GtaStatus {
        val pm = context.packageManager
        return try {
            val info = packageInfo(pm)
            GtaStatus.Installed(
                versionName = info.versionName,
                versionCode = PackageInfoCompat.getLongVersionCode(info),
                build = build(context),
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // Reached only when the package is missing; a readable copy still counts as installed,
            // flagged with copy = true, and its GtaBuild comes from build, which takes the same
            // fallback.
            val copy = copy(context)
            if (copy != null) {
                GtaStatus.Installed(
                    versionName = copy.versionName,
                    versionCode = copy.versionCode,
                    build = build(context),
                    copy = true,
                )
            } else {
                GtaStatus.NotInstalled
            }
        }
    }

    fun build(context: Context): GtaBuild? {
        return try {
            val pm = context.packageManager
            val info = packageInfo(pm)
            // nativeLibraryDir is where Android extracted the package's .so
            // files; its name is reported as the ABI of the build.
            val app = info.applicationInfo
                ?: pm.getApplicationInfo(PACKAGE, 0)
            buildOf(
                libDir = File(app.nativeLibraryDir.orEmpty()),
                versionName = info.versionName.orEmpty(),
                versionCode = PackageInfoCompat.getLongVersionCode(info),
                splits = app.splitNames.orEmpty().toList(),
                fromCopy = false,
            )
        } catch (e: PackageManager.NameNotFoundException) {
            val copy = copy(context) ?: return null
            buildOf(
                libDir = copy.libDir(),
                versionName = copy.versionName,
                versionCode = copy.versionCode,
                splits = copy.splits,
                fromCopy = true,
            )
        } catch (_: RuntimeException) {
            // Other runtime failures during the lookup give null rather than a partial build;
            // NameNotFoundException is not a RuntimeException, so it is handled by the branch
            // above instead.
            null
        }
    }

    /**
     * Builds a [GtaBuild] from an ABI directory's **files**: the first of
     * libGame.so and libGTASA.so found there is the game's library.
     */
    private fun buildOf(
        libDir: File,
        versionName: String,
        versionCode: Long,
        splits: List<String>,
        fromCopy: Boolean,
    ): GtaBuild {
        // Order matters: when both files exist, libGame.so wins, and GtaBuild.problemId accepts a
        // build with no table match only when it is libGame.so and 64-bit.
        val library = listOf("libGame.so", "libGTASA.so")
            .map { File(libDir, it) }
            .firstOrNull { it.isFile }
        // A directory path with no name, as from a missing nativeLibraryDir, is reported as "?"
        // rather than as an empty ABI.
        val abi = libDir.name.ifEmpty { "?" }
        // No library gives "none", 0 bits and a null table, and GtaBuild.problemId then reports
        // the no-files message before any other check.
        val libraryName = library?.name.orEmpty().ifEmpty { "none" }
        val bits = library?.let { elfBits(it) } ?: 0
        val table = library?.let { tables.match(it, versionName) }
        return GtaBuild(
            versionName = versionName,
            versionCode = versionCode,
            abi = abi,
            library = libraryName,
            elfBits = bits,
            splits = splits,
            table = table,
            fromCopy = fromCopy,
        )
    }

    /** What the activities must be loaded from: the installed APK, or the
     *  pass-through copy once the app is gone from the device. */
    fun source(context: Context): GtaSource? {
        val pm = context.packageManager
        return try {
            val app = pm.getApplicationInfo(PACKAGE, 0)
            val info = pm.getPackageInfo(PACKAGE, 0)
            GtaSource(
                sourceDir = app.sourceDir,
                nativeLibraryDir = app.nativeLibraryDir,
                versionName = info.versionName.orEmpty(),
                versionCode = PackageInfoCompat.getLongVersionCode(info),
                copy = false,
                themeOf = { component ->
                    runCatching {
                        // Any failure, such as an unknown activity name, falls back to 0, the
                        // value GtaSource documents for a missing theme.
                        pm.getActivityInfo(ComponentName(PACKAGE, component), 0)
                            .themeResource
                    }.getOrDefault(0)
                },
            )
        } catch (_: PackageManager.NameNotFoundException) {
            val copy = copy(context) ?: return null
            // The copy's package info is read once here and captured by the themeOf lambda for
            // every later lookup.
            val info = copy.packageInfo(pm)
            GtaSource(
                sourceDir = copy.baseApk().path,
                nativeLibraryDir = copy.libDir().path,
                versionName = copy.versionName,
                versionCode = copy.versionCode,
                copy = true,
                themeOf = { component -> GtaCopy.themeOf(info, component) },
            )
        }
    }

    fun copy(context: Context): GtaCopy? =
        GtaCopy.read(context.applicationInfo.dataDir)

    /**
     * Reads EI_CLASS (byte 4): 1 → 32-bit, 2 → 64-bit, anything else → 0.
     * Never throws — an unreadable library gives 0.
     */
    private fun elfBits(f: File): Int = runCatching {
        FileInputStream(f).use { input ->
            val header = ByteArray(5)
            // Fewer than five bytes, or first bytes other than 0x7F and 'E', give 0 before byte 4
            // is looked at; only those two magic bytes are compared.
            if (input.read(header) != 5 || header[0] != 0x7F.toByte() || header[1] != 'E'.code.toByte()) 0
            else when (header[4].toInt()) {
                1 -> 32
                2 -> 64
                else -> 0
            }
        }
    }.getOrDefault(0)

    private fun packageInfo(pm: PackageManager): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later take the PackageInfoFlags overload; older releases have only the
            // int-flag one.
            pm.getPackageInfo(PACKAGE, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(PACKAGE, 0)
        }

    fun openStorePage(context: Context) {
        val uri = Uri.parse("market://details?id=$PACKAGE")
        // NEW_TASK lets this start from a context that is not an activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // When no app handles the store link, the same page opens in a browser; if that also
            // fails, runCatching swallows the error and nothing is shown.
            val web = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$PACKAGE"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(web) }
        }
    }
}
