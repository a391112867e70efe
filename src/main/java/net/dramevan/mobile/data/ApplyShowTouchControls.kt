/*
 * Writes the touch controls flag into preferences that are being edited.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import net.dramevan.mobile.data.SettingsRepository.Keys

/** Stores the on-screen touch controls toggle. */
internal fun applyShowTouchControls(preferences: MutablePreferences, value: Boolean) {
    // Replaces any earlier stored value.
    preferences[Keys.TOUCH_CONTROLS] = value
}
