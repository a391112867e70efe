/*
 * Shows a full-width row with a text button pushed to its right edge, 20 dp in from each side.
 * Tapping the button asks the view model to forget the played entry for the server address given
 * at construction.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.ui.components.TextButton

internal class ServerDetailsForgetItem(
    private val model: LauncherViewModel,
    private val address: ServerAddress,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            // The click lambda captures the address from the constructor, so every tap on this
            // item forgets that same server.
            TextButton({ model.forgetPlayed(address) }) {
                Text(stringResource(R.string.srv_forget))
            }
        }
    }
}
