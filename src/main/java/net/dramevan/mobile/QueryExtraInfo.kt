/*
 * Asks SampQuery for a server's extra info, passing the address's host and port unchanged.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampExtraInfo
import net.dramevan.mobile.query.SampQuery

internal suspend fun queryExtraInfo(address: ServerAddress): SampExtraInfo =
    SampQuery.queryExtra(address.host, address.port)
