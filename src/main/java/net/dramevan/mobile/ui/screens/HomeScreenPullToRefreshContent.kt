/*
 * Builds the scrollable body of the home screen. The class holds the screen's state holders,
 * callbacks and context. Its invoke composes a fixed sequence of cards inside a Column, and the
 * Column's order is the on-screen order from top to bottom. Each card reads the current value of a
 * State during composition, so a change in any of them recomposes the body and can add or remove
 * cards. Clicks go back to the LauncherViewModel, either directly or through small action objects
 * built on each composition, and coroutine work such as snackbars runs on the supplied scope.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.dramevan.mobile.BuildCheck
import net.dramevan.mobile.GameDataState
import net.dramevan.mobile.HelperState
import net.dramevan.mobile.L10n
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.ServerStatusState
import net.dramevan.mobile.SoundAccess
import net.dramevan.mobile.SoundImporter
import net.dramevan.mobile.UpdateState
import net.dramevan.mobile.WarmState
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.data.NewsItem
import net.dramevan.mobile.data.Nickname
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.update.Release

// Scrollable column of cards shown inside the home screen's pull-to-refresh box.
internal class HomeScreenPullToRefreshContent(
    private val target: ServerAddress,
    private val live: State<Map<String, ServerLive>>,
    private val vm: LauncherViewModel,
    private val onOpenServers: () -> Unit,
    private val inGame: State<String?>,
    private val updateNeeded: State<Boolean>,
    private val update: State<UpdateState>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val playUi: LauncherViewModel.PlayUi,
    private val blockReason: String?,
    private val onOpenGameCheck: () -> Unit,
    private val sound: State<SoundImporter.State>,
    private val helper: State<HelperState>,
    private val serverNick: String?,
    private val nickError: String?,
    private val quickWarned: MutableState<Boolean>,
    private val server: State<ServerStatusState>,
    private val gta: State<GtaStatus>,
    private val gameData: State<GameDataState>,
    private val warm: State<WarmState>,
    private val whatsNew: State<Release?>,
    private val news: State<List<NewsItem>>,
    private val crash: State<File?>,
    private val crashSent: State<Boolean>,
    private val nickname: State<String>,
    private val players: State<List<SampPlayer>?>,
    private val playNick: String?,
) {
    /**
     * Called like a composable function with the enclosing box's scope. Everything it shows is
     * derived from the constructor arguments on each recomposition.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The padding modifiers come after verticalScroll, so the status-bar, keyboard and fixed
        // padding all sit inside the scrolled content rather than forming a fixed frame. The 112dp
        // bottom padding is extra scrollable space after the last card.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.statusBars)
                .imePadding()
                .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            BrandHeader()
            // The unofficial-build warning is composed only when BuildCheck.unofficial is true.
            if (BuildCheck.unofficial) {
                UnofficialCard()
            }

            // Reading the value into a local lets the null check smart-cast it to a non-null
            // String for InGameCard.
            val inGameServer: String? = inGame.value
            if (inGameServer != null) {
                InGameCard(
                    inGameServer,
                    ResumeAction(vm, playUi, quickWarned),
                    DisconnectAction(vm)
                )
            }

            // The play button stays enabled while a game is running, even if a block reason is
            // set. With inGame "x" and any blockReason it is enabled; with inGame null it is
            // enabled only when blockReason is null.
            ServerHero(
                server.value,
                target,
                live,
                RefreshServer(vm),
                onOpenServers,
                PlayAction(
                    vm, playUi, inGame, updateNeeded, update,
                    context, scope, snackbar, quickWarned
                ),
                /* enabled = */ inGame.value != null || blockReason == null
            )

            // The readiness row reads the same server status value as the hero card, so both show
            // the same snapshot within one composition.
            ReadinessRow(
                gta.value,
                gameData.value,
                server.value,
                onOpenGameCheck
            )

            // Folder picker for granting access to the game's sound files.
            val openAudioTree = rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocumentTree()
            ) { uri ->
                if (uri != null) {
                    // The granted folder is recorded before the importer restarts, so the
                    // restarted import can use the new access.
                    SoundAccess.keep(context, uri)
                    SoundImporter.restart(context)
                }
            }
            // Re-evaluated whenever the sound state changes.
            val canGrant: Boolean by produceState(initialValue = false, sound.value, CanGrantProducer(sound, context))
            // canGrant starts false until CanGrantProducer sets it, so the grant action is
            // withheld on the first frames after each sound state change.
            GameLoadLine(warm.value)
            // The grant action is passed only when the sound state is Missing and canGrant is
            // true. In every other case SoundStatusLine receives null instead of a callback.
            SoundStatusLine(
                sound.value,
                if (sound.value is SoundImporter.State.Missing && canGrant) {
                    { openAudioTree.launch(SoundAccess.initialUri()) }
                } else {
                    null
                }
            )

            // Copying the value into a local allows the smart cast to a non-null Release.
            val showWhatsNew = whatsNew.value
            if (showWhatsNew != null) {
                WhatsNewCard(showWhatsNew, DismissWhatsNew(vm))
            }

            // This card is composed on every pass, with no condition at this level.
            PotatoSuggestionCard()

            if (news.value.isNotEmpty()) {
                NewsCard(news.value)
            }

            // The card is hidden only for UpdateState.None. The click handler re-reads
            // update.value when clicked rather than using the value from composition, so a state
            // that became Ready since then installs instead of downloading again.
            if (update.value != UpdateState.None) {
                UpdateCard(
                    update.value,
                    {
                        val current = update.value
                        if (current is UpdateState.Ready) {
                            install(vm, context, scope, snackbar, current)
                        } else {
                            vm.downloadUpdate()
                        }
                    }
                )
            }
            // The helper card follows the same pattern as the update card. It is hidden for None,
            // a Ready state installs its apk, and any other state starts a download.
            if (helper.value != HelperState.None) {
                HelperCard(
                    helper.value,
                    {
                        val current = helper.value
                        if (current is HelperState.Ready) {
                            installApk(vm, context, scope, snackbar, current.apk)
                        } else {
                            vm.downloadHelper()
                        }
                    }
                )
            }
            // Only the Failed and Downloading states show the game data card; every other state
            // hides it.
            if (gameData.value is GameDataState.Failed || gameData.value is GameDataState.Downloading) {
                GameDataCard(gameData.value, EnsureGameData(vm))
            }
            // The captured file is reused by the save, share and dismiss callbacks below.
            val captured = crash.value
            if (captured != null) {
                CrashCard(
                    captured,
                    crashSent.value,
                    {
                        // runCatching turns any exception from saving into false, so the snackbar
                        // still reports a failed save instead of the click crashing.
                        val saved = runCatching {
                            CrashReports.saveToDownloads(context, captured)
                        }.getOrDefault(false)
                        // The result is reported from a coroutine on the passed scope, since the
                        // click handler itself does not suspend.
                        scope.launch(block = SaveResultSnackbar(snackbar, saved, context, captured))
                    },
                    {
                        // If starting the share activity throws, for example when no app accepts
                        // the intent, the failure is swallowed and nothing is shown.
                        runCatching {
                            context.startActivity(CrashReports.shareIntent(context, captured))
                        }
                    },
                    DismissCrash(vm),
                    { FilesUi.show(context, FilesUi.Page.CHECK, true) }
                )
            }

            // With a server-assigned nickname, the error comes from validating the typed one.
            // Starts from the nickname error passed in; when the server assigns a nickname, that
            // error is replaced by the result of validating the typed value, so a valid typed
            // value clears it.
            var shownNickError: String? = nickError
            if (serverNick != null) {
                val problem: Nickname.Problem? = Nickname.validate(nickname.value)
                shownNickError =
                    if (problem != null) Nickname.message(context, problem) else null
            }
            // The server line appears only when serverNick is set. Its name falls back in steps: a
            // blank hostname such as " " uses target.name, and a blank name uses target.key. The
            // chosen name then goes through L10n.bidi before it is formatted into the string
            // resource.
            NicknameCard(
                nickname.value,
                shownNickError,
                NicknameChange(vm),
                if (serverNick == null) null else stringResource(
                    R.string.home_nick_server,
                    L10n.bidi(
                        context,
                        server.value.info?.hostname?.takeIf { it.isNotBlank() }
                            ?: target.name.ifBlank { target.key }
                    ),
                    serverNick
                )
            )

            // The players card is only shown for a known, non-empty list.
            val known = players.value?.takeIf { it.isNotEmpty() }
            // A null list (not yet known) and an empty list both leave the players card out.
            if (known != null) {
                PlayersCard(known, playNick)
            }

            // The links row is always the last item in the column.
            LinksRow()
        }
    }
}
