/*
 * Returns a suspend edit block that writes the server browser's tab, sort, direction and filter
 * flags into preferences together.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Tab and sort are saved as their name strings.
 */
internal fun setBrowserEdit(
    tab: ServerBrowser.Tab,
    sort: ServerBrowser.Sort,
    descending: Boolean,
    filter: ServerBrowser.Filter,
): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.BROWSER_TAB, tab.name)
    set(SettingsRepository.Keys.BROWSER_SORT, sort.name)
    set(SettingsRepository.Keys.BROWSER_DESCENDING, descending)
    set(SettingsRepository.Keys.FILTER_NOT_FULL, filter.notFull)
    set(SettingsRepository.Keys.FILTER_NOT_EMPTY, filter.notEmpty)
    set(SettingsRepository.Keys.FILTER_NO_PASSWORD, filter.noPassword)
    set(SettingsRepository.Keys.FILTER_OPEN_MP, filter.openMpOnly)
    if (filter.language == null) {
        // A null language deletes the key, so no earlier language stays stored.
        remove(SettingsRepository.Keys.FILTER_LANGUAGE)
    } else {
        set(SettingsRepository.Keys.FILTER_LANGUAGE, filter.language)
    }
}
