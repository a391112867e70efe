package net.dramevan.mobile

/** [LauncherViewModel]'in bağlı olunan oyun sunucusu sorgusu. */
internal suspend fun LauncherViewModel.refreshInGame(): String? = GameLauncher.connectedServer(getApplication())
