package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.R
import net.dramevan.mobile.data.ServerBrowser

/**
 * Message shown when the server list has no rows, picked by search text, tab and filter state.
 */
internal class EmptyResultContent(
    private val tab: ServerBrowser.Tab,
    private val filter: ServerBrowser.Filter,
    private val query: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        /*
         * A non-blank search gets the no-match line for the query;
         * otherwise an unfiltered hosted tab says it is empty, and
         * everything else gets the filter dead-end.
         */
        EmptyLine(
            when {
                // The search wins even when a filter is active, since the typed text is the
                // likelier cause of no matches.
                query.value.isNotBlank() -> stringResource(
                    R.string.set_no_match, query.value,
                )
                // A whitespace-only query counts as no search and falls through here.
                tab == ServerBrowser.Tab.HOSTED && !filter.active ->
                    stringResource(R.string.srv_hosted_empty)
                else -> stringResource(R.string.srv_filter_nothing)
            },
        )
    }
}
