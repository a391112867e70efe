/*
 * Draws one row of the listed-server lazy list for an index. The instance holds the list, view
 * model and shared states. Invoking it in a LazyItemScope reads the server at that index, starts a
 * watch effect for it and builds a ListedRow whose callbacks are action objects bound to that
 * server. The live state, favourite flag, live dot and text codepage are all matched by the
 * address key, with AUTO used when no codepage has been chosen.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.TextCodepage

internal class ListedItemContent(
    private val items: List<ListedServer>,
    private val vm: LauncherViewModel,
    private val live: State<Map<String, ServerLive>>,
    private val target: ServerAddress,
    private val favouriteKeys: Set<String>,
    private val settings: State<LauncherSettings>,
    private val onPicked: () -> Unit,
    private val textChoices: State<Map<String, TextCodepage>>,
    private val askPassword: MutableState<ServerAddress?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val server = items[index]
        // Keyed on the address key, so the watch restarts only when this slot shows a different
        // server.
        LaunchedEffect(server.address.key) { WatchListedServer(vm, server)() }
        ListedRow(
            server = server,
            state = liveOf(live, server.address.key),
            liveDot = target.key == server.address.key,
            favourite = server.address.key in favouriteKeys,
            onToggleFavourite = FavouriteToggle(vm, server),
            onConnect = PickCheckedAction(
                server,
                settings,
                askPassword,
                vm,
                onPicked,
            ),
            onPull = OpenDetailsAction(vm, server),
            modifier = Modifier.animateItem(),
            footer = textFooter(
                vm,
                server.address,
                textChoices.value[server.address.key] ?: TextCodepage.AUTO,
                target.key == server.address.key,
            ),
        )
    }
}
