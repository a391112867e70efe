package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the chat timestamp toggle. */
internal fun setChatTimestampsEdit(value: Boolean): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.CHAT_TIMESTAMPS, value)
}
