package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.R
import net.dramevan.mobile.files.FileDoctor
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * The "can go" list: one row per category, divided by the glass border. A row can be tapped
 * (asking to clear it) only when its category holds bytes.
 */
@Composable
fun ColumnScope.CleanupCategories(
    clearable: List<FileDoctor.Category>,
    asking: MutableState<FileDoctor.Category?>,
) {
    // Each category gets exactly one row, so an empty list shows only the label and no dividers.
    SectionLabel(stringResource(R.string.files_can_go))
    clearable.forEachIndexed { index, category ->
        if (index > 0) HorizontalDivider(color = UrpColors.glassBorder)
        // A null click handler leaves a zero-byte row untappable, so there is never a prompt to
        // clear nothing.
        CategoryRow(category, if (category.bytes > 0) { { asking.value = category } } else null)
    }
}
