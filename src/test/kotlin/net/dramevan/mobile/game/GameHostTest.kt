/*
 * Checks the hand-off between launcher and game: a GameSetup written on the launcher side must
 * read back field for field from the app's data directory, and the loading cover must close once
 * the engine connects. Engine.reset() runs before each test, so calls recorded by one test do not
 * show up in another.
 */
package net.dramevan.mobile.game

import android.app.Activity
import android.content.Context
import java.io.File
import net.dramevan.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import urpclient.BaseGame
import urpclient.Engine

@RunWith(RobolectricTestRunner::class)
class GameHostTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshEngine() = Engine.reset()

    @Test
    fun theLaunchersSetupIsWhatTheGameReads() {
        // Installs a base game package under the cache directory with version name "2.10" and
        // version code 4234641.
        val game = BaseGame.install(app, File(app.cacheDir, "gtasa"), "2.10", 4234641L)
        // The arguments are positional, so their order must match GameSetup's constructor; the
        // reads below check each one by its field name.
        GameSetup(
            game.applicationInfo!!.sourceDir, game.applicationInfo!!.nativeLibraryDir, game.versionName,
            game.longVersionCode, 0, "play.example.net", 7777, "Nick_Name", "", "serial",
            true, false, 2, false, true, true, false,
        ).apply { chatStyle = "style"; textCodepage = "1251" }.write(app)

        val read = GameSetup.read(app.applicationInfo.dataDir)!!
        assertEquals(File(game.applicationInfo!!.nativeLibraryDir, "libGame.so").isFile, true)
        assertEquals(listOf("play.example.net", 7777, "Nick_Name", "serial", 4234641L, 2),
            listOf(read.serverHost, read.serverPort, read.nickname, read.serial, read.versionCode, read.chatSize))
        assertEquals(listOf(true, false, true, true, false, "style", "1251", false),
            listOf(read.haptics, read.biggerMenus, read.chatTimestamps, read.showStats, read.serverAudio,
                read.chatStyle, read.textCodepage, read.legacy))
        // With legacy false, hostActivity names UrpGameActivity.
        assertEquals("net.dramevan.mobile.game.UrpGameActivity", GameSetup.hostActivity(read.legacy))
    }

    @Test
    fun theLoadingCoverGivesWayOnceTheEngineJoins() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Engine.start(null, null)
        var gone = false
        // The callback sets gone when the cover gives way.
        LoadingCover(activity, Runnable { gone = true }).show()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.game_joining), GameRun.texts(activity.window.decorView).last())

        GameHost.nativeConnect("play.example.net", 7777, "Nick_Name", "", "serial")
        // 600 ms of looper time lets the cover poll the engine and close.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(gone)
        // The arguments are joined by tabs, and the empty fourth one leaves two tabs side by side.
        assertEquals(listOf("play.example.net\t7777\tNick_Name\t\tserial"), Engine.sent("nativeConnect"))
        assertEquals("status\u001fJoined the server", GameHost.nativePollUi().last())
        // The second poll returns null, so the first poll took the only message.
        assertFalse(GameHost.nativePollUi() != null)
    }
}
