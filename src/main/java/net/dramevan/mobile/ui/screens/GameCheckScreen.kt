/*
 * Renders the game check screen, which reports whether the game package is installed and which
 * build it is, and offers actions to load the game files, remove a copy, open the store page or
 * check again. The status comes from the view model's gta flow; the screen also reads
 * LegacyGameData.state and GtaFileLoader.state, and each emission recomposes the screen. When the
 * file loader reaches Done, the screen calls vm.refreshGta(), so a freshly picked file updates the
 * status card. A status card and info rows come first, then buttons chosen by status, then an
 * instruction card.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.data.LegacyGameData
import net.dramevan.mobile.ui.components.GradientButton
import net.dramevan.mobile.ui.components.InfoRow
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.ScreenColumn
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

@Composable
fun GameCheckScreen(vm: LauncherViewModel) {
    // Collection is lifecycle-aware, so the flow is only collected while the screen's lifecycle is
    // at least STARTED.
    val gta by vm.gta.collectAsStateWithLifecycle()
    // The context is passed to LegacyGameData.statusLine, build.problem and
    // GtaSaDetector.openStorePage below.
    val ctx = LocalContext.current

    ScreenColumn(
        title = stringResource(R.string.home_gc_title),
        subtitle = stringResource(R.string.home_gc_sub)
    ) {
        // Non-null only for GtaStatus.Installed, so later code uses it both as the "installed"
        // flag and to reach build, copy, versionName and versionCode.
        val status = (gta as? GtaStatus.Installed)
        // The when has no else branch, so it covers exactly Installed, NotInstalled and Checking;
        // a new GtaStatus case would need a branch here and in titleText.
        val statusColor: Color = when (gta) {
            is GtaStatus.Installed -> UrpColors.online
            GtaStatus.NotInstalled -> UrpColors.warn
            GtaStatus.Checking -> UrpColors.textMuted
        }

        // Card with big status icon
        UrpCard(accent = status != null) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon square depends only on whether the game is installed: filled blue with
                // a white check when it is, otherwise outlined in statusColor with a warning icon.
                // An installed but unsupported build still gets the check.
                Box(
                    Modifier
                        .size(72.dp)
                        .then(
                            if (status != null) Modifier.background(UrpColors.blue)
                            else Modifier.border(2.dp, statusColor, RectangleShape)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (status != null) Icons.Filled.Check else Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(38.dp),
                        tint = if (status != null) Color.White else statusColor
                    )
                }
                Spacer(Modifier.height(12.dp))

                // For an installed game, a non-null problemId takes priority over partly. For
                // example, a build that has a problem and is also marked partly shows the "not
                // supported" title.
                val titleText = when (gta) {
                    GtaStatus.NotInstalled -> stringResource(R.string.home_gc_not_installed)
                    GtaStatus.Checking -> stringResource(R.string.home_gc_checking)
                    is GtaStatus.Installed -> when {
                        status?.build?.problemId() != null -> stringResource(R.string.home_gc_not_supported)
                        status?.build?.partly == true -> stringResource(R.string.home_gc_partly)
                        else -> stringResource(R.string.home_gc_ready)
                    }
                }
                Text(
                    text = titleText,
                    color = UrpColors.textPrimary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge
                )
                // This block runs only for an installed game whose build is non-null. Each
                // optional line is skipped when its value is null.
                status?.build?.let { b ->
                    Spacer(Modifier.height(4.dp))
                    b.supportLine()?.let { support ->
                        Text(
                            support,
                            color = UrpColors.textSecondary,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Game data status is shown only for a supported libGTASA.so build.
                    if (b.library == "libGTASA.so" && b.problemId() == null) {
                        // dataState is read only so that the remember below is keyed on it. This
                        // collector is not lifecycle-aware, unlike gta and loadState.
                        val dataState by LegacyGameData.state.collectAsState()
                        // statusLine reads LegacyGameData itself and is recomputed only when the
                        // collected state changes. ctx is not part of the key.
                        val dataLine = remember(dataState) { LegacyGameData.statusLine(ctx) }
                        Text(
                            dataLine,
                            color = UrpColors.textMuted,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        b.describe(),
                        color = UrpColors.textMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A non-null problem text is shown in the warning color under the build
                    // description.
                    b.problem(ctx)?.let { why ->
                        Text(
                            why,
                            color = UrpColors.warn,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The checks run in order: a found copy wins over a plain install. NotInstalled
                // and Checking both fall to the purchase text.
                val sub = when {
                    status?.copy == true -> stringResource(R.string.home_gc_copy_found)
                    status != null -> stringResource(R.string.home_gc_found)
                    else -> stringResource(R.string.home_gc_buy)
                }
                Text(
                    text = sub,
                    color = UrpColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(16.dp))

            HorizontalDivider(color = UrpColors.glassBorder)
            // Shows the detector's fixed package constant whatever the current status is.
            InfoRow(label = stringResource(R.string.home_gc_package)) {
                Text(
                    GtaSaDetector.PACKAGE,
                    color = UrpColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            HorizontalDivider(color = UrpColors.glassBorder)
            InfoRow(label = stringResource(R.string.home_gc_version_name)) {
                // Shows a dash when no Installed status is available, which covers both
                // NotInstalled and Checking.
                Text(
                    status?.versionName ?: "—",
                    color = UrpColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            HorizontalDivider(color = UrpColors.glassBorder)
            InfoRow(label = stringResource(R.string.home_gc_version_code)) {
                Text(
                    status?.versionCode?.toString() ?: "—",
                    color = UrpColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // The loader state lives on a shared object outside the view model. The screen watches it
        // for Reading, to disable the button, and for Done, to trigger a refresh.
        val loadState by net.dramevan.mobile.data.GtaFileLoader.state.collectAsStateWithLifecycle()
        // Re-check the game once a picked file has finished loading.
        LaunchedEffect(loadState) {
            // The effect restarts on every loadState change and again whenever the screen
            // re-enters composition. A state that stays Done therefore triggers one refresh per
            // entry.
            if (loadState == net.dramevan.mobile.data.GtaFileLoader.State.Done) vm.refreshGta()
        }
        // The picker is remembered across recompositions and used directly as the load button's
        // onClick.
        val pickGta = rememberGtaFilePicker()
        // Offer loading the game when it is missing or the installed build is not supported.
        val buildProblem = status?.build?.problemId() != null
        // The load controls appear when the game is missing or its build has a problemId. They
        // stay hidden while the status is Checking.
        if (gta == GtaStatus.NotInstalled || buildProblem) {
            // The button is disabled while the loader is in Reading, so a second pick cannot start
            // during a read.
            GradientButton(
                text = stringResource(R.string.home_gc_load),
                onClick = pickGta,
                enabled = loadState !is net.dramevan.mobile.data.GtaFileLoader.State.Reading,
                icon = Icons.Filled.Add,
                height = 56.dp
            )
            Text(
                stringResource(R.string.home_gc_load_hint),
                color = UrpColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // The loader's status view is shown only alongside the load button.
            GtaLoadStatus()
        }
        if (status?.copy == true) {
            // The notice is remembered inside this branch, so it is discarded once the copy branch
            // leaves composition, for example after a refresh reports no copy.
            var notice by remember { mutableStateOf<String?>(null) }
            // removeGtaCopy reports its outcome through the callback, and the reported text
            // becomes the notice shown below.
            OutlinedButton(
                onClick = { vm.removeGtaCopy { notice = it } },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RectangleShape,
                border = BorderStroke(1.dp, UrpColors.glassBorder),
            ) { Text(stringResource(R.string.home_gc_remove_copy)) }
            notice?.let {
                Text(
                    it,
                    color = UrpColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The store link is offered only for NotInstalled, not while the status is still Checking.
        if (gta == GtaStatus.NotInstalled) {
            OutlinedButton(
                onClick = { GtaSaDetector.openStorePage(ctx) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RectangleShape,
                border = BorderStroke(1.dp, UrpColors.glassBorder),
            ) {
                Text(stringResource(R.string.home_gc_open_store))
            }
        }
        // A manual re-check is always available, whatever the current status is.
        OutlinedButton(
            onClick = { vm.refreshGta() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RectangleShape,
            border = BorderStroke(1.dp, UrpColors.glassBorder),
        ) {
            Text(stringResource(R.string.home_gc_check))
        }

        // Instruction card
        UrpCard {
            SectionTitle(stringResource(R.string.home_gc_instr_title))
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.home_gc_instr_body),
                color = UrpColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )

        }

        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Draws one bullet item. The bullet sits in a fixed 16dp column, so wrapped lines of s stay
 * aligned, and Top alignment keeps the bullet beside the first line.
 */
@Composable
private fun Bullet(s: String) {
    Row(
        Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("•", color = UrpColors.sunset, modifier = Modifier.width(16.dp))
        Text(s, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}
