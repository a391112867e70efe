package net.dramevan.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.dramevan.mobile.servers.ServerLinks
import net.dramevan.mobile.ui.Destination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** What other apps hand the launcher: server links and the way back from Discord (shared mods: ModsJobsTest). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1900dp")
class LauncherIntentsTest {
    private fun link(address: String) = Intent(Intent.ACTION_VIEW, Uri.parse("samp://$address"))
    private fun Launcher.field() = nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    @Test
    fun aServerLinkOpensServersWithItsAddressAtStartOrLater() = Launcher(link("127.0.0.1:7777")).use { l ->
        l.show("link-servers")
        assertEquals("127.0.0.1:7777", l.field())
        // Once the address is shown, the link has been taken, so nothing stays waiting in
        // ServerLinks.incoming.
        assertNull(ServerLinks.incoming.value)
        // Back home, a link handed to the running launcher jumps again.
        l.go(Destination.HOME)
        l.controller.newIntent(link("127.0.0.1:7778"))
        l.settle()
        l.show("link-servers-later")
        assertEquals("127.0.0.1:7778", l.field())
    }

    @Test
    fun comingBackFromDiscordRelaunchesTheLauncher() = Launcher().use { l ->
        l.started()
        val back = Robolectric.buildActivity(DiscordReturnActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, l.started().single().component?.className)
        assertTrue(back.isFinishing)
    }
}
