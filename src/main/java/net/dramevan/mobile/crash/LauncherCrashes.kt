package net.dramevan.mobile.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import net.dramevan.mobile.game.CrashCapture
import net.dramevan.mobile.game.GameProcess
import net.dramevan.mobile.data.GtaSaDetector

/**
 * Collects the launcher's own crashes: a Java crash of this process, and
 * Android's exit records ({@code ActivityManager.getHistoricalProcessExitReasons},
 * Android 11+) for this process and the game's process.
 *
 * Reports go under the {@code reports} folder of {@link CrashCapture#dir},
 * and are handed to {@link CrashUploader} once written.
 */
object LauncherCrashes {

  private const val TAG = "urpcrash"

  private const val PREFS = "urp_exits"
  private const val SEEN = "seen_until"
  private const val LATEST = "latest-report"
  private const val JAVA_CRASH = "launcher-java.txt"

  private const val LOG_LINES = 3000

  /** On the first look, exits older than this are skipped. */
  private val FIRST_LOOK_MS = TimeUnit.DAYS.toMillis(7)

  private val LAUNCHER_REASONS = setOf(
    ApplicationExitInfo.REASON_CRASH,
    ApplicationExitInfo.REASON_CRASH_NATIVE,
    ApplicationExitInfo.REASON_ANR,
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
  )
  private val GAME_REASONS = setOf(
    ApplicationExitInfo.REASON_ANR,
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
  )

  /**
   * Installs a handler that writes a Java crash of this process to a file
   * ([JAVA_CRASH] for the launcher, `game-java.txt` for the game process)
   * and then hands it on to the previous handler.
   *
   * On Android 11+ it also records the app version as the process state
   * summary, so this process's exit records carry it.
   */
  @JvmStatic
  fun install(context: Context, file: String = JAVA_CRASH) {
    val dir = CrashCapture.dir(context.applicationInfo.dataDir)
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching {
        PrintWriter(File(dir, file)).use { out ->
          out.println("Uncaught exception on thread \"${thread.name}\" at ${Date()}")
          error.printStackTrace(out)
        }
      }
      // Handing on to the previous handler keeps the platform's usual crash behaviour; the file is
      // written first so it exists before the process dies.
      previous?.uncaughtException(thread, error)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Storing the summary may fail without stopping installation.
      runCatching {
        context.getSystemService(ActivityManager::class.java)
          ?.setProcessStateSummary(summary().toByteArray())
      }
    }
  }

  /**
   * Collects anything new on a background thread and uploads the report,
   * if one was made.
   */
  @JvmStatic
  fun collectAndSendInBackground(context: Context) {
    val app = context.applicationContext
    // Collecting reads logcat and may upload, so it runs off the calling thread; errors are
    // logged, never thrown.
    Thread({
      runCatching { collect(app) }.apply {
        exceptionOrNull()?.let { Log.e(TAG, "can't collect", it) }
      }.getOrNull()?.let { report ->
        val sent = CrashUploader.uploadNow(report)
        Log.i(TAG, "launcher report ${report.name}: ${if (sent) "sent" else "not sent yet"}")
      }
    }, "urp-crash-collect").start()
  }

  /** The app version, as recorded in the process state summary. */
  private fun summary() = "app 0.41.5 (100)"

  /**
   * Builds a report and returns its file, or null when there is nothing
   * new to report.
   */
  @Throws(IOException::class)
  fun collect(context: Context): File? {
    val dir = CrashCapture.dir(context)
    // An empty file counts as no crash, as when the writer failed after creating it.
    val javaCrash = File(dir, JAVA_CRASH).takeIf { it.exists() && it.length() > 0 }
    val exits = newExits(context)
    // Returning null here means neither a folder nor a report is created when there is nothing
    // new.
    if (javaCrash == null && exits.isEmpty()) return null

    // A timestamp to the second names the report, so two reports made within the same second would
    // share one file.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    val reportDir = File(dir, "reports").apply { mkdirs() }
    val report = File(reportDir, "urp-launcher-crash-$stamp.txt")
    report.bufferedWriter().use { out ->
      out.appendLine("URP Mobile launcher crash report")
      out.appendLine("${summary()} now")
      out.appendLine("device ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.SUPPORTED_ABIS.joinToString()}")
      out.appendLine("page size ${pageSize()}")
      out.appendLine(runCatching { GtaSaDetector.build(context)?.describe() }.getOrNull() ?: "GTA:SA not installed")
      out.appendLine("report made ${Date()}")
      out.appendLine()
      out.appendLine("===== Launcher Java crash =====")
      out.appendLine(javaCrash?.readText() ?: "(none)")
      out.appendLine()
      out.appendLine("===== Android's exit records (${exits.size}) =====")
      if (exits.isEmpty()) out.appendLine("(none)")
      exits.forEach { out.append(it) }
      out.appendLine()
      out.appendLine("===== Log (this app only, last $LOG_LINES lines) =====")
      out.append(readOwnLog())
    }
    // The Java crash file is removed only after the report holding its text is fully written, so a
    // failure above keeps it for the next run.
    javaCrash?.delete()
    // Records the newest report's file name in a separate file beside the reports folder.
    File(dir, LATEST).writeText(report.name)
    return report
  }

  /**
   * Describes every not-yet-seen crash-like exit of this app's own process
   * and of its game process, and remembers the newest exit seen.
   */
  private fun newExits(context: Context): List<String> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
    val am = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
    val exits = runCatching {
      // A pid of 0 asks for every process of this package, which covers both this process and the
      // game's; at most 32 records come back.
      am.getHistoricalProcessExitReasons(context.packageName, 0, 32)
    }.getOrDefault(emptyList())
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // With no stored mark, only exits from the last seven days count, so a first run does not
    // report a device's whole history.
    val seen = prefs.getLong(SEEN, System.currentTimeMillis() - FIRST_LOOK_MS)
    var newest = seen
    val mine = context.packageName
    val gameProcess = mine + GameProcess.SUFFIX
    val out = mutableListOf<String>()
    for (e in exits.sortedBy { it.timestamp }) {
      // Exits at or before the mark were handled on an earlier pass; the list is sorted oldest
      // first so the mark can only grow.
      if (e.timestamp <= seen) continue
      newest = maxOf(newest, e.timestamp)
      val relevant = when (e.processName) {
        mine -> e.reason in LAUNCHER_REASONS
        // For the game process only hangs and start failures count here, not Java or native
        // crashes.
        gameProcess -> e.reason in GAME_REASONS
        else -> false
      }
      if (!relevant) continue
      out += describe(e)
    }
    // The mark advances past every newer exit, including the ones skipped as not relevant, so
    // those are never looked at again.
    prefs.edit().putLong(SEEN, newest).apply()
    return out
  }

  private fun describe(e: ApplicationExitInfo): String = buildString {
    appendLine()
    appendLine("--- ${e.processName} (pid ${e.pid}) ended ${Date(e.timestamp)}")
    appendLine("reason ${reasonName(e.reason)}, status ${e.status}, importance ${e.importance}")
    e.description?.let { appendLine("description $it") }
    // The version recorded by install(), if any.
    appendLine(e.processStateSummary?.toString(Charsets.UTF_8)
      ?: "app version: before 0.40.1 (not recorded)")
    if (e.reason == ApplicationExitInfo.REASON_ANR) {
      // Android writes this trace on its own: the process itself says nothing.
      runCatching {
        e.traceInputStream?.bufferedReader()?.use { r ->
          appendLine("trace:")
          // Only the first 400 lines of the trace are kept, to bound the report's size.
          r.lineSequence().take(400).forEach { appendLine(it) }
        }
      }
    }
  }

  private fun reasonName(reason: Int) = when (reason) {
    ApplicationExitInfo.REASON_CRASH -> "Java crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
    ApplicationExitInfo.REASON_ANR -> "not responding (ANR)"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "failed to start"
    else -> "reason $reason"
  }

  /** This process's page size, or "?" when it cannot be read. */
  private fun pageSize(): String =
    runCatching { Os.sysconf(OsConstants._SC_PAGESIZE).toString() }.getOrNull() ?: "?"

  private fun readOwnLog(): String = try {
    val process = ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", LOG_LINES.toString())
      .redirectErrorStream(true)
      .start()
    process.inputStream.bufferedReader().use { it.readText() }.also {
      // Reading to the end already waits for the output to close; the timed wait only stops a
      // stuck logcat from blocking for long.
      process.waitFor(5, TimeUnit.SECONDS)
    }
  } catch (e: Exception) {
    // A log that cannot be read still leaves the rest of the report.
    "(could not read the log: $e)"
  }

}
