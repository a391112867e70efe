package net.dramevan.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.data.urpDataStore
import java.time.Duration
import net.dramevan.mobile.standin.StandIns
import net.dramevan.mobile.ui.Destination
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import urpclient.BaseGame

/**
 * The launcher as its users start it, for the start command and the tests of its jobs: the
 * stand-ins of stubs/ running, the base game installed, MainActivity started, and the few moves
 * a person makes (tap a text, type, go to a destination), read back from the Compose tree.
 */
class Launcher(intent: Intent? = null, data: File = File("stubs/data")) : AutoCloseable {
    val standIns: StandIns = StandIns.start(data)
    val app = RuntimeEnvironment.getApplication()

    init {
        BaseGame.install(app, File(app.filesDir.parentFile, "base-game"), "2.10", 210)
        // As a new process: DataStore keeps one store a process, so an earlier run's settings go;
        // the view model factory and FileProvider's roots that androidx keeps for the process
        // would hand on an earlier run's application and folders.
        runBlocking { app.urpDataStore.edit { it.clear() } }
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private val controller = intent?.let { Robolectric.buildActivity(MainActivity::class.java, it) }
        ?: Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity = controller.setup().get()

    init {
        settle(30)
    }

    /** Ends the launcher; its last frame runs, so the next test's Compose frames are not held up. */
    override fun close() {
        controller.pause().stop().destroy()
        settle(1)
        standIns.stop()
    }

    /** The person leaves the launcher (for the game, another app) and comes back to it. */
    fun comeBack() {
        controller.pause().stop().restart().resume()
        settle(30)
    }

    /** Lets the main looper run [rounds] × 100 ms, and background work a moment. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(60)
    }

    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    /** The merged semantics nodes of [a]'s Compose content. */
    fun nodes(a: Activity = activity): List<SemanticsNode> =
        root(a.window.decorView)?.let { tree(it.semanticsOwner.rootSemanticsNode) }.orEmpty()

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** What [a] shows as text: its Compose texts, or its views' for a View-based activity. */
    fun texts(a: Activity = activity): List<String> = root(a.window.decorView)
        ?.let { r -> tree(r.semanticsOwner.unmergedRootSemanticsNode).flatMap { it.texts() } }
        ?: views(a.window.decorView)

    private fun views(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the first (or [last]) clickable node that shows [text]. */
    fun click(text: String, last: Boolean = false) {
        val matching = nodes().filter { it.config.contains(SemanticsActions.OnClick) && text in it.texts() }
        (if (last) matching.last() else matching.first()).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Types [value] into the [index]th text field shown. */
    fun type(value: String, index: Int = 0) {
        nodes().filter { it.config.contains(SemanticsActions.SetText) }[index]
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /** Goes to [d] through the navigation bar, the last thing drawn. */
    fun go(d: Destination) {
        click(app.getString(d.label).uppercase(), last = true)
        settle(10)
    }

    /** The activities the app asked to start since the last call, in the order it asked. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /** Saves what [a] shows as target/start/[name].png, prints its texts and returns them. */
    fun show(name: String, a: Activity = activity): List<String> {
        val decor = a.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/start/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return texts(a).also { println("== $name (${out.path}): ${it.joinToString(" | ")}") }
    }
}
