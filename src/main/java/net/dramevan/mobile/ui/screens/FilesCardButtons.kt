package net.dramevan.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.R
import net.dramevan.mobile.files.FileDoctor
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * The card's two action buttons: sharp corners, with the sunset border at 0.6 alpha.
 * CHECK forces a fresh check and is disabled while one is running; CLEANUP opens the
 * category browser. Both only set [FilesUi.open].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.FilesCardButtons(context: Context) {
    // Disabled while FileDoctor is busy, so a second tap can't start a check on top of a running
    // one; recheck forces a new check even when a result already exists.
    OutlinedButton(
        onClick = { FilesUi.show(context, FilesUi.Page.CHECK, recheck = true) },
        enabled = !FileDoctor.busy,
        shape = RectangleShape,
        border = BorderStroke(1.dp, UrpColors.sunset.copy(alpha = 0.6f)),
    ) { Text(stringResource(R.string.files_browse_check), maxLines = 1, softWrap = false) }
    // CLEANUP stays enabled during a check because opening that page never starts a check.
    OutlinedButton(
        onClick = { FilesUi.show(context, FilesUi.Page.CLEANUP) },
        shape = RectangleShape,
        border = BorderStroke(1.dp, UrpColors.sunset.copy(alpha = 0.6f)),
    ) { Text(stringResource(R.string.files_browse_cleanup), maxLines = 1, softWrap = false) }
}
