package net.dramevan.mobile.game

import android.app.Application
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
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

    fun launchIntent(): Intent {
        Engine.reset()
        val game = BaseGame.install(app, File(app.cacheDir, "gtasa"), "2.10", 4234641L)
        GameSetup(game.applicationInfo!!.sourceDir, game.applicationInfo!!.nativeLibraryDir, game.versionName,
            game.longVersionCode, 0, "127.0.0.1", 7777, "Nick_Name", "", "serial",
            true, false, 1, false, false, false, true).write(app)
        // GameLauncher.start: mark the launch, then start the planned host activity.
        CrashCapture.markLaunch(app)
        app.startActivity(Intent().setClassName(app, GameSetup.hostActivity(false)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return shadowOf(app).nextStartedActivity
    }

    fun start(intent: Intent = launchIntent()): ActivityController<UrpGameActivity> =
        Robolectric.buildActivity(UrpGameActivity::class.java, intent).setup().also { idle(600) }

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> view.text.toString().lines()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean = { true }): T? {
        if (type.isInstance(view) && view.visibility == View.VISIBLE && test(type.cast(view))) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, test)?.let { return it }
        return null
    }

    fun <T : View> all(view: View, type: Class<T>, test: (T) -> Boolean = { true }): List<T> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), type, test) }
        else -> emptyList()
    } + listOfNotNull(type.takeIf { it.isInstance(view) && view.visibility == View.VISIBLE && test(type.cast(view)) }?.cast(view))

    fun view(root: View, text: String): View = all(root, View::class.java) {
        (it is TextView && it.text.toString().startsWith(text)) || it.contentDescription?.toString() == text
    }.last()

    /** Clicks the view, or the nearest clickable view holding it. */
    fun click(root: View, text: String) {
        var v: View = view(root, text)
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle(300)
    }

    /** A touch on the screen where the view is, through the window (as a finger's). */
    fun tap(v: View) {
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(0, 0, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0)
            v.rootView.dispatchTouchEvent(e)
            e.recycle()
        }
        idle(300)
    }
}
