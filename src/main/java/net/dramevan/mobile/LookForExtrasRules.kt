/*
 * Queries a server's rules map with no wrapper, so any thrown failure reaches the caller.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampQuery

suspend fun lookForExtrasRules(address: ServerAddress): Map<String, String> =
    SampQuery.queryRules(address.host, address.port)
