/*
 * Checks ServerLinks, which accepts an intent only if it is a VIEW with a server-link scheme and a
 * valid port. The address it parses is held in the observable incoming until take() hands it over
 * once. Refused intents leave incoming empty.
 */
package net.dramevan.mobile.servers

import android.content.Intent
import android.net.Uri
import net.dramevan.mobile.data.ServerAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerLinksTest {

    @Test
    fun aServerLinkIsHeldUntilTaken() {
        // The scheme and host are in mixed case and the link carries a path and query, to show how
        // the address is normalised.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("OMP://Play.Example.net:7778/?x=1"))
        assertTrue(ServerLinks.offer(link))
        // The host is stored lowercased, and the path and query are dropped.
        assertEquals(ServerAddress("play.example.net", 7778), ServerLinks.incoming.value)
        assertEquals(ServerAddress("play.example.net", 7778), ServerLinks.take())
        // take() consumes the link, so a second call finds nothing.
        assertNull(ServerLinks.take())
    }

    @Test
    fun otherIntentsAndSchemesAreRefused() {
        // An intent whose action is not VIEW is refused, even with a samp scheme.
        assertFalse(ServerLinks.offer(Intent(Intent.ACTION_SEND, Uri.parse("samp://a.b:7777"))))
        assertFalse(ServerLinks.offer(Intent(Intent.ACTION_VIEW, Uri.parse("https://a.b:7777"))))
        // 70000 is above the highest port, 65535, so the link is refused even though its scheme
        // and intent are right.
        assertFalse(ServerLinks.offer(Intent(Intent.ACTION_VIEW, Uri.parse("samp://a.b:70000"))))
        assertNull(ServerLinks.incoming.value)
    }
}
