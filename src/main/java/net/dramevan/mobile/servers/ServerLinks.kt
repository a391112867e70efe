package net.dramevan.mobile.servers

import android.content.Intent
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.data.ServerAddress

/**
 * Server links: reading incoming VIEW intents into a [ServerAddress], holding
 * the latest one until it is taken, and building or checking outbound links.
 * See [net.dramevan.mobile.data.ServerAddress] for the scheme rules.
 */
object ServerLinks {
    /**
     * Holds only the latest address; a second offer before take() replaces the first.
     */
    private val _incoming = MutableStateFlow<ServerAddress?>(null)
    val incoming: StateFlow<ServerAddress?> = _incoming.asStateFlow()

    // Reads a server address from a VIEW intent, or null.
    fun read(intent: Intent?): ServerAddress? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        return intent.dataString?.let { parse(it) }
    }

    // Parses only links that start with one of the known schemes (any case).
    fun parse(link: String): ServerAddress? {
        val trimmed = link.trim()
        // The scheme check runs first, so other URLs return null without reaching
        // ServerAddress.parse.
        return ServerAddress.SCHEMES
            .firstOrNull { trimmed.startsWith(it, ignoreCase = true) }
            ?.let { ServerAddress.parse(trimmed) }
    }

    // Reads and stores the intent's address; true when one came out.
    fun offer(intent: Intent?): Boolean =
        read(intent)?.also { _incoming.value = it } != null

    // Returns the pending address and clears it.
    fun take(): ServerAddress? = _incoming.value.also { _incoming.value = null }

    // Share text: the link, preceded by the name when one is given.
    fun shareText(a: ServerAddress, name: String): String =
        if (name.isBlank()) a.link else "$name\n${a.link}"

    // Cleans a website field into an http(s) URL, or null when it is not usable.
    // Links without a scheme get https://; other schemes are rejected.
    fun website(raw: String?): String? {
        val site = raw?.trim().orEmpty()
        if (site.isEmpty() || site.length > 200) return null
        // The 200-char cap applies after trimming, so this only catches inner whitespace and
        // control characters.
        if (site.any { it.isWhitespace() || it.code < 0x20 }) return null
        val cleaned = when {
            site.startsWith("https://", ignoreCase = true) ||
                site.startsWith("http://", ignoreCase = true) -> site
            "://" in site -> return null
            else -> "https://$site"
        }
        // Accept only a host that looks like a domain name.
        val host = runCatching { URI(cleaned).host }.getOrNull()?.lowercase()
        // A dot is required, so single-label hosts such as "intranet" fail.
        if (host == null || '.' !in host || host == "localhost" || host.startsWith('.')) return null
        return cleaned
    }

    // Accepts only Discord invite links without whitespace and shorter than 120 chars.
    fun discord(raw: String?): String? {
        val link = raw?.trim().orEmpty()
        val accepted = link.startsWith("https://discord.gg/") ||
            link.startsWith("https://discord.com/invite/") ||
            link.startsWith("https://www.discord.com/invite/")
        return link.takeIf { accepted && it.length < 120 && it.none { c -> c.isWhitespace() } }
    }
}
