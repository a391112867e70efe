/*
 * Shows the mods tab and sends every action to a ModsModel, whose flows drive each section. The
 * installed GTA build becomes a buildKey that travels with every import, download and catalog
 * filter. Effects load the catalog once, relist the mods when the view model reports a change, and
 * take any pending share from ModInbox. Confirm tasks show a dialog over the column. While a task
 * is Working or Confirm, the add controls are disabled.
 */
package net.dramevan.mobile.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.files.humanBytes
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.mods.ModCatalog
import net.dramevan.mobile.mods.ModInbox
import net.dramevan.mobile.ui.components.GradientButton
import net.dramevan.mobile.ui.components.InfoRow
import net.dramevan.mobile.ui.components.LinearProgressIndicator
import net.dramevan.mobile.ui.components.ScreenColumn
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.Switch
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * The mods tab: mod loading on or off with the crash warning, the installed mods, files picked
 * or shared from another app, a pasted link, and the curated catalog. The work is [ModsModel]'s.
 */
@Composable
fun ModsScreen(vm: LauncherViewModel) {
    // The model is scoped to the nearest ViewModelStoreOwner, so it and its task survive
    // recomposition and configuration changes.
    val model: ModsModel = viewModel()
    val gta by vm.gta.collectAsStateWithLifecycle()
    // Downloads and the catalog are matched to the installed build; null matches every entry.
    val buildKey = ModCatalog.buildKey((gta as? GtaStatus.Installed)?.build)
    val mods by model.mods.collectAsStateWithLifecycle()
    val loadMods by model.loadMods.collectAsStateWithLifecycle()
    val crashed by model.crashed.collectAsStateWithLifecycle()
    val catalog by model.catalog.collectAsStateWithLifecycle()
    val task by model.task.collectAsStateWithLifecycle()
    val note by model.note.collectAsStateWithLifecycle()
    // Only Working and Confirm disable the pick button, the link arrow and the catalog add
    // buttons.
    val busy = task is ModsModel.Task.Working || task is ModsModel.Task.Confirm

    // Loads without force when the screen first appears; only the retry button passes force =
    // true.
    LaunchedEffect(Unit) { model.loadCatalog() }
    // Listed again when the launcher switches the mods off after a crash.
    val modsChanged by vm.modsChanged.collectAsStateWithLifecycle()
    // Also runs on first composition, so the list is read each time the screen is shown.
    LaunchedEffect(modsChanged) { model.refresh() }
    // What another app shared is taken once: a link is downloaded, files wait for a yes.
    val incoming by ModInbox.incoming.collectAsStateWithLifecycle()
    // Runs again each time the inbox value changes, and take() decides whether anything is still
    // waiting.
    LaunchedEffect(incoming) {
        when (val got = ModInbox.take()) {
            is ModInbox.Incoming.Link -> model.getLink(got.url)
            is ModInbox.Incoming.Files -> model.offerShared(got.uris)
            // Nothing is waiting, for example after an earlier run already took the item.
            null -> Unit
        }
    }
    // Canceling the picker gives an empty list, and that list is still passed to the model along
    // with the build key.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        model.importPicked(it, buildKey)
    }
    // The typed link survives rotation; it is not cleared after a download starts.
    var link by rememberSaveable { mutableStateOf("") }

    ScreenColumn(title = stringResource(R.string.home_nav_mods)) {
        // After a crash the card is accented and shows the notice below the switch.
        UrpCard(accent = crashed) {
            InfoRow(label = stringResource(R.string.home_nav_mods)) {
                // Toggling calls the model directly; the displayed state changes only when
                // loadMods emits.
                Switch(checked = loadMods, onCheckedChange = model::setLoadMods)
            }
            if (crashed) {
                Text(stringResource(Mods.CRASH_NOTICE), color = UrpColors.warn, style = MaterialTheme.typography.bodySmall)
            }
        }

        (task as? ModsModel.Task.Working)?.let { working ->
            UrpCard {
                // The model supplies the label, so it can change from step to step of one task.
                Text(working.text, color = UrpColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                // An unknown total shows a running bar rather than a fraction.
                if (working.total > 0) {
                    // The fraction is done divided by total, for example 3 of 4 gives 0.75;
                    // coerceIn keeps a done count past the total at a full bar.
                    LinearProgressIndicator(
                        { (working.done.toFloat() / working.total).coerceIn(0f, 1f) },
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    )
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                }
                // Cancel is the same dismiss call the dialogs use for no.
                TextButton(onClick = model::dismiss) { Text(stringResource(R.string.cancel)) }
            }
        }

        // A note stays until it is closed or the model replaces it.
        note?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = model::clearNote) { Icon(Icons.Filled.Close, stringResource(R.string.close), tint = UrpColors.textMuted) }
            }
        }

        UrpCard {
            // Copied into a local value so the delegated state can be smart-cast below; null means
            // the list is still loading.
            val list = mods
            when {
                list == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                list.isEmpty() -> Text(stringResource(R.string.files_mods_none), color = UrpColors.textMuted, style = MaterialTheme.typography.bodyMedium)
                else -> list.forEachIndexed { i, mod ->
                    if (i > 0) HorizontalDivider(color = UrpColors.glassBorder)
                    ModRow(mod, onSwitch = { model.setEnabled(mod, it) }, onDelete = { model.delete(mod) })
                }
            }
        }

        GradientButton(
            text = stringResource(R.string.gta_sa_pick),
            onClick = { pick.launch(arrayOf("*/*")) },
            enabled = !busy,
            icon = Icons.Filled.Add,
            height = 56.dp,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Field(link, { link = it }, stringResource(android.R.string.paste), Modifier.weight(1f))
            // The field's text is sent as typed, surrounding spaces included; a blank field keeps
            // the button disabled.
            IconButton(onClick = { model.getLink(link) }, enabled = link.isNotBlank() && !busy) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, stringResource(R.string.ok), tint = UrpColors.blueHi)
            }
        }

        // Copied into a local value so the Failed and Ready branches can read their fields.
        when (val c = catalog) {
            ModsModel.Catalog.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
            is ModsModel.Catalog.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.message, color = UrpColors.warn, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                // Retrying forces a reload instead of reusing what the model already has.
                IconButton(onClick = { model.loadCatalog(force = true) }) { Icon(Icons.Filled.Refresh, null, tint = UrpColors.textMuted) }
            }
            is ModsModel.Catalog.Ready -> c.entries.filter { it.fits(buildKey) }.forEach { entry ->
                UrpCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(entry.name, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                            // Empty parts are dropped before joining, so author "A", source "B"
                            // and size 0 give "A · B".
                            SectionLabel(listOf(entry.author, entry.from, if (entry.size > 0) humanBytes(entry.size) else "")
                                .filter { it.isNotEmpty() }.joinToString(" · "))
                        }
                        // Adding passes the same build key used to filter the list.
                        IconButton(onClick = { model.getFeatured(entry, buildKey) }, enabled = !busy) {
                            Icon(Icons.Filled.Add, entry.name, tint = UrpColors.blueHi)
                        }
                    }
                    if (entry.description.isNotEmpty()) {
                        Text(entry.description, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // A download waits for a yes before it is installed; so do files shared from another app.
    when (val t = task) {
        is ModsModel.Task.Confirm -> ConfirmDialog(
            t.ready.download.name,
            "${t.ready.contents}, ${humanBytes(t.ready.download.size)}\n${t.ready.download.from}",
            onYes = { model.install(t.ready, buildKey) },
            onNo = model::dismiss,
        )
        is ModsModel.Task.ConfirmShared -> ConfirmDialog(
            stringResource(R.string.home_nav_mods),
            t.shared.lines.joinToString("\n"),
            onYes = { model.acceptShared(t.shared, buildKey) },
            onNo = model::dismiss,
        )
        else -> Unit
    }
}

/** One installed mod: name, kind and size, its switch and a delete button. */
@Composable
private fun ModRow(mod: Mods.Mod, onSwitch: (Boolean) -> Unit, onDelete: () -> Unit) {
    // One installed mod; changes go through the callbacks, so the row keeps no state of its own.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(mod.name(), color = UrpColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            Text(
                "${stringResource(mod.kind.label)} · ${humanBytes(mod.size())}",
                color = UrpColors.textMuted, style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shows the mod's enabled state as given; the model's list decides whether a toggle
        // sticks.
        Switch(checked = mod.enabled, onCheckedChange = onSwitch)
        // The mod's name doubles as the delete button's content description.
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, mod.name(), tint = UrpColors.textMuted) }
    }
}

/**
 * A yes/no dialog; tapping outside or pressing back counts as no.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, onYes: () -> Unit, onNo: () -> Unit) {
    AlertDialog(
        onDismissRequest = onNo,
        title = { Text(title, color = UrpColors.textPrimary) },
        text = { Text(text, color = UrpColors.textSecondary) },
        confirmButton = { TextButton(onClick = onYes) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onClick = onNo) { Text(stringResource(R.string.cancel)) } },
        containerColor = UrpColors.surfaceHigh,
    )
}
