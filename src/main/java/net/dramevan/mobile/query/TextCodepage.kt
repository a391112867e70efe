package net.dramevan.mobile.query

import java.nio.charset.Charset

/**
 * Single-byte text codepages a server's text can be decoded with, plus UTF-8.
 */
enum class TextCodepage(val id: String, charsetName: String) {
    // AUTO decodes as CP1252.
    AUTO("auto", "windows-1252"),
    LATIN("1252", "windows-1252"),
    CYRILLIC("1251", "windows-1251"),
    ARABIC("1256", "windows-1256"),
    UTF8("utf8", "UTF-8");

    /**
     * Resolved once per entry when the enum first loads; an unsupported name would fail its
     * initialization.
     */
    val charset: Charset = Charset.forName(charsetName)

    companion object {
        // Null or unknown ids fall back to AUTO: "1251" gives CYRILLIC, "latin" gives AUTO.
        fun fromId(id: String?): TextCodepage = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
