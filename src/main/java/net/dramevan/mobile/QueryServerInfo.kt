package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampQuery
import net.dramevan.mobile.query.SampServerInfo

// Ошибка запроса возвращается как неуспешный Result.
internal suspend fun queryServerInfo(address: ServerAddress): Result<SampServerInfo> =
    runCatching { SampQuery.queryInfo(address.host, address.port) }
