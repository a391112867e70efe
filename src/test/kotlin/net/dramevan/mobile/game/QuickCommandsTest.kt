/*
 * Checks the QuickCommands store and share codes: saving and loading under a data directory, ids
 * given from one and kept through moves and removals, share codes that carry commands with their
 * on-screen places, defaults when the file is damaged, the QrCode encoder read back by ZXing's
 * decoder, and HudLayout.reset on shared preferences. Each test gets a fresh TemporaryFolder as
 * its data directory.
 */
package net.dramevan.mobile.game

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuickCommandsTest {
    @get:Rule val dir = TemporaryFolder()

    /**
     * Id 0 is passed in; withAdded gives the command its real id.
     */
    private fun cmd(text: String, onScreen: Boolean = true) = QuickCommand(0, "", text, QuickCommand.SEND, onScreen, "")

    @Test
    fun commandsAreSavedAndLoadedWithIdsFromOne() {
        val data = dir.root.path
        // With no file saved yet, load gives the defaults.
        assertEquals(QuickCommands.defaults(), QuickCommands.load(data))
        val q = QuickCommands.defaults().withAdded(cmd("/me waves")).withAdded(cmd("/pm ", false))
            .withAdded(QuickCommand(0, "Car", "/engine", QuickCommand.ASK, true, "F2")).withPanelButton(true)
        assertEquals(listOf(1, 2, 3), q.list().map { it.id })
        q.save(data)
        val back = QuickCommands.load(data)
        assertEquals(q, back)
        assertEquals("/pm ", back.list()[1].text)
        assertEquals("F2", back.list()[2].key)
        // Moving and removing keep ids; the next command takes a fresh one.
        val moved = back.withMoved(3, -5).withRemoved(1).withAdded(cmd("/help"))
        // Ids go [1, 2, 3], then moving 3 by -5 puts it first as [3, 1, 2], removing 1 leaves [3,
        // 2], and the new command takes 4, so [3, 2, 4].
        assertEquals(listOf(3, 2, 4), moved.list().map { it.id })
        // "/pm " was added with onScreen false, so onScreen() leaves it out.
        assertEquals(listOf("/engine", "/help"), moved.onScreen().map { it.text })
    }

    @Test
    fun aShareCodeCarriesCommandsAndTheirPlaces() {
        val q = QuickCommands.withDefaults().withPanelButton(false)
        val layout = ControlLayout()
        layout.set(0, ControlLayout.quick(2), ControlLayout.Tweak(0.1f, -0.2f, 1.5f, 0.8f, false))
        layout.set(0, ControlLayout.CHAT, ControlLayout.Tweak(0.3f, 0f, 1f, 1f, true))
        val shared = QuickCommands.fromShareCode(q.shareCode(layout))!!
        assertEquals(q, shared.commands)
        // onlyQuick keeps the quick(2) tweak and drops the CHAT one, and that is all the code
        // carries.
        assertEquals(layout.onlyQuick(), shared.layout)
        // Layout codes, damaged codes and codes without commands are refused.
        assertNull(QuickCommands.fromShareCode(ControlsConfig.shareCode(layout)))
        // Cutting the last three characters must make the code fail to parse.
        assertNull(QuickCommands.fromShareCode(q.shareCode(layout).dropLast(3)))
        // defaults() holds no commands, so its code is refused.
        assertNull(QuickCommands.fromShareCode(QuickCommands.defaults().shareCode(layout)))
        assertEquals(q.size(), QuickCommands.fromShareCode(QuickCommands.exportString(q))!!.commands.size())
    }

    @Test
    fun aDamagedFileGivesTheDefaults() {
        val data = dir.root.path
        QuickCommands.withDefaults().save(data)
        // A line that load cannot parse makes it fall back to the defaults rather than keep part
        // of the file.
        QuickCommands.file(data).writeText("cmd\tx\t0\t1\t\tA\t/a\n")
        assertEquals(QuickCommands.defaults(), QuickCommands.load(data))
    }

    @Test
    fun qrCodesDecodeBackToTheirBytes() {
        val bytes = QuickCommands.withDefaults().shareCode(ControlLayout()).toByteArray()
        val code = QrCode.encode(bytes, QrCode.Ecc.M, -1)!!
        val matrix = BitMatrix(code.size)
        for (y in 0 until code.size) for (x in 0 until code.size) if (code.get(x, y)) matrix.set(x, y)
        // ZXing returns byte-mode text as ISO-8859-1, one character per byte, so this turns it
        // back into the exact bytes.
        assertArrayEquals(bytes, Decoder().decode(matrix).text.toByteArray(Charsets.ISO_8859_1))
        // 21 by 21 modules is the smallest QR symbol.
        assertEquals(21, QrCode.encode("1".toByteArray(), QrCode.Ecc.L, 3)!!.size)
        // 3000 bytes are more than any QR symbol holds at level H, so encode returns null.
        assertNull(QrCode.encode(ByteArray(3000) { 'a'.code.toByte() }, QrCode.Ecc.H, -1))
    }

    @Test
    fun hudResetForgetsTheKeyGroupPlace() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("urp_ui", 0)
        // commit() writes synchronously, so reset sees all four values.
        prefs.edit().putFloat("keys_x", 0.4f).putFloat("keys_y", 0.2f).putFloat("keys_scale", 1.2f)
            .putBoolean("keys_folded", true).commit()
        HudLayout.reset(prefs)
        assertFalse(prefs.contains("keys_x") || prefs.contains("keys_y") || prefs.contains("keys_scale"))
        // Reset forgets place and scale but keeps the folded flag.
        assertTrue(prefs.getBoolean("keys_folded", false))
    }
}
