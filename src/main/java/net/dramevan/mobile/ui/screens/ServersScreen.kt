/*
 * Builds the server browser as one lazy list fed by the view model's settings, live, directory,
 * text-choice and details flows, plus local state for the search text, the address field and a
 * pending password prompt. The public list is recomputed on every recomposition by
 * ServerBrowser.arrange, from the directory, the stored tab, filter, sort and direction, and live
 * pings. The favourites, history and public list sections reuse the same keys with different
 * prefixes. Every pick, whether from the details dialog or a card, should go through pickChecked.
 * It either sets askPassword, which opens the password dialog, or calls selectServer and then
 * onPicked. A non-null details value from the view model opens the details dialog.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerConfig
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.query.ServerTextMemory
import net.dramevan.mobile.query.TextCodepage
import net.dramevan.mobile.servers.ServerLinks
import net.dramevan.mobile.ui.components.BetaRibbon
import net.dramevan.mobile.ui.components.PingPill
import net.dramevan.mobile.ui.components.PlayersBar
import net.dramevan.mobile.ui.components.ScreenHeader
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.ServerArt
import net.dramevan.mobile.ui.components.ServerBadge
import net.dramevan.mobile.ui.components.ServerCardSkeleton
import net.dramevan.mobile.ui.components.ServerTextPicker
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.components.textCodepageName
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * The Servers tab: the own server pinned on top, join by address, favourites and played servers,
 * then the public list with search, language filter and sort. Picking a server hands on to
 * [onPicked].
 */
@Composable
fun ServersScreen(vm: LauncherViewModel, onPicked: () -> Unit) {
    // These stay State objects rather than read values, so the helper contents they are passed to
    // read the current value when they themselves recompose.
    val settings = vm.settings.collectAsStateWithLifecycle()
    val live = vm.live.collectAsStateWithLifecycle()
    val directory = vm.directory.collectAsStateWithLifecycle()
    val textChoices = vm.textChoices.collectAsStateWithLifecycle()
    val details by vm.details.collectAsStateWithLifecycle()
    // The search text and the typed address use rememberSaveable, so they survive configuration
    // changes; the pending password prompt below uses plain remember and is lost when the activity
    // is recreated.
    val query = rememberSaveable { mutableStateOf("") }
    val addressState = rememberSaveable { mutableStateOf("") }
    val askPassword = remember { mutableStateOf<ServerAddress?>(null) }

    // Keyed on Unit, this runs once each time the screen enters composition, with false as the
    // load flag.
    LaunchedEffect(Unit) { vm.loadDirectory(false) }
    // A server link that opened the app lands in the address field.
    val incoming by ServerLinks.incoming.collectAsStateWithLifecycle()
    // Keyed on incoming, so every new value re-runs the effect; the field is filled from what
    // take() returns, and a null result leaves whatever the user typed.
    LaunchedEffect(incoming) { ServerLinks.take()?.let { addressState.value = it.key } }

    val s = settings.value
    // The own server is fetched once per composition, while target is recomputed from the settings
    // on every pass.
    val own = remember { ServerConfig.own }
    val target = ServerConfig.target(s)
    // A set of keys, so that the favourite stars can check membership by key for each row.
    val favouriteKeys = s.favourites.map { it.key }.toSet()
    val tab = s.browserTab
    val filter = s.browserFilter
    // A null directory means it has not loaded yet; orEmpty lets arrange run on an empty list
    // until then.
    val all = directory.value.orEmpty()
    // The trailing lambda gives arrange a ping for its argument from the live map, or null when
    // that server has no live info yet.
    val listed = ServerBrowser.arrange(all, tab, query.value, filter, s.browserSort, s.browserDescending) {
        live.value[it]?.info?.pingMs
    }

    LazyColumn(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") { ScreenHeader(title = stringResource(R.string.home_nav_servers)) }
        // The fixed keys on these items keep their position and state steady while the sections
        // below them come and go.
        item(key = "own") { with(ServerItemContent(own, vm, live, target, onPicked, textChoices)) { Content() } }
        item(key = "form") {
            // ServerFormContent returns a function of the card's scope, which is invoked here with
            // this.
            UrpCard { ServerFormContent(settings, vm, onPicked, live, addressState, favouriteKeys, askPassword)(this) }
        }
        if (s.favourites.isNotEmpty()) {
            item(key = "saved-head") { SectionLabel(stringResource(R.string.srv_favourite)) }
            // The "saved-", "played-" and "listed-" prefixes keep the keys distinct when one
            // server is both a favourite, played and listed; LazyColumn needs unique keys.
            items(
                s.favourites.size,
                ItemKeyLambda({ "saved-" + it!!.key }, s.favourites),
                ItemContentTypeLambda(NullItemContentType, s.favourites),
                savedComposable(s.favourites, vm, live, target, settings, onPicked, directory, textChoices, askPassword),
            )
        }
        if (s.history.isNotEmpty()) {
            item(key = "played-head") { SectionLabel(stringResource(R.string.srv_last_played)) }
            // A played entry wraps its address, so its key is read through it.address, unlike the
            // favourites above.
            items(
                s.history.size,
                ItemKeyLambda({ "played-" + it!!.address.key }, s.history),
                ItemContentTypeLambda(NullItemContentType, s.history),
                playedItemContent(s.history, vm, live, target, favouriteKeys, settings, onPicked, directory, textChoices, askPassword),
            )
        }
        item(key = "tabs") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Example: with tab INTERNET the all-servers chip lights because false == false,
                // and the hosted chip stays off because false != true.
                listOf(ServerBrowser.Tab.INTERNET to R.string.set_all_servers, ServerBrowser.Tab.HOSTED to R.string.srv_tab_hosted)
                    .forEach { (t, label) ->
                        // Favourites and history are shown above, so any tab but Hosted lists all.
                        val on = (tab == ServerBrowser.Tab.HOSTED) == (t == ServerBrowser.Tab.HOSTED)
                        // Only the tab is passed, so browse keeps the current sort, direction and
                        // filter.
                        ToggleChip(stringResource(label), on, {
                            browse(tab, s.browserSort, s.browserDescending, filter, vm, tab = t)
                        })
                    }
            }
        }
        item(key = "query") { with(QueryField(query)) { Content() } }
        item(key = "filter") {
            // The language options come from the whole directory, not from listed, so typing a
            // search does not remove choices from the filter.
            with(FilterBarContent(filter, ServerBrowser.languages(all), tab, s.browserSort, s.browserDescending, vm)) { Content() }
        }
        item(key = "sort") { with(SortBarContent(s.browserSort, s.browserDescending, tab, filter, vm)) { Content() } }
        item(key = "head") { with(ServersHeaderItem(tab, listed, vm, directory)) { invoke() } }
        // Before the directory loads, three skeleton cards stand in; once it has loaded and
        // nothing matches, a single empty-result item is shown instead.
        if (directory.value == null) {
            items(3, contentType = { "skeleton" }) { ServerCardSkeleton() }
        } else if (listed.isEmpty()) {
            item(key = "empty") { with(EmptyResultContent(tab, filter, query)) { Content() } }
        }
        // The row content is built once, outside items, and every listed index invokes it with its
        // own position.
        val row = ListedItemContent(listed, vm, live, target, favouriteKeys, settings, onPicked, textChoices, askPassword)
        items(
            listed.size,
            ItemKeyLambda({ "listed-" + it!!.address.key }, listed),
            ItemContentTypeLambda(NullItemContentType, listed),
        ) { i -> with(row) { invoke(i) } }
    }

    // The dialog stays open while askPassword holds an address; clearing it on dismiss or cancel
    // closes the dialog.
    askPassword.value?.let { a ->
        val text = rememberSaveable(a.key) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askPassword.value = null },
            confirmButton = { ServerPickConfirmContent(vm, a, text, onPicked, askPassword)() },
            dismissButton = { ServerPasswordCancelContent(askPassword)() },
            title = { Text(stringResource(R.string.srv_password)) },
            text = {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text(a.name.ifBlank { a.key }) },
                    supportingText = { Text(stringResource(R.string.srv_password_required)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = RectangleShape,
                )
            },
            shape = RectangleShape,
            containerColor = UrpColors.surface,
        )
    }

    // The matching directory entry is looked up by address key in the full directory, and stays
    // null for servers that are not listed.
    details?.let { d ->
        val listedHere = all.firstOrNull { it.address.key == d.address.key }
        ServerDetailsDialog(
            vm, d, s, listedHere,
            onJoin = {
                vm.closeDetails()
                pickChecked(d.address, passwordedNow(d.address.key, listedHere, live), settings, askPassword, vm, onPicked)
            },
            onClose = vm::closeDetails,
        )
    }
}

/** Makes [addr] the server that Home plays, then leaves through [onPicked]. */
fun pick(vm: LauncherViewModel, onPicked: () -> Unit, addr: ServerAddress) {
    // The server is selected before onPicked navigates away, so Home already sees the new choice.
    vm.selectServer(addr)
    onPicked()
}

/**
 * Picks [addr], but first asks for its password (through [askPassword]) when the server is
 * locked and no password is saved for it.
 */
fun pickChecked(
    addr: ServerAddress,
    passworded: Boolean,
    settings: State<LauncherSettings>,
    askPassword: MutableState<ServerAddress?>,
    vm: LauncherViewModel,
    onPicked: () -> Unit,
) {
    // A locked server with no saved password, or an empty one, opens the prompt; with a saved
    // password, or when the server is not locked, it is picked directly.
    if (passworded && settings.value.serverPasswords[addr.key].isNullOrEmpty()) askPassword.value = addr
    else pick(vm, onPicked, addr)
}

/** Stores the list's tab, sort, direction and filter, each kept as it is unless given. */
fun browse(
    currentTab: ServerBrowser.Tab,
    currentSort: ServerBrowser.Sort,
    currentDescending: Boolean,
    currentFilter: ServerBrowser.Filter,
    vm: LauncherViewModel,
    tab: ServerBrowser.Tab = currentTab,
    sort: ServerBrowser.Sort = currentSort,
    descending: Boolean = currentDescending,
    filter: ServerBrowser.Filter = currentFilter,
) = vm.setBrowser(tab, sort, descending, filter)

/**
 * The codepage picker under the current target's card; other cards get none. Choosing one
 * stores it for [address] and re-reads the server.
 */
fun textFooter(
    vm: LauncherViewModel,
    address: ServerAddress,
    codepage: TextCodepage,
    ourServer: Boolean,
): (@Composable () -> Unit)? = if (!ourServer) null else {
    {
        // The picker shows the stored choice next to what ServerTextMemory has for this key; a new
        // pick is handed to setTextChoice for this address.
        ServerTextPicker(
            choice = codepage,
            reading = ServerTextMemory.shown(address.key),
            onPick = { vm.setTextChoice(address, it) },
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/** Players as "12/100", or a dash while unknown. */
private fun playersText(users: Int?, max: Int?): String = if (users == null) "—" else "$users/${max ?: "?"}"

/**
 * A server card with its banner: the pinned own server. [subTags] are its ping samples;
 * [ourServer] marks it as the current target.
 */
@Composable
fun ServerCard(
    brand: String,
    subtitle: String,
    users: Int?,
    max: Int?,
    pingMs: Long?,
    subTags: List<Long?>,
    banner: String?,
    logo: String?,
    ourServer: Boolean,
    textFooter: (@Composable () -> Unit)?,
    beta: Boolean,
    languages: List<String>?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pinned: Boolean = false,
    onDetails: (() -> Unit)? = null,
) {
    // The card has zero padding so the banner reaches its edges, while the column below adds its
    // own 14dp; accent marks the current target.
    UrpCard(modifier, onClick = onClick, padding = 0.dp, accent = ourServer) {
        Box(Modifier.fillMaxWidth().height(76.dp)) {
            // The pinned flag, not ourServer, goes to the art and the badge.
            ServerArt(brand, banner, pinned, Modifier.fillMaxSize())
            if (beta) BetaRibbon(Modifier.align(Alignment.TopStart))
            // The info button appears only when a details callback is given.
            if (onDetails != null) {
                Box(Modifier.align(Alignment.TopEnd)) { SquareIcon(Icons.Filled.Info, stringResource(R.string.srv_info), onClick = onDetails) }
            }
        }
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ServerBadge(brand, logo, pinned)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(brand, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(subtitle, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The samples in subTags appear beside the current ping.
                PingPill(pingMs, subTags)
                Spacer(Modifier.weight(1f))
                Text(playersText(users, max), color = UrpColors.textPrimary, style = MaterialTheme.typography.labelLarge)
            }
            // The fill bar needs both numbers; with only the count known, just the "12/?" text
            // shows.
            if (users != null && max != null) PlayersBar(users, max, Modifier.fillMaxWidth().padding(top = 8.dp))
            // Languages are joined with a middle dot, so ["en", "es"] reads "en · es"; a null or
            // empty list shows no line.
            if (!languages.isNullOrEmpty()) {
                Text(languages.joinToString(" · "), color = UrpColors.textMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The codepage footer, when there is one, goes last inside the padded column.
            textFooter?.invoke()
        }
    }
}

/**
 * One row of the public list: badge, name and details, lock, favourite star and details button,
 * then ping and players. [liveDot] marks the current target.
 */
@Composable
fun ListedRow(
    server: ListedServer,
    state: ServerLive?,
    liveDot: Boolean,
    favourite: Boolean,
    onToggleFavourite: (Boolean) -> Unit,
    onConnect: () -> Unit,
    onPull: () -> Unit,
    modifier: Modifier = Modifier,
    footer: (@Composable () -> Unit)? = null,
) {
    // A blank listed name falls back to the address key, both here and for the badge.
    val name = server.address.name.ifBlank { server.address.key }
    UrpCard(modifier, onClick = onConnect, padding = 14.dp, accent = liveDot) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The live logo wins; without one, the listing's banner is used as the badge image.
            ServerBadge(name, state?.logo ?: server.banner, false, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The live version is preferred over the listed one, while the gamemode and
                // language come only from the listing.
                Text(
                    serverDetails(state?.version ?: server.version, server.gamemode, server.language),
                    color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The lock follows the live query when there is one, otherwise it follows the
            // directory's flag.
            if (state?.info?.passworded ?: server.passworded) {
                Icon(Icons.Filled.Lock, stringResource(R.string.srv_password_yes), Modifier.size(18.dp), tint = UrpColors.textMuted)
            }
            // The callback receives the new state, so tapping a filled star passes false.
            SquareIcon(
                if (favourite) Icons.Filled.Star else Icons.Outlined.Star,
                stringResource(if (favourite) R.string.set_favourite_remove else R.string.set_favourite_add),
                if (favourite) Color.White else Color.White.copy(alpha = 0.38f),
            ) { onToggleFavourite(!favourite) }
            SquareIcon(Icons.Filled.Info, stringResource(R.string.srv_info), onClick = onPull)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Ping comes only from live data; the listing has no fallback, so the pill gets null
            // and an empty sample list until the server answers.
            PingPill(state?.info?.pingMs, state?.pings.orEmpty())
            Spacer(Modifier.weight(1f))
            // Player counts prefer the live info and fall back to the listing field by field.
            Text(
                playersText(state?.info?.players ?: server.players, state?.info?.maxPlayers ?: server.maxPlayers),
                color = UrpColors.textPrimary, style = MaterialTheme.typography.labelLarge,
            )
        }
        footer?.invoke()
    }
}

/**
 * A favourite or played server: its name, address, when it was played and its chosen codepage,
 * live players, then a star ([canFavourite]: null = none) and a details button.
 */
@Composable
fun SavedServerCard(
    vm: LauncherViewModel,
    address: ServerAddress,
    status: State<Map<String, ServerLive>>,
    listed: ListedServer?,
    cachedTagLabels: Map<String, TextCodepage>,
    connectTarget: ServerAddress,
    canFavourite: Boolean?,
    lastPlayed: String?,
    onAction: () -> Unit,
    onPick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The watch action is remembered per view model and address, so recomposition does not
    // recreate it.
    val watch = remember(vm, address) { WatchServerAction(vm, address) }
    // The effect runs the watch in its own coroutine scope, which is cancelled when the key
    // changes or the card leaves composition.
    LaunchedEffect(address.key) { watch.invoke(this) }
    val live = liveOf(status, address.key)
    // Name order: a non-blank live hostname, then a non-blank listed name, then the saved name,
    // then the bare key.
    val name = live?.info?.hostname?.takeIf { it.isNotBlank() }
        ?: listed?.address?.name?.takeIf { it.isNotBlank() } ?: address.name.ifBlank { address.key }
    // A choice of AUTO, or no stored choice, adds nothing to the subtitle.
    val codepage = cachedTagLabels[address.key]?.takeIf { it != TextCodepage.AUTO }?.let { textCodepageName(it) }
    // The card is accented when its key matches the current connect target, whether it sits under
    // favourites or history.
    UrpCard(modifier, onClick = onPick, padding = 14.dp, accent = connectTarget.key == address.key) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Null parts drop out, so a never-played server with no codepage shows just its
                // key.
                Text(
                    listOfNotNull(address.key, lastPlayed, codepage).joinToString(" · "),
                    color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                playersText(live?.info?.players ?: listed?.players, live?.info?.maxPlayers ?: listed?.maxPlayers),
                color = UrpColors.textPrimary, style = MaterialTheme.typography.labelLarge,
            )
            // A null canFavourite hides the star; true shows it filled with the remove label,
            // false outlined and dimmed with the add label.
            if (canFavourite != null) {
                SquareIcon(
                    if (canFavourite) Icons.Filled.Star else Icons.Outlined.Star,
                    stringResource(if (canFavourite) R.string.set_favourite_remove else R.string.set_favourite_add),
                    if (canFavourite) Color.White else Color.White.copy(alpha = 0.38f),
                    onAction,
                )
            }
            // The info button opens the details through the view model, apart from the card's own
            // onPick.
            SquareIcon(Icons.Filled.Info, stringResource(R.string.srv_info)) { vm.openDetails(address) }
        }
    }
}
