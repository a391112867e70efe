/*
 * Fetches extra info for the server at address by running queryExtraInfo inside quietly.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampExtraInfo

internal suspend fun LauncherViewModel.loadExtraInfo(address: ServerAddress): SampExtraInfo? =
    quietly { queryExtraInfo(address) }
