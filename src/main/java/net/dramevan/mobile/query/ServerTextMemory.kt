package net.dramevan.mobile.query

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory, per-server text codepage decisions, keyed by normalized
 * host:port. Nothing here is persisted; [clear] resets everything to AUTO.
 *
 * [choices] holds explicit selections, [learnt] confirmed values and
 * [queried] values derived from server queries. [enabled] only affects
 * [choice]: when off, every server reads as Latin.
 */
object ServerTextMemory {
    private val choices = java.util.concurrent.ConcurrentHashMap<String, TextCodepage>()
    private val learnt = java.util.concurrent.ConcurrentHashMap<String, TextCodepage>()
    // Query-derived values, kept apart from [learnt]; only consulted after it.
    private val queried = java.util.concurrent.ConcurrentHashMap<String, TextCodepage>()

    /**
     * Volatile so a toggle on one thread is seen by readers on others. When off, choice() returns
     * LATIN rather than AUTO, so shown() always gives LATIN and any learnt or queried hint is
     * never reached.
     */
    @Volatile var enabled: Boolean = true

    /**
     * All maps share this key, so callers must build keys here for lookups to match: " Example.ORG
     * " and 27015 give "example.org:27015".
     */
    fun key(host: String, port: Int): String = "${host.trim().lowercase()}:$port"

    /** Explicit choice; AUTO when none, LATIN when the switch is off. */
    fun choice(key: String): TextCodepage =
        if (!enabled) TextCodepage.LATIN else choices[key] ?: TextCodepage.AUTO

    /** Stores an explicit choice; AUTO removes it. */
    fun setChoice(key: String, cp: TextCodepage) {
        if (cp == TextCodepage.AUTO) choices.remove(key) else choices[key] = cp
    }

    /** Stores a confirmed value; AUTO removes it. */
    fun setLearnt(key: String, cp: TextCodepage) {
        if (cp == TextCodepage.AUTO) learnt.remove(key) else learnt[key] = cp
    }

    /** Records a query-derived value; null and AUTO are ignored. */
    fun noteQueried(key: String, cp: TextCodepage?) {
        // AUTO is never stored, so hint() returns AUTO only when neither map has an entry.
        if (cp != null && cp != TextCodepage.AUTO) queried[key] = cp
    }

    /** Learnt value, else the queried one, else AUTO. */
    fun hint(key: String): TextCodepage = learnt[key] ?: queried[key] ?: TextCodepage.AUTO

    /** The codepage to decode with: explicit choice, else [hint], else Latin. */
    fun shown(key: String): TextCodepage =
        choice(key).takeIf { it != TextCodepage.AUTO }
            ?: hint(key).takeIf { it != TextCodepage.AUTO }
            ?: TextCodepage.LATIN

    /** Drops every decision and turns the switch back on. */
    fun clear() {
        choices.clear()
        learnt.clear()
        queried.clear()
        // Resets to the defaults the fields start with.
        enabled = true
    }
}
