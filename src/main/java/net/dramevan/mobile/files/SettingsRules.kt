package net.dramevan.mobile.files

import java.io.File
import java.io.IOException
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Properties
import kotlin.text.Charsets

import net.dramevan.mobile.R

/**
 * Checks for kept settings files.
 */
object SettingsRules {

    /**
     * Why this file would fail to be read as settings, or null if it looks fine.
     */
    fun problem(file: File): Why? {
        if (!file.exists()) return null // absent is fine
        if (!file.isFile) return Why(R.string.files_why_settings_not_file)
        val bytes = try { file.readBytes() } catch (e: IOException) {
            return Why(R.string.files_why_settings_unreadable)
        }
        // Any NUL byte fails, as a file zero-filled by an interrupted write would.
        if (bytes.any { it == 0.toByte() }) return Why(R.string.files_why_settings_zeros)
        val text = try {
            // REPORT makes bad bytes throw instead of being replaced silently with U+FFFD.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            return Why(R.string.files_why_settings_not_text)
        }
        when {
            file.name.endsWith(".properties") -> try {
                Properties().load(StringReader(text))
            } catch (e: IllegalArgumentException) {
                return Why(R.string.files_why_settings_escapes)
            }
            // Blank lines match, since the pattern allows an empty string.
            file.name == "features_off.txt" -> {
                text.lines().forEach { line ->
                    if (!FEATURE.matches(line.trim())) return Why(R.string.files_why_settings_not_switches)
                }
            }
        }
        return null
    }

    /** Where a damaged file is set aside to: next to itself, with ".bad" appended. */
    fun aside(file: File): File = File(file.path + ".bad")

    /**
     * Lowercase letters, digits and underscores only; no spaces or comments.
     */
    private val FEATURE = Regex("^[a-z0-9_]*$")
}
