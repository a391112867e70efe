package net.dramevan.mobile

import android.app.Application
import java.io.File
import kotlinx.coroutines.delay
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.helper.Helper32

/**
 * Waits for a crash report after the game died. Polls once a second, up to 20 times, while the
 * game process is still running; if none turns up, falls back to Helper32.collect() and then to
 * the latest stored report.
 */
suspend fun resumeReport(app: Application): File? {
    var report: File? = CrashReports.collectIfGameDied(app)
    var waitedFor = 0
    // Waits at most 20 one-second polls, about 20 s, and stops early once the game process is
    // gone.
    while (report == null && waitedFor < 20 && CrashReports.gameStillRunning(app)) {
        delay(1_000L)
        waitedFor++
        report = CrashReports.collectIfGameDied(app)
    }
    // Helper32.collect runs even when a report was already found.
    val logcat = Helper32.collect(app)
    // Prefers the polled report, then the collected logcat, then the latest stored report.
    return report ?: logcat ?: CrashReports.latest(app)
}
