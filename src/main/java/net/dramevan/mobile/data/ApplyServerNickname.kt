/*
 * Keeps one trimmed nickname entry per server key in a shared string set.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import net.dramevan.mobile.data.SettingsRepository.Keys

/** Per-server nickname override stored as "<key>|<nickname>". */
internal fun applyServerNickname(preferences: MutablePreferences, nickname: String, server: ServerAddress) {
    val current = preferences[Keys.SERVER_NICKNAMES] ?: emptySet()
    // Removes every earlier entry for this server, including duplicates.
    val without = current.filterNot { it.startsWith("${server.key}|") }.toSet()
    // A blank nickname clears it, and " Bob " is stored as "<key>|Bob".
    preferences[Keys.SERVER_NICKNAMES] =
        if (nickname.isNotBlank()) without + "${server.key}|${nickname.trim()}" else without
}
