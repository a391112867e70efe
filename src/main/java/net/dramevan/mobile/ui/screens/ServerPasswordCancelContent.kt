/*
 * Renders a text button with the platform cancel label; clicking it sets the shared askPassword
 * state to null, which hides the dialog.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.ui.components.TextButton

/** Cancel button of the server password dialog; closes the dialog. */
internal class ServerPasswordCancelContent(
    private val askPassword: MutableState<ServerAddress?>,
) {
    @Composable
    operator fun invoke() {
        // Only the dialog state changes here; no password is stored and no server is picked.
        TextButton(onClick = { askPassword.value = null }, content = { Text(stringResource(android.R.string.cancel)) })
    }
}
