/*
 * Shows a labelled dropdown for choosing the codepage used to decode server text, with a helper
 * that maps each codepage to its localized name. The picker holds only whether its menu is open.
 * The selected value comes in as `choice` and leaves only through `onPick`, so the caller must
 * store the pick and pass it back before the trigger label changes. `reading` affects the label
 * only while `choice` is AUTO.
 */
package net.dramevan.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import net.dramevan.mobile.R
import net.dramevan.mobile.query.TextCodepage
import net.dramevan.mobile.ui.theme.UrpColors

/** Localized display name for a server-text codepage. */
@Composable
fun textCodepageName(cp: TextCodepage): String = stringResource(
    when (cp) {
        // The `when` is an expression over the enum, so it must cover every entry, and a new
        // `TextCodepage` value will not compile until it gets a string here.
        TextCodepage.AUTO -> R.string.server_text_auto
        TextCodepage.LATIN -> R.string.server_text_latin
        TextCodepage.CYRILLIC -> R.string.server_text_cyrillic
        TextCodepage.ARABIC -> R.string.server_text_arabic
        TextCodepage.UTF8 -> R.string.server_text_utf8
    }
)

/**
 * Dropdown for the codepage used to decode server text. When the choice is AUTO, the trigger
 * shows the codepage currently being read with; any entry can also be picked by hand.
 */
@Composable
fun ServerTextPicker(
    choice: TextCodepage,
    reading: TextCodepage,
    onPick: (TextCodepage) -> Unit,
    modifier: Modifier = Modifier,
) {
    // `remember` keeps the open flag across recompositions, but it resets to closed if the picker
    // leaves the composition.
    var open by remember { mutableStateOf(false) }
    // For example, choice AUTO with reading CYRILLIC formats `server_text_auto_as` with the
    // Cyrillic name, while choice LATIN shows the Latin name whatever `reading` holds.
    val current = if (choice == TextCodepage.AUTO)
        stringResource(R.string.server_text_auto_as, textCodepageName(reading))
    else
        textCodepageName(choice)

    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.server_text_label),
                color = UrpColors.textSecondary,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.width(10.dp))
            // The Box wraps both the trigger row and the menu so that the DropdownMenu is anchored
            // to the trigger's position.
            Box(contentAlignment = Alignment.TopStart) {
                // Each trigger click only sets the open flag, so clicking while the menu is
                // already open does nothing further.
                Row(
                    Modifier
                        .clip(RectangleShape)
                        .background(Color.White.copy(alpha = 0.08f))
                        .clickable(role = Role.DropdownList) { open = true }
                        .padding(start = 12.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        current,
                        color = UrpColors.textPrimary,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1
                    )
                    Icon(
                        Icons.Filled.ArrowDropDown, null,
                        Modifier.size(18.dp), tint = UrpColors.textSecondary
                    )
                }
                // Dismissing by tapping outside or pressing back closes the menu without calling
                // `onPick`, which leaves the choice unchanged.
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // The menu lists every enum entry in declaration order, including AUTO and the
                    // current choice, so picking the current choice still calls `onPick` again.
                    TextCodepage.entries.forEach { cp ->
                        DropdownMenuItem(
                            text = { Text(textCodepageName(cp)) },
                            onClick = { open = false; onPick(cp) },
                        )
                    }
                }
            }
        }
        Text(
            stringResource(R.string.server_text_help),
            modifier = Modifier.padding(top = 4.dp),
            color = UrpColors.textMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
