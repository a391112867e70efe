package net.dramevan.mobile.data

/** Orders servers by name, ignoring case. */
internal val serverNameOrder: Comparator<ServerAddress> = compareBy { it.name.lowercase() }
