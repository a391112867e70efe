package net.dramevan.mobile.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import net.dramevan.mobile.L10n
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.data.Nickname
import net.dramevan.mobile.game.SoundPack
import net.dramevan.mobile.standin.StandIns
import net.dramevan.mobile.ui.theme.UrpTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen as the launcher shows it, against the project's stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val standIns = StandIns.start(File("stubs/data"))
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val vm = ViewModelProvider(activity)[LauncherViewModel::class.java]
    private val snackbar = SnackbarHostState()

    @After fun stop() = standIns.stop()

    private fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    private fun start() {
        activity.setContent { UrpTheme { HomeScreen(vm, snackbar, {}, {}) } }
        settle(30)
    }

    private fun root(v: View = activity.window.decorView): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode = root()!!.semanticsOwner.rootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodes(it) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() }

    private fun play() = nodes().single { n ->
        n.config.contains(SemanticsActions.OnClick) && n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("PLAY")
    }

    private fun type(name: String) {
        nodes().single { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString(name))
        settle()
    }

    @Test
    fun aWrongNicknameShowsItsMessageAndBlocksPlay() {
        start()
        for ((typed, problem) in listOf("ab" to Nickname.Problem.TOO_SHORT, "Bad!Name" to Nickname.Problem.CHARACTERS)) {
            type(typed)
            assertTrue(texts().contains(Nickname.message(activity, problem)))
            assertTrue(play().config.contains(SemanticsProperties.Disabled))
        }
        // Spaces become underscores; the name is valid, so Play opens and the rules give way to the tip.
        type("Ana Lopez")
        assertEquals("Ana_Lopez", vm.nickname.value)
        assertFalse(play().config.contains(SemanticsProperties.Disabled))
        assertTrue(texts().none { t -> Nickname.Problem.entries.any { t == Nickname.message(activity, it) } })
    }

    @Test
    fun playShowsTheFileGateOnceThenGoesOnToTheLaunch() {
        // An emptied sound archive is a broken finding of the quick file check.
        File(SoundPack.root(activity), "assets/audio/sfx/GENRL.osw").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        start()
        type("Ana_Lopez")
        play().config[SemanticsActions.OnClick].action!!()
        settle(30)
        // The gate's message carries Check, which opens the file check.
        val gate = snackbar.currentSnackbarData
        assertNotNull(gate)
        assertEquals("Check", gate!!.visuals.actionLabel)
        gate.performAction()
        settle()
        assertEquals(FilesUi.Page.CHECK, FilesUi.open.value)
        FilesUi.close()
        // Warned once, the second tap passes the gate and the launch itself reports the missing game.
        play().config[SemanticsActions.OnClick].action!!()
        settle(30)
        val problem = snackbar.currentSnackbarData
        assertNotNull(problem)
        assertEquals(L10n.s(activity, R.string.home_launch_no_gta), problem!!.visuals.message)
    }
}
