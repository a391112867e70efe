package net.dramevan.mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.data.urpDataStore
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import net.dramevan.mobile.standin.StandIns
import net.dramevan.mobile.ui.Destination
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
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
        // Installed before MainActivity starts, so the launcher finds the base game present.
        BaseGame.install(app, File(app.filesDir.parentFile, "base-game"), "2.10", 210)
        // Compose keeps one UI dispatcher for the whole JVM, bound to the Choreographer of the first
        // test, which Robolectric replaces for each test (robolectric issue 9043): it gets this one's.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (holder in listOf(ui, ui.frameClock)) ReflectionHelpers.setField(holder, "choreographer", Choreographer.getInstance())
        // Both flags cleared so the dispatcher posts its next work to the new Choreographer,
        // instead of taking it as already scheduled on the old one.
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
        // Frames come only as the clock passes each 16 ms vsync, as on a phone: an endless
        // animation then costs a few frames a settle instead of spinning the main thread.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // As a new process: DataStore keeps one store a process, so an earlier run's settings go;
        // the view model factory and FileProvider's roots that androidx keeps for the process
        // would hand on an earlier run's application and folders; the times of the last game starts
        // are read on a clock that starts again with each test.
        runBlocking { app.urpDataStore.edit { it.clear() } }
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ReflectionHelpers.setField(WarmStart, "startedAt", 0L)
        ReflectionHelpers.setField(GameLauncher, "lastNewGameAt", 0L)
    }

    /** Hands MainActivity new intents, pauses and resumes it. */
    val controller = (intent?.let { Robolectric.buildActivity(MainActivity::class.java, it) }
        ?: Robolectric.buildActivity(MainActivity::class.java)).setup()
    val activity: MainActivity = controller.get()

    /** MainActivity's view model, as the screens see it. */
    val vm: LauncherViewModel get() = ViewModelProvider(activity)[LauncherViewModel::class.java]

    init {
        // A second init block, after controller and activity: the first frames settle only once
        // the activity exists. Moved above them it would run before setup.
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
        // restart between stop and resume, in the order Android calls them when a stopped activity
        // returns.
        controller.pause().stop().restart().resume()
        settle(30)
    }

    /**
     * Lets the main looper run [rounds] × 100 ms, and background work a moment. Compose lays out
     * (and so composes lazy lists' items) as it draws, which nothing does here: each round lays out.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        windows(activity).forEach { root(it)?.measureAndLayoutForTest() }
        Thread.sleep(60)
    }

    /** Whether a text that holds [part] shows, settling a round at a time until it does, [rounds] at most. */
    fun shows(part: String, rounds: Int = 50): Boolean =
        until(rounds) { texts().any { part in it } }
            .also { if (!it && rounds > 0) println("== \"$part\" not shown: ${texts()}") }

    /** Whether [done] comes to hold, settling a round at a time until it does, [rounds] at most. */
    fun until(rounds: Int = 50, done: () -> Boolean): Boolean = (0..rounds).any { i -> if (i > 0) settle(1); done() }

    /**
     * Depth-first; the first ViewRootForTest found, or null for a window with no Compose content.
     */
    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * Pre-order, so a parent always comes before its children, and first picks the outermost
     * match.
     */
    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    /** The windows [a] shows: its own, then the dialogs and menus open over it. */
    private fun windows(a: Activity): List<View> =
        WindowManagerGlobal.getInstance().windowViews.let { it.drop(it.indexOf(a.window.decorView).coerceAtLeast(0)) }

    /** The merged semantics nodes of [a]'s Compose content and its dialogs'. */
    fun nodes(a: Activity = activity): List<SemanticsNode> =
        windows(a).flatMap { w -> root(w)?.let { tree(it.semanticsOwner.rootSemanticsNode) }.orEmpty() }

    /**
     * Content descriptions count as texts, so icons can be found by their description too.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** What [a] shows as text: its Compose texts and its dialogs', or its views' for a View-based activity. */
    fun texts(a: Activity = activity): List<String> = windows(a).flatMap { w ->
        root(w)?.let { r -> tree(r.semanticsOwner.unmergedRootSemanticsNode).flatMap { it.texts() } } ?: views(w)
    }

    /**
     * Only shown, non-blank TextViews are kept.
     */
    private fun views(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The nodes drawn after the first one that shows [title] (all of them without a title). */
    private fun after(title: String?) = nodes().let { all -> all.drop(if (title == null) 0 else all.indexOfFirst { title in it.texts() }) }

    /** Taps the first (or [last]) clickable node that shows [text], after [title] if given. */
    fun click(text: String, last: Boolean = false, title: String? = null) {
        // When title is given but no node shows it, after() fails: indexOfFirst gives -1 and
        // drop(-1) throws.
        val matching = after(title).filter { it.config.contains(SemanticsActions.OnClick) && text in it.texts() }
        // The message lists what is shown, to see why nothing matched.
        check(matching.isNotEmpty()) { "nothing to tap shows $text: ${texts()}" }
        (if (last) matching.last() else matching.first()).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Flips the first switch drawn after [title]. */
    fun toggle(title: String) {
        // Throws NoSuchElementException when no switch follows the title.
        after(title).first { it.config.contains(SemanticsProperties.ToggleableState) }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Moves the first slider drawn after [title] to [value]. */
    fun slide(title: String, value: Float) {
        after(title).first { it.config.contains(SemanticsActions.SetProgress) }.config[SemanticsActions.SetProgress].action!!(value)
        settle()
    }

    /** Types [value] into the [index]th text field shown after [title]. */
    fun type(value: String, index: Int = 0, title: String? = null) {
        // Throws when fewer than index + 1 text fields follow the title.
        after(title).filter { it.config.contains(SemanticsActions.SetText) }[index]
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /** Scrolls the view that holds the first node showing [text] until that node is at its top, for a picture. */
    fun scrollTo(text: String) {
        val node = nodes().first { text in it.texts() }
        // The nearest scrollable ancestor is scrolled by the node's offset from its own top, which
        // brings the node to the top. Without such an ancestor nothing scrolls.
        generateSequence(node.parent) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.ScrollBy) }
            ?.let { it.config[SemanticsActions.ScrollBy].action!!(0f, node.positionInRoot.y - it.positionInRoot.y) }
        settle()
    }

    /** Answers the document picker the app opened last with [uris], as the system's picker would. */
    fun pick(vararg uris: Uri) {
        // Started activities that asked for no result (requestCode < 0) are consumed on the way.
        // Throws when none asked for one.
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.requestCode >= 0 }
        // uris must not be empty. The first is both the data and the clip's first item; the rest
        // follow in the clip, as a multiple pick returns them.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uris[0]).also { it.clipData = clip })
        settle()
    }

    /** Goes to [d] through the navigation bar, the last thing drawn. */
    fun go(d: Destination) {
        // last = true because the bar is drawn last and may repeat a label already shown in the
        // content above it.
        click(app.getString(d.label).uppercase(), last = true)
        settle(10)
    }

    /** The activities the app asked to start since the last call, in the order it asked. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /** Saves what [a] shows as target/start/[name].png, prints its texts and returns them. */
    fun show(name: String, a: Activity = activity): List<String> {
        val decor = a.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Each open dialog is drawn over the activity, centred as its window is.
        for (w in windows(a)) {
            canvas.save()
            // Centres each window on the decor. The activity's own decor gets offset 0; a 300-wide
            // dialog on a 411-wide decor is shifted 55.5.
            canvas.translate((decor.width - w.width) / 2f, (decor.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        val out = File("target/start/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return texts(a).also { println("== $name (${out.path}): ${it.joinToString(" | ")}") }
    }
}
