package net.dramevan.mobile.files

import android.content.Context
import java.io.File
import net.dramevan.mobile.game.RemoteFeatures
import net.dramevan.mobile.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileDoctorTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * until lets a test wait past an earlier Done, such as the check's, for a later one that
     * matches.
     */
    private fun done(until: (FileDoctor.State.Done) -> Boolean = { true }): FileDoctor.State.Done {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            (FileDoctor.state.value as? FileDoctor.State.Done)?.takeIf(until)?.let { return it }
            Thread.sleep(20)
        }
        error("no result: ${FileDoctor.state.value}")
    }

    @Test
    fun damagedSettingsAndFlagsAreFoundAndRepaired() {
        // Three zero bytes make the controls file damaged, which check reports as RESET_SETTINGS.
        val controls = File(app.filesDir, "controls.properties").apply { writeBytes(byteArrayOf(0, 0, 0)) }
        val flags = File(app.filesDir, FileDoctor.FLAGS_FILE).apply { writeText("Text Codepage\n") }
        FileDoctor.check(app)
        val found = done().findings
        assertEquals(Fix.RESET_SETTINGS, found.single { it.area == Area.SETTINGS }.fix)
        assertEquals(Fix.REFETCH_FLAGS, found.single { it.area == Area.FLAGS }.fix)

        val standIns = StandIns.start(File("stubs/data"))
        FileDoctor.repair(app) {}
        // Waits for a Done that carries notes, which the repair leaves.
        val after = done { it.notes.isNotEmpty() }
        standIns.stop()
        assertTrue(after.findings.filter { it.area == Area.SETTINGS || it.area == Area.FLAGS }.all { it.severity == Severity.OK })
        assertFalse(controls.exists())
        // The damaged file is moved aside with a .bad suffix rather than deleted.
        assertTrue(File(controls.path + ".bad").exists())
        // Fetched again: nothing is switched off for this version.
        assertTrue(flags.isFile)
        assertEquals(emptyList<String>(), RemoteFeatures.load(app.applicationInfo.dataDir))
    }
}
