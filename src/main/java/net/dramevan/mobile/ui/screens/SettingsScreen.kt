/*
 * Builds the Settings tab as one column of cards that read the launcher settings and write through
 * the view model or their own state. A back handler sends the system back press to the caller's
 * onBack. Small helpers here give the cards a title and explanation block, a heading, a
 * radio-style list for one choice among several, and a switch row. The switch row is VoiceToggle
 * under another name. Choice only reports taps; the caller holds the selected value and must pass
 * the new one back in.
 */
package net.dramevan.mobile.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ui.components.ScreenColumn
import net.dramevan.mobile.ui.theme.UrpColors

/** The Settings tab: every settings card, one under the other; back leaves through [onBack]. */
@Composable
fun SettingsScreen(vm: LauncherViewModel, onBack: () -> Unit) {
    // The settings are read by delegation, so this screen recomposes when they change.
    val settings by vm.settings.collectAsStateWithLifecycle()
    // While this screen is composed, the system back press goes to onBack instead of the default
    // handling.
    BackHandler(onBack = onBack)
    ScreenColumn(title = stringResource(R.string.home_nav_settings)) {
        // The chat card gets the current settings and two view model setters passed as method
        // references.
        ChatCard(settings, vm::setChatStyle, vm::setChatTimestamps)
        // The game opens graphics.properties with the "show stats" switch as its first-launch
        // flag, so the card shows what the game would start with.
        GraphicsCard(loadDefaults = settings.showStats)
        // These cards take no arguments here and get what they show on their own.
        ControlsCard()
        ControllerCard()
        QuickCommandsCard()
        VoiceCard()
        FilesCard()
        // A trailing gap keeps the last card clear of the column's end.
        Spacer(Modifier.height(8.dp))
    }
}

/** A setting's name and its explanation, above its control. */
@Composable
fun SettingTitle(title: String, subtitle: String) {
    // The title has no bottom padding; the subtitle's 8dp padding is what separates the pair from
    // the control beneath.
    Text(title, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    Text(
        subtitle,
        color = UrpColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/** A card's heading line. */
@Composable
fun SectionTitle(text: String) {
    // Same style as SettingTitle's heading, without an explanation line.
    Text(text, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
}

/** The stacked form of a single choice: one selectable row per option. */
@Composable
fun <T> Choice(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // With options [A, B, C] and B selected, only B's row shows as selected; tapping A calls
    // onSelect(A), and B stays marked until the caller passes A back in.
    Column(Modifier.fillMaxWidth()) {
        // Selection is tested with ==, so two equal options would both show as selected.
        options.forEach { option ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(option == selected, role = Role.RadioButton) { onSelect(option) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the button is drawn only and the row above takes the tap.
                RadioButton(
                    selected = option == selected,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = UrpColors.blue,
                        unselectedColor = UrpColors.outline,
                    ),
                )
                Spacer(Modifier.width(10.dp))
                // The label function turns each option into its text at composition time.
                Text(label(option), color = UrpColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** A switch with its title and explanation. */
@Composable
fun ToggleRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    VoiceToggle(title, subtitle, checked, onChange)
