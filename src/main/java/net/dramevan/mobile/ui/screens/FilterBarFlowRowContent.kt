package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.R
import net.dramevan.mobile.data.ServerBrowser

/**
 * Language choices of [FilterBar]: an "any" chip followed by one chip per language.
 * Picking a chip updates the filter and closes the language list.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class FilterBarFlowRowContent(
    private val filter: ServerBrowser.Filter,
    private val onChange: (ServerBrowser.Filter) -> Unit,
    private val pickLanguage: MutableState<Boolean>,
    private val languages: List<String>,
) {
    /**
     * The scope parameter is not used here; the chips are emitted straight into the caller's flow
     * row.
     */
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        // Selected exactly when no language filter is set; choosing it always clears the filter,
        // even if already clear.
        ToggleChip(
            label = stringResource(R.string.srv_filter_any),
            selected = filter.language == null,
            onClick = {
                onChange(filter.copy(language = null))
                pickLanguage.value = false
            },
        )
        // Matching goes through ServerBrowser.languageKey on both sides, so a stored language that
        // differs only in its key form still marks the right chip as selected.
        languages.forEach { lang ->
            val isSelected = filter.language != null && ServerBrowser.languageKey(lang) == ServerBrowser.languageKey(filter.language)
            ToggleChip(
                label = lang,
                selected = isSelected,
                onClick = {
                    // Tapping the selected language again clears the filter.
                    onChange(filter.copy(language = if (isSelected) null else lang))
                    pickLanguage.value = false
                },
            )
        }
    }
}
