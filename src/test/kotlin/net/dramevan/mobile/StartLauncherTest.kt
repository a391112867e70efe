package net.dramevan.mobile

import android.app.Activity
import net.dramevan.mobile.ui.Destination
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the launcher started as its users start it, on its home screen;
 * each destination is shown in turn, then Play starts the game, whose activity the run starts as
 * the host would. Pictures go to target/start/, texts to the output.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncherTest {
    @Test
    fun startsOnHomeAndShowsEachDestination() = Launcher().use { l ->
        val home = l.show("home")
        // The navigation bar shows its labels in upper case, so they are matched that way.
        assertTrue(home.containsAll(Destination.entries.map { l.app.getString(it.label).uppercase() }))
        // Every destination but the first, already shown, then back to HOME, where the nickname
        // and Play are used.
        for (d in Destination.entries.drop(1) + Destination.HOME) {
            l.go(d)
            l.show(d.name.lowercase())
        }
        println("== started before Play: ${l.started().map { it.component?.className ?: it.action }}")
        // Play, once a nickname is set; the run takes the host's part and starts the game.
        l.type("Ana_Lopez")
        l.click("PLAY")
        l.show("after-play")
        // The last start in the game package, in case more than one was asked for.
        val game = l.started().last { it.component?.className?.startsWith("net.dramevan.mobile.game.") == true }
        println("== started ${game.component?.className}")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(game.component!!.className) as Class<Activity>, game)
            .setup().get()
        l.settle(30)
        assertTrue(l.show("game", activity).isNotEmpty())
    }
}
