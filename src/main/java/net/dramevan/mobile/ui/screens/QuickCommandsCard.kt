/*
 * Shows a settings card for quick commands: it loads the saved list from the app's data directory,
 * reloads it each time the screen resumes, and passes the same state holders to the list content.
 * Every change goes through update, which sets the note, skips unchanged data and otherwise
 * replaces the state and saves it. CommandForm keeps draft copies of one command's fields and
 * hands a checked QuickCommand back through onSave. The smaller helpers draw the shared controls,
 * render a QR code, and copy or share text through the clipboard and a send intent.
 */
package net.dramevan.mobile.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleResumeEffect
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.game.KeyboardBinds
import net.dramevan.mobile.game.QrCode
import net.dramevan.mobile.game.QuickCommand
import net.dramevan.mobile.game.QuickCommands
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * Root of the card: the auto-keyboard switch is handled here, and everything else is delegated to
 * QuickCommandsCardContent with the same state holders.
 */
@Composable
fun QuickCommandsCard() {
    val context = LocalContext.current
    // The private data directory path is the only location passed to both QuickCommands.load and
    // save.
    val dataDir = context.applicationInfo.dataDir
    // Re-read whenever the screen comes back to the foreground.
    val state = remember { mutableStateOf(QuickCommands.load(dataDir)) }
    // Keyed on Unit, this runs on every resume, so the list is read again right after the first
    // load in remember. Nothing needs undoing on pause, so the pause handler is empty.
    LifecycleResumeEffect(Unit) { state.value = QuickCommands.load(dataDir); onPauseOrDispose {} }

    // The command being edited (id 0 for a new one), and the last action's note.
    val editing = remember { mutableStateOf<QuickCommand?>(null) }
    val note = remember { mutableStateOf<String?>(null) }

    UrpCard {
        Text(stringResource(R.string.card_qc_hint), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Text(stringResource(R.string.card_qc_auto_keyboard), color = UrpColors.textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The copy keeps the current commands and passes the toggled value as the second
            // argument. Because update compares before saving, a toggle that matches the stored
            // value writes nothing, and it also clears any previous note.
            Switch(checked = state.value.autoOpenKeyboard, onCheckedChange = {
                update(dataDir, note, state, state.value.copy(state.value.commands, it))
            })
        }
        Text(stringResource(R.string.card_qc_auto_keyboard_hint), color = UrpColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        // The list, its editor, the starters, the panel button and the share code both ways.
        QuickCommandsCardContent(dataDir, context, state, editing, note)(this)
    }
}

/**
 * Shows [message] as the note and saves [next] when it differs from the current list. Unchanged
 * data is neither reassigned nor written.
 */
internal fun update(
    dataDir: String,
    note: MutableState<String?>,
    state: MutableState<QuickCommands>,
    next: QuickCommands,
    message: String? = null,
) {
    // The note is set before the equality check, so a message still appears when nothing changed.
    // The default null clears the previous note.
    note.value = message
    if (next == state.value) return
    state.value = next
    // The write happens only after the state is reassigned, so the UI reflects the new list first.
    next.save(dataDir)
}

/**
 * This is the editor for one command. Each draft field is remembered per cmd.id, so a new command
 * object with the same id keeps the user's unsaved edits, while a different id resets them.
 */
@Suppress("LongMethod")
@Composable
internal fun CommandForm(
    cmd: QuickCommand,
    onCancel: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: (QuickCommand) -> Unit,
) {
    // A new command (id 0) always starts with an empty label, even if cmd carries one. The other
    // fields are copied as given.
    val label = remember(cmd.id) { mutableStateOf(if (cmd.id == 0) "" else cmd.label) }
    val text = remember(cmd.id) { mutableStateOf(cmd.text) }
    val mode = remember(cmd.id) { mutableStateOf(cmd.mode) }
    val onScreen = remember(cmd.id) { mutableStateOf(cmd.onScreen) }
    val key = remember(cmd.id) { mutableStateOf(cmd.key) }
    // null = no problem to show; otherwise the reason Save was not accepted.
    val problem = remember(cmd.id) { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RectangleShape).background(UrpColors.surfaceHigh).padding(12.dp)) {
        Text(
            text = stringResource(if (cmd.id == 0) R.string.card_qc_new else R.string.card_qc_edit_title),
            color = UrpColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))

        // Input longer than MAX_LABEL is cut rather than rejected, so pasting a long string keeps
        // only its first MAX_LABEL characters.
        Field(label.value, { label.value = it.take(QuickCommand.MAX_LABEL) }, stringResource(R.string.card_qc_label_hint), Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        Field(
            text = text.value,
            onValueChange = { text.value = it.take(QuickCommand.MAX_TEXT) },
            hint = stringResource(R.string.card_qc_sends_hint),
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.card_qc_when), color = UrpColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        // The mode value is an index into MODE_LABELS, so the order of that list must match the
        // mode numbers.
        val whenLabels = QuickCommand.MODE_LABELS.map { stringResource(it) }
        Segments(options = whenLabels.indices.toList(), selected = mode.value, label = { whenLabels[it] }, onSelect = { mode.value = it })
        Text(stringResource(R.string.card_qc_type_more), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))

        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.card_qc_where), color = UrpColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        val where = listOf(stringResource(R.string.card_qc_own_button), stringResource(R.string.card_qc_panel_only))
        // true maps to the own-button label and false to the panel-only label.
        Segments(options = listOf(true, false), selected = onScreen.value, label = { if (it) where[0] else where[1] }, onSelect = { onScreen.value = it })

        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.card_qc_key), color = UrpColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.card_qc_key_hint), color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            IconText("−") { key.value = KeyboardBinds.step(key.value, -1) }
            // An empty key shows the localized "none" text instead of a blank cell.
            Text(
                key.value.ifEmpty { stringResource(R.string.card_qc_key_none) },
                color = UrpColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.width(64.dp),
                textAlign = TextAlign.Center,
            )
            IconText("+") { key.value = KeyboardBinds.step(key.value, 1) }
        }

        problem.value?.let { msg ->
            Text(msg, color = UrpColors.warn, style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Delete button appears only when the caller supplies onDelete.
            if (onDelete != null) TextButton(onClick = onDelete) { Text(stringResource(R.string.card_qc_delete)) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text(stringResource(android.R.string.cancel)) }
            // The string is resolved here because stringResource is composable and cannot be
            // called inside the click lambda.
            val problemText = stringResource(R.string.card_qc_problem)
            SmallButton(stringResource(R.string.card_save)) {
                // The built command keeps cmd.id, so the caller can tell a new command (0) from an
                // edited one.
                val built = QuickCommand(cmd.id, label.value, text.value, mode.value, onScreen.value, key.value)
                // A text of " / " trims to "/" and is refused like an invalid command. onSave is
                // not called, and the form stays open showing the problem.
                if (!built.isValid() || built.text.trim() == "/") { problem.value = problemText; return@SmallButton }
                onSave(built)
            }
        }
    }
}

/**
 * When active is false, the glyph is muted and clicks are disabled.
 */
@Composable
internal fun IconText(text: String, active: Boolean = true, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (active) UrpColors.sunset else UrpColors.textMuted,
        style = MaterialTheme.typography.labelLarge,
        textAlign = TextAlign.Center,
        modifier = Modifier.clip(RectangleShape).clickable(enabled = active, onClick = onClick).padding(horizontal = 9.dp, vertical = 10.dp),
    )
}

/** Single-select row; falls back to [Choice] when the font scale is above 1.15. */
@Suppress("RepetitiveStatements")
@Composable
private fun <T> Segments(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    if (LocalDensity.current.fontScale > 1.15f) {
        Choice(options = options, selected = selected, label = label, onSelect = onSelect)
        return
    }
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // Selection uses equality between opt and selected. Callers pass Int indices or Booleans,
        // which compare by value.
        options.forEach { opt ->
            SegmentedButton(
                selected = opt == selected,
                onClick = { onSelect(opt) },
                shape = RectangleShape,
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = UrpColors.blue, activeContentColor = Color.White,
                    activeBorderColor = UrpColors.blue, inactiveContainerColor = Color.Transparent,
                    inactiveContentColor = UrpColors.textSecondary, inactiveBorderColor = UrpColors.outline,
                ),
                icon = {},
                label = { Text(label(opt)) },
            )
        }
    }
}

@Composable
internal fun SmallButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The border and text color follow enabled, so a disabled button reads as muted.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RectangleShape,
        border = BorderStroke(1.dp, if (enabled) UrpColors.sunset.copy(alpha = 0.6f) else UrpColors.glassBorder),
    ) { Text(text, color = if (enabled) UrpColors.textPrimary else UrpColors.textMuted, style = MaterialTheme.typography.labelMedium) }
}

@Composable
internal fun Field(text: String, onValueChange: (String) -> Unit, hint: String, modifier: Modifier) {
    // singleLine stops Enter from adding a newline. Every keystroke goes through onValueChange,
    // which lets callers truncate the text.
    OutlinedTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(hint, color = UrpColors.textMuted) },
        singleLine = true,
        shape = RectangleShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = UrpColors.textPrimary,
            unfocusedTextColor = UrpColors.textPrimary,
            cursorColor = UrpColors.blueHi,
            focusedBorderColor = UrpColors.blueHi,
            unfocusedBorderColor = UrpColors.outline,
        ),
    )
}

/** Draws [text] as a QR code from [QrCode], black modules on white. */
@Composable
internal fun Qr(text: String, modifier: Modifier) {
    // The text is encoded once per distinct value as UTF-8 bytes with error-correction level M. A
    // change in text triggers a new encode.
    val matrix = remember(text) { QrCode.encode(text.toByteArray(Charsets.UTF_8), QrCode.Ecc.M, -1) }
    Canvas(modifier.clip(RectangleShape).background(Color.White)) {
        // Nothing is drawn if encoding failed.
        if (matrix == null) return@Canvas
        val pad = 2 // modules of quiet zone on each side
        // For example, a 25-module matrix on a 290 px canvas gives 290 / (25 + 4) = 10 px per
        // module, and the code starts 20 px in from the edge.
        val cell = size.minDimension / (matrix.size + pad * 2)
        for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
            if (!matrix.get(x, y)) continue
            // Each square is half a pixel wider and taller than the cell so that fractional cell
            // sizes leave no seams between neighboring modules.
            drawRect(Color.Black, Offset((x + pad) * cell, (y + pad) * cell), Size(cell + 0.5f, cell + 0.5f))
        }
    }
}

internal fun copy(context: Context, text: String) {
    // If no clipboard service is available, the copy is silently skipped.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("URP quick commands", text))
}

internal fun send(context: Context, text: String) {
    // The shared text is the given text wrapped in a localized template, sent as plain text.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, L10n.s(context, R.string.card_qc_share_text, text))
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
    // Without it, Android throws when an activity is started from such a context.
    context.startActivity(
        Intent.createChooser(intent, L10n.s(context, R.string.card_qc_share_chooser))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
