package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import net.dramevan.mobile.data.SettingsRepository.Keys

/** Stores the single server password slot. */
internal fun applyServerPassword(preferences: MutablePreferences, value: String) {
    // One shared slot, separate from the per-server password set.
    preferences[Keys.SERVER_PASSWORD] = value
}
