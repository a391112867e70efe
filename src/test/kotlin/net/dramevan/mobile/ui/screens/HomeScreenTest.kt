/*
 * Drives the launcher's home screen end to end under Robolectric through the Launcher harness.
 * Each test types a nickname, taps nodes found by their text, and checks the intents started, the
 * view-model values and the files written. The other side of each flow is played by hand: game
 * activities and SessionService are built from the intents the launcher started, ActivityManager
 * is given a game process, and HelperStandIn acts as the 32-bit helper. Several tests change
 * system properties, installed packages or files first, then call comeBack before checking the
 * screen. The small extensions s, play and says look up strings, find the Play button and test
 * that texts are on screen.
 */
package net.dramevan.mobile.ui.screens

import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.file.Files
import net.dramevan.mobile.HelperState
import net.dramevan.mobile.Hosts
import net.dramevan.mobile.Launcher
import net.dramevan.mobile.R
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.data.LegacyGameData
import net.dramevan.mobile.data.Nickname
import net.dramevan.mobile.game.GameRun
import net.dramevan.mobile.game.LegacyGameActivity
import net.dramevan.mobile.game.QuickCommands
import net.dramevan.mobile.game.SessionService
import net.dramevan.mobile.game.SoundPack
import net.dramevan.mobile.game.UrpGameActivity
import net.dramevan.mobile.game.WarmGame
import net.dramevan.mobile.game.WarmGameActivity
import net.dramevan.mobile.helper.Helper32
import net.dramevan.mobile.standin.HelperStandIn
import net.dramevan.mobile.standin.StandIns
import net.dramevan.mobile.update.GameData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import urpclient.BaseGame
import urpclient.Engine

/** Each job of the home screen, from the launcher's start (MainActivity) against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1900dp")
class HomeScreenTest {
    /**
     * The vararg is spread into getString's format arguments, so one helper covers both plain and
     * formatted strings.
     */
    private fun Launcher.s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * The node must carry exactly one Text, equal to the uppercased Play label, so other nodes
     * that merely contain the word don't match; first throws if no such node exists.
     */
    private fun Launcher.play() = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(s(R.string.home_nav_play).uppercase()) }
    /**
     * True only if every given string appears as a whole text on screen, not as part of a longer
     * one.
     */
    private fun Launcher.says(vararg what: String) = texts().let { t -> what.all { it in t } }

    @Test
    fun aWrongNicknameShowsItsMessageAndBlocksPlay() = Launcher().use { l ->
        for ((typed, problem) in listOf("ab" to Nickname.Problem.TOO_SHORT, "Bad!Name" to Nickname.Problem.CHARACTERS)) {
            // Each bad name must show its own Nickname.Problem message and leave Play disabled.
            l.type(typed)
            assertTrue(l.says(Nickname.message(l.app, problem)))
            assertTrue(l.play().config.contains(SemanticsProperties.Disabled))
        }
        // Spaces become underscores; the name is valid, so Play opens and the rules give way to the tip.
        l.type("Ana Lopez")
        l.show("home-nickname")
        // The space typed in the name is stored as an underscore.
        assertEquals("Ana_Lopez", l.vm.nickname.value)
        assertFalse(l.play().config.contains(SemanticsProperties.Disabled))
        // None of the Problem messages may remain once the name is valid.
        assertTrue(l.texts().none { t -> Nickname.Problem.entries.any { t == Nickname.message(l.app, it) } })
    }

    @Test
    fun playShowsTheFileGateOnceThenStartsTheGame() {
        val app = RuntimeEnvironment.getApplication()
        // An emptied sound archive is a broken finding of the quick file check.
        File(SoundPack.root(app), "assets/audio/sfx/GENRL.osw").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        Launcher().use { l ->
            l.type("Ana_Lopez")
            l.click(l.s(R.string.home_nav_play).uppercase())
            l.show("home-gate")
            // The gate's message carries Check, which opens the file check; no game starts.
            assertTrue(l.started().none { it.component?.className?.contains(".game.") == true })
            l.click(l.s(R.string.home_check))
            // FilesUi.open is shared state, so it is closed again before Play is tapped a second
            // time.
            assertEquals(FilesUi.Page.CHECK, FilesUi.open.value)
            FilesUi.close()
            // Warned once, the second tap passes the gate and GameLauncher starts the game.
            l.click(l.s(R.string.home_nav_play).uppercase())
            assertEquals("net.dramevan.mobile.game.UrpGameActivity", l.started().last().component?.className)
        }
    }

    @Test
    fun theOlderBuildListedInTheTablePlaysInTheLegacyHostAndJoins() = Launcher().use { l ->
        // The older build installed, its game data already copied into the launcher's folder.
        BaseGame.install(l.app, File(l.app.filesDir.parentFile, "older-game"), "2.00", 200, "libGTASA.so", 64, "arm64-v8a")
        LegacyGameData.LITE_FOLDERS.forEach { File(l.app.getExternalFilesDir(null), it).mkdirs() }
        l.comeBack()
        l.type("Ana_Lopez")
        l.click(l.s(R.string.home_nav_play).uppercase())
        val play = l.started().last()
        assertEquals(LegacyGameActivity::class.java.name, play.component?.className)
        // The activity is built from the very intent Play started, so it runs with exactly what
        // the launcher passed.
        val game = Robolectric.buildActivity(LegacyGameActivity::class.java, play).setup()
        l.settle(10)
        // Engine.sent records native calls by name; the last nativeConnect call must carry the
        // typed nickname.
        assertTrue(Engine.sent("nativeConnect").last().contains("Ana_Lopez"))
        assertTrue(GameRun.texts(game.get().window.decorView).contains("Joined the server"))
    }

    @Test
    fun aBuildTheTableMarksUnsupportedIsToldSoAndNothingStarts() = Launcher().use { l ->
        BaseGame.install(l.app, File(l.app.filesDir.parentFile, "unsupported-game"), "1.08", 108, "libGTASA.so", 64, "arm64-v8a")
        l.comeBack()
        l.show("home-unsupported")
        assertTrue(l.says(l.s(R.string.home_gc_not_supported)))
        l.type("Ana_Lopez")
        l.click(l.s(R.string.home_nav_play).uppercase())
        // The detail message is formatted with the same version, library name and bit count that
        // were given to install.
        assertTrue(l.says(l.s(R.string.launch_gta_build_unsupported_detail, "1.08", "libGTASA.so", "64")))
        assertTrue(l.started().none { it.component?.className?.contains(".game.") == true })
    }

    @Test
    fun theChosenServerShowsItsNamePlayersAndPingAndRefreshes() = Launcher().use { l ->
        l.show("home-server")
        assertTrue(l.says("Stand-in Roleplay | own server", "3 / 200", "Ana_Lopez", "Victor_Hale", "Mika_Stone"))
        // A ping is shown as text ending in " MS".
        assertTrue(l.texts().any { it.endsWith(" MS") })
        val before = l.vm.server.value.lastUpdatedMillis
        l.click(l.s(R.string.srv_refresh))
        // Both timestamps are asserted non-null, and a refresh must give a strictly later one.
        assertTrue(l.vm.server.value.lastUpdatedMillis!! > before!!)
        assertTrue(l.says(l.s(R.string.home_status_online).uppercase(), "3 / 200"))
    }

    @Test
    fun aRunningGameIsReturnedToOrDisconnected() = Launcher().use { l ->
        l.type("Ana_Lopez")
        l.click(l.s(R.string.home_nav_play).uppercase())
        // The host's part: the game starts in its process, joins, and stays alive behind the launcher.
        val game = Robolectric.buildActivity(UrpGameActivity::class.java, l.started().last()).setup()
        l.settle(30)
        // A process named after the package with ":game" is listed in ActivityManager as running,
        // so the game counts as alive after its activity stops.
        val process = ActivityManager.RunningAppProcessInfo().apply { processName = "${l.app.packageName}:game" }
        shadowOf(l.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        // Pausing and stopping the activity is what leaving the game for the launcher does to it.
        game.pause().stop()
        l.comeBack()
        l.show("home-in-game")
        val resume = l.s(R.string.game_menu_resume).uppercase()
        l.click(resume)
        assertEquals(UrpGameActivity::class.java.name, l.started().last().component?.className)
        l.click(l.s(R.string.game_menu_disconnect))
        // Started service intents are drained one by one until the disconnect one is found;
        // generateSequence ends at null, so first throws if it never came.
        val disconnect = generateSequence { shadowOf(l.app).nextStartedService }.first { it.action == SessionService.ACTION_DISCONNECT }
        // The service is created and given the command by hand so the disconnect runs inside this
        // test.
        Robolectric.buildService(SessionService::class.java, disconnect).create().startCommand(0, 1)
        l.settle(30)
        // Once disconnected, the Resume button is gone.
        assertFalse(l.says(resume))
    }

    @Test
    fun aGameLoadedBehindTheLauncherIsHeldUntilPlayTakesIt() = Launcher().use { l ->
        l.type("Ana_Lopez")
        l.comeBack()
        // The host's part: the game the launcher asked for loads behind it, in the game's process.
        Robolectric.buildActivity(WarmGameActivity::class.java, l.started().last { it.component?.className == WarmGame.HOST_ACTIVITY }).setup()
        shadowOf(l.app.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${l.app.packageName}:game", Process.myPid(), null)))
        // Counts the app's bound service connections, read again at each call.
        val bound = { shadowOf(l.app).boundServiceConnections.size }
        // until keeps checking until the launcher holds exactly one connection to the loaded game.
        assertTrue(l.until { bound() == 1 })
        l.click(l.s(R.string.home_nav_play).uppercase())
        // Play hands the loaded game over with EXTRA_PLAY set and then unbinds, leaving no
        // connections.
        assertTrue(l.started().last().getBooleanExtra(WarmGame.EXTRA_PLAY, false))
        assertEquals(0, bound())
    }

    @Test
    fun whatsNewShowsTheNotesOfThisVersionUntilClosed() {
        // The release stand-in serving this build (version code 100) as the latest.
        val data = Files.createTempDirectory("standins").toFile()
        File("stubs/data").copyRecursively(data)
        // Setting the listed release to this build's version code and name makes it the current
        // version, so What's new shows instead of an update offer.
        File(data, "standins.json").apply { writeText(readText().replace("\"versionCode\": 101", "\"versionCode\": 100").replace("0.41.6", "0.41.5")) }
        Launcher(data = data).use { l ->
            l.show("home-whats-new")
            assertTrue(l.says(l.s(R.string.home_whats_new, "0.41.5"), "Map packs from servers; faster server list."))
            l.click(l.s(R.string.close))
            // Closing the card clears whatsNew to null.
            assertNull(l.vm.whatsNew.value)
        }
    }

    @Test
    fun newsShowsAndOpensItsLink() = Launcher().use { l ->
        assertTrue(l.says("Map packs are here", "Weekend event", "New launcher"))
        l.click("Weekend event")
        // Tapping a news item starts an intent whose data is the item's link.
        assertEquals("https://launcher-server.example/events", l.started().last().dataString)
    }

    @Test
    fun anUpdateAndTheHelperDownloadThenOpenTheInstallerAndHomeFollowsTheHelpersGame() = Launcher().use { l ->
        shadowOf(l.app.packageManager).setCanRequestPackageInstalls(true)
        val apk = "application/vnd.android.package-archive"
        l.click(l.s(R.string.home_update_out, "0.41.6"))
        l.settle(20)
        // After the download settles, the last intent started carries the APK type, meaning the
        // installer was opened.
        assertEquals(apk, l.started().last().type)
        // A 32-bit game on this 64-bit launcher, on a phone that runs 32-bit code, plays through the
        // 32-bit helper, offered once seen.
        ShadowBuild.setSupported32BitAbis(arrayOf("armeabi-v7a"))
        BaseGame.install(l.app, File(l.app.filesDir.parentFile, "older-game"), "2.00", 200, "libGTASA.so", 32, "armeabi-v7a")
        l.comeBack()
        l.show("home-helper")
        // The cast fails the test if the helper state is anything but Needed.
        val helper = l.vm.helper.value as HelperState.Needed
        // The helper button's label is built from the release and the need, so the same call finds
        // it.
        l.click(Helper32.prompt(l.app, helper.release, helper.need))
        l.settle(20)
        val install = l.started().last()
        assertEquals(apk, install.type)
        // The installer is handed this helper APK file.
        assertTrue(install.data.toString().endsWith("urp-helper32-1.0.7.apk"))
        // The installer's part: the helper of the stand-in release is installed; Play hands over to
        // it, and the host hands Play's intent to the helper, whose game runs there.
        val game32 = HelperStandIn.install(l.app, File(l.app.filesDir.parentFile, "helper32"), helper.release!!.versionCode.toLong())
        l.comeBack()
        l.type("Ana_Lopez")
        l.click(l.s(R.string.home_nav_play).uppercase())
        val play = l.started().last()
        assertEquals(Helper32.ACTION_PLAY, play.action)
        // The helper receives Play's intent, as the host would pass it on.
        game32.play(play)
        // In the helper's game the player adds a quick command and turns chat times on.
        game32.change("quick_commands.txt", "cmd\t1\t0\t1\t\tHelp\t/help\n")
        game32.ingame("chatTimestamps=true\n")
        l.comeBack()
        val connected = l.s(R.string.game_session_connected, System.getProperty(StandIns.SERVER_PROPERTY))
        assertTrue(l.shows(connected))
        // The quick command added in the helper's game is now read from the launcher's own data
        // folder.
        assertEquals("/help", QuickCommands.load(l.app.applicationInfo.dataDir).commands.single().text)
        l.click(l.s(R.string.game_menu_resume).uppercase())
        val resume = l.started().last()
        assertEquals(Helper32.ACTION_RESUME, resume.action)
        // The Resume intent carries the chat-times setting that was turned on in the helper.
        assertTrue(resume.getBooleanExtra("urp.chatTimestamps", false))
        l.comeBack()
        l.click(l.s(R.string.game_menu_disconnect))
        // until keeps checking until the connected message has left the screen after the
        // disconnect.
        assertTrue(l.until { !l.texts().contains(connected) })
        // Played again, the helper's game crashes; its report is the launcher's crash card.
        l.click(l.s(R.string.home_nav_play).uppercase())
        game32.play(l.started().last())
        game32.crash("crash-32.txt", "Native crash in the helper")
        l.comeBack()
        l.show("home-crash")
        assertTrue(l.says("crash-32.txt"))
        // The latest crash report holds exactly the text the helper wrote.
        assertEquals("Native crash in the helper", CrashReports.latest(l.app)!!.readText())
    }

    @Test
    fun gameDataThatFailedIsRetried() = Launcher().use { l ->
        // The data is gone and its host answers nothing until the stand-in comes back.
        System.setProperty(Hosts.PROPERTY, l.standIns.base + "/gone")
        // Deleting the data folder makes the launcher need the game data again.
        GameData.dir(l.app).deleteRecursively()
        l.comeBack()
        l.show("home-game-data")
        assertTrue(l.says(l.s(R.string.home_data_unreachable)))
        System.setProperty(Hosts.PROPERTY, l.standIns.base)
        l.click(l.s(R.string.discord_try_again))
        l.settle(20)
        // After the retry, version 3 of the game data is installed.
        assertEquals(3, GameData.installedVersion(l.app))
    }

    @Test
    fun aCrashReportIsSavedSharedCheckedAndDismissed() {
        val app = RuntimeEnvironment.getApplication()
        // The game, started as Play starts it in a new process, dies of a Java crash on its main thread.
        Thread.setDefaultUncaughtExceptionHandler(null)
        GameRun.start()
        // Calling the handler directly with the main thread and an exception does what an uncaught
        // crash on that thread would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, IllegalStateException("boom"))
        Launcher().use { l ->
            val report = CrashReports.latest(app)!!
            // The saved report names the crash kind and the exception with its message.
            assertTrue(report.readText().let { "Java crash" in it && "IllegalStateException: boom" in it })
            l.show("home-crash")
            l.click(l.s(R.string.card_save))
            assertTrue(l.says(l.s(R.string.home_saved_to, report.name)))
            l.click(l.s(R.string.card_share))
            assertEquals(Intent.ACTION_CHOOSER, l.started().last().action)
            l.click(l.s(R.string.files_browse_check))
            assertEquals(FilesUi.Page.CHECK, FilesUi.open.value)
            FilesUi.close()
            l.click(l.s(R.string.close))
            assertFalse(l.says(report.name))
            // Closing the card dismisses the report, so CrashReports.latest finds none.
            assertNull(CrashReports.latest(app))
        }
    }
}
