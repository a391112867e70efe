/*
 * Renders the filter bar and turns each filter change into a fresh browse call that keeps the
 * current tab, sort and direction and passes the new filter as the named filter argument.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.ServerBrowser

internal class FilterBarContent(
    private val filter: ServerBrowser.Filter,
    private val languages: List<String>,
    private val tab: ServerBrowser.Tab,
    private val sort: ServerBrowser.Sort,
    private val descending: Boolean,
    private val vm: LauncherViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The callback is remembered on every value it captures, so a change to any of them
        // rebuilds it instead of browsing with stale settings.
        FilterBar(
            filter = filter,
            languages = languages,
            onChange = remember(tab, sort, descending, filter, vm) {
                { f -> browse(tab, sort, descending, filter, vm, filter = f) }
            },
        )
    }
}
