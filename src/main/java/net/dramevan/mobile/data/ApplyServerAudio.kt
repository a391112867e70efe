/*
 * Writes the server audio flag into preferences that are being edited.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import net.dramevan.mobile.data.SettingsRepository.Keys

/** Stores the server audio toggle. */
internal fun applyServerAudio(preferences: MutablePreferences, value: Boolean) {
    // Replaces any earlier value under this key.
    preferences[Keys.SERVER_AUDIO] = value
}
