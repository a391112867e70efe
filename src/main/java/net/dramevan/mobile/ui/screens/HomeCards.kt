/*
 * Composables that draw each home-screen card from state the caller passes in; taps go back to the
 * caller through the lambda parameters. Most cards switch on a sealed state (game, multiplayer
 * data, warm-up, update, helper) to pick a label, a progress bar or a retry button, and return
 * early to draw nothing for a None case. UpdateCard and HelperCard reduce their states to a
 * release, a progress value and a failure message and hand them to the private DownloadCard. The
 * only state kept here is PlayersCard's expanded flag and its sorted copy of the player list.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.State
import java.io.File
import net.dramevan.mobile.BuildCheck
import net.dramevan.mobile.GameDataState
import net.dramevan.mobile.HelperState
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.ServerStatusState
import net.dramevan.mobile.SoundImporter
import net.dramevan.mobile.UpdateState
import net.dramevan.mobile.WarmState
import net.dramevan.mobile.data.DiscordGate
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.data.NewsItem
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.helper.Helper32
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.update.Release
import net.dramevan.mobile.ui.components.ActionChip
import net.dramevan.mobile.ui.components.CheckChip
import net.dramevan.mobile.ui.components.GradientButton
import net.dramevan.mobile.ui.components.LinearProgressIndicator
import net.dramevan.mobile.ui.components.PingPill
import net.dramevan.mobile.ui.components.PlayersBar
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.StatTile
import net.dramevan.mobile.ui.components.StatusDot
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.components.UrpTitle
import net.dramevan.mobile.ui.theme.UrpColors

// The cards of the home screen, placed by HomeScreenPullToRefreshContent.

@Composable
private fun Body(text: String, color: androidx.compose.ui.graphics.Color = UrpColors.textSecondary) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = color)

@Composable
internal fun BrandHeader() {
    UrpTitle(stringResource(R.string.app_name), Modifier.padding(vertical = 8.dp))
}

/** Shown for a build signed by another signer: the state and signers that the build check read. */
@Composable
internal fun UnofficialCard() {
    UrpCard(accent = true) {
        SectionLabel(BuildCheck.state, color = UrpColors.warn)
        // The signer line appears only when the check read some signers; otherwise the card holds
        // just the warning label.
        if (BuildCheck.signers.isNotEmpty()) Body(BuildCheck.signers)
    }
}

@Composable
internal fun LinksRow() {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The row holds a single chip, which opens the Discord invite with this composition's
        // context.
        ActionChip(stringResource(R.string.discord_open_discord), { open(context, DiscordGate.INVITE) })
    }
}

@Composable
internal fun InGameCard(name: String, onReturn: () -> Unit, onDisconnect: () -> Unit) {
    val context = LocalContext.current
    UrpCard(accent = true) {
        SectionTitle(stringResource(R.string.game_session_connected, L10n.bidi(context, name)))
        Spacer(Modifier.height(12.dp))
        GradientButton(stringResource(R.string.game_menu_resume), onReturn)
        TextButton(onDisconnect) { Text(stringResource(R.string.game_menu_disconnect)) }
    }
}

/** The chosen server: status, name, players and ping, with Play, refresh and the server list. */
@Composable
internal fun ServerHero(
    status: ServerStatusState,
    address: ServerAddress,
    live: State<Map<String, ServerLive>>,
    onRefresh: () -> Unit,
    onOpenServers: () -> Unit,
    onPlay: () -> Unit,
    enabled: Boolean,
) {
    val context = LocalContext.current
    // Reading live.value here makes the card recompose whenever the map changes; with no entry for
    // this key, PingPill gets an empty sample list.
    val sampled = live.value[address.key]
    // A null info means no reply has been read yet: PingPill gets no ping and the players tile is
    // left out.
    val info = status.info
    UrpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(if (status.online) UrpColors.online else UrpColors.textMuted, status.online)
            Spacer(Modifier.width(8.dp))
            SectionLabel(
                stringResource(
                    when {
                        // The refreshing case is checked first, so a server that was last seen
                        // online shows as being checked during a refresh.
                        status.refreshing -> R.string.srv_checking
                        status.online -> R.string.home_status_online
                        else -> R.string.home_status_offline
                    }
                ),
                Modifier.weight(1f),
            )
            PingPill(info?.pingMs, sampled?.pings.orEmpty())
        }
        Spacer(Modifier.height(8.dp))
        Text(
            L10n.bidi(context, info?.hostname?.takeIf { it.isNotBlank() } ?: address.name.ifBlank { address.key }),
            style = MaterialTheme.typography.headlineSmall,
            color = UrpColors.textPrimary,
            maxLines = 2,
        )
        Body(address.key, UrpColors.textMuted)
        if (info != null) {
            // Shown as the two counts, e.g. 12 players of 50 reads "12 / 50", with the bar drawn
            // from the same numbers.
            StatTile(stringResource(R.string.game_menu_players), "${info.players} / ${info.maxPlayers}") {
                PlayersBar(info.players, info.maxPlayers)
            }
        }
        status.error?.let { Body(it) }
        Spacer(Modifier.height(12.dp))
        // Whether Play can be pressed is decided entirely by the caller through enabled.
        GradientButton(stringResource(R.string.home_nav_play), onPlay, enabled = enabled)
        Row {
            // Refresh is disabled while a refresh runs, so a second tap can't start another one.
            TextButton(onRefresh, enabled = !status.refreshing) { Text(stringResource(R.string.srv_refresh)) }
            TextButton(onOpenServers) { Text(stringResource(R.string.home_nav_servers)) }
        }
    }
}

/** The game, its multiplayer data and the server at a glance; each opens the game check. */
@Composable
internal fun ReadinessRow(gta: GtaStatus, gameData: GameDataState, server: ServerStatusState, onOpenGameCheck: () -> Unit) {
    val build = (gta as? GtaStatus.Installed)?.build
    // The game counts as ready only when installed and its build reports no problem id. Any other
    // case gets the warning icon.
    val gtaReady = gta is GtaStatus.Installed && build?.problemId() == null
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val chip = Modifier.weight(1f)
        CheckChip(
            stringResource(R.string.files_area_gta),
            stringResource(
                when {
                    // The order matters: Checking and NotInstalled are caught before !gtaReady, so
                    // only an installed but problematic build reads "not supported", and "partly"
                    // is reachable only for a ready build.
                    gta == GtaStatus.Checking -> R.string.home_gc_checking
                    gta == GtaStatus.NotInstalled -> R.string.home_gc_not_installed
                    !gtaReady -> R.string.home_gc_not_supported
                    build?.partly == true -> R.string.home_gc_partly
                    else -> R.string.home_gc_ready
                }
            ),
            gtaReady, chip, if (gtaReady) Icons.Filled.Check else Icons.Filled.Warning, onClick = onOpenGameCheck,
        )
        CheckChip(
            stringResource(R.string.files_area_samp_data),
            when (gameData) {
                GameDataState.Checking -> stringResource(R.string.home_checking_dots)
                GameDataState.Ready -> stringResource(R.string.files_samp_ok)
                is GameDataState.Downloading -> "${(gameData.progress * 100).toInt()}%"
                is GameDataState.Failed -> gameData.message
            },
            gameData == GameDataState.Ready, chip, Icons.Filled.Check, onClick = onOpenGameCheck,
        )
        CheckChip(
            stringResource(R.string.home_nav_servers),
            stringResource(if (server.online) R.string.home_status_online else R.string.home_status_offline),
            server.online, chip, Icons.Filled.Check, onClick = onOpenGameCheck,
        )
    }
}

/** The game warming up behind the launcher: its progress, then ready. */
@Composable
internal fun GameLoadLine(warm: WarmState) {
    when (warm) {
        WarmState.None -> Unit
        is WarmState.Loading -> {
            Body(stringResource(R.string.game_loading))
            // The percent is turned into a fraction for the bar: 37 becomes 0.37.
            LinearProgressIndicator({ warm.percent / 100f }, Modifier.fillMaxWidth())
        }
        WarmState.Ready -> Body(stringResource(R.string.home_gc_ready), UrpColors.online)
    }
}

/** The sound import's state; [onGrant], when given, opens the folder picker. */
@Composable
internal fun SoundStatusLine(state: SoundImporter.State, onGrant: (() -> Unit)?) {
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            SoundImporter.describe(context, state),
            style = MaterialTheme.typography.bodySmall,
            color = UrpColors.textSecondary,
            modifier = Modifier.weight(1f),
        )
        // The pick button appears only when the caller passes a grant action.
        if (onGrant != null) TextButton(onGrant) { Text(stringResource(R.string.gta_sa_pick)) }
    }
}

@Composable
internal fun WhatsNewCard(release: Release, onDismiss: () -> Unit) {
    UrpCard(accent = true) {
        SectionTitle(stringResource(R.string.home_whats_new, release.versionName))
        Body(release.notes)
        TextButton(onDismiss) { Text(stringResource(R.string.close)) }
    }
}

/** News entries; one with a link opens it when tapped. */
@Composable
internal fun NewsCard(news: List<NewsItem>) {
    val context = LocalContext.current
    news.forEach { item ->
        UrpCard(onClick = if (item.link.isEmpty()) null else ({ open(context, item.link) })) {
            // Blank parts are dropped before joining, so a tag "Update" with a blank date shows
            // just "Update" and no stray separator.
            SectionLabel(listOf(item.tag, item.date).filter { it.isNotBlank() }.joinToString(" · "))
            SectionTitle(item.title)
            Body(item.body)
        }
    }
}

/** An app update; tapping downloads it, or installs it once downloaded. */
@Composable
internal fun UpdateCard(state: UpdateState, onClick: () -> Unit) {
    val release = when (state) {
        // return leaves the composable, so no card is drawn when there is no update.
        UpdateState.None -> return
        is UpdateState.Available -> state.release
        is UpdateState.Downloading -> state.release
        is UpdateState.Ready -> state.release
        is UpdateState.Failed -> state.release
    }
    // Progress is passed only while downloading and a message only after a failure; Available and
    // Ready pass neither, so the card shows the release notes and stays tappable.
    DownloadCard(
        stringResource(R.string.home_update_out, release.versionName),
        release,
        (state as? UpdateState.Downloading)?.progress,
        (state as? UpdateState.Failed)?.message,
        onClick,
    )
}

/** The 32-bit helper to download and install; tapping does the next step. */
@Composable
internal fun HelperCard(state: HelperState, onClick: () -> Unit) {
    val context = LocalContext.current
    // Every state past Needed builds its prompt with Need.Install; only Needed carries the step it
    // asks for.
    val (release, need) = when (state) {
        HelperState.None -> return
        is HelperState.Needed -> state.release to state.need
        is HelperState.Downloading -> state.release to Helper32.Need.Install
        is HelperState.Ready -> state.release to Helper32.Need.Install
        is HelperState.Failed -> state.release to Helper32.Need.Install
    }
    DownloadCard(
        Helper32.prompt(context, release, need),
        release,
        (state as? HelperState.Downloading)?.progress,
        (state as? HelperState.Failed)?.message,
        onClick,
    )
}

@Composable
private fun DownloadCard(title: String, release: Release?, progress: Float?, failed: String?, onClick: () -> Unit) {
    // The card isn't tappable while a download is in progress, so a tap can't start the step again
    // mid-download.
    UrpCard(accent = true, onClick = if (progress == null) onClick else null) {
        SectionTitle(title)
        // One line is chosen by priority: progress first, then the failure with its retry button,
        // then the notes when they are not blank.
        if (progress != null) {
            Body(stringResource(R.string.mods_downloading, release?.versionName.orEmpty()))
            LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
        } else if (failed != null) {
            Body(failed)
            TextButton(onClick) { Text(stringResource(R.string.discord_try_again)) }
        } else if (!release?.notes.isNullOrBlank()) {
            // The preceding check is false for a null release, so release is non-null here.
            Body(release!!.notes)
        }
    }
}

/** The multiplayer data while it downloads, or why it failed with a retry. */
@Composable
internal fun GameDataCard(state: GameDataState, onRetry: () -> Unit) {
    UrpCard {
        SectionLabel(stringResource(R.string.files_area_samp_data))
        // Checking and Ready draw only the label; the bar and the retry appear just for the two
        // cases that need them.
        when (state) {
            is GameDataState.Downloading -> LinearProgressIndicator({ state.progress }, Modifier.fillMaxWidth())
            is GameDataState.Failed -> {
                Body(state.message)
                TextButton(onRetry) { Text(stringResource(R.string.discord_try_again)) }
            }
            else -> Unit
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CrashCard(
    file: File,
    sent: Boolean,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
    onCheckFiles: () -> Unit,
) {
    UrpCard(accent = true) {
        SectionLabel(stringResource(R.string.files_use_reports))
        SectionTitle(file.name)
        // The plural resource is picked for a count of one and given one as its argument.
        if (sent) Body(pluralStringResource(R.plurals.files_use_reports_sent, 1, 1))
        // FlowRow moves the buttons onto further lines when the card is too narrow for all of them
        // in one row.
        FlowRow { CrashCardButtons(onDismiss, onCheckFiles, onShare, onSave) }
    }
}

/** The nickname field; [note] tells of a per-server nickname. */
@Composable
internal fun NicknameCard(value: String, error: String?, onChange: (String) -> Unit, note: String?) {
    UrpCard {
        OutlinedTextField(
            value,
            onChange,
            Modifier.fillMaxWidth(),
            singleLine = true,
            isError = error != null,
            supportingText = { NicknameCardTextLambda(error != null, error, value)() },
        )
        // The per-server note is drawn below the field only when given.
        if (note != null) Body(note)
    }
}

/**
 * How many players the collapsed list shows.
 */
private const val PLAYERS_SHOWN = 5

/** The server's players by score; [playNick], the player's own name, stands out. */
@Composable
internal fun PlayersCard(players: List<SampPlayer>, playNick: String?) {
    // rememberSaveable keeps the expanded choice through recreation of the screen, such as a
    // rotation.
    val expanded = rememberSaveable { mutableStateOf(false) }
    // The sort is redone only when players changes; sortedByDescending is stable, so players with
    // equal scores keep the server's order.
    val sorted = remember(players) { players.sortedByDescending { it.score } }
    UrpCard {
        SectionLabel(stringResource(R.string.game_menu_players))
        (if (expanded.value) sorted else sorted.take(PLAYERS_SHOWN)).forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(
                    p.name,
                    color = if (p.name == playNick) UrpColors.blueHi else UrpColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(p.score.toString(), color = UrpColors.textMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The toggle is shown only when there are more players than the collapsed list holds, e.g.
        // six or more.
        if (sorted.size > PLAYERS_SHOWN) {
            TextButton({ expanded.value = !expanded.value }) { PlayersCardButtonLabel(sorted, expanded)(this) }
        }
    }
}
