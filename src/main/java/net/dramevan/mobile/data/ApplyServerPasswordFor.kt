/*
 * Keeps one password entry per server key in a shared string set.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import net.dramevan.mobile.data.SettingsRepository.Keys

/** Per-server password override; an empty value clears it. Stored as "<key>|<password>". */
internal fun applyServerPasswordFor(preferences: MutablePreferences, password: String, server: ServerAddress) {
    val current = preferences[Keys.SERVER_PASSWORDS] ?: emptySet()
    // Removes every earlier entry for this server before the new one is added.
    val without = current.filterNot { it.startsWith("${server.key}|") }.toSet()
    // The password is not trimmed, so a whitespace-only password is kept.
    preferences[Keys.SERVER_PASSWORDS] =
        if (password.isNotEmpty()) without + "${server.key}|$password" else without
}
