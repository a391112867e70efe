package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Membership is matched on the address ([ServerAddress.key]), not the stored
 * string.
 */
internal fun setFavouriteEdit(
    on: Boolean,
    repository: SettingsRepository,
    value: ServerAddress,
): suspend MutablePreferences.() -> Unit = {
    val without = (this[SettingsRepository.Keys.FAVOURITES] ?: emptySet())
        .filterTo(mutableSetOf()) { repository.decode(it)?.key != value.key }
    set(
        SettingsRepository.Keys.FAVOURITES,
        if (on) without + repository.encode(value) else without,
    )
}
