/*
 * Emits the crash card's four text buttons into a flow row, pairing each callback with a label
 * lambda kept at file level.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.dramevan.mobile.R
import net.dramevan.mobile.ui.components.TextButton

/**
 * As top-level vals these lambdas exist once, so every recomposition hands TextButton the same
 * content instance, while stringResource still resolves the text when composed.
 */
private val dismissLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }
private val checkFilesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_browse_check)) }
private val shareLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.card_share)) }
private val saveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.card_save)) }

/**
 * Action buttons of the crash card on [HomeScreen].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CrashCardButtons(
    onDismiss: () -> Unit,
    onCheckFiles: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit,
) {
    // Call order sets placement in the flow row, which wraps to new lines when space runs out.
    TextButton(
        onClick = onDismiss,
        content = dismissLabel
    )
    TextButton(
        onClick = onCheckFiles,
        content = checkFilesLabel
    )
    TextButton(
        onClick = onShare,
        content = shareLabel
    )
    TextButton(
        onClick = onSave,
        content = saveLabel
    )
}
