package net.dramevan.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import net.dramevan.mobile.mods.ModInbox
import net.dramevan.mobile.ui.screens.ModsModel
import net.dramevan.mobile.servers.ServerLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** What other apps hand the launcher: server links, shared mods, the way back from Discord. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherIntentsTest {
    @Test
    fun aServerLinkOpensServersWithItsAddress() = Launcher(Intent(Intent.ACTION_VIEW, Uri.parse("samp://127.0.0.1:7777"))).use { l ->
        l.show("link-servers")
        assertTrue(l.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "127.0.0.1:7777" })
        assertNull(ServerLinks.incoming.value)
    }

    @Test
    fun aSharedModLinkOpensModsAndIsFetched() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Try https://mods.example/dl/mobile/files/speedo.lua.")
        Launcher(share).use { l ->
            l.settle(20)
            l.show("link-mods")
            assertNull(ModInbox.incoming.value)
            // Fetched, it waits for the person's yes.
            assertTrue(ViewModelProvider(l.activity)[ModsModel::class.java].task.value is ModsModel.Task.Confirm)
        }
    }

    @Test
    fun comingBackFromDiscordRelaunchesTheLauncher() = Launcher().use { l ->
        l.started()
        val back = Robolectric.buildActivity(DiscordReturnActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, l.started().single().component?.className)
        assertTrue(back.isFinishing)
    }
}
