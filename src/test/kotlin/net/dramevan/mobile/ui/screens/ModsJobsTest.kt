/*
 * Drives the Mods tab through the Launcher harness. Mod files are written into the app's cache
 * folder, and the result is checked in Mods.monetDir, where a ".off" suffix marks a mod that is
 * switched off. The tests cover the crash notice after a failed start, catalog downloads, pasted
 * and shared links, picked files, and a download cancelled against a socket that never answers.
 * Hosts.PROPERTY is changed for one test and restored afterwards.
 */
package net.dramevan.mobile.ui.screens

import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import net.dramevan.mobile.Hosts
import net.dramevan.mobile.Launcher
import net.dramevan.mobile.R
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.ui.Destination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The Mods tab's jobs, from MainActivity, on mod files made for the run and the catalog stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val radar = "https://mods.example/dl/mobile/files/radar-zoom.luac"
    /**
     * The same OK label confirms several dialogs, so it is looked up once.
     */
    private val ok = app.getString(R.string.ok)

    /** A compiled Lua script (its first bytes say so), and a plain one, which ModImport has no place for. */
    private fun script(name: String) = File(app.cacheDir, name).apply { writeBytes(byteArrayOf(0x1B, 0x4C, 0x4A, 0x02, 0x0A)) }
    /**
     * This plain Lua source has no compiled header, which is why it is counted as not a mod.
     */
    private fun plain(name: String) = File(app.cacheDir, name).apply { writeText("print('hi')\n") }
    /**
     * Only a regular file counts, and the name must match exactly, so "x.off" and "x" are checked
     * separately.
     */
    private fun installed(name: String) = File(Mods.monetDir(app), name).isFile

    @Test
    fun listsModsWithTheCrashWarningSwitchesOneAndDeletesIt() {
        Mods.makeFolders(app)
        script("speedo.luac").copyTo(File(Mods.monetDir(app), "speedo.luac"))
        // Loading is turned on first so the crash marker has something to switch off.
        Mods.setLoadMods(app, true)
        // The last game start died while loading mods: the launcher switches them off as it starts.
        Mods.markLoading(app.applicationInfo.dataDir)
        Launcher().use { l ->
            l.go(Destination.MODS)
            assertTrue(l.shows(app.getString(R.string.mods_crash_notice)))
            assertTrue("speedo.luac" in l.show("mods-crashed"))
            // The launcher has already turned mod loading off by the time the tab is shown.
            assertFalse(Mods.loadMods(app))
            l.toggle(app.getString(R.string.home_nav_mods))
            assertTrue(Mods.loadMods(app))
            assertFalse(l.shows(app.getString(R.string.mods_crash_notice), 0))
            l.toggle("speedo.luac")
            // Switching the mod off leaves it installed under the ".off" name.
            assertTrue(installed("speedo.luac.off"))
            l.click("speedo.luac")
            assertTrue(l.shows(app.getString(R.string.files_mods_none)))
            // Tapping the mod deleted it, and the list now shows no mods.
            assertFalse(installed("speedo.luac.off"))
        }
    }

    @Test
    fun aCatalogEntryIsDownloadedCheckedAndInstalledSwitchedOff() = Launcher().use { l ->
        l.go(Destination.MODS)
        l.click("Radar Zoom")
        assertTrue(l.shows(app.getString(R.string.mods_switched_off_below)))
        assertTrue("radar-zoom.luac" in l.show("mods-catalog"))
        // A catalog download is installed switched off.
        assertTrue(installed("radar-zoom.luac.off"))
    }

    @Test
    fun aPastedLinkIsRefusedWithItsReasonOrDownloadedConfirmedAndInstalled() = Launcher().use { l ->
        l.go(Destination.MODS)
        // The same link over plain http is refused with its own reason.
        l.type(radar.replace("https", "http"))
        l.click(ok)
        assertTrue(l.shows(app.getString(R.string.modsrc_dl_not_https)))
        l.type(radar)
        l.click(ok)
        assertTrue(l.shows(app.getString(R.string.mods_lua_compiled)))
        l.show("mods-confirm")
        // last = true picks the final node with this text, the dialog's button, rather than an
        // earlier OK.
        l.click(ok, last = true)
        assertTrue(l.shows(app.getString(R.string.mods_switched_off_below)))
        assertTrue(installed("radar-zoom.luac.off"))
    }

    @Test
    fun pickedFilesAreImportedAndAFileWithNoPlaceIsCounted() = Launcher().use { l ->
        l.go(Destination.MODS)
        l.click(app.getString(R.string.gta_sa_pick).uppercase())
        l.pick(Uri.fromFile(script("tags.luac")), Uri.fromFile(plain("notes.lua")))
        // The plural is formatted for one file skipped with an empty first argument, then trimmed
        // of the spaces that argument leaves at either end.
        assertTrue(l.shows(app.resources.getQuantityString(R.plurals.modsrc_added_skipped, 1, "", 1).trim()))
        assertTrue("tags.luac" in l.show("mods-picked"))
        assertTrue(installed("tags.luac"))
    }

    @Test
    fun aFileOrALinkSharedFromAnotherAppIsOfferedThenImported() {
        // Starting from a share intent carrying a file stream opens the launcher on Mods with the
        // file offered.
        Launcher(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(plain("notes.lua")))).use { l ->
            // The launcher opens on Mods and asks first.
            assertTrue("notes.lua" in l.show("mods-shared"))
            l.click(ok, last = true)
            // The shared plain script is refused as not a mod, named by its file name.
            assertTrue(l.shows(app.getString(R.string.modsrc_not_a_mod, "notes.lua")))
            // A second share reaches the running activity through newIntent; the link sits inside
            // text and ends with a full stop.
            l.controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "try this: $radar."))
            assertTrue(l.shows(app.getString(R.string.mods_lua_compiled)))
            l.click(ok, last = true)
            assertTrue(l.shows(app.getString(R.string.mods_switched_off_below)))
            assertTrue(installed("radar-zoom.luac.off"))
        }
    }

    @Test
    fun aRunningDownloadIsCancelled() = Launcher().use { l ->
        l.go(Destination.MODS)
        // A host that takes the request and never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val hosts = System.getProperty(Hosts.PROPERTY)
            System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:${silent.localPort}")
            try {
                l.type(radar)
                l.click(ok)
                assertTrue(app.getString(R.string.mods_downloading_file) in l.show("mods-downloading"))
                l.click(app.getString(R.string.cancel))
                assertFalse(app.getString(R.string.mods_downloading_file) in l.texts())
                // listFiles gives null for a missing folder and orEmpty treats that as empty; no
                // file of the cancelled download may remain.
                assertEquals(emptyList<File>(), Mods.monetDir(app).listFiles()?.toList().orEmpty())
            } finally {
                System.setProperty(Hosts.PROPERTY, hosts)
            }
        }
    }
}
