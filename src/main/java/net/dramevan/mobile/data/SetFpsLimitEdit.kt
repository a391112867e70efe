/*
 * Returns an edit block storing the frame limit as given, unchecked.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setFpsLimitEdit(value: Int): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.FPS_LIMIT, value)
}
