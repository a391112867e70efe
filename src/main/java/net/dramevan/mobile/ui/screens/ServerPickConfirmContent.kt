/*
 * Renders the OK button of the password dialog, which acts on the entered text and the target
 * address held by the caller. On click it stores the password for that address in the view model,
 * clears askPassword and then calls pick.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.ui.components.TextButton

/**
 * Confirm button of the server password dialog: stores the entered password,
 * closes the dialog and picks the server.
 */
internal class ServerPickConfirmContent(
    private val vm: LauncherViewModel,
    private val address: ServerAddress,
    private val text: MutableState<String>,
    private val onPicked: () -> Unit,
    private val askPassword: MutableState<ServerAddress?>,
) {
    @Composable
    operator fun invoke() {
        // The password is stored before pick runs. The button stays disabled while the text is
        // empty, so an empty password is never saved.
        TextButton(
            onClick = {
                vm.setServerPasswordFor(address, text.value)
                askPassword.value = null
                pick(vm, onPicked, address)
            },
            enabled = text.value.isNotEmpty(),
            content = { Text(stringResource(android.R.string.ok)) },
        )
    }
}
