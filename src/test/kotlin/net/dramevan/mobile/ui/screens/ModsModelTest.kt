package net.dramevan.mobile.ui.screens

import android.net.Uri
import android.os.Looper
import java.io.File
import net.dramevan.mobile.game.Mods
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModsModelTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds; the model's file work runs on the IO threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun pickedScriptIsListedAndSwitchedOff() {
        // A compiled Lua script, as a picked file: its first bytes say what it is.
        val picked = File(app.cacheDir, "speedo.luac").apply { writeBytes(byteArrayOf(0x1B, 0x4C, 0x4A, 0x02, 0x0A)) }
        val model = ModsModel(app)
        model.importPicked(listOf(Uri.fromFile(picked)), null)
        until { model.task.value == ModsModel.Task.Idle && model.mods.value?.isNotEmpty() == true }

        val mod = model.mods.value!!.single { it.name() == "speedo.luac" }
        assertEquals(Mods.Kind.LUA, mod.kind)
        assertTrue(mod.enabled)
        assertTrue(model.note.value!!.contains("speedo.luac"))

        model.setEnabled(mod, false)
        until { model.mods.value?.single()?.enabled == false }
        assertTrue(File(Mods.monetDir(app), "speedo.luac.off").isFile)

        model.delete(model.mods.value!!.single())
        until { model.mods.value?.isEmpty() == true }
        assertFalse(File(Mods.monetDir(app), "speedo.luac.off").exists())
    }
}
