package net.dramevan.mobile.ui.screens

import androidx.lifecycle.ViewModelProvider
import java.net.URL
import net.dramevan.mobile.Launcher
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.ui.Destination
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Servers tab's jobs, from the launcher's start against the stand-ins (stubs/data/standins.json). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class ServersScreenTest {
    private val l = Launcher().apply { go(Destination.SERVERS) }
    private val settings get() = ViewModelProvider(l.activity)[LauncherViewModel::class.java].settings.value
    private val own = "Stand-in Roleplay | own server"
    private val locked = "Старый Город DM"
    private val open = "Freeroam Stand-in"
    private fun listed() = l.texts().filter { it in listOf(own, locked, open) }
    private fun port(i: Int) = "127.0.0.1:" + l.standIns.servers[i].port

    init {
        l.settle(100) { listed().size == 3 }
    }

    @After
    fun close() = l.close()

    private fun pinged(row: String) = l.textsOf(row).any { Regex("\\d+ MS").matches(it) }

    /** Settles until [text] shows, and says whether it does; [name] saves a picture. */
    private fun shows(text: String, name: String? = null): Boolean {
        l.settle(100) { text in l.texts() }
        return text in (name?.let { l.show(it) } ?: l.texts())
    }

    /** Picks the locked server from its row, giving its password when asked; Home then plays it. */
    private fun pickLocked(password: String = "secret") {
        l.click(locked)
        assertTrue(l.texts().contains("This server needs a password."))
        l.type(password, -1)
        l.click("OK")
    }

    @Test
    fun thePublicListLoadsAndIsSearchedFilteredSortedAndFlipped() {
        assertEquals(listOf(own, locked, open), listed())
        l.type("город", 1)
        assertEquals(listOf(locked), listed())
        l.type("", 1)
        l.click("ANY LANGUAGE")
        l.click("ESPAÑOL")
        assertEquals(listOf(open), listed())
        l.click("ESPAÑOL")
        l.click("ANY LANGUAGE", last = true)
        l.click("NAME")
        assertEquals(listOf(open, own, locked), listed())
        l.click("NAME")
        assertEquals(listOf(locked, own, open), l.show("servers-by-name-flipped").filter { it in listOf(own, locked, open) })
    }

    @Test
    fun listedRowsShowTheirLiveStatus() {
        // The listing has no ping; the row's own query brings it.
        l.settle(100) { pinged(open) }
        assertTrue(pinged(open))
    }

    @Test
    fun starringPassesTheDiscordGateThenTheServerIsSavedAndUnstarred() {
        l.click("Add to favourites", within = open)
        val command = l.show("servers-discord-gate").first { it.startsWith("/mobile ") }
        // The command typed in Discord, as the portal receives it.
        URL("${l.standIns.base}/portal.example/api/mobile/discord/link?code=${command.removePrefix("/mobile ")}").readText()
        l.settle(100) { "Link your Discord" !in l.texts() }
        assertFalse(l.texts().contains("Link your Discord"))
        assertEquals(listOf(open), settings.favourites.map { it.name })
        assertTrue(l.texts().contains("FAVOURITE"))
        // The saved card, above the list, picks it.
        l.click(open)
        assertTrue(shows(open))
        assertEquals(port(2), settings.server?.key)
        l.go(Destination.SERVERS)
        l.click("Remove from favourites", within = open)
        assertTrue(settings.favourites.isEmpty())
        assertFalse(l.texts().contains("FAVOURITE"))
    }

    @Test
    fun aBadAddressCantBeJoinedAndAGoodOneBecomesHomesTarget() {
        l.type("not an address", 0)
        l.click("Join")
        assertEquals(null, settings.server)
        assertTrue(l.texts().contains("JOIN BY ADDRESS"))
        l.type(port(2), 0)
        l.click("Join")
        assertTrue(shows(open, "home-typed-target"))
        assertEquals(port(2), settings.server?.key)
    }

    @Test
    fun aLockedServerBecomesHomesTargetWithItsPassword() {
        pickLocked()
        assertTrue(shows(locked, "home-locked-target"))
        assertEquals(port(1), settings.server?.key)
        assertEquals("secret", settings.serverPasswords[port(1)])
    }

    @Test
    fun aPlayedServerIsListedAndForgotten() {
        l.click(open)
        l.type("Ana_Lopez")
        l.click("PLAY")
        l.go(Destination.SERVERS)
        assertTrue(l.textsOf(open).any { it.startsWith(port(2) + " · ") })
        assertTrue(l.texts().contains("LAST PLAYED"))
        l.click("Server info", within = open)
        l.click("Remove from history")
        assertTrue(settings.history.isEmpty())
        l.click("Back")
        assertFalse(l.texts().contains("LAST PLAYED"))
    }

    @Test
    fun theTargetsTextCodepageRedecodesItsRow() {
        pickLocked()
        l.go(Destination.SERVERS)
        l.click("Automatic: Cyrillic (Windows-1251)")
        l.click("Latin (Windows-1252)", last = true)
        assertTrue(shows(String(locked.toByteArray(charset("windows-1251")), charset("windows-1252")), "servers-latin"))
    }

    @Test
    fun detailsShowInfoRulesAndPlayersAndKeepThisServersNicknameAndPassword() {
        l.click("Server info", within = locked)
        shows("Борис")
        val shown = l.show("servers-details")
        assertTrue(shown.containsAll(listOf(port(1), "0.3.7-R2", "Los Santos", "lagcomp", "On")))
        assertEquals(listOf("Игорь", "Борис"), shown.filter { it == "Игорь" || it == "Борис" })
        l.click("NAME", last = true)
        assertEquals(listOf("Борис", "Игорь"), l.texts().filter { it == "Игорь" || it == "Борис" })
        l.type("Igor Two", -2)
        l.type("pw", -1)
        assertEquals("Igor_Two", settings.serverNicknames[port(1)])
        assertEquals("pw", settings.serverPasswords[port(1)])
        // With its password kept, the sheet's Play picks the locked server without asking.
        l.click("PLAY", last = true)
        assertFalse(l.texts().contains("This server needs a password."))
        l.settle(100) { settings.server != null }
        assertEquals(port(1), settings.server?.key)
    }
}
