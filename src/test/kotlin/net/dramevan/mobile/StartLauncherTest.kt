package net.dramevan.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import net.dramevan.mobile.standin.StandIns
import net.dramevan.mobile.ui.Destination
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import urpclient.BaseGame

/**
 * The README's start command: the launcher started as its users start it (MainActivity), with the
 * stand-ins of stubs/ running and the base game installed. Each screen it shows is saved as a
 * picture under target/start/ and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncherTest {
    private val standIns = StandIns.start(File("stubs/data"))
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = standIns.stop()

    private fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(30)
    }

    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun texts(a: Activity): List<String> = root(a.window.decorView)?.let { r ->
        nodes(r.semanticsOwner.unmergedRootSemanticsNode).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() }
    } ?: views(a.window.decorView)

    private fun views(v: View): List<String> = when (v) {
        is android.widget.TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Saves what [a] shows as target/start/[name].png and prints its texts. */
    private fun show(a: Activity, name: String): List<String> {
        val decor = a.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/start/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shown = texts(a)
        println("== $name (${out.path}): ${shown.joinToString(" | ")}")
        return shown
    }

    private fun all(a: Activity) = nodes(root(a.window.decorView)!!.semanticsOwner.rootSemanticsNode)

    // The navigation bar is the last thing drawn, so its cell is the last node with the label.
    private fun click(a: Activity, text: String, last: Boolean = false) {
        val matching = all(a).filter { n ->
            n.config.contains(SemanticsActions.OnClick) &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        (if (last) matching.last() else matching.first()).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    private fun started(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun startsOnHomeAndShowsEachDestination() {
        BaseGame.install(app, File(app.filesDir.parentFile, "base-game"), "2.10", 210)
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(30)
        val home = show(launcher, "home")
        val labels = Destination.entries.map { app.getString(it.label).uppercase() }
        assertTrue(home.containsAll(labels))
        for (d in Destination.entries.drop(1) + Destination.HOME) {
            click(launcher, app.getString(d.label).uppercase(), last = true)
            settle(20)
            show(launcher, d.name.lowercase())
        }
        println("== started before Play: ${started().map { it.component?.className ?: it.action }}")
        // Play, once a nickname is set: the launcher starts the game activity; the run takes the
        // host's part and starts it.
        all(launcher).single { it.config.contains(SemanticsActions.SetText) }
            .config[SemanticsActions.SetText].action!!(AnnotatedString("Ana_Lopez"))
        settle(20)
        click(launcher, "PLAY")
        settle(30)
        show(launcher, "after-play")
        val game = started().last { it.component?.className?.startsWith("net.dramevan.mobile.game.") == true }
        println("== started ${game.component?.className}")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(game.component!!.className) as Class<Activity>, game)
            .setup().get()
        settle(30)
        assertTrue(show(activity, "game").isNotEmpty())
    }
}
