package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the haptics toggle. */
internal fun setHapticFeedbackEdit(
    value: Boolean,
): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.HAPTICS, value)
}
