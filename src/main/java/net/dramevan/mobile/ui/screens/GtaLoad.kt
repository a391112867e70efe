/*
 * Compose UI for choosing files and showing how GtaFileLoader is doing with them.
 * rememberGtaFilePicker returns a lambda that resets the loader and opens the system
 * multi-document picker, and the chosen Uris go to GtaFileLoader.load. GtaLoadStatus observes
 * GtaFileLoader.state and draws text, a progress bar, or a permission button for each state. The
 * two functions share no state directly; both act on the GtaFileLoader object.
 */
package net.dramevan.mobile.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.dramevan.mobile.R
import net.dramevan.mobile.data.GtaFileLoader
import net.dramevan.mobile.ui.components.LinearProgressIndicator
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.theme.UrpColors
import net.dramevan.mobile.update.Updater

/** Picker that loads the chosen GTA files into GtaFileLoader. */
@Composable
fun rememberGtaFilePicker(): () -> Unit {
    // Captured here so the picker callback can hand a Context to load.
    val context = LocalContext.current
    // If the user cancels, the contract delivers an empty list, and that list is still passed to
    // load.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris: List<Uri> -> GtaFileLoader.load(context, uris) }
    return {
        // The loader is reset each time the picker is opened, before any file is chosen, so this
        // happens even when the pick is then cancelled.
        GtaFileLoader.reset()
        launcher.launch(arrayOf("*/*")) // accept any file type
    }
}

/** Status of the GTA file load. */
@Composable
fun GtaLoadStatus(
    modifier: Modifier = Modifier,
    center: Boolean = true,
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new state recomposes
    // this function.
    val state by GtaFileLoader.state.collectAsStateWithLifecycle()
    // One alignment, chosen by center, is applied to every text line below.
    val align = if (center) TextAlign.Center else TextAlign.Start
    val context = LocalContext.current

    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // Binding to s lets the Reading and Failed branches read their smart-cast fields.
        when (val s = state) {
            GtaFileLoader.State.Idle -> Unit
            is GtaFileLoader.State.Reading -> {
                // A positive total picks the "of" string, so 3 of 12 shows both numbers and a bar
                // at 0.25; a zero total shows only the megabytes read.
                val text = if (s.totalMegabytes > 0L) {
                    stringResource(
                        R.string.home_gc_load_reading_of,
                        s.megabytes.toString(), // number unlocalized
                        s.totalMegabytes.toString(),
                    )
                } else {
                    stringResource(R.string.home_gc_load_reading, s.megabytes.toString())
                }
                Text(
                    text = text,
                    color = UrpColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = align,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Determinate when the total size is known, otherwise indeterminate.
                if (s.totalMegabytes > 0L) {
                    LinearProgressIndicator(
                        progress = { (s.megabytes.toFloat() / s.totalMegabytes).coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                    )
                }
            }
            GtaFileLoader.State.Confirming ->
                Line(stringResource(R.string.home_gc_load_confirm), align, warn = false)
            GtaFileLoader.State.Done ->
                Line(stringResource(R.string.home_gc_load_done), align, warn = false)
            is GtaFileLoader.State.Failed ->
                Line(s.message, align, warn = true)
            GtaFileLoader.State.NeedsPermission -> {
                Line(stringResource(R.string.home_gc_load_allow), align, warn = true)
                TextButton({
                    // Any exception from startActivity is discarded, so the tap then does nothing
                    // visible.
                    runCatching { context.startActivity(Updater.allowInstallsIntent(context)) }
                }) { Text(stringResource(R.string.select_client_install_allow)) }
            }
        }
    }
}

@Composable
private fun Line(text: String, align: TextAlign, warn: Boolean = false) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = if (warn) UrpColors.warn else UrpColors.textSecondary,
        textAlign = align,
        style = MaterialTheme.typography.bodySmall,
    )
}
