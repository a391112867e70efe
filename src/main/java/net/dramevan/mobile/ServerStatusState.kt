package net.dramevan.mobile

import net.dramevan.mobile.query.SampServerInfo

/**
 * Live server status shown on the server-detail screen.
 */
data class ServerStatusState(
    val info: SampServerInfo? = null,
    val refreshing: Boolean = false,
    val error: String? = null,
    /** Time of the read that produced [info]; null until the first read lands. */
    val lastUpdatedMillis: Long? = null,
) {
    /**
     * Online only when a read has produced info and no later error is set; a stale info with an
     * error counts as offline.
     */
    val online: Boolean get() = info != null && error == null
}
