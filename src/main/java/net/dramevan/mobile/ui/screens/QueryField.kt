/*
 * Draws the single-line search field, which reads and writes the shared query state directly.
 * Because that state is also read by the empty-result line, typing here updates the no-match
 * message at once.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.R

/**
 * Holds no state of its own; the caller owns the query and sees each edit straight away.
 */
internal class QueryField (
    private val query: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedTextField(
            value = query.value,
            onValueChange = remember(query) { { query.value = it } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.srv_search)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RectangleShape,
        )
    }
}
