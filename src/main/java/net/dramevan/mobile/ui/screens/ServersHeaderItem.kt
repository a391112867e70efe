/*
 * Draws the header row above the server list, with a section label chosen by tab, the listed count
 * and a refresh button. The count depends on the directory state, so the row recomposes when the
 * directory finishes loading. The refresh button asks the view model to reload the directory.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.theme.UrpColors

internal class ServersHeaderItem(
    private val tab: ServerBrowser.Tab,
    private val listed: List<ListedServer>,
    private val vm: LauncherViewModel,
    private val directory: State<List<ListedServer>?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SectionLabel(
                stringResource(
                    if (tab == ServerBrowser.Tab.HOSTED) {
                        // Only the HOSTED tab gets its own title; every other tab uses the
                        // all-servers label.
                        R.string.srv_tab_hosted
                    } else {
                        R.string.set_all_servers
                    },
                ),
            )
            // The count is only shown once the directory has been loaded.
            if (directory.value != null) {
                Spacer(Modifier.width(8.dp))
                // Counts the listed list given to this header, not the directory list itself.
                Text(
                    listed.size.toString(),
                    color = UrpColors.textMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The weighted spacer pushes the refresh button to the row's far end.
            Spacer(Modifier.weight(1f))
            // Each tap calls loadDirectory with true; the button holds only the refresh icon.
            TextButton(onClick = { vm.loadDirectory(true) }) {
                // The content description gives the button its accessible label, since it has no
                // text.
                Icon(
                    RefreshIcon,
                    contentDescription = stringResource(R.string.srv_refresh),
                    tint = UrpColors.blue,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
