package net.dramevan.mobile.crash

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.game.CrashCapture
import net.dramevan.mobile.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReportsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so mkdirs runs on each use and the folder exists before any file is
     * written into it.
     */
    private val reports get() = File(CrashCapture.dir(app), "reports").apply { mkdirs() }

    @Test
    fun aGameThatDiedLeavesACrashReportAndABackgroundCloseOnlyASessionLog() {
        CrashCapture.markLaunch(app)
        CrashCapture.markForeground(app)
        File(CrashCapture.dir(app), "game-java.txt").writeText("java.lang.IllegalStateException: boom")
        // A launch, then a foreground mark, with a Java trace on disk, counts as a game that died.
        // Collecting turns this into a urp-crash- report.
        val crash = CrashReports.collectIfGameDied(app)!!
        assertTrue(crash.name.startsWith("urp-crash-"))
        assertTrue("boom" in crash.readText())
        assertEquals(crash, CrashReports.latest(app))
        // Collecting again returns null, so the same death is reported once.
        assertNull(CrashReports.collectIfGameDied(app))

        // A new launch drops the old crash files; Android closing it in the background is no crash.
        CrashCapture.markLaunch(app)
        CrashCapture.markBackground(app)
        assertNull(CrashReports.collectIfGameDied(app))
        // A background mark yields a session log rather than a crash, and the earlier trace is not
        // in it.
        val session = CrashReports.all(app).single { it.name.startsWith("urp-session-") }
        assertTrue("in the background" in session.readText())
        assertFalse("boom" in session.readText())
        assertEquals(crash, CrashReports.latest(app))
    }

    @Test
    fun pruningDropsOldAndSurplusSentReportsButNeverTheShownOne() {
        val now = System.currentTimeMillis()
        // Twelve sent reports aged 1 to 12 minutes, so sent[i] is report i+1, aged i+1 minutes.
        val sent = (1..12).map { i ->
            File(reports, "urp-crash-$i.txt").apply {
                writeText("r$i"); setLastModified(now - i * 60_000L); CrashUploader.markSent(this)
            }
        }
        val old = File(reports, "urp-crash-old.txt").apply { writeText("old"); setLastModified(now - 31L * 86_400_000) }
        val shown = sent.last()
        // Two files go. The 31-day-old one goes for its age, and sent[10] goes as surplus,
        // together with its .sent marker. sent[11], the oldest, stays because it is the shown one,
        // and sent[9] stays too.
        assertEquals(2, CrashUploader.prune(CrashReports.all(app), shown))
        assertFalse(sent[10].exists())
        assertFalse(File(sent[10].path + ".sent").exists())
        assertFalse(old.exists())
        assertTrue(shown.exists() && sent[9].exists())
    }

    @Test
    fun pendingReportsAreSentOnceAndAFailureLeavesThemPending() = runBlocking {
        val received = File(app.cacheDir, "received")
        val standIns = StandIns.start(File("stubs/data"), received)
        val sent = File(reports, "urp-crash-a.txt").apply { writeText("the report") }
        CrashUploader.uploadPending(listOf(sent))
        // The second call must send nothing new, so received ends with a single copy.
        CrashUploader.uploadPending(listOf(sent))
        standIns.stop()
        val pending = File(reports, "urp-crash-b.txt").apply { writeText("another") }
        CrashUploader.uploadPending(listOf(pending))
        assertTrue(CrashUploader.isSent(sent))
        assertFalse(CrashUploader.isSent(pending))
        assertEquals(listOf("the report"), received.walk().filter { it.isFile }.map { it.readText() }.toList())
    }
}
