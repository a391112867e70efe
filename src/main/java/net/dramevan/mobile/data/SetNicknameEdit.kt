/*
 * Returns an edit block storing the nickname string as given, without trimming.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNicknameEdit(
    value: String,
): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.NICKNAME, value)
}
