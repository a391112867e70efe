package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampExtraInfo
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.query.SampServerInfo

/** What the details view shows of one server; a piece stays null until it is known. */
data class ServerDetails(
    val address: ServerAddress,
    val info: SampServerInfo? = null,
    val rules: Map<String, String>? = null,
    val players: List<SampPlayer>? = null,
    val extra: SampExtraInfo? = null,
    val error: String? = null,
    val sampledAt: Long = 0L,
    val loading: Boolean = false,
)
