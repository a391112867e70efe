/*
 * Returns an edit block that saves the server as the string from repository.encode.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setServerEdit(
    value: ServerAddress?,
    repository: SettingsRepository,
): suspend MutablePreferences.() -> Unit = {
    if (value == null) {
        // Null removes the key instead of storing anything.
        remove(SettingsRepository.Keys.SERVER)
    } else {
        set(SettingsRepository.Keys.SERVER, repository.encode(value))
    }
}
