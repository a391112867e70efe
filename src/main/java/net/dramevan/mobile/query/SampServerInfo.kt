/*
 * Immutable server summary of text fields, player counts, password flag and ping; textCodepage
 * defaults to null when omitted.
 */
package net.dramevan.mobile.query

data class SampServerInfo(
    val hostname: String,
    val gamemode: String,
    val language: String,
    val players: Int,
    val maxPlayers: Int,
    val passworded: Boolean,
    val pingMs: Long,
    val textCodepage: TextCodepage? = null,
)
