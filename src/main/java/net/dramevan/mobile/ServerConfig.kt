package net.dramevan.mobile

import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ServerAddress

/**
 * The project's own server, and which server a launch joins. The own server's address is a setting:
 * the system property [PROPERTY] ("host:port"), so that runs and tests here reach this machine.
 */
object ServerConfig {
    const val PROPERTY = "net.dramevan.mobile.server"
    private const val DEFAULT = "launcher-server.example:7777"

    val own: ServerAddress
        get() = System.getProperty(PROPERTY)?.let { ServerAddress.parse(it) }
            ?: ServerAddress.parse(DEFAULT)!!

    val address: String get() = own.key

    val PORT: Int get() = own.port

    /** The chosen server, or the own one when none is chosen. */
    fun target(settings: LauncherSettings): ServerAddress = settings.server ?: own

    fun isUrp(a: ServerAddress): Boolean = a.key == own.key
}
