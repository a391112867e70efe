/*
 * Renders the join-by-address row of a column. On each recomposition the typed text is parsed into
 * a ServerAddress, and that single parsed value drives the keyboard Go action, the star's
 * enablement and tint, and the Join button. Go and Join share one remembered join lambda, which
 * passes the address to pickChecked along with a passworded flag looked up from the live map. The
 * star marks the parsed address as a favourite through the view model. The field's text lives in
 * addressState, and askPassword is handed on to pickChecked.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * "Join by address" card content: address field, add-to-favourites star and
 * join button.
 */
internal class ServerFormContent(
    private val settings: State<LauncherSettings>,
    private val vm: LauncherViewModel,
    private val onPicked: () -> Unit,
    private val live: State<Map<String, ServerLive>>,
    private val addressState: MutableState<String>,
    private val favouriteKeys: Set<String>,
    private val askPassword: MutableState<ServerAddress?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SectionLabel(stringResource(R.string.set_join_by_address))
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null result means the current text is not a usable address, and every control
            // below checks for it.
            val parsed = ServerAddress.parse(addressText(addressState))
            // The lambda is rebuilt whenever the parsed address changes, so Go and Join always act
            // on the current text; when parsed is null, calling join does nothing.
            val join = remember(parsed, settings, vm, onPicked, live) {
                { parsed?.let { a -> pickChecked(a, passwordedNow(a.key, null, live), settings, askPassword, vm, onPicked) } }
            }
            // The Uri keyboard with the Go IME action lets the user join from the keyboard without
            // tapping the button.
            OutlinedTextField(
                value = addressText(addressState),
                onValueChange = { setAddressText(addressState, it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("host:port") },
                shape = RectangleShape,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { join() }),
                singleLine = true,
            )
            Spacer(Modifier.width(6.dp))
            // Only a parsed address can count as a favourite, and its key is matched against
            // favouriteKeys.
            val inFav = parsed != null && parsed.key in favouriteKeys
            val label = stringResource(R.string.set_favourite_add)
            // The click stays disabled once the address is a favourite, so the star only adds and
            // never removes. The same label serves as both the click label and the content
            // description, since the icon itself has none.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(
                        enabled = parsed != null && !inFav,
                        role = Role.Button,
                        onClickLabel = label,
                    ) { parsed?.let { a -> vm.setFavourite(a, true) } }
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                // Blue means already a favourite, primary means it can be added, and muted means
                // the text does not parse.
                val starTint = if (inFav) UrpColors.blue else if (parsed != null) UrpColors.textPrimary else UrpColors.textMuted
                Icon(Icons.Filled.Star, null, tint = starTint)
            }
            Spacer(Modifier.width(6.dp))
            // This is enabled under the same parsed check that join uses, so it is never active
            // for text that does not parse.
            OutlinedButton(
                onClick = { join() },
                enabled = parsed != null,
                shape = RectangleShape,
                border = BorderStroke(1.dp, UrpColors.sunset.copy(alpha = 0.6f)),
            ) {
                Text("Join")
            }
        }
    }
}
