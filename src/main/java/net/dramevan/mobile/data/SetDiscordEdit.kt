/*
 * Returns an edit block storing the Discord id and name together in one update.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDiscordEdit(id: String, name: String): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.DISCORD_ID, id)
    set(SettingsRepository.Keys.DISCORD_NAME, name)
}
