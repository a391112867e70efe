package net.dramevan.mobile.files

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import net.dramevan.mobile.R

/** Rules for the mods scan — ELF validation of the user's native plugins and detection
 *  of empty gameplay scripts. The file reads are the only I/O. */
object ModRules {
    const val EM_ARM = 40
    const val EM_AARCH64 = 183

    data class Elf(val bits: Int, val machine: Int)

    /** Read only the header. Returns null for anything that isn't an ELF at all. */
    fun elf(file: File): Elf? {
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val head = ByteArray(20)
                // Files shorter than the 20-byte header are not ELF.
                if (raf.read(head) < 20) return null
                if (head[0].toInt() != 0x7f || head[1].toInt() != 'E'.code ||
                    head[2].toInt() != 'L'.code || head[3].toInt() != 'F'.code) return null
                // The class byte gives 1 for 32-bit and 2 for 64-bit; any other value is rejected.
                val bits = when (head[4].toInt()) {
                    1 -> 32
                    2 -> 64
                    else -> return null
                }
                // e_machine is little-endian at bytes 18 and 19; masking with 0xff stops sign
                // extension of high bytes.
                val machine = (head[18].toInt() and 0xff) or ((head[19].toInt() and 0xff) shl 8)
                Elf(bits, machine)
            }
        } catch (e: IOException) {
            null
        }
    }

    /** Localised reason a plugin would not suit this device, or null if it looks fine. */
    fun problem(file: File, hostBits: Int): Why? {
        if (file.length() == 0L) return Why(R.string.files_why_mod_empty)
        val elf = elf(file) ?: return Why(R.string.files_why_mod_not_native)
        val wantMachine = if (hostBits == 64) EM_AARCH64 else EM_ARM
        return when {
            // Order matters: non-ARM machines are reported first, then a bit-width mismatch, and
            // only then the wrong ARM variant.
            elf.machine != EM_AARCH64 && elf.machine != EM_ARM -> Why(R.string.files_why_mod_not_phone)
            elf.bits != hostBits -> Why(R.string.files_why_mod_bits, listOf("${elf.bits}", "$hostBits"))
            elf.machine != wantMachine -> Why(R.string.files_why_mod_cpu)
            else -> null
        }
    }

    /** Gameplay scripts that are 0 bytes. */
    fun emptyScripts(root: File, dirs: List<String>): List<File> =
        emptyScripts(dirs.map { File(root, it) })

    fun emptyScripts(dirs: List<File>): List<File> {
        val out = mutableListOf<File>()
        dirs.forEach { dir -> collectEmptyScripts(out, dir, 0) }
        return out
    }

    private fun collectEmptyScripts(out: MutableList<File>, dir: File, depth: Int) {
        for (file in dir.listFiles().orEmpty()) {
            when {
                file.isDirectory -> if (depth < 4) collectEmptyScripts(out, file, depth + 1)
                // Zero-byte temp markers and dot-files are not counted as empty scripts.
                file.length() == 0L && !isLeftover(file.name) && !file.name.startsWith(".") -> out.add(file)
            }
        }
    }
}
