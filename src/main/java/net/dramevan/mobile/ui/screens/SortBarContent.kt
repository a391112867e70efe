/*
 * Renders the sort bar and maps a tap to a browse call. Tapping the active sort only flips the
 * direction, so descending true becomes false. Tapping a different sort switches to it and resets
 * the direction to that sort's default rather than keeping the old one.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.ServerBrowser

internal class SortBarContent(
    private val sort: ServerBrowser.Sort,
    private val descending: Boolean,
    private val tab: ServerBrowser.Tab,
    private val filter: ServerBrowser.Filter,
    private val vm: LauncherViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SortBar(
            sort = sort,
            descending = descending,
            onChange = remember(sort, tab, descending, filter, vm) {
                { s ->
                    if (s == sort) browse(tab, sort, descending, filter, vm, descending = !descending)
                    else browse(tab, sort, descending, filter, vm, sort = s,
                        descending = ServerBrowser.defaultDescending(s))
                }
            },
        )
    }
}
