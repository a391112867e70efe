/*
 * Builds the row composable for a lazy list of played servers. For each index it takes that entry,
 * finds the matching directory listing by address key and renders a SavedServerCard. The favourite
 * action flips the address's membership in favouriteKeys. Picking a row runs pickChecked with the
 * server's current password status. Both callbacks are remembered against their inputs, so they
 * are rebuilt only when those inputs change.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.query.TextCodepage
import net.dramevan.mobile.ServerConfig
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.ServerBrowser

fun playedItemContent(
    items: List<ServerBrowser.Played>,
    vm: LauncherViewModel,
    live: State<Map<String, ServerLive>>,
    target: ServerAddress,
    favouriteKeys: Set<String>,
    settings: State<LauncherSettings>,
    onPicked: () -> Unit,
    directory: State<List<ListedServer>?>,
    textChoices: State<Map<String, TextCodepage>>,
    askPassword: MutableState<ServerAddress?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val p = items[index]
    val listed = directory.value?.firstOrNull { it.address.key == p.address.key }
    val urp = ServerConfig.isUrp(p.address)
    SavedServerCard(
        vm               = vm,
        address          = p.address,
        status           = live,
        listed           = listed,
        cachedTagLabels  = textChoices.value,
        connectTarget    = target,
        // URP servers carry no favourite state
        canFavourite     = if (urp) null else p.address.key in favouriteKeys,
        lastPlayed       = playedAgo(p.lastPlayed),
        onAction         = remember(vm, p, favouriteKeys) {
            { vm.setFavourite(p.address, p.address.key !in favouriteKeys) }
        },
        onPick           = remember(settings, vm, onPicked, p, live, listed) {
            {
                // passwordedNow is called when the row is picked, not during composition, so it
                // reads the live status at that moment.
                pickChecked(p.address, passwordedNow(p.address.key, listed, live), settings, askPassword, vm, onPicked)
            }
        },
        modifier         = Modifier.animateItem(),
    )
}
