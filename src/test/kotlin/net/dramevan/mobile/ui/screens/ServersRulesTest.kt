/*
 * Unit checks of two Servers-screen rules. playedAgo names elapsed time by its largest whole unit.
 * passwordedNow prefers the latest live query over the listing.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.runtime.mutableStateOf
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampServerInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersRulesTest {

    @Test
    fun playedAgoSaysTheLargestWholeUnit() {
        // A fixed now keeps the results independent of the test machine's clock.
        val now = 1_800_000_000_000L
        fun ago(seconds: Long) = playedAgo(now - seconds * 1000, now)
        // Anything under a minute reads the same as zero seconds.
        assertEquals(ago(0), ago(59))
        assertEquals("1 minute ago", ago(60))
        // 7,199 seconds is 1 hour 59 minutes 59 seconds, which rounds down to 1 hour.
        assertEquals("1 hour ago", ago(7_199))
        // 86,399 seconds is one second short of a day, so hours are still the unit.
        assertEquals("23 hours ago", ago(86_399))
        assertEquals("3 days ago", ago(3 * 86_400))
        // A clock set back counts as just now.
        assertEquals(ago(0), playedAgo(now + 60_000, now))
    }

    @Test
    fun theLatestQueryDecidesWhetherAServerIsLocked() {
        val address = ServerAddress("a.example", 7777)
        val listed = ListedServer(address, 1, 10, "rp", "en", passworded = true, openMp = false)
        val live = mutableStateOf(emptyMap<String, ServerLive>())
        // With no live entry, the listing's passworded flag decides.
        assertTrue(passwordedNow(address.key, listed, live))
        // With neither a listing nor a live entry, the server counts as open.
        assertFalse(passwordedNow(address.key, null, live))
        // The live info reports the server as not passworded, and that overrides the listing.
        live.value = mapOf(address.key to ServerLive(SampServerInfo("A", "rp", "en", 1, 10, false, 40)))
        assertFalse(passwordedNow(address.key, listed, live))
    }
}
