package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * Arrow icon of the language chip in [FilterBar]. Points up while the language
 * list is open and is tinted white once a language filter is set.
 */
internal class FilterBarArrowIcon(
    private val filter: ServerBrowser.Filter,
    private val pickLanguage: MutableState<Boolean>,
) {
    /**
     * Reads pickLanguage.value and filter.language during composition, so the icon recomposes when
     * the list opens or closes or the language filter changes.
     */
    @Composable
    operator fun invoke() {
        // Purely decorative, so contentDescription is null; the chip's own label carries the
        // meaning for accessibility.
        Icon(
            imageVector = if (pickLanguage.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.padding(start = 4.dp).size(18.dp),
            tint = if (filter.language != null) Color.White else UrpColors.textSecondary,
        )
    }
}
