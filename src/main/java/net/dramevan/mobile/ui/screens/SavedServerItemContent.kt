/*
 * Builds the row composable for a lazy list of saved server addresses and renders each as a
 * SavedServerCard with its directory listing, if there is one. Saved rows can always be favourited
 * and show no last-played time. Their action callback always unfavourites the address.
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
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress

/**
 * The index must lie within items, or the returned lambda throws.
 */
fun savedComposable(
    items: List<ServerAddress>,
    vm: LauncherViewModel,
    live: State<Map<String, ServerLive>>,
    target: ServerAddress,
    settings: State<LauncherSettings>,
    onPicked: () -> Unit,
    directory: State<List<ListedServer>?>,
    textChoices: State<Map<String, TextCodepage>>,
    askPassword: MutableState<ServerAddress?>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val s = items[i]
    // Directory entry for this saved address, if it is listed
    val listed = directory.value?.firstOrNull { it.address.key == s.key }
    SavedServerCard(
        vm               = vm,
        address          = s,
        status           = live,
        listed           = listed,
        cachedTagLabels  = textChoices.value,
        connectTarget    = target,
        canFavourite     = true,
        lastPlayed       = null,
        onAction         = remember(vm, s) { { vm.setFavourite(s, false) } },
        onPick           = remember(settings, vm, onPicked, s, live, listed) {
            {
                // The password status is worked out at pick time from the latest live state, and
                // askPassword is handed on to pickChecked.
                pickChecked(s, passwordedNow(s.key, listed, live), settings, askPassword, vm, onPicked)
            }
        },
        modifier         = Modifier.animateItem(),
    )
}
