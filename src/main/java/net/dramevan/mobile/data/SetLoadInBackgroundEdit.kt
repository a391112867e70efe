/*
 * Returns an edit block that writes the load-in-background flag to its preferences key.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLoadInBackgroundEdit(
    value: Boolean,
): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.LOAD_IN_BACKGROUND, value)
}
