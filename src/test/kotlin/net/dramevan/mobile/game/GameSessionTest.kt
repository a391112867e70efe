/*
 * Robolectric tests that bring up the game activities, advance time with idle, push engine events
 * through Engine.feed, and check the native calls recorded by Engine.sent alongside the texts on
 * screen and the state saved under the app's data directory. GameRun supplies the shared app, the
 * launch intent and the helpers, such as back, click and start, that the tests use to drive the
 * game.
 */
package net.dramevan.mobile.game

import android.app.ActivityManager
import android.content.Intent
import android.os.Process
import net.dramevan.mobile.R
import net.dramevan.mobile.WarmStart
import net.dramevan.mobile.GameLauncher
import net.dramevan.mobile.game.GameRun.app
import net.dramevan.mobile.game.GameRun.idle
import net.dramevan.mobile.game.GameRun.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import urpclient.Engine

/** Issue 12: Play starts the game on the engine stand-in; the launcher's Disconnect reaches it; issue 20: Reconnect. */
@RunWith(RobolectricTestRunner::class)
class GameSessionTest {
    @Test
    fun playBringsUpTheGameAndTheCoverGivesWayToTheOverlay() {
        val game = Robolectric.buildActivity(UrpGameActivity::class.java, GameRun.launchIntent()).setup()
        val root = game.get().window.decorView
        // The cover text is checked before any idle call, because the 600 ms of idle that follows
        // lets it give way to the overlay.
        assertTrue(texts(root).containsAll(listOf("UNITY ROLEPLAY", "Connecting to 127.0.0.1:7777...")))
        idle(600)
        assertFalse(texts(root).contains("UNITY ROLEPLAY"))
        // The serial is read back from preferences so the expected connect line matches whatever
        // identity the game stored; the tab-separated fields are host, port, nick, an empty field,
        // then the serial.
        val serial = app.getSharedPreferences("urp_identity", 0).getString("serial", null)!!
        assertEquals(listOf("127.0.0.1\t7777\tNick_Name\t\t$serial"), Engine.sent("nativeConnect"))
        // The {00FF00} colour code is expected to be stripped, so the line shows as plain "Hello
        // world".
        Engine.feed("chat", "FF8800FF", "Hello {00FF00}world")
        idle(300)
        assertTrue(texts(root).contains("Hello world"))
        // While the session is live this reports its address; after Disconnect it returns null.
        assertEquals("127.0.0.1:7777", GameSession.server(app))
    }

    @Test
    fun theLaunchersDisconnectReachesTheGame() {
        val game = GameRun.start()
        // Starting the game also starts SessionService; reading that intent here means the next
        // one read belongs to the disconnect.
        assertEquals(SessionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The launcher's request; the game process's SessionService takes it.
        GameLauncher.disconnect(app)
        // The service is built from the intent the launcher sent and is driven by hand, because
        // Robolectric does not run started services on its own.
        Robolectric.buildService(SessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle(500)
        assertEquals(1, Engine.sent("nativeLeave").size)
        assertTrue(game.get().isFinishing)
        assertNull(GameSession.server(app))
    }

    /**
     * Feeds a white chat line and reports whether it shows after 300 ms, which proves the game is
     * live and drawing.
     */
    private fun chatShows(game: android.app.Activity): Boolean {
        Engine.feed("chat", "FFFFFFFF", "Hello")
        idle(300)
        return texts(game.window.decorView).contains("Hello")
    }

    @Test
    fun reconnectFromTheMenuJoinsAgain() {
        val game = GameRun.start()
        val root = game.get().window.decorView
        // Back opens the in-game menu that holds the Reconnect entry.
        GameRun.back(game.get())
        GameRun.click(root, app.getString(R.string.game_menu_reconnect))
        idle(600)
        assertEquals(1, Engine.sent("nativeReconnect").size)
        // Two join messages are expected, one from the first start and one from the reconnect.
        assertEquals(2, texts(root).count { it == "Joined the server" })
    }

    @Test
    fun aGameLoadedBehindTheLauncherIsPlayed() {
        GameRun.launchIntent()
        // Started as WarmStart starts it, in the game process (this one here).
        val warm = Intent().setClassName(app, WarmGame.HOST_ACTIVITY).putExtra(WarmGame.EXTRA_FINGERPRINT, WarmStart.fingerprint(app))
        val game = Robolectric.buildActivity(WarmGameActivity::class.java, warm).setup()
        // Listing a process named with GameProcess.SUFFIX under this pid makes the code treat the
        // current process as the game process.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName + GameProcess.SUFFIX, Process.myPid(), null)))
        idle(1000)
        assertEquals(WarmGame.READY, WarmGame.read(app.applicationInfo.dataDir)!!.state)
        // The host is loaded but not connected, and it waits at READY until Play arrives.
        assertTrue(Engine.sent("nativeConnect").isEmpty())
        val play = GameLauncher.planLaunch(app, "Nick_Name", GameRun.settings) as GameLauncher.Plan.Start
        // Play reaches the running host as a new intent, which moves it to PLAYING.
        game.newIntent(play.intent)
        idle(600)
        assertEquals(WarmGame.PLAYING, WarmGame.read(app.applicationInfo.dataDir)!!.state)
        assertTrue(chatShows(game.get()))
    }

    @Test
    fun aWarmHostFirstStartedByPlayIsPlayedWithoutTheLauncherOverIt() {
        GameRun.launchIntent()
        // With EXTRA_PLAY the host goes straight into play, so it reaches PLAYING without waiting
        // at READY.
        val warm = Intent().setClassName(app, WarmGame.HOST_ACTIVITY).putExtra(WarmGame.EXTRA_PLAY, true)
        val game = Robolectric.buildActivity(WarmGameActivity::class.java, warm).setup()
        idle(600)
        assertEquals(WarmGame.PLAYING, WarmGame.read(app.applicationInfo.dataDir)!!.state)
        // No activity is started on top, so the launcher is not brought over the game.
        assertNull(shadowOf(game.get()).nextStartedActivity)
    }
}
