/*
 * Robolectric UI tests that drive the launcher through a Launcher helper with go, click, toggle,
 * type and scrollTo, then check what each action left behind. Each test opens the Launcher inside
 * use, so it is closed even when an assertion fails. Settings cards are checked by reloading each
 * config from the app's data folder. Share codes are checked by a round trip, and the file check
 * and cleanup by which files still exist. The game check and the Discord gate are checked by the
 * intents the screens started.
 */
package net.dramevan.mobile.ui.screens

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.URL
import net.dramevan.mobile.Launcher
import net.dramevan.mobile.R
import net.dramevan.mobile.SoundImporter
import net.dramevan.mobile.data.DiscordGate
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.game.ControlLayout
import net.dramevan.mobile.game.ControlsConfig
import net.dramevan.mobile.game.GraphicsConfig
import net.dramevan.mobile.game.GtaCopy
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.game.PadConfig
import net.dramevan.mobile.game.QuickCommands
import net.dramevan.mobile.game.VoiceSettings
import net.dramevan.mobile.ui.Destination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Settings, the Files sheet, the Game check and the Discord gate, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The config loaders read from this folder, so the test sees the same files the Settings cards
     * write.
     */
    private val dir = app.applicationInfo.dataDir
    private fun s(id: Int) = app.getString(id)

    @Test
    fun eachCardWritesWhatTheGameAndTheLauncherReadBack() = Launcher().use { l ->
        val voice = VoiceSettings.load(dir).enabled
        l.go(Destination.SETTINGS)
        l.show("settings")
        l.toggle(s(R.string.set_chat_timestamps))
        l.toggle(s(R.string.card_gfx_fps))
        // The third steering name is clicked and the stored steering is expected to be 2, so a
        // name's position in this list is the value saved.
        l.click(ControlsConfig.steeringNames(app)[2])
        l.toggle(s(R.string.card_pad_invert))
        // Clicking the "/help" entry is expected to add it to the quick commands, as the
        // QuickCommands check below requires.
        l.click("/help")
        l.toggle(s(R.string.set_voice))
        assertTrue(GraphicsConfig.load(dir, false).fpsCounter)
        assertEquals(2, ControlsConfig.load(dir).steering)
        assertTrue(PadConfig.load(dir).invertY)
        assertTrue(QuickCommands.load(dir).hasText("/help"))
        assertNotEquals(voice, VoiceSettings.load(dir).enabled)
        // Chat timestamps are read from the view model's settings state rather than from a file,
        // and are awaited with until instead of read once.
        assertTrue(l.until { l.vm.settings.value.chatTimestamps })
        // Card titles are searched in upper case. The names passed to show come from the resource
        // entry name, for example "settings-card_gfx_title".
        for (card in listOf(R.string.card_gfx_title, R.string.gctl_controls_title, R.string.card_qc_title, R.string.set_voice, R.string.files_title)) {
            l.scrollTo(s(card).uppercase())
            l.show("settings-" + app.resources.getResourceEntryName(card))
        }
    }

    @Test
    fun aLayoutAndACommandListSharedAsCodesImportBack() {
        // A layout that differs from the default ControlLayout() is needed so that restoring it
        // from its code can be told apart from a reset.
        val tweaked = ControlLayout().apply { set(0, "chat", ControlLayout.Tweak(0.1f, 0f, 1.5f, 1f, false)) }
        // The layout is saved before the Launcher starts, so the Settings screen shows it and
        // shares it.
        ControlsConfig.load(dir).withLayout(tweaked).save(dir)
        Launcher().use { l ->
            l.go(Destination.SETTINGS)
            l.click(s(R.string.gctl_chip_share), title = s(R.string.gctl_share_layout))
            // The literal "URP1-..." also starts with the prefix and is skipped, so only a real
            // layout code is taken.
            val layoutCode = l.texts().first { it.startsWith("URP1-") && it != "URP1-..." }
            // "/help" is added first, so the command list's code carries it.
            l.click("/help")
            l.click(s(R.string.card_share), title = s(R.string.card_qc_share_title))
            val commandsCode = l.texts().first { it.startsWith("URPQ1-") }
            l.show("settings-codes")
            // Both are lost (the layout in the game, read back on return), then come back from their codes.
            ControlsConfig.load(dir).withLayout(ControlLayout()).save(dir)
            l.controller.pause().resume()
            // The "✕" titled "/help" removes that command, which makes the later import
            // observable.
            l.click("✕", title = "/help")
            assertFalse(QuickCommands.load(dir).hasText("/help"))
            l.type(layoutCode, title = s(R.string.gctl_use_code))
            l.click(s(R.string.gctl_chip_use), title = s(R.string.gctl_use_code))
            // Equality with the tweaked layout shows the code restores every value of the tweak,
            // not just the slot name.
            assertEquals(tweaked, ControlsConfig.load(dir).layout())
            l.type(commandsCode, title = s(R.string.card_qc_share_title))
            l.click(s(R.string.card_use), title = s(R.string.card_qc_share_title))
            assertTrue(QuickCommands.load(dir).hasText("/help"))
        }
    }

    @Test
    fun theFileCheckFindsADamagedFileAndRepairsIt() {
        // Three zero bytes in controls.properties give the file check a damaged file to flag.
        val controls = File(app.filesDir, "controls.properties").apply { writeBytes(byteArrayOf(0, 0, 0)) }
        // A mod copy left half done in MonetLoader's folder (the app's external media folder).
        val part = File(Mods.monetDir(app), "heal.luac.part").apply { parentFile!!.mkdirs(); writeText("half") }
        Launcher().use { l ->
            l.go(Destination.SETTINGS)
            l.click(s(R.string.files_check).uppercase())
            assertTrue(l.shows(s(R.string.files_repair)))
            l.show("files-check")
            l.click(s(R.string.files_repair).uppercase())
            // The repair also imports the game sounds again; the run waits for that to end too.
            assertTrue(l.until { !controls.exists() && !part.exists() && !SoundImporter.running })
            // The repair keeps the damaged bytes beside the original as controls.properties.bad
            // rather than only deleting them.
            assertTrue(File(controls.path + ".bad").exists())
            l.click(s(R.string.close))
        }
    }

    @Test
    fun cleanupFreesACategory() {
        // 4096 bytes in the cache folder give the temp category something to free.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        Launcher().use { l ->
            l.go(Destination.SETTINGS)
            l.click(s(R.string.files_cleanup))
            assertTrue(l.shows(s(R.string.files_use_temp)))
            // The first Clear, in the temp row named by its title, opens a confirmation. Its own
            // Clear button is then hit with last = true, the last match on screen.
            l.click(s(R.string.files_clear), title = s(R.string.files_use_temp))
            l.show("files-clear")
            l.click(s(R.string.files_clear), last = true)
            assertTrue(l.until { !junk.exists() })
            l.show("files-cleared")
            l.click(s(R.string.close))
        }
    }

    @Test
    fun theGameCheckFindsACopyRemovesItThenOffersTheStoreAndTheFilePicker() = Launcher().use { l ->
        // The base game is gone; a copy of it loaded earlier stands in.
        val copy = File(dir, "files/" + GtaCopy.DIR).apply { mkdirs(); File(this, "base.apk").writeBytes(ByteArray(16)) }
        // The copy's record uses version name 2.10, code 210 and ABI arm64-v8a, with both lists
        // empty.
        GtaCopy.write(copy, "2.10", 210, "arm64-v8a", emptyList(), emptyList())
        // With the package removed, the detector finds no installed game, so the loaded copy is
        // all the check can find.
        shadowOf(app.packageManager).removePackage(GtaSaDetector.PACKAGE)
        l.go(Destination.GAME)
        l.click(s(R.string.home_gc_check))
        assertTrue(l.shows(s(R.string.home_gc_remove_copy)))
        l.show("game-copy")
        l.click(s(R.string.home_gc_remove_copy))
        assertTrue(l.shows(s(R.string.home_gc_open_store)))
        assertFalse(copy.exists())
        // The result is dropped here, so the started() check after the store click looks only at
        // what that click opened.
        l.started()
        l.click(s(R.string.home_gc_open_store))
        // The store offer must open an ACTION_VIEW intent whose data names the game's package.
        assertTrue(l.started().any { it.action == Intent.ACTION_VIEW && GtaSaDetector.PACKAGE in it.dataString.orEmpty() })
        l.click(s(R.string.home_gc_load).uppercase())
        l.pick(Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("not a game") }))
        // GtaFileLoader's emptied literals refuse it; the failure says so as the loader words it.
        assertTrue(l.shows(s(R.string.home_gc_load_read_failed).substringBefore("%")))
        // The store offer is still on screen after the failed load.
        assertTrue(s(R.string.home_gc_open_store) in l.show("game-load"))
    }

    @Test
    fun starringWithNoVerifiedDiscordOpensTheGateWhichStarsOnceTheCodeIsTyped() = Launcher().use { l ->
        l.go(Destination.SERVERS)
        l.type("127.0.0.1:7777", title = s(R.string.set_join_by_address).uppercase())
        l.click(s(R.string.set_favourite_add))
        // DiscordGate.command with an empty code gives the command's fixed start; the full command
        // shown on screen is found by that prefix.
        assertTrue(l.shows(DiscordGate.command("")))
        val command = l.texts().first { it.startsWith(DiscordGate.command("")) }
        l.show("discord-code")
        l.click(s(R.string.card_copy), last = true)
        // The clipboard must hold exactly the command shown, not just its prefix.
        assertEquals(command, app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text)
        l.started()
        l.click(s(R.string.discord_open_discord), last = true)
        assertTrue(l.started().any { it.dataString == DiscordGate.INVITE })
        // The player types the command in Discord, comes back, and the gate checks at once.
        URL("${l.standIns.base}/portal.example/api/mobile/discord/link?code=${command.substringAfter(' ')}").readText()
        l.controller.pause().resume()
        // The gate is closed once its command is no longer shown, and only then must the favourite
        // exist.
        assertTrue(l.until { command !in l.texts() })
        assertTrue(l.vm.settings.value.favourites.any { it.key == "127.0.0.1:7777" })
    }
}
