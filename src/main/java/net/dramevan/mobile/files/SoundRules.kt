package net.dramevan.mobile.files

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.ZipFile

import net.dramevan.mobile.R

/**
 * The sound archive: it must be a zip with at least one entry in it.
 */
object SoundRules {

    /** Why this wouldn't open as the sound archive it should be, or null if it looks like one. */
    fun problem(file: File): Why? {
        val size = file.length()
        // 22 bytes is the smallest possible zip: an empty end-of-central-directory record.
        if (size < 22L) return Why(R.string.files_why_sound_short)
        // Zip local file header signature: "PK\u0003\u0004".
        val magic = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
        val head = ByteArray(4)
        try {
            RandomAccessFile(file, "r").use { it.readFully(head) }
        } catch (e: IOException) {
            return Why(R.string.files_why_sound_damaged)
        }
        if (!head.contentEquals(magic)) return Why(R.string.files_why_sound_not_archive)
        try {
            ZipFile(file).use { zip ->
                if (zip.size() == 0) return Why(R.string.files_why_sound_nothing)
            }
        } catch (e: IOException) {
            // ZipFile throws ZipException, an IOException, on a damaged central directory.
            return Why(R.string.files_why_sound_damaged)
        }
        return null
    }
}
