/*
 * Renders a full-screen server details view inside a Compose dialog, built from a ServerDetails
 * snapshot, the launcher settings, an optional server-list entry and the view model's live data.
 * ServerDetailsContent merges these sources by a fixed order of preference into a title, version,
 * links and artwork, then lays out a single LazyColumn of keyed items. User actions go straight to
 * the view model: toggling a favourite, editing the per-server nickname and password, and
 * forgetting play history. The player list is re-sorted on each recomposition by sortedPlayers,
 * using a by-name flag that survives configuration changes. Small shared pieces (DetailRow,
 * SquareIcon, YourSettingsCard) are internal so other screens can reuse them.
 */
package net.dramevan.mobile.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerConfig
import net.dramevan.mobile.ServerDetails
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.Nickname
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.servers.ServerLinks
import net.dramevan.mobile.servers.ServerLook
import net.dramevan.mobile.ui.components.InfoRow
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

/** Server details shown as a full-width [Dialog]. */
@Composable
fun ServerDetailsDialog(
    vm: LauncherViewModel,
    details: ServerDetails,
    settings: LauncherSettings,
    listed: ListedServer?,
    onJoin: () -> Unit,
    onClose: () -> Unit,
) {
    // Turning off the platform default width lets the content fill the screen instead of the usual
    // narrow dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        ServerDetailsContent(vm, details, settings, listed, onJoin, onClose)
    }
}

/**
 * The server details sheet: banner, title, actions, server info, your per-server settings, the remaining rules and
 * the player list.
 */
@Composable
fun ServerDetailsContent(
    vm: LauncherViewModel,
    details: ServerDetails,
    settings: LauncherSettings,
    listed: ListedServer?,
    onJoin: () -> Unit,
    onClose: () -> Unit,
) {
    // The context is captured here because open() below runs from click callbacks, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    val address = details.address
    val isUrp = ServerConfig.isUrp(address)
    val info = details.info
    // liveOf receives the collected live state and this server's key; the result can be null, and
    // every later use falls back when it is.
    val live = liveOf(vm.live.collectAsStateWithLifecycle(), address.key)

    val globalNick by vm.nickname.collectAsStateWithLifecycle()
    // The nickname used to highlight the player's own row comes from ServerBrowser.nicknameFor,
    // given the global nickname and the per-server overrides.
    val nick = ServerBrowser.nicknameFor(address, globalNick, settings.serverNicknames)
    var playersByName by rememberSaveable { mutableStateOf(false) }

    val displayTitle = when {
        // Apart from the URP server, the title takes the first non-blank value in turn: queried
        // hostname, listing name, address name, then the raw key. For example, a blank hostname
        // with no listing and a blank name shows the key.
        isUrp -> "Unity Roleplay"
        else -> info?.hostname?.takeIf { it.isNotBlank() }
            ?: listed?.address?.name?.takeIf { it.isNotBlank() } ?: address.name.takeIf { it.isNotBlank() } ?: address.key
    }
    val rules = details.rules.orEmpty()
    // Version precedence is the rules "version" entry if non-blank, then the live version, then
    // the listing version; all three may be absent, and then no version row is shown.
    val currentVersion = rules["version"]?.takeIf { it.isNotBlank() } ?: live?.version ?: listed?.version
    val isOpenMp = details.extra != null ||
        listed?.openMp == true || currentVersion?.startsWith("omp", ignoreCase = true) == true

    // Links and artwork prefer the server's own extra info, then the live data, then the listing.
    val extra = details.extra
    val discord = ServerLinks.discord(extra?.discord) ?: live?.discord?.let(ServerLinks::discord)
    // The website comes only from the "weburl" rule, and the logo has no listing fallback, unlike
    // the banner.
    val websiteUrl = ServerLinks.website(rules["weburl"])
    val banner = ServerLook.pickBanner(extra?.darkBanner, extra?.lightBanner) ?: live?.banner ?: listed?.banner
    val logo = ServerLook.bannerUrl(extra?.logo) ?: live?.logo

    // Favourites and history are matched by address key alone, so a stored entry with a different
    // display name still counts as this server.
    val isFavourite = settings.favourites.any { it.key == address.key }
    val visited = settings.history.firstOrNull { it.address.key == address.key }

    // runCatching swallows any failure to start the activity, such as no app handling the URL, so
    // a bad link does nothing instead of crashing. NEW_TASK is set because the context may not be
    // an Activity.
    fun open(url: String) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    // The outer Box paints the background edge to edge, while the list inside is padded by the
    // safe-drawing insets so content stays clear of system bars.
    Box(
        Modifier
            .fillMaxSize()
            .background(UrpColors.background),
    ) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The header and the button row share one Box, so the back and favourite buttons are
            // drawn on top of the banner.
            item(key = "banner") {
                Box(Modifier.fillMaxWidth()) {
                    ServerBannerHeader(
                        isUrp = isUrp,
                        info = info,
                        heroTitle = displayTitle,
                        bannerUrl = banner,
                        address = address,
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        SquareIcon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.srv_back), onClick = onClose)
                        // The favourite is stored under the resolved display title, so the saved
                        // entry carries a readable name even if the address had none. The new
                        // state is the negation of the current one.
                        SquareIcon(
                            if (isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            stringResource(R.string.srv_favourite),
                            onClick = { vm.setFavourite(address.copy(name = displayTitle), !isFavourite) },
                        )
                    }
                }
            }
            item(key = "head") { ServerLogoTitle(logoUrl = logo, title = displayTitle, isUrp = isUrp) }
            item(key = "actions") {
                ServerActionButtons(
                    discordUrl = discord,
                    websiteUrl = websiteUrl,
                    address = address,
                    onJoin = onJoin,
                    onOpen = { open(it) },
                )
            }
            // Only the address row always appears; version and map rows are added only when a
            // value exists.
            item(key = "info") {
                UrpCard(Modifier.padding(horizontal = 20.dp), padding = 16.dp) {
                    SectionLabel(stringResource(R.string.srv_info))
                    DetailRow(stringResource(R.string.srv_address), address.key, mono = true)
                    currentVersion?.let { DetailRow(stringResource(R.string.srv_version), it) }
                    rules["mapname"]?.let { DetailRow(stringResource(R.string.srv_map), it) }
                }
            }
            item(key = "yours") {
                // The password hint uses the queried passworded flag first, then the listing's,
                // and treats unknown as not passworded.
                YourSettingsCard(vm, details, settings, info?.passworded ?: listed?.passworded ?: false)
            }
            // Rules already shown elsewhere are filtered out by SHOWN_RULES, and the card is left
            // out entirely when nothing remains.
            val rulesMap = rules.filterKeys { it !in SHOWN_RULES }
            if (rulesMap.isNotEmpty()) {
                item(key = "rules") {
                    UrpCard(Modifier.padding(horizontal = 20.dp), padding = 16.dp) {
                        SectionLabel(stringResource(R.string.srv_rules))
                        rulesMap.forEach { (key, value) -> DetailRow(key, value) }
                    }
                }
            }
            // The header's toggle flips playersByName, which re-sorts the rows below on the next
            // recomposition.
            item(key = "players-head") { PlayersSection(details, playersByName) { playersByName = !playersByName } }
            val players = details.players ?: emptyList()
            if (players.isNotEmpty()) {
                val sorted = sortedPlayers(players, playersByName)
                // Keys include the index because names can repeat and lazy keys must be unique.
                // For example, two "Guest" players at indexes 3 and 4 get "p-3-Guest" and
                // "p-4-Guest". The highlight compares names case-insensitively.
                itemsIndexed(sorted, key = { i, p -> "p-$i-${p.name}" }) { _, p ->
                    PlayerRow(p, highlighted = nick.equals(p.name, ignoreCase = true))
                }
            }
            // A server you've joined records last-played; offer to stop storing it.
            if (visited != null) {
                // The forget row is added only when a matching history entry exists.
                item(key = "forget") {
                    Text(
                        stringResource(R.string.srv_forget),
                        color = UrpColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { vm.forgetPlayed(address) }
                            .padding(vertical = 10.dp),
                    )
                }
            }
        }
    }
}

/** Player ordering by the chosen column: score descending (then name), or name ascending. */
fun sortedPlayers(players: List<SampPlayer>, byName: Boolean): List<SampPlayer> = if (byName) {
    // Names are compared lowercased, so "alice" sorts before "Bob".
    players.sortedWith(compareBy { it.name.lowercase() })
} else {
    // Ties on score fall back to lowercased name. For example, Bob 5, alice 5, Carl 9 orders as
    // Carl, alice, Bob.
    players.sortedWith(compareByDescending<SampPlayer> { it.score }.thenBy { it.name.lowercase() })
}

/** One player line: a status dot, the name and the score. */
@Composable
private fun PlayerRow(player: SampPlayer, highlighted: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8dp dot marks the player whose name matches the active nickname in blue; every other
        // player gets the online colour.
        Box(
            Modifier
                .size(8.dp)
                .background(if (highlighted) UrpColors.blue else UrpColors.online),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            player.name,
            Modifier.weight(1f),
            color = UrpColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            player.score.toString(),
            color = UrpColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Per-server nickname, and for non-URP servers the saved password. */
@Composable
internal fun YourSettingsCard(
    vm: LauncherViewModel,
    details: ServerDetails,
    settings: LauncherSettings,
    passworded: Boolean,
) {
    val address = details.address
    val isUrp = ServerConfig.isUrp(address)
    val context = LocalContext.current
    val global by vm.nickname.collectAsStateWithLifecycle()
    // Both fields are remembered per address key, so opening another server reloads that server's
    // saved values, or empty strings when none are stored.
    var nick by rememberSaveable(address.key) { mutableStateOf(settings.serverNicknames[address.key] ?: "") }
    var password by rememberSaveable(address.key) { mutableStateOf(settings.serverPasswords[address.key] ?: "") }

    UrpCard(Modifier.padding(horizontal = 20.dp), padding = 16.dp) {
        SectionLabel(stringResource(R.string.srv_yours))
        Spacer(Modifier.height(10.dp))
        // An empty nickname falls back to the global one, so only a typed one is validated.
        val problem = nick.takeIf { it.isNotEmpty() }?.let { Nickname.validate(it) }
        // Each edit replaces spaces with underscores and caps the text at 32 characters before
        // saving, so "John Doe" is stored as "John_Doe". Every keystroke, including clearing the
        // field, is written through to the view model at once.
        OutlinedTextField(
            value = nick,
            onValueChange = {
                nick = it.replace(" ", "_").take(32)
                vm.setServerNickname(address, nick)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.srv_nickname)) },
            placeholder = { Text(global) },
            leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
            supportingText = { Text(problem?.let { Nickname.message(context, it) } ?: global) },
            isError = problem != null,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                autoCorrectEnabled = false,
            ),
            singleLine = true,
            shape = RectangleShape,
        )
        // The saved-password field is shown only for servers other than URP.
        if (!isUrp) {
            Spacer(Modifier.height(6.dp))
            // The password is saved on every change without trimming, and the "required" hint
            // appears only while the server reports a password and the field is empty.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    vm.setServerPasswordFor(address, it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.srv_password)) },
                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                supportingText = if (passworded && password.isEmpty()) {
                    { Text(stringResource(R.string.srv_password_required)) }
                } else {
                    null
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RectangleShape,
            )
        }
    }
}

/** A label/value line with a divider below; [mono] renders the value in a monospace font. */
@Composable
internal fun DetailRow(label: String, value: String, mono: Boolean = false) {
    // Each row is a label/value pair followed by a divider, so stacked rows in a card are
    // separated without extra spacing.
    Column {
        InfoRow(label) {
            // weight(1f, fill = false) lets a long value shrink and wrap to two lines with an
            // ellipsis instead of pushing the label out, while a short value keeps its natural
            // width.
            Text(
                value,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f, fill = false),
                color = UrpColors.textPrimary,
                fontFamily = if (mono) FontFamily.Monospace else null,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        HorizontalDivider(color = UrpColors.glassBorder)
    }
}

/** A 48dp touch target holding a dimmed square with the icon; [label] is the accessibility description. */
@Composable
internal fun SquareIcon(
    icon: ImageVector,
    label: String,
    tint: Color = Color.White,
    onClick: () -> Unit,
) {
    // The outer 48dp box is the touch target and carries the click label and content description
    // for accessibility. The visible square inside is only 40dp.
    Box(
        Modifier
            .size(48.dp)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .background(Color(0x9E0A0B0D)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own, so screen readers announce only the label
            // set on the outer box, and only once.
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        }
    }
}

/** The server-info keys already shown above (mapname/version/...), so the generic list skips them. */
private val SHOWN_RULES = setOf("version", "mapname", "weather", "worldtime", "weburl")
