package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import net.dramevan.mobile.ui.components.TextButton

/**
 * Action buttons of the crash card on [HomeScreen].
 */
@Composable
private fun FlowRowScope.CrashCardButtons(
    onDismiss: () -> Unit,
    onCheckFiles: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit,
) {
    // Buttons are emitted in this order, so the flow row lays them out dismiss, check files,
    // share, save, wrapping as width runs out.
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
