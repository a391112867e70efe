package net.dramevan.mobile

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.News
import net.dramevan.mobile.data.NewsItem
import net.dramevan.mobile.data.ServerTextPrefs
import net.dramevan.mobile.data.SettingsRepository
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.query.TextCodepage
import net.dramevan.mobile.update.Release
import net.dramevan.mobile.update.UpdateGate

class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Split of the play flow: gate returns a message for the user, plan builds the launch plan for
     * GameLauncher.
     */
    interface PlaySteps {
        fun gate(context: Context, warnedAlready: Boolean): String

        fun plan(
            context: Context,
            join: Boolean,
            nickname: String,
            settings: LauncherSettings,
        ): GameLauncher.Plan
    }

    private var detailsJob: Job? = null
    private var directoryJob: Job? = null
    private var discordJob: Job? = null
    private var discordOauth: Boolean = false
    private var gtaJob: Job? = null
    private var lastUpdateCheck: Long = 0L
    private var newsFetchedAt: Long = 0L
    private var refreshJob: Job? = null
    private var warmWatch: Job? = null

    private val repo = SettingsRepository(app)

    private val _server = MutableStateFlow(ServerStatusState())
    val server: StateFlow<ServerStatusState> = _server.asStateFlow()

    private val _gta = MutableStateFlow<GtaStatus>(GtaStatus.Checking)
    val gta: StateFlow<GtaStatus> = _gta.asStateFlow()

    private val _nickname = MutableStateFlow("")
    val nickname: StateFlow<String> = _nickname.asStateFlow()

    /**
     * Eagerly started so settings.value reflects the repository as soon as it emits, even with no
     * collectors; until then it holds default LauncherSettings.
     */
    val settings: StateFlow<LauncherSettings> = repo.settings.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        LauncherSettings(),
    )

    /**
     * Read once on first access; null when the native side reports no version.
     */
    val nativeVersion: String? by lazy { NativeBridge.versionOrNull() }

    private val _crash = MutableStateFlow<File?>(null)
    val crash: StateFlow<File?> = _crash.asStateFlow()

    private val _crashSent = MutableStateFlow(false)
    val crashSent: StateFlow<Boolean> = _crashSent.asStateFlow()

    private val _inGame = MutableStateFlow<String?>(null)
    val inGame: StateFlow<String?> = _inGame.asStateFlow()

    private val _update = MutableStateFlow<UpdateState>(UpdateState.None)
    val update: StateFlow<UpdateState> = _update.asStateFlow()

    /**
     * Starts from the stored minimum version, so the update requirement holds before any network
     * check completes.
     */
    private val _updateNeeded = MutableStateFlow(UpdateGate.needed(100, UpdateGate.remembered(app)))
    val updateNeeded: StateFlow<Boolean> = _updateNeeded.asStateFlow()

    private val _gameData = MutableStateFlow<GameDataState>(GameDataState.Checking)
    val gameData: StateFlow<GameDataState> = _gameData.asStateFlow()

    private val _players = MutableStateFlow<List<SampPlayer>?>(null)
    val players: StateFlow<List<SampPlayer>?> = _players.asStateFlow()

    private val _news = MutableStateFlow<List<NewsItem>>(emptyList())
    val news: StateFlow<List<NewsItem>> = _news.asStateFlow()

    private val _whatsNew = MutableStateFlow<Release?>(null)
    val whatsNew: StateFlow<Release?> = _whatsNew.asStateFlow()

    private val _updateCheck = MutableStateFlow<String?>(null)
    val updateCheck: StateFlow<String?> = _updateCheck.asStateFlow()

    private val _helper = MutableStateFlow<HelperState>(HelperState.None)
    val helper: StateFlow<HelperState> = _helper.asStateFlow()

    init {
        // Codepage choices are loaded before anything else in init so textChoices is filled when
        // the directory is shown.
        ServerTextPrefs.load(app)
        // Nickname is seeded once from the first stored settings; later settings changes do not
        // overwrite what the user types.
        viewModelScope.launch { _nickname.value = repo.settings.first().nickname }
        refreshGta()
        showWhatsNew()
        viewModelScope.launch { startupWork(app, this@LauncherViewModel) }
    }

    // live server samples; at most 8 run at once
    private val _live = MutableStateFlow<Map<String, ServerLive>>(emptyMap())
    val live: StateFlow<Map<String, ServerLive>> = _live.asStateFlow()
    private var liveSampling = true
    /**
     * Caps concurrent live-sample queries at 8 permits.
     */
    private val sampleGate = Semaphore(8)

    // Auto-mods.
    private val _modsChanged = MutableStateFlow(0)
    val modsChanged: StateFlow<Int> = _modsChanged.asStateFlow()
    private val autoInstalled = HashSet<String>()

    private val _details = MutableStateFlow<ServerDetails?>(null)
    val details: StateFlow<ServerDetails?> = _details.asStateFlow()

    // discord-required server gate.
    private val _discordGate = MutableStateFlow<DiscordGateState?>(null)
    val discordGate: StateFlow<DiscordGateState?> = _discordGate.asStateFlow()

    // ===== Server Directory Panel =====

    // per-server text codepage choices, kept by ServerTextPrefs
    private val textChoices: StateFlow<Map<String, TextCodepage>> = ServerTextPrefs.choices

    private val _directory = MutableStateFlow<List<ListedServer>?>(null)
    val directory: StateFlow<List<ListedServer>?> = _directory.asStateFlow()

    /**
     * Play steps and dispatcher are vars so they can be swapped for tests of the play flow.
     */
    private var playSteps: PlaySteps = RealPlaySteps
    private var playDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing.asStateFlow()

    private val _warm = MutableStateFlow<WarmState>(WarmState.None)
    val warm: StateFlow<WarmState> = _warm.asStateFlow()

    fun refreshInGame() {
        viewModelScope.launch {
            _inGame.value = withContext(
                Dispatchers.IO,
            ) {
                queryInGame(getApplication<Application>())
            }
        }
    }
    fun disconnectGame() {
        val app: Application = getApplication()
        // The disconnect request is sent first; the polling below only watches for its effect.
        GameLauncher.disconnect(app)
        // poll until the game no longer reports a server
        viewModelScope.launch {
            // At most 20 polls 250 ms apart, about 5 seconds in all; if the game still reports a
            // server after that, inGame keeps its old value.
            repeat(20) {
                delay(250L)
                if (withContext(
                        Dispatchers.IO,
                    ) {
                        queryInGame(app)
                    } == null
                ) {
                    // Cleared only once a query returns null, so the UI does not show a disconnect
                    // the game has not finished.
                    _inGame.value = null
                    return@launch
                }
            }
        }
    }

    // 100 is this build's version code
    private fun newer(latest: Release?): Release? {
        if (latest == null) return null
        // The minimum version code is stored before the check, so the stored value used at startup
        // matches the newest release seen.
        UpdateGate.remember(getApplication(), latest.minVersionCode)
        // 100 is compared against the release's minimum, so updateNeeded can flip to true even
        // when no newer release is returned.
        _updateNeeded.value = UpdateGate.needed(100, latest.minVersionCode)
        // Only a release with a higher version code than 100 is offered; an equal or older one
        // gives null.
        return if (latest.versionCode > 100) latest else null
    }

    // fetch news — skipped inside a 5-minute window
    private fun refreshNews() {
        val now = System.currentTimeMillis()
        // Skip when the last fetch began under 300,000 ms ago; e.g. a call 4 minutes after the
        // last fetch returns at once. The stamp is set before the fetch, so a failed fetch also
        // blocks retries for the window.
        if (now - newsFetchedAt < 300_000L) return
        newsFetchedAt = now
        // A failed fetch keeps the current list rather than clearing it.
        viewModelScope.launch { _news.value = runCatching { News.fetch() }.getOrElse { _news.value } }
    }
}
