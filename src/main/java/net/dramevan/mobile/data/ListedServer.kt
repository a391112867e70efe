package net.dramevan.mobile.data

/**
 * One row from the server list, with defaults for the optional fields.
 */
data class ListedServer(
    val address: ServerAddress,
    val players: Int,             // listed player count
    val maxPlayers: Int,
    val gamemode: String,
    val language: String,
    val passworded: Boolean,
    val openMp: Boolean,
    val version: String = "",     // client version, empty if unknown
    val partner: Boolean = false,
    val banner: String? = null,   // banner image link - null if none
    val listedText: List<String> = emptyList(),
)
