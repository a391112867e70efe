package net.dramevan.mobile

import android.app.Application
import kotlinx.coroutines.flow.first

// Отправляет отчёт, если лаунчер — копия; ключ берётся из цели текущих настроек.
internal suspend fun LauncherViewModel.reportCopy(app: Application) {
    // Only the first emitted settings value is read, so this suspends until settings are available
    // and ignores later changes.
    val key = ServerConfig.target(repo.settings.first()).key
    BuildCheck.reportIfCopy(app, key)
}
