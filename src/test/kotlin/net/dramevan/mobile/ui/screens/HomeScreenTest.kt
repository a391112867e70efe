package net.dramevan.mobile.ui.screens

import android.app.ActivityManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.nio.file.Files
import net.dramevan.mobile.Launcher
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.data.Nickname
import net.dramevan.mobile.game.CrashCapture
import net.dramevan.mobile.game.SoundPack
import net.dramevan.mobile.update.GameData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each job of the home screen, from the launcher's start (MainActivity) against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1900dp")
class HomeScreenTest {
    private fun Launcher.vm() = ViewModelProvider(activity)[LauncherViewModel::class.java]
    private fun Launcher.play() = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("PLAY") }
    private fun Launcher.says(vararg what: String) = texts().let { t -> what.all { it in t } }

    @Test
    fun aWrongNicknameShowsItsMessageAndBlocksPlay() = Launcher().use { l ->
        for ((typed, problem) in listOf("ab" to Nickname.Problem.TOO_SHORT, "Bad!Name" to Nickname.Problem.CHARACTERS)) {
            l.type(typed)
            assertTrue(l.says(Nickname.message(l.app, problem)))
            assertTrue(l.play().config.contains(SemanticsProperties.Disabled))
        }
        // Spaces become underscores; the name is valid, so Play opens and the rules give way to the tip.
        l.type("Ana Lopez")
        l.show("home-nickname")
        assertEquals("Ana_Lopez", l.vm().nickname.value)
        assertFalse(l.play().config.contains(SemanticsProperties.Disabled))
        assertTrue(l.texts().none { t -> Nickname.Problem.entries.any { t == Nickname.message(l.app, it) } })
    }

    @Test
    fun playShowsTheFileGateOnceThenStartsTheGame() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // An emptied sound archive is a broken finding of the quick file check.
        File(SoundPack.root(app), "assets/audio/sfx/GENRL.osw").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        Launcher().use { l ->
            l.type("Ana_Lopez")
            l.click("PLAY")
            l.show("home-gate")
            // The gate's message carries Check, which opens the file check; no game starts.
            assertTrue(l.started().none { it.component?.className?.contains(".game.") == true })
            l.click("Check")
            assertEquals(FilesUi.Page.CHECK, FilesUi.open.value)
            FilesUi.close()
            // Warned once, the second tap passes the gate and GameLauncher starts the game.
            l.click("PLAY")
            assertEquals("net.dramevan.mobile.game.UrpGameActivity", l.started().last().component?.className)
        }
    }

    @Test
    fun theChosenServerShowsItsNamePlayersAndPingAndRefreshes() = Launcher().use { l ->
        l.show("home-server")
        assertTrue(l.says("Stand-in Roleplay | own server", "3 / 200", "Ana_Lopez", "Victor_Hale", "Mika_Stone"))
        assertTrue(l.texts().any { it.endsWith(" MS") })
        val before = l.vm().server.value.lastUpdatedMillis
        l.click("Refresh")
        assertTrue(l.vm().server.value.lastUpdatedMillis!! > before!!)
        assertTrue(l.says("ONLINE", "3 / 200"))
    }

    @Test
    fun aRunningGameIsReturnedToOrDisconnected() = Launcher().use { l ->
        // The game left running on a server: its session marker, and its process alive.
        File(CrashCapture.dir(l.app), "session").writeText("Stand-in Roleplay")
        val game = ActivityManager.RunningAppProcessInfo().apply { processName = "${l.app.packageName}:game" }
        shadowOf(l.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(game))
        l.comeBack()
        l.show("home-in-game")
        l.click("RESUME")
        assertEquals("net.dramevan.mobile.game.UrpGameActivity", l.started().last().component?.className)
        l.click("Disconnect")
        assertEquals("net.dramevan.mobile.action.DISCONNECT", shadowOf(l.app).nextStartedService.action)
    }

    @Test
    fun whatsNewShowsTheNotesOfThisVersionUntilClosed() {
        // The release stand-in serving this build (version code 100) as the latest.
        val data = Files.createTempDirectory("standins").toFile()
        File("stubs/data").copyRecursively(data)
        File(data, "standins.json").apply { writeText(readText().replace("\"versionCode\": 101", "\"versionCode\": 100")) }
        Launcher(data = data).use { l ->
            l.show("home-whats-new")
            assertTrue(l.says("Map packs from servers; faster server list."))
            l.click("Close")
            assertNull(l.vm().whatsNew.value)
        }
    }

    @Test
    fun newsShowsAndOpensItsLink() = Launcher().use { l ->
        assertTrue(l.says("Map packs are here", "Weekend event", "New launcher"))
        l.click("Weekend event")
        assertEquals("https://launcher-server.example/events", l.started().last().dataString)
    }

    @Test
    fun anUpdateDownloadsThenOpensTheInstaller() = Launcher().use { l ->
        shadowOf(l.app.packageManager).setCanRequestPackageInstalls(true)
        l.click("Version 0.41.6 is out.")
        l.settle(30)
        l.show("home-update")
        val install = l.started().last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun gameDataThatFailedIsRetried() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        GameData.dir(app).deleteRecursively()
        Launcher().use { l ->
            // The data host answers nothing until the stand-in comes back.
            System.setProperty("net.dramevan.mobile.hosts", l.standIns.base + "/gone")
            GameData.dir(app).deleteRecursively()
            l.comeBack()
            l.show("home-game-data")
            System.setProperty("net.dramevan.mobile.hosts", l.standIns.base)
            l.click("Try again")
            l.settle(30)
            assertEquals(3, GameData.installedVersion(app))
        }
    }

    @Test
    fun aCrashReportIsSavedSharedCheckedAndDismissed() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // What the game leaves when it dies: its launch marker and its Java crash.
        CrashCapture.markLaunch(app)
        File(CrashCapture.dir(app), "game-java.txt").writeText("java.lang.IllegalStateException: boom")
        Launcher().use { l ->
            val report = CrashReports.latest(app)!!
            assertTrue(report.readText().contains("boom"))
            l.show("home-crash")
            l.click("Save")
            assertTrue(l.texts().any { report.name in it })
            l.click("Share")
            assertEquals(Intent.ACTION_CHOOSER, l.started().last().action)
            l.click("Check files")
            assertEquals(FilesUi.Page.CHECK, FilesUi.open.value)
            FilesUi.close()
            l.click("Close")
            assertFalse(l.says(report.name))
            assertNull(CrashReports.latest(app))
        }
    }
}
