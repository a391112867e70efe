package net.dramevan.mobile

import net.dramevan.mobile.query.SampServerInfo

/**
 * Live data of one server: the last query result, the ping history and the
 * extras (banner, logo, discord, version).
 */
data class ServerLive(
    val info: SampServerInfo? = null,
    val pings: List<Long?> = emptyList(),
    val banner: String? = null,
    val logo: String? = null,
    val discord: String? = null,
    val version: String? = null,
    /** Whether the extras have already been looked for. */
    val extrasLooked: Boolean = false,
)
