/*
 * Fetches a server's rules map from SampQuery inside quietly, so the result can be null.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampQuery

suspend fun LauncherViewModel.loadDetailsRules(address: ServerAddress): Map<String, String>? = quietly { 
    SampQuery.queryRules(address.host, address.port) 
}
