package net.dramevan.mobile.servers

import java.net.URI

/**
 * How a server looks on its card: the cleaned-up name and its initials, the banner to show, the
 * ping tier, the ping sparkline and the player meter.
 */
object ServerLook {

    enum class Quality { GOOD, OK, BAD, NONE }

    /** Pings kept for the sparkline. */
    const val SAMPLES = 20

    /** Colour codes such as `{FF0000}`, which servers put into their names. */
    private val COLOUR = Regex("\\{[0-9A-Fa-f]{6}\\}")
    private val SPACES = Regex("\\s+")
    /**
     * Matches "beta" as a whole word in any case, but not inside "alphabeta".
     */
    private val BETA = Regex("(?i)\\bbeta\\b")

    /** The name without colour codes and repeated spaces, for sorting and initials. */
    fun cleanName(name: String): String =
        name.replace(COLOUR, "").replace(SPACES, " ").trim()

    /** [url] trimmed when it is an https address with a host, else null. */
    fun bannerUrl(url: String?): String? {
        // Only https is accepted, and http gives null.
        val u = url?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) } ?: return null
        // A URI that fails to parse or has no host gives null.
        return u.takeIf { runCatching { URI(it).host }.getOrNull()?.isNotEmpty() == true }
    }

    /** The banner for the launcher's dark look, else the light one. */
    fun pickBanner(dark: String?, light: String?): String? = bannerUrl(dark) ?: bannerUrl(light)

    /** Appends [sample] (null for a failed query) and keeps the last [SAMPLES]. */
    fun addSample(samples: List<Long?>, sample: Long?): List<Long?> = (samples + sample).takeLast(SAMPLES)

    /**
     * Below 100 ms is good, 100 to 199 ms is OK, 200 ms and above is bad.
     */
    fun quality(ping: Long?): Quality = when {
        ping == null -> Quality.NONE
        ping < 100 -> Quality.GOOD
        ping < 200 -> Quality.OK
        else -> Quality.BAD
    }

    /**
     * Points of the sparkline in a [width] × [height] box: samples spread evenly from left to
     * right, the highest ping at the top. A null sample ends a span; empty spans are dropped.
     */
    fun sparkline(samples: List<Long?>, width: Float, height: Float): List<List<Pair<Float, Float>>> {
        val known = samples.filterNotNull()
        if (known.isEmpty()) return emptyList()
        val low = known.min()
        val range = (known.max() - low).toFloat()
        // For example, width 100 with 5 samples puts the points 25 apart.
        val step = if (samples.size > 1) width / (samples.size - 1) else 0f
        // The first span exists up front, so leading samples have a list to join.
        val spans = mutableListOf<MutableList<Pair<Float, Float>>>(mutableListOf())
        samples.forEachIndexed { i, ping ->
            if (ping == null) spans += mutableListOf<Pair<Float, Float>>()
            else {
                // y grows downward, so the highest ping sits at 0 and the lowest at height. For
                // example, low 40, high 140, height 20: a ping of 90 gives y 10. Equal pings draw
                // a flat middle line.
                val y = if (range == 0f) height / 2 else height - (ping - low) / range * height
                // A single sample sits at the right edge.
                spans.last() += (if (samples.size > 1) i * step else width) to y
            }
        }
        return spans.filter { it.isNotEmpty() }
    }

    /** Share of the slots taken, 0..1; 0 when the capacity is unknown. */
    fun fill(players: Int, capacity: Int): Float =
        if (capacity <= 0) 0f else (players.toFloat() / capacity).coerceIn(0f, 1f)

    /** Up to two letters or digits: the first of the first two words of the cleaned name. */
    fun initials(name: String): String =
        cleanName(name).split(' ')
            .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
            .take(2)
            .joinToString("") { it.uppercase() }

    /**
     * A beta server: known only once its live name has come in, then either bound to the admin
     * port or named beta.
     */
    fun isBeta(liveName: String?, adminBound: Boolean): Boolean =
        liveName != null && (adminBound || BETA.containsMatchIn(liveName))
}
