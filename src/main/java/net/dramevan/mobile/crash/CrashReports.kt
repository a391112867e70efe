package net.dramevan.mobile.crash

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.game.CrashCapture
import net.dramevan.mobile.game.GameProcess
import net.dramevan.mobile.game.GameSession

/** Builds readable session reports in the crash directory's reports/ folder. */
object CrashReports {

    private const val LATEST = "latest-report"
    private const val LOG_LINES = 5000

    private fun reportsDir(context: Context): File =
        File(CrashCapture.dir(context), "reports").apply { mkdirs() }

    /**
     * After a game session ends, builds a report from its sidecar files.
     * Returns the crash file when the game crashed. A normal exit writes a
     * session file and returns null.
     */
    fun collectIfGameDied(context: Context): File? {
        val dir = CrashCapture.dir(context)
        val marker = File(dir, "running")
        if (!marker.exists()) return null                  // game was not launched
        // Checked after the marker, so a live game keeps its marker and the report is built on a
        // later call once the process is gone.
        if (isGameProcessAlive(context)) return null       // still running, nothing to do

        val markerText = marker.readText().trim()
        // "clean" is a normal exit; so is "background:" when no crash file
        // was written (Android closed the game while it was in the background).
        val hasJavaCrash = File(dir, "game-java.txt").exists()
        val hasNativeCrash = File(dir, "game-native.txt").exists()
        val backgroundWithoutEvidence =
            markerText.startsWith("background:") && !hasJavaCrash && !hasNativeCrash
        // A background close counts as normal only when neither crash file exists, so a crash that
        // happened in the background is still reported as a crash.
        val normalExit = markerText == "clean" || backgroundWithoutEvidence
        // The marker holds either "clean", "background:<millis>" or a bare start time in millis;
        // anything that does not parse leaves startedAt null and the header line is skipped.
        val startedAt = markerText.removePrefix("background:").toLongOrNull()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val report = File(reportsDir(context), "urp-${if (normalExit) "session" else "crash"}-$stamp.txt")
        // The session is cleared before the report is written, so a failure while writing still
        // leaves no stale server entry behind.
        GameSession.clear(context)
        report.bufferedWriter().use { out ->
            out.appendLine(if (backgroundWithoutEvidence) "URP Mobile session log (the game was in the background and Android closed it)"
                else if (normalExit) "URP Mobile session log (game closed normally)" else "URP Mobile crash report")
            out.appendLine("app 0.41.5 (100)")
            out.appendLine("device ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
                    "(SDK ${Build.VERSION.SDK_INT}), ${Build.SUPPORTED_ABIS.joinToString()}")
            out.appendLine(GtaSaDetector.build(context)?.describe() ?: "GTA:SA not installed")
            if (startedAt != null) out.appendLine("game started ${Date(startedAt)}")
            out.appendLine("report made ${Date()}")

            section(out, "Java crash", File(dir, "game-java.txt"))
            section(out, "Native crash", File(dir, "game-native.txt"))

            out.appendLine()
            out.appendLine("===== Log (this app only, last $LOG_LINES lines) =====")
            out.append(readOwnLog())
        }
        // The marker is deleted only after the report is fully written; if writing throws, the
        // next call sees the marker again and retries.
        marker.delete()
        if (normalExit) return null
        // Only crash reports become the latest report; session logs are stored but never pointed
        // to by this file.
        File(dir, LATEST).writeText(report.name)
        return report
    }

    /**
     * Writes a diagnostic report while the game keeps running. Unlike
     * [collectIfGameDied], the header says the session is still running and
     * the "running" marker is left untouched.
     */
    @JvmStatic
    fun snapshot(context: Context, why: String): File {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val report = File(reportsDir(context), "urp-live-$stamp.txt")
        report.bufferedWriter().use { out ->
            out.appendLine("URP Mobile session log, game still running ($why)")
            out.appendLine("app 0.41.5 (100)")
            out.appendLine("device ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
                    "(SDK ${Build.VERSION.SDK_INT}), ${Build.SUPPORTED_ABIS.joinToString()}")
            out.appendLine(GtaSaDetector.build(context)?.describe() ?: "GTA:SA not installed")
            // No crash sections here: the game is still running.
            out.appendLine("report made ${Date()}")
            out.appendLine()
            out.appendLine("===== Log (this app only, last $LOG_LINES lines) =====")
            out.append(readOwnLog())
        }
        return report
    }

    /** Whether the game was launched and its process is still alive. */
    fun gameStillRunning(context: Context): Boolean =
        File(CrashCapture.dir(context), "running").exists() && isGameProcessAlive(context)

    /**
     * The server a game started through this app is still connected to, or
     * null if no game is running. Cleans up the session marker when the game
     * process is already gone.
     */
    fun connectedServer(context: Context): String? {
        val server = GameSession.server(context) ?: return null
        // A stored server whose game process has died is stale, so it is cleared rather than
        // returned.
        if (!isGameProcessAlive(context)) {
            GameSession.clear(context)
            return null
        }
        return server
    }

    /**
     * Copies a report from [input] into the reports directory as [name].
     * [sent] marks it as already uploaded; [crash] also makes it the latest
     * report. Returns the stored file.
     */
    @Throws(IOException::class)
    fun adopt(context: Context, name: String, input: InputStream, sent: Boolean, crash: Boolean): File {
        val target = File(reportsDir(context), name)
        // An existing file with the same name is overwritten.
        FileOutputStream(target).use { input.copyTo(it) }
        if (sent) CrashUploader.markSent(target)
        if (crash) File(CrashCapture.dir(context), LATEST).writeText(target.name)
        return target
    }

    /**
     * Reads the stored name from the latest-report file; returns null when that file is missing or
     * the report it names has been deleted.
     */
    fun latest(context: Context): File? =
        File(CrashCapture.dir(context), LATEST)
            .takeIf { it.exists() }
            ?.readText()?.trim()
            ?.let { File(reportsDir(context), it) }
            ?.takeIf { it.exists() }

    /** The reports stored locally, sorted by file name. */
    fun all(context: Context): List<File> =
        reportsDir(context).listFiles { f -> f.name.endsWith(".txt") }
            ?.sortedBy { it.name }
            ?: emptyList()

    /**
     * Only forgets which report is latest; the report file itself stays in the reports folder.
     */
    fun dismiss(context: Context) {
        File(CrashCapture.dir(context), LATEST).delete()
    }

    /**
     * Writes the report to Downloads through MediaStore (Android 10+).
     * Returns false when it fails.
     */
    @Throws(IOException::class)
    fun saveToDownloads(context: Context, report: File): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, report.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/URP Mobile")
        }
        val resolver = context.contentResolver
        // A null Uri means MediaStore refused the insert, so nothing was written.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
        // When no output stream can be opened the inserted entry is left in place and false is
        // returned.
        resolver.openOutputStream(uri)?.use { out -> report.inputStream().use { it.copyTo(out) } }
            ?: return false
        return true
    }

    fun shareIntent(context: Context, report: File): Intent {
        // The authority must match the FileProvider declared as "<package>.files", or this call
        // throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", report)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, report.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(
            send,
            L10n.s(context, R.string.launch_crash_share_title)
        )
    }

    fun isGameProcessAlive(context: Context): Boolean {
        val am = context.getSystemService(ActivityManager::class.java) ?: return false
        val name = context.packageName + GameProcess.SUFFIX
        // Matches the game's separate process, named "<package>:game"; a missing ActivityManager
        // or process list counts as not alive.
        return am.runningAppProcesses?.any { it.processName == name } ?: false
    }

    @Throws(IOException::class)
    private fun section(out: Writer, title: String, file: File) {
        out.appendLine()
        out.appendLine("===== $title =====")
        out.appendLine(if (file.exists()) file.readText() else "(none)")
    }

    /** The last [LOG_LINES] lines of this app's logcat, or a note on why it could not be read. */
    private fun readOwnLog(): String = try {
        // "-d" dumps and exits instead of following the log, and "-t" limits it to the last
        // LOG_LINES lines, for example 5000.
        val p = ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", LOG_LINES.toString())
            .redirectErrorStream(true).start()
        val text = p.inputStream.bufferedReader().use { it.readText() }
        // Output is read to the end first, so this wait only bounds how long the finished logcat
        // process may take to exit; its result is ignored.
        p.waitFor(5, TimeUnit.SECONDS)
        text
    } catch (e: Exception) {
        "(could not read the log: $e)"
    }
}
