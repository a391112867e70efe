package net.dramevan.mobile.ui.screens

import java.net.URL
import net.dramevan.mobile.Launcher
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
    /**
     * JUnit makes a new instance for each test, so every test starts from a freshly opened
     * launcher.
     */
    private val l = Launcher().apply { go(Destination.SERVERS) }
    /**
     * A getter, so each access reads the latest settings rather than a copy taken at construction.
     */
    private val settings get() = l.vm.settings.value
    private val own = "Stand-in Roleplay | own server"
    private val locked = "Старый Город DM"
    private val open = "Freeroam Stand-in"
    /**
     * Only the three names are kept, in screen order, so the assertions see how the list is
     * sorted.
     */
    private fun listed() = l.texts().filter { it in listOf(own, locked, open) }
    private fun port(i: Int) = "127.0.0.1:" + l.standIns.servers[i].port

    init {
        l.shows(open)
    }

    @After
    fun close() = l.close()

    /** Picks the locked server from its row, giving its password when asked; Home then plays it. */
    private fun pickLocked() {
        l.click(locked)
        assertTrue(l.texts().contains("This server needs a password."))
        l.type("secret", title = "Server password")
        l.click("OK")
    }

    @Test
    fun thePublicListLoadsAndIsSearchedFilteredSortedAndFlipped() {
        assertEquals(listOf(own, locked, open), listed())
        // The lowercase search matches the capitalised name, so the search ignores case; the
        // second argument picks the text field.
        l.type("город", 1)
        assertEquals(listOf(locked), listed())
        l.type("", 1)
        l.click("ANY LANGUAGE")
        l.click("ESPAÑOL")
        assertEquals(listOf(open), listed())
        l.click("ESPAÑOL")
        // last = true taps the last node with this label, the chip rather than the filter menu.
        l.click("ANY LANGUAGE", last = true)
        l.click("NAME")
        // The first NAME tap sorts by name; the second flips that order.
        assertEquals(listOf(open, own, locked), listed())
        l.click("NAME")
        l.show("servers-by-name-flipped")
        assertEquals(listOf(locked, own, open), listed())
    }

    @Test
    fun listedRowsShowTheirLiveStatus() {
        // The listing has no ping; each row's own query brings it.
        assertTrue(l.until { "— MS" !in l.texts() })
        assertTrue(l.show("servers-live").containsAll(listOf("3/200", "2/50", "0/100")))
    }

    @Test
    fun starringPassesTheDiscordGateThenTheServerIsSavedAndUnstarred() {
        l.click("Add to favourites", title = open)
        assertTrue(l.shows("/mobile "))
        val command = l.show("servers-discord-gate").first { it.startsWith("/mobile ") }
        // The command typed in Discord, as the portal receives it.
        URL("${l.standIns.base}/portal.example/api/mobile/discord/link?code=${command.removePrefix("/mobile ")}").readText()
        assertTrue(l.shows("FAVOURITE"))
        assertFalse(l.texts().contains("Link your Discord"))
        assertEquals(listOf(open), settings.favourites.map { it.name })
        // The saved card, above the list, picks it.
        l.click(open)
        assertTrue(l.shows(open))
        // Picking the saved card makes the open server Home's target.
        assertEquals(port(2), settings.server?.key)
        l.go(Destination.SERVERS)
        l.click("Remove from favourites", title = open)
        assertTrue(settings.favourites.isEmpty())
        assertFalse(l.texts().contains("FAVOURITE"))
    }

    @Test
    fun aBadAddressCantBeJoinedAndAGoodOneBecomesHomesTarget() {
        l.type("not an address", 0)
        l.click("Join")
        // A bad address leaves no target, and the join box is still shown.
        assertEquals(null, settings.server)
        assertTrue(l.texts().contains("JOIN BY ADDRESS"))
        l.type(port(2), 0)
        l.click("Join")
        assertTrue(l.shows(open))
        l.show("home-typed-target")
        assertEquals(port(2), settings.server?.key)
    }

    @Test
    fun aLockedServerBecomesHomesTargetWithItsPassword() {
        pickLocked()
        assertTrue(l.shows(locked))
        l.show("home-locked-target")
        assertEquals(port(1), settings.server?.key)
        // The password is stored under the locked server's key.
        assertEquals("secret", settings.serverPasswords[port(1)])
    }

    @Test
    fun aPlayedServerIsListedAndForgotten() {
        l.click(open)
        l.type("Ana_Lopez")
        l.click("PLAY")
        l.go(Destination.SERVERS)
        assertTrue(l.shows("LAST PLAYED"))
        // A history row starts with the address followed by " · ".
        assertTrue(l.texts().any { it.startsWith(port(2) + " · ") })
        l.click("Server info", title = open)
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
        // The locked name's Cyrillic bytes read as windows-1252 are what the row shows once Latin
        // is chosen.
        assertTrue(l.shows(String(locked.toByteArray(charset("windows-1251")), charset("windows-1252"))))
        l.show("servers-latin")
    }

    @Test
    fun detailsShowInfoRulesAndPlayersAndKeepThisServersNicknameAndPassword() {
        l.click("Server info", title = locked)
        l.shows("Борис")
        val shown = l.show("servers-details")
        assertTrue(shown.containsAll(listOf(port(1), "0.3.7-R2", "Los Santos", "lagcomp", "On")))
        // Players keep the server's order until the NAME sort reverses them.
        assertEquals(listOf("Игорь", "Борис"), shown.filter { it == "Игорь" || it == "Борис" })
        l.click("NAME", last = true)
        assertEquals(listOf("Борис", "Игорь"), l.texts().filter { it == "Игорь" || it == "Борис" })
        l.type("Igor Two", title = "Nickname on this server")
        l.type("pw", title = "Server password")
        // The per-server nickname is stored with the space replaced by an underscore.
        assertEquals("Igor_Two", settings.serverNicknames[port(1)])
        assertEquals("pw", settings.serverPasswords[port(1)])
        // With its password kept, the sheet's Play picks the locked server without asking.
        l.click("PLAY", last = true)
        assertFalse(l.texts().contains("This server needs a password."))
        assertTrue(l.shows(locked))
        assertEquals(port(1), settings.server?.key)
    }
}
