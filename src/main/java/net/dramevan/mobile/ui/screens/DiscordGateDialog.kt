/*
 * Shows a dialog that follows the Discord gate state held by LauncherViewModel and lets the user
 * act on it. The state is collected from vm.discordGate; a null value shows no dialog, and each
 * DiscordGateState subtype picks the title, the body and the confirm button. The join, retry,
 * new-code and check-again buttons all go through join, which asks the view model for a link and
 * opens it only when one comes back. Dismissing by the button, back or a tap outside always calls
 * vm.discordDismiss. Each resume of the lifecycle calls vm.discordResumed, for example after the
 * user comes back from the browser or the Discord app.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.dramevan.mobile.DiscordGateState
import net.dramevan.mobile.L10n
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.data.DiscordGate
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * Must be called from composition; the dialog's whole lifetime is driven by the view model's
 * state, and this function keeps no state of its own.
 */
@Composable
fun DiscordGateDialog(vm: LauncherViewModel) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up on return.
    val state by vm.discordGate.collectAsStateWithLifecycle()
    // Captured here because the Toast and the intents are started from onClick lambdas, where
    // composition locals cannot be read.
    val context = LocalContext.current
    // Read during composition for the same reason, so the copy button's lambda can use it later.
    val clipboard = LocalClipboardManager.current

    // Notify the view model each time the screen resumes.
    LifecycleResumeEffect(Unit) {
        // Fires on the first resume and again on every later resume while this composable stays in
        // composition; the Unit key keeps recomposition from restarting the effect.
        vm.discordResumed()
        // LifecycleResumeEffect requires a pause/dispose block as its result; nothing needs
        // undoing here, so it is empty.
        onPauseOrDispose { }
    }

    // The early return comes after the effect is registered, so resume notifications keep reaching
    // the view model even while no dialog is shown.
    val s = state ?: return
    // Back presses and taps outside the dialog go to the same handler as the dismiss button, so
    // every way of closing ends in vm.discordDismiss.
    AlertDialog(
        onDismissRequest = vm::discordDismiss,
        containerColor = UrpColors.surfaceHigh,
        title = {
            Text(
                stringResource(if (s is DiscordGateState.Banned) R.string.discord_banned_title else R.string.discord_title),
                color = UrpColors.textPrimary,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each state renders only its own body; Code is the only state with more than one
                // line of instructions.
                when (s) {
                    is DiscordGateState.Loading -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = UrpColors.blue,
                        )
                        Text(
                            stringResource(R.string.discord_loading),
                            color = UrpColors.textSecondary,
                        )
                    }

                    is DiscordGateState.Code -> {
                        // The intro text and the two steps come first, so the command the user
                        // must type appears right after the step that tells them to type it.
                        Text(
                            stringResource(R.string.discord_ask_code),
                            color = UrpColors.textSecondary,
                        )
                        Text(
                            stringResource(R.string.discord_step_join),
                            color = UrpColors.textPrimary,
                        )
                        Text(
                            stringResource(R.string.discord_step_type),
                            color = UrpColors.textPrimary,
                        )
                        // The command and its copy button share one row.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // DiscordGate.command(s.code) is also what the copy button puts on the
                            // clipboard, so the shown text and the copied text always match. The
                            // weight gives the command all the row width the button leaves, so a
                            // long command wraps instead of pushing the button off.
                            Text(
                                DiscordGate.command(s.code),
                                modifier = Modifier.weight(1f),
                                color = UrpColors.textPrimary,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            // stringResource is composable-only and cannot be called inside this
                            // lambda, so the Toast text is looked up through L10n.s with the
                            // captured context.
                            TextButton(onClick = {
                                clipboard.setText(AnnotatedString(DiscordGate.command(s.code)))
                                android.widget.Toast.makeText(
                                    context,
                                    L10n.s(context, R.string.discord_copied),
                                    android.widget.Toast.LENGTH_SHORT,
                                ).show()
                            }) { Text(stringResource(R.string.card_copy)) }
                        }
                        // The small spinner shows that the code is still waiting to be confirmed;
                        // the dialog only changes when the view model moves to another state.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Kept smaller than the 16dp spinners used for Loading and Waiting, to
                            // match the bodySmall caption beside it.
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                strokeWidth = 2.dp,
                                color = UrpColors.blue,
                            )
                            Text(
                                stringResource(R.string.discord_waiting_code),
                                color = UrpColors.textMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    is DiscordGateState.Expired ->
                        Text(
                            stringResource(R.string.discord_code_expired),
                            color = UrpColors.textSecondary,
                        )

                    is DiscordGateState.Ask ->
                        Text(
                            stringResource(R.string.discord_ask),
                            color = UrpColors.textSecondary,
                        )

                    is DiscordGateState.Waiting -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Same spinner and layout as Loading; only the caption differs.
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = UrpColors.blue,
                        )
                        Text(
                            stringResource(R.string.discord_waiting),
                            color = UrpColors.textSecondary,
                        )
                    }

                    is DiscordGateState.NotMember ->
                        Text(
                            stringResource(R.string.discord_not_member),
                            color = UrpColors.textSecondary,
                        )

                    is DiscordGateState.Banned ->
                        Text(
                            stringResource(R.string.discord_banned),
                            color = UrpColors.textSecondary,
                        )

                    is DiscordGateState.Failed ->
                        Text(
                            s.message,
                            color = UrpColors.textSecondary,
                        )
                }
            }
        },
        confirmButton = {
            when (s) {
                is DiscordGateState.Ask ->
                    PrimaryButton(stringResource(R.string.discord_join)) { join(vm, context) }

                is DiscordGateState.Failed ->
                    PrimaryButton(stringResource(R.string.discord_try_again)) { join(vm, context) }

                is DiscordGateState.Code ->
                    PrimaryButton(stringResource(R.string.discord_open_discord)) { open(context, "https://discord.gg/example-invite") }

                is DiscordGateState.Expired ->
                    PrimaryButton(stringResource(R.string.discord_new_code)) { join(vm, context) }

                is DiscordGateState.NotMember -> Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // In the NotMember state this muted button opens the server invite; it does
                    // not dismiss the dialog.
                    TextButton(onClick = { open(context, "https://discord.gg/example-invite") }) {
                        Text(stringResource(R.string.discord_ok), color = UrpColors.textMuted)
                    }
                    // Checking again uses the same join path as Ask, Failed and Expired.
                    PrimaryButton(stringResource(R.string.discord_check_again)) { join(vm, context) }
                }

                is DiscordGateState.Waiting ->
                    TextButton(onClick = { join(vm, context) }) {
                        // While waiting, join is offered again only as a muted text button.
                        Text(stringResource(R.string.discord_join), color = UrpColors.textMuted)
                    }

                is DiscordGateState.Loading, is DiscordGateState.Banned -> {}
            }
        },
        dismissButton = {
            TextButton(onClick = vm::discordDismiss) {
                // Banned shows no confirm button, so this button, labeled OK instead of Cancel, is
                // the only action left.
                Text(
                    stringResource(if (s is DiscordGateState.Banned) R.string.discord_ok else R.string.set_cancel),
                    color = UrpColors.textMuted,
                )
            }
        },
    )
}

/**
 * vm.discordJoin returns a nullable link; when it returns null, nothing is opened here and the
 * view model's new state decides what the dialog shows.
 */
private fun join(vm: LauncherViewModel, context: Context) {
    vm.discordJoin()?.let { open(context, it) }
}

/**
 * The blue container makes the main action stand out next to the muted text buttons.
 */
@Composable
private fun PrimaryButton(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = UrpColors.blue,
            contentColor = UrpColors.textPrimary,
        ),
    ) { Text(label) }
}

/**
 * NEW_TASK lets startActivity work even when the context is not an Activity. runCatching drops any
 * exception, such as no app being able to handle the link, so a failed launch does nothing and
 * shows no message.
 */
internal fun open(context: Context, url: String) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
