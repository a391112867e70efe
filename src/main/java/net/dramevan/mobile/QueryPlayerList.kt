/*
 * Gets the player list from SampQuery.queryPlayers for the address's host and port, without
 * catching errors here.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.query.SampQuery

internal suspend fun queryPlayerList(address: ServerAddress): List<SampPlayer> =
    SampQuery.queryPlayers(address.host, address.port)
