/*
 * Loads the player list for address by running queryPlayerList inside quietly.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampPlayer

internal suspend fun LauncherViewModel.loadPlayers(address: ServerAddress): List<SampPlayer>? = quietly { queryPlayerList(address) }
