package net.dramevan.mobile.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.standin.StandIns
import net.dramevan.mobile.ui.theme.UrpTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ServersScreenTest {
    private val standIns = StandIns.start(File("stubs/data"))

    @After
    fun stop() = standIns.stop()

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aLockedServerIsPickedOnlyAfterItsPasswordIsAskedFor() {
        val vm = LauncherViewModel(RuntimeEnvironment.getApplication())
        val locked = ServerAddress("locked.example", 7777)
        val settings = mutableStateOf(LauncherSettings())
        val ask = mutableStateOf<ServerAddress?>(null)
        var picked = 0
        pickChecked(locked, true, settings, ask, vm) { picked++ }
        assertEquals(locked, ask.value)
        assertEquals(0, picked)

        ask.value = null
        settings.value = LauncherSettings(serverPasswords = mapOf(locked.key to "pw"))
        pickChecked(locked, true, settings, ask, vm) { picked++ }
        pickChecked(ServerAddress("open.example", 7777), false, LauncherSettings().let(::mutableStateOf), ask, vm) { picked++ }
        assertNull(ask.value)
        assertEquals(2, picked)
        until { vm.settings.value.server?.key == "open.example:7777" }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()

    private fun windows(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().flatMap { composeRoots(it) }
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun node(text: String, action: Boolean = true): SemanticsNode? =
        windows().reversed().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.firstOrNull { n ->
            (!action || n.config.contains(SemanticsActions.OnClick)) &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }

    @Test
    fun theListLoadsAndALockedServerBecomesHomesTargetWithItsPassword() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = LauncherViewModel(activity.application)
        var picked = 0
        activity.setContent { UrpTheme { ServersScreen(vm) { picked++ } } }

        // The public list comes from the directory stand-in; the locked server is one of its rows.
        until { node("Старый Город DM") != null }
        node("Старый Город DM")!!.config[SemanticsActions.OnClick].action!!.invoke()
        until { node("OK") != null }
        val field = windows().last().let { w -> nodes(w.semanticsOwner.rootSemanticsNode).first { it.config.contains(SemanticsActions.SetText) } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("secret"))
        until { node("OK")!!.config.getOrNull(SemanticsProperties.Disabled) == null }
        node("OK")!!.config[SemanticsActions.OnClick].action!!.invoke()

        val locked = vm.directory.value!!.first { it.passworded }.address
        until { vm.settings.value.server?.key == locked.key }
        assertEquals("secret", vm.settings.value.serverPasswords[locked.key])
        assertEquals(1, picked)
    }
}
