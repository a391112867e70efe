/*
 * Draws the quick-commands settings card: the saved command list with reorder, edit and delete
 * controls, an inline form for editing or adding, starter presets not yet in the list, the
 * panel-button switch, and sharing or importing by code. The class holds shared MutableState
 * handles for the command list, the command being edited and a status note. Every list change
 * passes the new QuickCommands and an optional note text to update together with dataDir,
 * noteState and qState. The edited command's id decides which row turns into a form, and id 0
 * marks a new command not yet in the list.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.game.ControlsConfig
import net.dramevan.mobile.game.QuickCommand
import net.dramevan.mobile.game.QuickCommands
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.components.Switch
import net.dramevan.mobile.ui.theme.UrpColors

/** Body of the quick-commands card. */
internal class QuickCommandsCardContent(
    private val dataDir: String,
    private val context: Context,
    private val qState: MutableState<QuickCommands>,
    private val editingState: MutableState<QuickCommand?>,
    private val noteState: MutableState<String?>,
) {

    /**
     * Called as a composable function; the scope parameter is not read in the body.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The delegates read the states during composition, so changes to any of them recompose
        // the card, and assigning note writes noteState.
        val editing by editingState
        val q by qState
        var note by noteState
        SectionLabel(stringResource(R.string.card_qc_title), color = UrpColors.blueHi)
        Text(stringResource(R.string.card_qc_intro), modifier = Modifier.padding(top = 4.dp, bottom = 10.dp), color = UrpColors.textMuted, style = MaterialTheme.typography.bodySmall)
        if (q.isEmpty()) Text(stringResource(R.string.card_qc_none), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        // The list is read once so the arrow bounds below match the rows drawn in this pass.
        val list = q.list()
        list.forEachIndexed { index, command ->
            if (editing?.id == command.id) {
                // The form takes cancel, delete and save callbacks, and each one clears
                // editingState first so the row shows as a plain row again.
                CommandForm(command, { editingState.value = null }, {
                    editingState.value = null
                    // This reads qState.value when clicked rather than the captured q, so the
                    // removal applies to the list as it is at that moment.
                    update(dataDir, noteState, qState, qState.value.withRemoved(command.id), L10n.s(context, R.string.card_qc_deleted, L10n.bidi(context, command.label)))
                }) { updated ->
                    editingState.value = null
                    update(dataDir, noteState, qState, qState.value.withReplaced(updated), L10n.s(context, R.string.card_qc_saved, L10n.bidi(context, updated.label)))
                }
            } else Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(command.label, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    Text((if (command.onScreen) stringResource(R.string.card_qc_on_button, command.summary(context)) else stringResource(R.string.card_qc_in_panel, command.summary(context))), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // With three commands, the row at index 0 has no active up arrow and the row at
                // index 2 has no active down arrow; the moves pass -1 or 1 as the offset.
                IconText("↑", active = index > 0) { update(dataDir, noteState, qState, qState.value.withMoved(command.id, -1)) }
                IconText("↓", active = index < list.lastIndex) { update(dataDir, noteState, qState, qState.value.withMoved(command.id, 1)) }
                // Setting the edited command makes the check above match this row's id on the next
                // composition, so this row draws as a form.
                IconText(stringResource(R.string.card_qc_edit)) { editingState.value = command }
                // Deletes at once without confirmation, posting the same deleted note as the
                // form's delete action.
                IconText("✕") { update(dataDir, noteState, qState, qState.value.withRemoved(command.id), L10n.s(context, R.string.card_qc_deleted, L10n.bidi(context, command.label))) }
            }
        }
        // An edited command with id 0 is new, so its form appears below the list and passes null
        // for the delete callback.
        if (editing?.id == 0) CommandForm(editing!!, { editingState.value = null }, null) { added ->
            editingState.value = null
            update(dataDir, noteState, qState, qState.value.withAdded(added), L10n.s(context, R.string.card_qc_added, L10n.bidi(context, added.label)))
        } else if (!q.isFull) TextButton({ editingState.value = QuickCommand(0, "", "/", 0, true, "") }) { Text("+") }
        // Starters are matched against the list by command text, so a preset whose text is already
        // saved is left out.
        val missing = QuickCommands.starters(true).filter { !q.hasText(it.text) }
        // The starter section is hidden when the list is full or every starter is already present.
        if (missing.isNotEmpty() && !q.isFull) {
            Spacer(Modifier.height(6.dp))
            HorizontalDivider(color = UrpColors.glassBorder)
            Spacer(Modifier.height(12.dp))
            SectionLabel(stringResource(R.string.card_qc_starter), color = UrpColors.blueHi)
            Text(stringResource(R.string.card_qc_starter_hint), modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                missing.forEach { starter ->
                    SmallButton(starter.label) {
                        // A starter is added directly, with no form step.
                        update(dataDir, noteState, qState, qState.value.withAdded(starter), L10n.s(context, R.string.card_qc_added, L10n.bidi(context, starter.label)))
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp)); HorizontalDivider(color = UrpColors.glassBorder)
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.card_qc_panel_button), color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.card_qc_panel_button_hint), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // The switch reflects panelButton and sends each toggle through update with no note.
            Switch(q.panelButton, { update(dataDir, noteState, qState, qState.value.withPanelButton(it)) }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = UrpColors.blue))
        }
        Text(stringResource(R.string.card_qc_keyboard), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(12.dp)); HorizontalDivider(color = UrpColors.glassBorder)
        Spacer(Modifier.height(12.dp)); SectionLabel(stringResource(R.string.card_qc_share_section), color = UrpColors.blueHi)
        // Null means the share section is closed; otherwise it holds the code being shown. It is
        // kept only across recompositions.
        var shareOpen by remember { mutableStateOf<String?>(null) }
        // A code that is shown follows the list, so what is copied matches the commands above.
        LaunchedEffect(q) { shareOpen = shareOpen?.let { q.shareCode(ControlsConfig.load(dataDir).layout()) } }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.card_qc_share_title), color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.card_qc_share_hint), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // The button label follows whether a code is shown, and pressing it either builds a
            // code or closes the section.
            SmallButton(if (shareOpen == null) stringResource(R.string.card_share) else stringResource(R.string.card_hide)) {
                // The share code is built when opened, from the commands and the layout loaded
                // from disk at that moment.
                shareOpen = if (shareOpen == null) q.shareCode(ControlsConfig.load(dataDir).layout()) else null
            }
        }
        shareOpen?.let { code ->
            Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The same code string is shown both as a QR image and as text cut off at five
                // lines.
                Qr(code, Modifier.size(132.dp))
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(code, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 5)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        // The confirmation note is set right after copying; sending sets no note.
                        SmallButton(stringResource(R.string.card_copy)) { copy(context, code); note = L10n.s(context, R.string.card_code_copied) }
                        Spacer(Modifier.width(6.dp)); SmallButton(stringResource(R.string.card_send)) { send(context, code) }
                    }
                }
            }
        }
        // Holds the pasted text and is cleared only after a successful import.
        var paste by remember { mutableStateOf("") }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Field(paste, { paste = it }, stringResource(R.string.card_qc_paste_hint), Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // The button is enabled only when the field holds non-blank text. A parse result of
            // null leads to the run branch: text starting with "URP1-" gets the layout-code note,
            // and any other text gets the bad-code note.
            SmallButton(stringResource(R.string.card_use), paste.isNotBlank()) {
                QuickCommands.fromShareCode(paste)?.let { imported ->
                    update(dataDir, noteState, qState, imported.commands, L10n.p(context, R.plurals.card_qc_from_code, imported.commands.size(), imported.commands.size()))
                    // The controls config is loaded fresh, takes the quick part of the imported
                    // layout through withQuickFrom and is saved, and this happens after the list
                    // update.
                    val config = ControlsConfig.load(dataDir); config.withLayout(config.layout().withQuickFrom(imported.layout)).save(dataDir); paste = ""
                } ?: run { note = if (paste.trim().startsWith("URP1-")) L10n.s(context, R.string.card_qc_layout_code) else L10n.s(context, R.string.card_qc_bad_code) }
            }
        }

        // The latest note from any action is shown at the bottom of the card until another action
        // replaces it.
        note?.let { Text(it, modifier = Modifier.padding(top = 10.dp), color = UrpColors.blueGlow, style = MaterialTheme.typography.bodySmall) }
    }

}
