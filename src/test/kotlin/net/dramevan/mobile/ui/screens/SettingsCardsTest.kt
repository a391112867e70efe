package net.dramevan.mobile.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.files.FileDoctor
import net.dramevan.mobile.game.ControlLayout
import net.dramevan.mobile.game.ControlsConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsCardsTest {

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun ViewRootForTest.node(text: String, action: Boolean = true) =
        nodes(semanticsOwner.rootSemanticsNode).first { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()).contains(text) &&
                (!action || n.config.contains(SemanticsActions.OnClick) || n.config.contains(SemanticsActions.SetText))
        }

    private fun click(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!(); settle() }

    @Test
    fun controlsCardWritesTheGameFileAndImportsALayoutCode() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val dataDir = activity.applicationInfo.dataDir
        activity.setContent { ControlsCard() }
        settle()
        val ui = root(activity.window.decorView)!!

        // The third steering choice (after "game" and analog, buttons) is flick.
        click(ui.node(ControlsConfig.steeringNames(activity)[2]))
        assertEquals(2, ControlsConfig.load(dataDir).steering)

        // A layout shared as a code comes back through the paste field.
        val shared = ControlLayout().apply { set(0, "chat", ControlLayout.Tweak(0.1f, 0f, 1.5f, 1f, false)) }
        val code = ControlsConfig.shareCode(shared)
        val field = nodes(ui.semanticsOwner.rootSemanticsNode).first {
            it.config.contains(SemanticsActions.SetText) && it.config.getOrNull(SemanticsProperties.EditableText)?.text == "" &&
                nodes(it).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "URP1-..." } }
        }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(code)); settle()
        click(ui.node("Use"))
        assertEquals(shared, ControlsConfig.load(dataDir).layout())
    }

    @Test
    fun settingsScreenPlacesTheCardsAndChatTogglesReachTheStore() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = LauncherViewModel(activity.application)
        activity.setContent { SettingsScreen(vm) {} }
        settle()
        val ui = root(activity.window.decorView)!!
        for (title in listOf(R.string.set_chat, R.string.card_gfx_title, R.string.gctl_controls_title, R.string.card_pad_title,
                R.string.card_qc_title, R.string.set_voice, R.string.files_title)) {
            ui.node(activity.getString(title).uppercase(), action = false)
        }
        // The chat card comes first, and its only switch is the timestamps one.
        click(nodes(ui.semanticsOwner.rootSemanticsNode).first { it.config.contains(SemanticsProperties.ToggleableState) })
        // The store writes off the main thread; the view model reads it back.
        for (i in 0 until 100) { if (vm.settings.value.chatTimestamps) break; Thread.sleep(20); settle() }
        assertEquals(true, vm.settings.value.chatTimestamps)
    }

    @Test
    fun cleanupFreesACategory() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val junk = File(activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        val temp = FileDoctor.usage(activity).single { it.id == "temp" }
        val note = mutableStateOf<String?>(null)
        val refresh = mutableIntStateOf(0)
        runBlocking { runCleanup(activity, temp, note, refresh) }
        assertFalse(junk.exists())
        assertEquals(1, refresh.intValue)
        assertNotNull(note.value)
        assertEquals(0L, FileDoctor.usage(activity).single { it.id == "temp" }.bytes)
    }
}
