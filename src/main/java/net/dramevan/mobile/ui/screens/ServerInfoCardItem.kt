/*
 * Places the server info column in a lazy list item: a card with 20 dp side padding and 16 dp
 * inner padding, whose column scope is passed to ServerInfoCardContent along with every
 * constructor value unchanged.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.query.SampServerInfo
import net.dramevan.mobile.ui.components.UrpCard

internal class ServerInfoCardItem(
    private val address: ServerAddress,
    private val info: SampServerInfo?,
    private val listed: ListedServer?,
    private val version: String?,
    private val openMp: Boolean,
    private val rules: Map<String, String>,
    private val played: ServerBrowser.Played?,
) {
    @Composable operator fun invoke(scope: LazyItemScope): Unit = with(scope) {
        UrpCard(
            modifier = Modifier.padding(horizontal = 20.dp),
            padding = 16.dp,
            content = { ServerInfoCardContent(address, info, listed, version, openMp, rules, played)(this) },
        )
    }
}
