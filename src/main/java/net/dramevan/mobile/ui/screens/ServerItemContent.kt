/*
 * Shows the pinned card for one server address, merging configured data with live status as it
 * arrives. Composing the item starts a watch on the address, and the card reads that server's
 * entry from the shared live map on each recomposition. The player's text codepage choice is read
 * from a separate map keyed the same way. Clicks pick the server and close through the caller's
 * callback, while the details button asks the view model to open the drawer for this address.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerConfig
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.TextCodepage
import net.dramevan.mobile.servers.ServerLook

internal class ServerItemContent (
    private val urp: ServerAddress,
    private val vm: LauncherViewModel,
    private val live: State<Map<String, ServerLive>>,
    private val target: ServerAddress,
    private val onPicked: () -> Unit,
    private val textChoices: State<Map<String, TextCodepage>>,
) {
    @Composable
               fun LazyItemScope.Content() {
                   // The action is remembered on the view model and address, so recomposition
                   // reuses it instead of creating a new watcher each frame.
                   val watch = remember(vm, urp) { WatchServerAction(vm, urp) }
                   // Keyed on the address key, so the watch restarts only when the key changes and
                   // is cancelled with the effect when the item leaves composition.
                   LaunchedEffect(key1 = urp.key) { watch.invoke(this) }
                   // Can be null before any live data exists for this key; every live-derived
                   // field below then becomes null or empty.
                   val liveSrv = liveOf(live, urp.key)
               
               
                   ServerCard(
                       brand = "Unity Roleplay",
                       /*
                        * Live version / gamemode / language; falls back to
                        * the configured address while nothing is known yet.
                        */
                       subtitle = serverDetails(
                           liveSrv?.version,
                           liveSrv?.info?.gamemode,
                           liveSrv?.info?.language,
                       ).ifBlank { stringResource(R.string.set_our_server, ServerConfig.address) },
               
               
                       users = liveSrv?.info?.players,
                       max = liveSrv?.info?.maxPlayers,
                       pingMs = liveSrv?.info?.pingMs,
                       subTags = liveSrv?.pings.orEmpty(),
                       banner = liveSrv?.banner,
                       logo = liveSrv?.logo,
                       ourServer = ServerConfig.isUrp(target),


                       /*
                        * Per-server text codepage chosen by the player,
                        * AUTO when none was picked.
                        */
                       textFooter = textFooter(
                           vm = vm, address = urp,
                           codepage = textChoices.value[urp.key] ?: TextCodepage.AUTO,
                           ourServer = ServerConfig.isUrp(target),
                       ),
                       beta = ServerLook.isBeta(
                           liveName = liveSrv?.info?.hostname,
                           adminBound = ServerConfig.PORT == 7778,
                       ),
                       languages = null,
                       onClick = remember(vm, urp, onPicked) {
                           { pick(vm, onPicked, urp) }
                       },
                       modifier = Modifier.animateItem(),
                       pinned = true,
               
               
                       /*
                        * `onDetails` opens the details drawer for this server.
                        */
                       onDetails = remember(vm, urp) { { vm.openDetails(urp) } },
                   )
               }
}
