/*
 * Checks how ModImport sorts picked files into mod folders. It also checks how ModHandover zips
 * every mod through a content provider and refuses a truncated zip before touching the files
 * already in place.
 */
package net.dramevan.mobile.mods

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.game.ElfInfo
import net.dramevan.mobile.game.Mods
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModImportTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /** A real shared library of this machine: the JDK's own. */
    private val lib = File(System.getProperty("java.home"), "lib/libjava.so")

    @Test
    fun aPickedCompiledScriptLandsInMonetLoadersFolder() {
        val pick = File(app.cacheDir, "picked/radar.luac").apply {
            // The file holds just these five bytes, and importUris is expected to classify it as
            // LUA.
            parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x1B, 0x4C, 0x4A, 0x02, 0x00))
        }
        val result = ModImport.importUris(app, listOf(Uri.fromFile(pick)), enabled = true, abi = null)
        assertEquals(listOf(Mods.Kind.LUA), result.placed.map { it.kind })
        assertTrue(File(Mods.monetDir(app), "radar.luac").isFile)
        assertTrue("radar.luac" in result.summary(app))
    }

    @Test
    fun aNativeLibraryIsPlacedByItsElfAndASoNameIsRefusedAsTheCodeReportsIt() {
        // The name has no extension and enabled is false, and the library is placed in modsDir
        // under exactly that name.
        val result = ModImport.install(app, lib, "libjava", enabled = false, abi = null)
        val placed = result.placed.single()
        assertEquals(Mods.Kind.NATIVE, placed.kind)
        assertEquals(File(Mods.modsDir(app), "libjava"), placed.file)

        // The !! fails the test at once if read yields null for the placed copy.
        val elf = ElfInfo.read(placed.file)!!
        assertEquals(listOf("libjvm.so", "libc.so.6"), elf.needed)
        assertTrue(elf.exports("JNI_OnLoad"))
        // A symbol that libjava only imports, such as malloc, must not count as an export.
        assertFalse(elf.exports("malloc"))
        // The ABI follows the machine the tests run on, hence a set of two.
        assertTrue(elf.abi() in setOf("x86_64", "arm64-v8a"))
        // Needed by another mod through its soname, it is a library.
        assertEquals(Mods.Kind.LIBRARY, Mods.kindOf("libjava", elf, setOf("libjava.so")))

        // The extension lists are empty in this build, so a .so name has no place.
        val refused = ModImport.install(app, lib, "libjava.so", enabled = true, abi = null)
        // skipped holds the localized message with the name bidi-wrapped, built the same way the
        // code builds it.
        assertEquals(listOf(L10n.s(app, R.string.modsrc_not_a_mod, L10n.bidi(app, "libjava.so"))), refused.skipped)
    }

    @Test
    fun theHelperIsHandedEveryModAsOneZip() {
        File(Mods.cleoDir(app), "car.cs").apply { parentFile!!.mkdirs(); writeText("script") }
        val provider = Uri.parse("content://${ModHandover.AUTHORITY}")
        // The call returns a Bundle whose KEY_ID names the zip, and appending that id to the
        // authority URI opens its bytes.
        val id = app.contentResolver.call(provider, ModHandover.CALL_BUNDLE, null, null)!!.getString(ModHandover.KEY_ID)
        val zip = app.contentResolver.openInputStream(Uri.withAppendedPath(provider, id))!!.use { it.readBytes() }
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertEquals(listOf("cleo/car.cs"), names)

        // A transfer cut short is refused before the mods in place are touched.
        assertThrows(IOException::class.java) { ModHandover.unpack(app, zip.copyOf(20).inputStream()) }
        assertEquals("script", File(Mods.cleoDir(app), "car.cs").readText())
    }
}
