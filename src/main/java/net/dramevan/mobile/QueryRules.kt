/*
 * Fetches server rules as a string map from SampQuery, passing host, port and 2000.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampQuery

private suspend fun queryRules(address: ServerAddress): Map<String, String> =
    SampQuery.queryRules(address.host, address.port, 2000)
