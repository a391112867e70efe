package net.dramevan.mobile.query

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Decodes the text a server sends (names, modes, rules) under one codepage per reply, and repairs
 * directory text that was decoded under the wrong one. [TextCodepage] lists the codepages.
 */
object ServerText {

    /** [texts] in input order; [detected] is what the bytes themselves point to, null if nothing. */
    class Decoded(val texts: List<String>, val detected: TextCodepage?)

    /** One charset for the whole reply: [choice], else [hint], else what detection finds. */
    fun decodeAll(raw: List<ByteArray>, choice: TextCodepage, hint: TextCodepage): Decoded {
        val detected = detect(raw)
        /**
         * choice beats hint, and hint beats detection; AUTO in either means "not set", and AUTO is
         * also the last resort.
         */
        val cp = choice.takeIf { it != TextCodepage.AUTO }
            ?: hint.takeIf { it != TextCodepage.AUTO }
            ?: detected
            ?: TextCodepage.AUTO
        return Decoded(raw.map { decode(it, cp) }, detected)
    }

    fun decode(bytes: ByteArray, cp: TextCodepage): String = String(bytes, cp.charset)

    /** True for valid UTF-8 that holds at least one multibyte sequence. */
    fun isMultibyteUtf8(bytes: ByteArray): Boolean {
        // Pure ASCII does not count as multibyte UTF-8.
        if (bytes.none { it < 0 }) return false
        return try {
            TextCodepage.UTF8.charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
            true
        } catch (e: CharacterCodingException) {
            false
        }
    }

    /**
     * Directory text arrives already decoded as Latin; its bytes are taken back and decoded under
     * [choice] or detection. Text that was never Latin (it holds other characters) stays as it is.
     */
    fun repairWith(strings: List<String>, choice: TextCodepage): Pair<List<String>, TextCodepage?> {
        // One string holding a character outside Latin returns the whole list unchanged, with no
        // detection.
        val raw = strings.map { latinBytes(it) ?: return strings to null }
        // The hint is AUTO so that only choice or detection applies.
        val decoded = decodeAll(raw, choice, TextCodepage.AUTO)
        return decoded.texts to decoded.detected
    }

    fun repair(strings: List<String>, cp: TextCodepage): List<String> = repairWith(strings, cp).first

    private fun latinBytes(text: String): ByteArray? {
        val encoder = TextCodepage.LATIN.charset.newEncoder()
        val out = java.io.ByteArrayOutputStream(text.length)
        for (c in text) {
            when {
                c.code < 0x80 -> out.write(c.code)
                // Characters windows-1252 maps, such as curly quotes, go back to their single
                // byte.
                encoder.canEncode(c) -> out.write(c.toString().toByteArray(TextCodepage.LATIN.charset))
                // The five bytes that windows-1252 leaves undefined come through as themselves.
                c.code < 0x100 -> out.write(c.code)
                else -> return null
            }
        }
        return out.toByteArray()
    }

    /**
     * UTF-8 when every item is valid UTF-8 and one holds a multibyte sequence. Otherwise, bytes
     * above 0x7F that mostly stand next to each other are words of another script: Arabic when
     * windows-1256 reads nearly all of them as Arabic letters, else Cyrillic; single ones inside
     * Latin words are accents. Plain ASCII detects nothing.
     */
    private fun detect(raw: List<ByteArray>): TextCodepage? {
        // No byte above 0x7F anywhere means nothing is detected.
        if (raw.none { b -> b.any { it < 0 } }) return null
        if (raw.all { b -> b.none { it < 0 } || isMultibyteUtf8(b) }) return TextCodepage.UTF8
        var high = 0
        var paired = 0
        var arabic = 0
        for (bytes in raw) {
            // Decoding is single-byte, so text[i] lines up with bytes[i].
            val text = decode(bytes, TextCodepage.ARABIC)
            bytes.forEachIndexed { i, b ->
                if (b >= 0) return@forEachIndexed
                high++
                if (bytes.getOrNull(i - 1)?.let { it < 0 } == true || bytes.getOrNull(i + 1)?.let { it < 0 } == true) paired++
                if (Character.UnicodeScript.of(text[i].code) == Character.UnicodeScript.ARABIC) arabic++
            }
        }
        return when {
            // When half or fewer of the high bytes are paired, the text is Latin. For example,
            // "café" has 1 high byte and 0 paired.
            paired * 2 <= high -> TextCodepage.LATIN
            // At least 90% must read as Arabic. For example, 18 of 20 high bytes is Arabic, and 17
            // of 20 is Cyrillic.
            arabic * 10 >= high * 9 -> TextCodepage.ARABIC
            else -> TextCodepage.CYRILLIC
        }
    }
}
