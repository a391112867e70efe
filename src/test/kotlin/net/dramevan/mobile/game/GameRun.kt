package net.dramevan.mobile.game

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import net.dramevan.mobile.GameLauncher
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ServerAddress
import org.junit.Assert.assertNull
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import urpclient.BaseGame
import urpclient.Engine

/** Starts the game as the launcher's Play does: setup written under dataDir, then the host activity. */
object GameRun {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val settings = LauncherSettings(server = ServerAddress.parse("127.0.0.1:7777"), biggerMenus = false)

    /** The launcher's Play: GameLauncher plans the launch (writing the GameSetup) and starts the host. */
    fun launchIntent(): Intent {
        // Reset first, because the engine keeps its recorded calls and state across tests in one
        // process.
        Engine.reset()
        BaseGame.install(app, File(app.cacheDir, "gtasa"), "2.10", 4234641L)
        val plan = GameLauncher.planLaunch(app, "Nick_Name", settings)
        // The launcher starts it from its activity.
        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A non-null result from start() fails here. The started intent is taken from the
        // launcher's shadow.
        assertNull(GameLauncher.start(launcher, plan as GameLauncher.Plan.Start))
        return shadowOf(launcher).nextStartedActivity
    }

    fun start(intent: Intent = launchIntent()): ActivityController<UrpGameActivity> =
        Robolectric.buildActivity(UrpGameActivity::class.java, intent).setup().also { idle(600) }

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Runs the main looper and background work until [until] holds, [ms] at most. */
    fun waitFor(ms: Long = 5000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // The sleep lets background threads progress, and idle() drains the main looper. On
        // timeout it returns quietly, so callers assert afterwards.
        while (!until() && System.currentTimeMillis() < end) { Thread.sleep(20); idle(20) }
    }

    /** One second of silence as an 8 kHz 16-bit WAV file. */
    fun silence(): ByteArray = java.io.ByteArrayOutputStream().apply {
        // Writes v little-endian in n bytes, as WAV headers need.
        fun le(v: Int, n: Int) = repeat(n) { write((v shr (8 * it)) and 0xff) }
        // The RIFF size is 36 header bytes after this field plus 16000 data bytes.
        write("RIFF".toByteArray()); le(36 + 16000, 4); write("WAVEfmt ".toByteArray())
        // The fmt chunk holds size 16, PCM 1, mono, 8000 Hz, byte rate 8000 × 2 = 16000, block
        // align 2 and 16 bits.
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
        // 16000 zero bytes make 8000 samples of 2 bytes each, one second.
        write("data".toByteArray()); le(16000, 4); write(ByteArray(16000))
    }.toByteArray()

    /**
     * Only visible text is kept, one entry per line of each TextView.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> view.text.toString().lines()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> all(view: View, type: Class<T>, test: (T) -> Boolean = { true }): List<T> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), type, test) }
        else -> emptyList()
    } + listOfNotNull(type.takeIf { it.isInstance(view) && view.visibility == View.VISIBLE && test(type.cast(view)) }?.cast(view))

    /**
     * A view matches by text prefix or by exact content description. last() favours the
     * latest-drawn match, the one on top.
     */
    fun view(root: View, text: String): View = all(root, View::class.java) {
        (it is TextView && it.text.toString().startsWith(text)) || it.contentDescription?.toString() == text
    }.last()

    /** Clicks the view, or the nearest clickable view holding it. */
    fun click(root: View, text: String) {
        var v: View = view(root, text)
        // This climbs to the nearest clickable ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // 300 ms lets the UI work posted by the click run.
        idle(300)
    }

    /** The Back key, pressed and let go in the game activity. */
    fun back(game: Activity) {
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) game.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
        idle(300)
    }

    /** A touch on the screen where the view is, through the window (as a finger's). */
    fun tap(v: View) {
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(0, 0, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0)
            // Dispatched from the root so whatever view is on top at that point takes the touch.
            v.rootView.dispatchTouchEvent(e)
            e.recycle()
        }
        idle(300)
    }
}
