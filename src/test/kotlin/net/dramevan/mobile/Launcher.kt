package net.dramevan.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.data.urpDataStore
import net.dramevan.mobile.standin.StandIns
import net.dramevan.mobile.ui.Destination
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import urpclient.BaseGame

/**
 * The launcher as its users start it, for the start command and the tests of its jobs: the
 * stand-ins of stubs/ running, the base game installed, MainActivity started, and the few moves
 * a person makes (tap a text, type, go to a destination), read back from the Compose tree.
 */
class Launcher(intent: Intent? = null) : AutoCloseable {
    val standIns: StandIns = StandIns.start(File("stubs/data"))
    val app = RuntimeEnvironment.getApplication()

    init {
        // Frames come only as settle advances the clock, so an endless animation (a spinner) can't hold a settle.
        ShadowChoreographer.setPaused(true)
        // A fresh install: the one settings store of the process keeps no earlier test's settings.
        runBlocking { app.urpDataStore.edit { it.clear() } }
        BaseGame.install(app, File(app.filesDir.parentFile, "base-game"), "2.10", 210)
    }

    private val controller = (intent?.let { Robolectric.buildActivity(MainActivity::class.java, it) }
        ?: Robolectric.buildActivity(MainActivity::class.java)).setup()
    val activity: MainActivity = controller.get()

    init {
        settle(30)
    }

    /** Closes the launcher, and lets its last frames run: Compose's frame dispatch, shared by the process, must not be left waiting. */
    override fun close() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        standIns.stop()
    }

    /** Lets the main looper run [rounds] × 100 ms, and background work a moment; stops early once [until] holds. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(rounds: Int = 10, until: () -> Boolean = { false }) {
        for (i in 1..rounds) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            windows(activity).forEach { root(it)?.measureAndLayoutForTest() }
            Thread.sleep(30)
        }
    }

    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    /** [a]'s window, then the windows opened after it (its dialogs), the top one last. */
    private fun windows(a: Activity): List<View> =
        WindowManagerGlobal.getInstance().windowViews.let { it.drop(it.indexOf(a.window.decorView).coerceAtLeast(0)) }

    /** The merged semantics nodes of [a]'s Compose content and of its dialogs. */
    fun nodes(a: Activity = activity): List<SemanticsNode> =
        windows(a).mapNotNull { root(it) }.flatMap { tree(it.semanticsOwner.rootSemanticsNode) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** What [a] and its dialogs show as text: Compose texts, or views' for a View-based activity. */
    fun texts(a: Activity = activity): List<String> = windows(a).flatMap { w ->
        root(w)?.let { r -> tree(r.semanticsOwner.unmergedRootSemanticsNode).flatMap { it.texts() } } ?: views(w)
    }

    private fun views(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun node(text: String) = nodes().first { text in it.texts() }

    /** The texts of the first node showing [text]: a whole card or row, whose texts merge. */
    fun textsOf(text: String): List<String> = node(text).texts()

    /** Taps the first (or [last]) clickable node that shows or is labelled [text], [within] the first node showing that. */
    fun click(text: String, last: Boolean = false, within: String? = null) {
        val scope = within?.let { tree(node(it)) } ?: nodes()
        val matching = scope.filter {
            it.config.contains(SemanticsActions.OnClick) && text in it.texts() + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
        (if (last) matching.last() else matching.first()).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Types [value] into the [index]th text field shown (counted from the last when negative). */
    fun type(value: String, index: Int = 0) {
        nodes().filter { it.config.contains(SemanticsActions.SetText) }.let { it[if (index < 0) it.size + index else index] }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /** Goes to [d] through the navigation bar, the last thing drawn. */
    fun go(d: Destination) {
        click(app.getString(d.label).uppercase(), last = true)
        settle(10)
    }

    /** The activities the app asked to start since the last call. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Saves what [a] shows as target/start/[name].png, prints its texts and returns them. */
    fun show(name: String, a: Activity = activity): List<String> {
        val decor = a.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        windows(a).forEach { w -> // dialogs centred over the activity, as their windows sit by default
            canvas.save()
            canvas.translate((decor.width - w.width) / 2f, (decor.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        val out = File("target/start/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return texts(a).also { println("== $name (${out.path}): ${it.joinToString(" | ")}") }
    }
}
