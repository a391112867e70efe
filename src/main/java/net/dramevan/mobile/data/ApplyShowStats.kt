/*
 * Writes the stats overlay flag into preferences that are being edited.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import net.dramevan.mobile.data.SettingsRepository.Keys

/** Stores the stats overlay toggle. */
internal fun applyShowStats(preferences: MutablePreferences, value: Boolean) {
    // Replaces any earlier value under this key.
    preferences[Keys.SHOW_STATS] = value
}
