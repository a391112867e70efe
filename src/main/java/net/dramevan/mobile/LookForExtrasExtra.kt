/*
 * Queries extra info for the server's host and port; null when SampQuery.queryExtra returns none.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampExtraInfo
import net.dramevan.mobile.query.SampQuery

suspend fun lookForExtrasExtra(address: ServerAddress): SampExtraInfo? =
    SampQuery.queryExtra(address.host, address.port)
