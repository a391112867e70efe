package net.dramevan.mobile

import android.app.Application

// Сервер, к которому подключена игра.
private fun connectedServerName(app: Application): String? = GameLauncher.connectedServer(app)
