package net.dramevan.mobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ServiceConnection
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Properties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.crash.CrashUploader
import net.dramevan.mobile.crash.LauncherCrashes
import net.dramevan.mobile.data.DiscordGate
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.News
import net.dramevan.mobile.data.NewsItem
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.ServerDirectory
import net.dramevan.mobile.data.ServerTextPrefs
import net.dramevan.mobile.data.SettingsRepository
import net.dramevan.mobile.files.FileDoctor
import net.dramevan.mobile.files.playGate
import net.dramevan.mobile.game.ChatStyle
import net.dramevan.mobile.game.IngameSettings
import net.dramevan.mobile.game.MapPacks
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.game.RemoteFeatures
import net.dramevan.mobile.helper.Helper32
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.query.SampQuery
import net.dramevan.mobile.query.TextCodepage
import net.dramevan.mobile.servers.ServerLook
import net.dramevan.mobile.update.GameData
import net.dramevan.mobile.update.Release
import net.dramevan.mobile.update.UpdateGate
import net.dramevan.mobile.update.Updater

class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Split of the play flow: gate returns a message for the user, plan builds the launch plan for
     * GameLauncher.
     */
    interface PlaySteps {
        fun gate(context: Context, warnedAlready: Boolean): String?

        fun plan(
            context: Context,
            join: Boolean,
            nickname: String,
            settings: LauncherSettings,
        ): GameLauncher.Plan
    }

    interface PlayUi {
        fun activity(): Activity?
        /** Called right before the game starts. */
        fun beforeStart()
        fun gate(message: String?)
        fun problem(message: String)
    }

    private var detailsJob: Job? = null
    private var directoryJob: Job? = null
    private var discordJob: Job? = null
    private var discordOauth: Boolean = false
    private var gameDataJob: Job? = null
    private var gtaJob: Job? = null
    private var lastUpdateCheck: Long = 0L
    private var newsFetchedAt: Long = 0L
    private var refreshJob: Job? = null
    private var warmWatch: Job? = null
    /** The binding that holds the warm game's process while one is there ([WarmStart.keep]). */
    private var warmKept: ServiceConnection? = null

    internal val repo = SettingsRepository(app)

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
    private val _updateNeeded = MutableStateFlow(UpdateGate.needed(BuildConfig.VERSION_CODE, UpdateGate.remembered(app)))
    val updateNeeded: StateFlow<Boolean> = _updateNeeded.asStateFlow()

    private val _gameData = MutableStateFlow<GameDataState>(GameDataState.Checking)
    val gameData: StateFlow<GameDataState> = _gameData.asStateFlow()

    private val _players = MutableStateFlow<List<SampPlayer>?>(null)
    val players: StateFlow<List<SampPlayer>?> = _players.asStateFlow()

    private val _news = MutableStateFlow<List<NewsItem>>(emptyList())
    val news: StateFlow<List<NewsItem>> = _news.asStateFlow()

    // "What's new": the release notes shown once, on the first launch after updating to
    // this build's version code. Consumed on dismiss.
    private val _whatsNew = MutableStateFlow<Release?>(null)
    val whatsNew: StateFlow<Release?> = _whatsNew.asStateFlow()

    private val _updateCheck = MutableStateFlow<String?>(null)
    val updateCheck: StateFlow<String?> = _updateCheck.asStateFlow()

    private val _helper = MutableStateFlow<HelperState>(HelperState.None)
    val helper: StateFlow<HelperState> = _helper.asStateFlow()

    // live server samples; at most 8 run at once
    private val _live = MutableStateFlow<Map<String, ServerLive>>(emptyMap())
    val live: StateFlow<Map<String, ServerLive>> = _live.asStateFlow()
    // Auto-refresh toggle: while it is off, watchServer starts no watcher.
    internal var liveSampling = true
    /**
     * Caps concurrent live-sample queries at 8 permits.
     */
    private val sampleGate = Semaphore(8)

    // Auto-mods.
    /**
     * Counter bumped whenever mods are switched off, so collectors see a new value even for
     * repeated events.
     */
    private val _modsChanged = MutableStateFlow(0)
    val modsChanged: StateFlow<Int> = _modsChanged.asStateFlow()
    /**
     * Holds APK paths already auto-installed in this view model's lifetime, so each downloaded
     * file triggers at most one automatic install.
     */
    private val autoInstalled = HashSet<String>()

    private val _details = MutableStateFlow<ServerDetails?>(null)
    val details: StateFlow<ServerDetails?> = _details.asStateFlow()

    // discord-required server gate.
    internal val _discordGate = MutableStateFlow<DiscordGateState?>(null)
    val discordGate: StateFlow<DiscordGateState?> = _discordGate.asStateFlow()

    // ===== Server Directory Panel =====

    // per-server text codepage choices, kept by ServerTextPrefs
    val textChoices: StateFlow<Map<String, TextCodepage>> = ServerTextPrefs.choices

    private val _directory = MutableStateFlow<List<ListedServer>?>(null)
    val directory: StateFlow<List<ListedServer>?> = _directory.asStateFlow()

    /**
     * Play steps and dispatcher are vars so they can be swapped for tests of the play flow.
     */
    internal var playSteps: PlaySteps = RealPlaySteps
    internal var playDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val _playing = MutableStateFlow(false)

    /** True while a start is in progress. */
    val playing: StateFlow<Boolean> = _playing.asStateFlow()

    /**
     * Warm state for the download icon, polled while [watchWarm] runs.
     */
    private val _warm = MutableStateFlow<WarmState>(WarmState.None)
    val warm: StateFlow<WarmState> = _warm.asStateFlow()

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

    fun refreshInGame() {
        viewModelScope.launch {
            _inGame.value = withContext(
                Dispatchers.IO,
            ) {
                resumeConnectedServer(getApplication<Application>())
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
                        resumeConnectedServer(app)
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

    private fun newer(latest: Release?): Release? {
        if (latest == null) return null
        // The minimum version code is stored before the check, so the stored value used at startup
        // matches the newest release seen.
        UpdateGate.remember(getApplication(), latest.minVersionCode)
        // This build's code is compared against the release's minimum, so updateNeeded can flip to
        // true even when no newer release is returned.
        _updateNeeded.value = UpdateGate.needed(BuildConfig.VERSION_CODE, latest.minVersionCode)
        // Only a release with a higher version code than this build's is offered; an equal or older
        // one gives null.
        return if (latest.versionCode > BuildConfig.VERSION_CODE) latest else null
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

    // Gated by the local 'notes_seen' flag, so no server query is made once the notes were seen;
    // otherwise fetches the current release and shows it if it is this build's release with notes.
    private fun showWhatsNew() {
        val ctx = getApplication<Application>()
        val prefs = ctx.getSharedPreferences("urp_launcher_flags", Context.MODE_PRIVATE)
        // A value other than this build's code (including the default 0) means the notes for this version are
        // not yet seen.
        if (prefs.getInt("notes_seen", 0) == BuildConfig.VERSION_CODE) return   // already seen
        viewModelScope.launch {
            val rel = runCatching { Updater.latest() }.getOrNull()
            if (rel != null && rel.versionCode == BuildConfig.VERSION_CODE && rel.notes.isNotBlank()) {
                _whatsNew.value = rel                                           // show it; consumed on dismiss
            } else if (rel != null) {
                // Another release's notes: mark them seen so we don't re-query on every launch,
                // and do not pop them up.
                prefs.edit().putInt("notes_seen", BuildConfig.VERSION_CODE).apply()
            }
            // rel == null (offline or failed): leave unseen so it is checked again next launch
        }
    }

    fun dismissWhatsNew() {
        getApplication<Application>()
            .getSharedPreferences("urp_launcher_flags", Context.MODE_PRIVATE)
            .edit().putInt("notes_seen", BuildConfig.VERSION_CODE).apply()
        // Cleared after the flag is written so the notes cannot reappear on this launch.
        _whatsNew.value = null
    }

    // Manual "check for update": reports the result, including a failure to reach the server.
    // A download that is running or finished keeps its state; only the message reports the check.
    fun checkForUpdateNow() {
        // Shown immediately so the user sees progress before the network call finishes.
        _updateCheck.value = L10n.s(getApplication(), R.string.home_checking_dots)
        viewModelScope.launch {
            // A null result from newer means the server answered but nothing newer exists, which
            // differs from a failed call.
            val r = runCatching { newer(Updater.latest()) }
            val msg = if (r.isSuccess) {
                val rel = r.getOrNull()
                if (rel == null) L10n.s(getApplication(), R.string.home_update_newest, "0.41.5")
                else { if (_update.value !is UpdateState.Downloading && _update.value !is UpdateState.Ready) _update.value = UpdateState.Available(rel)
                    L10n.s(getApplication(), R.string.home_update_out, rel.versionName) }
            } else L10n.s(getApplication(), R.string.home_update_unreachable)
            _updateCheck.value = msg
        }
    }

    private fun updateLive(key: String, transform: (ServerLive) -> ServerLive) {
        // Compare-and-set loop via MutableStateFlow.update.
        _live.update { current ->
            val cur = current[key] ?: ServerLive()
            // Adds the entry on first write, starting from a default ServerLive, and replaces it
            // afterwards; other servers' entries are untouched.
            current + (key to transform(cur))
        }
    }

    /** Long-running live watch for one saved server: a fast 3-sample warm-up (0.7 s apart)
     *  then a `periodMs` steady cycle, until the caller's scope cancels it. Each sample holds
     *  the sampling gate only while it runs and folds into this server's own entry in [live];
     *  with [updatesTarget] it also drives the status card via _server.
     */
    suspend fun watchServer(a: ServerAddress, periodMs: Long = 15_000L, updatesTarget: Boolean = false) {
        // Checked only once at start; turning sampling off later does not stop a running watcher.
        if (!liveSampling) return   // auto-refresh off: no watcher runs
        var n = 0
        while (true) {
            // The permit covers only the sample, not the delay, so other servers' watchers can
            // sample while this one waits.
            sampleGate.withPermit { sample(a, updatesTarget) }
            n++
            delay(if (n < 3) 700L else periodMs)
        }
    }

    private suspend fun sample(a: ServerAddress, updatesTarget: Boolean) {
        // A failed query yields info == null (offline) for this server only; the previous info
        // is kept and the ping history gets a null sample.
        val info = quietly { queryServerInfo(a).getOrThrow() }
        updateLive(a.key) { cur ->
            cur.copy(info = info ?: cur.info, pings = ServerLook.addSample(cur.pings, info?.pingMs))
        }
        if (info != null && updatesTarget) {
            // Only the current target server feeds the status card, and not while it is refreshing.
            val s = repo.settings.first()
            // A sample is dropped when the target changed since the watcher started or a manual
            // refresh owns the card.
            if (ServerConfig.target(s).key == a.key && !_server.value.refreshing) {
                _server.value = ServerStatusState(info = info, lastUpdatedMillis = System.currentTimeMillis())
            }
        }
        // Extras are launched on every successful sample until extrasLooked becomes true, so
        // several probes for one server can overlap if a probe outlasts a cycle.
        if (info != null && _live.value[a.key]?.extrasLooked != true) {
            // Extras are probed in their own coroutine so they never stall the sampling cycle.
            viewModelScope.launch { lookForExtras(a) }
        }
    }

    // Looks up the server's banner, logo, Discord invite and version once.
    private suspend fun lookForExtras(a: ServerAddress) {
        // Marked before the fetches, so a lookup that fails leaves the flag set and is not
        // retried.
        updateLive(a.key) { it.copy(extrasLooked = true) }
        // quietly() lets each fetch fail on its own without losing the other's result.
        val extra = quietly { lookForExtrasExtra(a) }
        val rules = quietly { lookForExtrasRules(a) }
        updateLive(a.key) { cur ->
            cur.copy(
                banner = ServerLook.pickBanner(extra?.darkBanner, extra?.lightBanner) ?: cur.banner,
                logo = ServerLook.bannerUrl(extra?.logo) ?: cur.logo,
                discord = extra?.discord?.takeIf { it.startsWith("https://discord.gg/") || it.startsWith("https://discord.com/invite/") } ?: cur.discord,
                version = rules?.get("version")?.takeIf(String::isNotBlank) ?: cur.version,
            )
        }
    }

    /**
     * Cancellation is rethrown so the coroutine still stops; any other exception becomes null.
     */
    internal suspend fun <T> quietly(block: suspend () -> T): T? = try {
        block()
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        null
    }

    fun refreshServer() {
        // A refresh already in flight wins, so repeated taps never start a second query.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            _server.update { it.copy(refreshing = true) }
            try {
                // The target is read from the stored settings flow, not from the eagerly shared
                // settings value.
                val addr = ServerConfig.target(repo.settings.first())
                val info = SampQuery.queryInfo(addr.host, addr.port)
                // A fresh state clears any earlier error and resets loading to false.
                _server.value = ServerStatusState(info = info, lastUpdatedMillis = System.currentTimeMillis())
                // Record the ping sample for the server's card.
                updateLive(addr.key) { cur ->
                    cur.copy(
                        info = info,
                        pings = ServerLook.addSample(cur.pings, info.pingMs),
                    )
                }
                // Look the server's extras up only once; runs separately so the player list doesn't wait for it.
                val wasLooked = _live.value[addr.key]?.extrasLooked == true
                // Launched on viewModelScope rather than as a child of refreshJob, so the lookup
                // outlives this refresh. extrasLooked is set on its first line, which keeps a
                // later refresh from starting a second lookup.
                if (!wasLooked) viewModelScope.launch { lookForExtras(addr) }
                // Player list: empty for servers with no one connected; otherwise fetch it separately.
                _players.value = when {
                    // Zero players skips the player query and shows an empty list. null means the
                    // list could not be fetched.
                    info.players == 0 -> emptyList()
                    else -> runCatching { SampQuery.queryPlayers(addr.host, addr.port) }.getOrNull()
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the job is not reported as a server error.
                throw e
            } catch (e: Exception) {
                // The last good info is kept, and only the error and loading flag change.
                _server.update { it.copy(refreshing = false, error = serverError(e)) }
                _players.value = null
            }
        }
    }

    fun onResume() {
        viewModelScope.launch {
            // Settings load off the main thread; in-game settings are applied only after they
            // finish.
            withContext(Dispatchers.IO) { resumeTakeFilesBack() }
            takeIngameSettings()
        }
        refreshHelper()
        viewModelScope.launch(Dispatchers.IO) {
            RemoteFeatures.refresh(getApplication(), "https://launcher-server.example", BuildConfig.VERSION_CODE)
            ServerTextPrefs.load(getApplication())
            MapPacks.refresh(getApplication(), "https://launcher-server.example")
        }
        refreshNews()
        viewModelScope.launch {
            val app = getApplication<Application>()
            val inGame = withContext(Dispatchers.IO) { resumeConnectedServer(app) }
            _inGame.value = inGame
            val protectionWarm = withContext(Dispatchers.IO) { resumeWarmStart(app) }
            // When a game process is running or protection is already warm, the latest report is
            // only read, not reported again.
            val latest = if (inGame != null || protectionWarm) {
                CrashReports.latest(app)
            } else withContext(Dispatchers.IO) { resumeReport(app) }
            // Runs before the crash state is published so the mod notice appears first.
            checkMods()
            _crash.value = latest
            _crashSent.value = latest != null && CrashUploader.isSent(latest)
            // Send reports still waiting, then refresh the sent flag of the latest one.
            CrashUploader.uploadPending(CrashReports.all(app))
            // Read a second time because the upload may have marked the latest report as sent.
            _crashSent.value = latest != null && CrashUploader.isSent(latest)
            withContext(Dispatchers.IO) { resumeCrashPrune(app, latest) }
            // Crash handling is set up only when no game is running and protection was not yet
            // warm.
            if (inGame == null && !protectionWarm) {
                withContext(Dispatchers.IO) { resumePerfUpload(app) }
            }
        }
        checkForUpdate()
        ensureGameData()
        checkReadyFiles()
    }

    // Timeouts and unclassified errors show the plain no-reply text.
    private fun serverError(e: Exception): String = when (Errors.kind(e)) {
        Errors.Kind.TIMEOUT,
        Errors.Kind.OTHER -> L10n.s(getApplication(), R.string.home_server_no_reply)
        else -> Errors.describe(getApplication(), e, R.string.home_server_no_reply)
    }

    // A ready state whose downloaded APK is gone falls back to needing it again.
    fun checkReadyFiles() {
        val u = _update.value
        if (u is UpdateState.Ready && !u.apk.isFile) {
            _update.value = UpdateState.Available(u.release)
        }
        val h = _helper.value
        if (h is HelperState.Ready && !h.apk.isFile) {
            _helper.value = HelperState.Needed(Helper32.Need.Install, h.release)
        }
    }

    /**
     * True only the first time a given path is seen; later calls for the same path return false.
     */
    fun firstTimeReady(apk: File): Boolean = autoInstalled.add(apk.path)

    private suspend fun checkMods() {
        val app = getApplication<Application>()
        val off = withContext(Dispatchers.IO) { switchOffModsIfCrashed(app) }
        if (off) {
            _modsChanged.update { it + 1 }
            Toast.makeText(app, L10n.s(app, Mods.CRASH_NOTICE), Toast.LENGTH_LONG).show()
        }
    }

    // Downloads the game data package when the installed version is older than the latest one.
    fun ensureGameData() {
        // A running download is not started twice; other states allow a retry.
        if (gameDataJob?.isActive == true) return
        gameDataJob = viewModelScope.launch {
            val app = getApplication<Application>()
            val installed = withContext(Dispatchers.IO) { installedGameVersion(app) }
            val latest = GameData.latest()
            if (latest == null) {
                // No reply from the server: an installed package is still usable.
                _gameData.value = if (installed > 0) {
                    GameDataState.Ready
                } else {
                    GameDataState.Failed(L10n.s(app, R.string.home_data_unreachable))
                }
                return@launch
            }
            // Version 0 or below means nothing installed, so any published version triggers a
            // download.
            if (installed >= latest.version) {
                _gameData.value = GameDataState.Ready
                return@launch
            }
            // Progress starts at zero before the first callback so the UI leaves its previous
            // state at once.
            _gameData.value = GameDataState.Downloading(0f)
            _gameData.value = try {
                GameData.install(app, latest) { p ->
                    _gameData.value = GameDataState.Downloading(p)
                }
                GameDataState.Ready
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GameDataState.Failed(Errors.describe(app, e, R.string.home_download_failed))
            }
        }
    }

    fun dismissCrash() {
        CrashReports.dismiss(getApplication())
        _crash.value = null
    }

    private fun checkForUpdate() {
        val now = System.currentTimeMillis()
        // Skipped while a download is running or finished so a fresh check cannot replace that
        // state, and rate-limited to one check per 60 seconds; lastUpdateCheck starts at 0, so the
        // first call always passes.
        if (_update.value is UpdateState.Downloading || _update.value is UpdateState.Ready || now - lastUpdateCheck < 60_000L) return
        lastUpdateCheck = now
        viewModelScope.launch {
            // A failed check, or a release that newer() rejects, leaves the current state
            // untouched instead of reporting an error.
            val release = runCatching { newer(Updater.latest()) }.getOrNull()
                ?: return@launch
            _update.value = UpdateState.Available(release)
        }
    }

    fun downloadUpdate() {
        val release = when (val state = _update.value) {
            is UpdateState.Available -> state.release
            is UpdateState.Failed -> state.release
            else -> return
        }
        viewModelScope.launch {
            _update.value = UpdateState.Downloading(release, 0f)
            // The Downloading state set just above is replaced by Ready or Failed only after the
            // download returns; progress callbacks overwrite it in between.
            _update.value = runCatching {
                UpdateState.Ready(
                    release,
                    Updater.download(getApplication(), release, onProgress = { p ->
                        _update.value = UpdateState.Downloading(release, p)
                    }),
                )
            }.getOrElse { error ->
                if (error is CancellationException || error !is Exception) throw error
                UpdateState.Failed(release, Errors.describe(getApplication(), error, R.string.home_download_failed))
            }
        }
    }

    fun refreshGta() {
        // A refresh already in flight is reused rather than started twice.
        if (gtaJob?.isActive == true) return
        gtaJob = viewModelScope.launch {
            _gta.value = withContext(Dispatchers.IO) { refreshGtaStatus() }
            // The helper check runs after the GTA status is published.
            refreshHelper()
        }
    }

    fun removeGtaCopy(done: (String) -> Unit) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            done(withContext(Dispatchers.IO) { copyMessage(app) })
            // Refreshes the status after the removal so the screen reflects the deleted copy.
            refreshGta()
        }
    }

    fun refreshHelper() {
        // A download in progress must not be overwritten by a new Needed or None state.
        if (_helper.value is HelperState.Downloading) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            val need = withContext(Dispatchers.IO) { helperNeed(app) }
            if (need == Helper32.Need.NotNeeded || need == Helper32.Need.Ready) {
                _helper.value = HelperState.None
                return@launch
            }
            // A helper just downloaded keeps its Ready state until helperNeed reports it as ready
            // or not needed.
            if (_helper.value is HelperState.Ready) return@launch
            // If the release lookup fails, Needed still carries the need, with a null release, so
            // downloadHelper can try the lookup again.
            val release = runCatching { Updater.latest() }.getOrNull()
            _helper.value = HelperState.Needed(need, release?.helper)
        }
    }

    fun downloadHelper() {
        val release = when (val state = _helper.value) {
            is HelperState.Needed -> state.release
            is HelperState.Failed -> state.release
            else -> null
        }
        // No known release to download from: re-run the check, which may fetch one.
        if (release == null) {
            refreshHelper()
            return
        }
        viewModelScope.launch {
            _helper.value = HelperState.Downloading(release, 0f)
            _helper.value = runCatching {
                HelperState.Ready(
                    release,
                    Updater.download(
                        getApplication(),
                        release,
                        optionalAssetName = "urp-helper32",
                        onProgress = { p -> _helper.value = HelperState.Downloading(release, p) },
                    ),
                )
            }.getOrElse { error ->
                if (error is CancellationException || error !is Exception) throw error
                HelperState.Failed(release, Errors.describe(getApplication(), error, R.string.home_download_failed))
            }
        }
    }

    /** Spaces become underscores and the name is cut to 32 characters before it is stored. */
    fun onNicknameChange(value: String) {
        // Replacement happens before truncation, so the 32-character limit applies to the
        // underscored form; for example, a 40-character name with spaces keeps its first 32
        // characters after substitution.
        val sanitized = value.replace(" ", "_").take(32)
        // The state updates at once while the write runs in the background, so the field never
        // waits on storage.
        _nickname.value = sanitized
        viewModelScope.launch { repo.setNickname(sanitized) }
    }

    fun setFpsLimit(v: Int) { viewModelScope.launch { repo.setFpsLimit(v) } }
    fun setChatStyle(v: ChatStyle) { viewModelScope.launch { repo.setChatStyle(v) } }
    fun setShowTouchControls(v: Boolean) { viewModelScope.launch { repo.setShowTouchControls(v) } }
    fun setHapticFeedback(v: Boolean) { viewModelScope.launch { repo.setHapticFeedback(v) } }

    fun setBiggerMenus(v: Boolean) { viewModelScope.launch { repo.setBiggerMenus(v) } }
    fun setServerPassword(v: String) { viewModelScope.launch { repo.setServerPassword(v) } }

    private fun takeIngameSettings() {
        val ctx = getApplication<Application>()
        // The application context is captured outside the coroutine, so the action never holds an
        // activity.
        viewModelScope.launch { takeIngameSettingsAction(ctx, this@LauncherViewModel) }
    }

    /**
     * Stores the chosen server (`null` for none or for a URP server), clears the shown status
     * and players, and restarts the status refresh.
     */
    fun selectServer(a: ServerAddress?) {
        viewModelScope.launch {
            // A URP server is stored as null, the same as no selection, so only other servers are
            // persisted.
            repo.setServer(a?.takeIf { !ServerConfig.isUrp(it) })
            _players.value = null
            _server.value = ServerStatusState()
            // Cancelled after the status is reset so a refresh still running for the previous
            // server cannot write its result over the new selection.
            refreshJob?.cancel()
            refreshServer()
        }
    }

    /** Remembers the password for the given server. */
    fun setServerPasswordFor(a: ServerAddress, password: String) {
        viewModelScope.launch { repo.setServerPasswordFor(a, password) }
    }

    fun setFavourite(a: ServerAddress, on: Boolean) {
        viewModelScope.launch { setFavouriteAction(on, this@LauncherViewModel, a) }
    }

    // Abre el gate de Discord: si hay oauth pregunta, si no pide un código nuevo.
    internal fun openDiscordGate(a: ServerAddress) {
        _discordGate.value = DiscordGateState.Loading(a)
        discordJob?.cancel()
        discordJob = viewModelScope.launch {
            val oauth = try {
                DiscordGate.oauth()
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so a cancelled job (a new gate, a dismiss)
                // ends instead of showing a connection failure.
                throw e
            } catch (_: Exception) {
                _discordGate.value = DiscordGateState.Failed(a, L10n.s(getApplication(), R.string.discord_no_connection))
                return@launch
            }
            discordOauth = oauth
            if (discordOauth) {
                _discordGate.value = DiscordGateState.Ask(a)
            } else {
                newDiscordCode(a)
            }
        }
    }

    /**
     * The state value is created before the request so the same value is kept in the Code state
     * alongside its code.
     */
    private suspend fun newDiscordCode(a: ServerAddress) {
        val s = DiscordGate.newState()
        val code = try {
            DiscordGate.code(s)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _discordGate.value = DiscordGateState.Failed(a, L10n.s(getApplication(), R.string.discord_no_connection))
            return
        }
        _discordGate.value = DiscordGateState.Code(a, s, code)
        // This call replaces the job running this function, so it cancels its own coroutine;
        // nothing may follow it here.
        pollDiscord(3_000L)
    }

    /** "Unirme": con oauth devuelve el link de Discord y empieza a esperar;
     *  sin oauth vuelve a consultarlo y devuelve null. */
    fun discordJoin(): String? {
        // Without an open gate there is no server to act on, so the join does nothing and returns
        // null.
        val a = _discordGate.value?.server ?: return null
        if (!discordOauth) {
            // Sin oauth: reintenta la consulta
            _discordGate.value = DiscordGateState.Loading(a)
            discordJob?.cancel()
            discordJob = viewModelScope.launch {
                // Here any failure, cancellation included, counts as no oauth, so a failed retry
                // falls through to requesting a new code.
                discordOauth = runCatching { DiscordGate.oauth() }.getOrDefault(false)
                if (discordOauth) _discordGate.value = DiscordGateState.Ask(a) else newDiscordCode(a)
            }
            return null
        }
        val s = DiscordGate.newState()
        _discordGate.value = DiscordGateState.Waiting(a, s)
        pollDiscord(3_000L)  // primera espera de 3s
        return DiscordGate.startUrl(s)
    }

    /** El usuario volvió de Discord: si el gate está esperando, consulta sin demora. */
    fun discordResumed() {
        val st = _discordGate.value
        // Only the Waiting and Code states have something to check; Loading, Ask and Failed are
        // left alone.
        if (st is DiscordGateState.Waiting || st is DiscordGateState.Code) {
            pollDiscord(0L)
        }
    }

    /** Cierra el gate. */
    fun discordDismiss() {
        discordJob?.cancel()
        _discordGate.value = null
    }

    private fun pollDiscord(firstWaitMs: Long) {
        // Only one Discord job lives at a time: starting a poll cancels whatever loading or
        // polling was running.
        discordJob?.cancel()
        discordJob = viewModelScope.launch {
            pollDiscordGate(firstWaitMs)
        }
    }

    // --- Partidas jugadas / recuerdo de servidores ---
    fun recordPlayed(a: ServerAddress) {
        viewModelScope.launch {
            repo.addPlayed(a, System.currentTimeMillis())
        }
    }

    fun forgetPlayed(a: ServerAddress?) {
        viewModelScope.launch {
            repo.forgetPlayed(a)
        }
    }

    fun setServerNickname(a: ServerAddress, nickname: String) {
        viewModelScope.launch {
            // Spaces become underscores and the result is cut to 32 chars, e.g. "mi server"
            // becomes "mi_server".
            repo.setServerNickname(a, nickname.replace(" ", "_").take(32))
        }
    }

    fun setBrowser(tab: net.dramevan.mobile.data.ServerBrowser.Tab, sort: net.dramevan.mobile.data.ServerBrowser.Sort, descending: Boolean, filter: net.dramevan.mobile.data.ServerBrowser.Filter) {
        viewModelScope.launch { repo.setBrowser(tab, sort, descending, filter) }
    }

    /** Nickname to use when joining the current target — per-server override, else default. */
    fun nicknameForTarget(): String =
        net.dramevan.mobile.data.ServerBrowser.nicknameFor(
            ServerConfig.target(settings.value), _nickname.value, settings.value.serverNicknames)

    // ---- Detailed view ----

    /** Open (or switch) the detailed view for [a] and refresh it. */
    fun openDetails(a: ServerAddress) {
        // Reopening the same server keeps its current data visible while it refreshes; only a
        // different key starts from an empty view.
        if (_details.value?.address?.key != a.key) {
            _details.value = ServerDetails(address = a)
        }
        refreshDetails()
    }

    fun closeDetails() {
        // Cancelling first stops a pending result from being written after the view is cleared.
        detailsJob?.cancel()
        _details.value = null
    }

    /** Re-sample the detailed view: info + rules + extended info + player list
     *  are fetched in parallel; each piece keeps its previous value on failure.
     *  A new refresh cancels an in-flight one. */
    fun refreshDetails() {
        val addr = _details.value?.address ?: return
        detailsJob?.cancel()
        _details.update { it?.copy(loading = true) }
        // The view stays marked loading with no job started, so it keeps its previous data until
        // sampling is enabled.
        if (!liveSampling) return  // live sampling off: no query is sent
        detailsJob = viewModelScope.launch {
            // The result is built against the snapshot taken at launch, so pieces that fail fall
            // back to the values shown when this refresh started.
            val next = loadDetails(addr, _details.value)
            // Only apply if the same view is still open.
            if (_details.value?.address?.key == addr.key) _details.value = next
        }
    }

    /** Fetch all pieces in parallel; degrade per piece on failure. */
    private suspend fun loadDetails(addr: ServerAddress, before: ServerDetails?): ServerDetails =
        kotlinx.coroutines.coroutineScope {
            val infoD = async { queryServerInfo(addr) }
            val rulesD = async { loadDetailsRules(addr) }
            val extraD = async { loadExtraInfo(addr) }
            val playersD = async { loadPlayers(addr) }

            // Info is awaited first because it feeds both the latency sample and the decision on
            // whether a missing player list means empty.
            val gotInfo = infoD.await()
            // Latency sample for the detail graph.
            gotInfo.getOrNull()?.let { i ->
                updateLive(addr.key) { it.copy(info = i, pings = net.dramevan.mobile.servers.ServerLook.addSample(it.pings, i.pingMs)) }
            }
            val info = gotInfo.getOrNull() ?: before?.info
            val rules = rulesD.await() ?: before?.rules
            val extra = extraD.await() ?: before?.extra
            // A null player list means hidden, UNLESS the server reported 0
            // online (then its list is genuinely empty).
            val players = playersD.await() ?: if (gotInfo.getOrNull()?.players == 0) emptyList() else null
            val err = gotInfo.exceptionOrNull()?.let {
                // Cancellation must propagate so a newer refresh or closeDetails really stops this
                // one instead of recording it as a server error.
                if (it is CancellationException) throw it
                // Non-Exception throwables are wrapped so serverError always receives an
                // Exception.
                serverError(it as? Exception ?: Exception(it))
            }
            ServerDetails(addr, info, rules, players, extra, error = err, sampledAt = System.currentTimeMillis())
        }

    /** Store the codepage picked for [a], re-decode its listed text in the
     *  directory and re-sample the server. */
    fun setTextChoice(a: ServerAddress, cp: net.dramevan.mobile.query.TextCodepage) {
        net.dramevan.mobile.data.ServerTextPrefs.setChoice(getApplication(), a.key, cp)
        _directory.update { servers ->
            servers?.map { s ->
                if (s.address.key != a.key || s.listedText.size < 3) s else {
                    // With text memory disabled the stored text is reused as is, but the codepage
                    // choice is still saved above.
                    val t = if (net.dramevan.mobile.query.ServerTextMemory.enabled)
                        net.dramevan.mobile.query.ServerText.repair(s.listedText, cp) else s.listedText
                    s.copy(
                        address = s.address.copy(name = t[0]),
                        gamemode = t[1], language = t[2],
                    )
                }
            }
        }
        // Re-sample this server right away.
        viewModelScope.launch {
            // The second argument tells sample whether this server is the current join target.
            sample(a, ServerConfig.target(settings.value).key == a.key)
        }
    }

    /**
     * Force-refresh the directory or fetch it if none is loaded yet. The
     * fetch is best-effort — a failed fetch leaves an empty list.
     */
    fun loadDirectory(force: Boolean) {
        // While a fetch is running, further calls are ignored, even forced ones.
        if (directoryJob?.isActive == true) return
        // Without force, a loaded non-empty list is kept. Both null and an empty result lead to a
        // new fetch.
        if (!force && !_directory.value.isNullOrEmpty()) return
        // Null tells observers that a load is in progress.
        _directory.value = null
        directoryJob = viewModelScope.launch {
            _directory.value = runCatching { ServerDirectory.fetch() }.getOrElse { emptyList() }
        }
    }

    // ── Test hooks ───────────────────────────────────────────────────────

    internal fun testSetDirectory(list: List<ListedServer>?) { _directory.value = list }
    internal fun testSetDetails(d: ServerDetails?) { _details.value = d }
    internal fun testSetUpdate(u: UpdateState) { _update.value = u }
    internal fun testSetLive(key: String, l: ServerLive) = updateLive(key) { l }

    // Settings changes from the launcher UI; the writes run in the
    // view-model scope.
    fun setChatTimestamps(v: Boolean) { viewModelScope.launch { repo.setChatTimestamps(v) } }
    fun setShowStats(v: Boolean) { viewModelScope.launch { repo.setShowStats(v) } }
    fun setServerAudio(v: Boolean) { viewModelScope.launch { repo.setServerAudio(v) } }

    /** Flip the launch behaviour, then adjust the background warm to match. */
    fun setLoadInBackground(v: Boolean) {
        viewModelScope.launch {
            repo.setLoadInBackground(v)
            if (!v) {
                // Queued background work is cancelled only when the option is turned off: a game
                // loading or waiting behind the launcher is closed, one being played is left alone.
                withContext(Dispatchers.IO) {
                    val app = getApplication<Application>()
                    WarmStart.current(app)?.takeIf { it.state != "playing" }?.let { WarmStart.drop(app) }
                }
            }
            // Back to plain Play until the next poll says otherwise.
            _warm.value = WarmState.None
        }
    }

    /**
     * Start the game. Returns false when a start is already running.
     *
     * [quickWarned]: the user already confirmed the missing-files warning.
     */
    fun play(join: Boolean, quickWarned: Boolean, ui: PlayUi): Boolean {
        // The flag is set synchronously, before the coroutine starts, so a second tap in the same
        // frame sees it and returns false instead of starting a second launch.
        if (_playing.value) return false
        _playing.value = true
        val app = getApplication<Application>()
        // The nickname and settings are captured at tap time. Edits made while the start is
        // running do not change this launch.
        val targetNickname = nicknameForTarget()
        val loadedSettings = settings.value
        viewModelScope.launch {
            launchPlay(join, ui, app, quickWarned, targetNickname, loadedSettings)
        }.invokeOnCompletion {
            _playing.value = false
        }
        return true
    }

    /**
     * Poll the warm state: every second while loading, otherwise every
     * three seconds, until [stopWatchingWarm].
     */
    fun watchWarm() {
        // Any earlier loop is cancelled so that only one poller writes to warm.
        warmWatch?.cancel()
        warmWatch = viewModelScope.launch {
            val app = getApplication<Application>()
            while (true) {
                val state = withContext(Dispatchers.IO) { WarmStart.state(app) }
                _warm.value = state
                holdWarm(state != WarmState.None)
                // For example, while Loading the icon updates about once a second. In any other
                // state it updates every three seconds.
                delay(if (state is WarmState.Loading) 1_000 else 3_000)
            }
        }
    }

    /** Stops the polling started by [watchWarm]. */
    fun stopWatchingWarm() { warmWatch?.cancel(); warmWatch = null }

    /** Binds to the warm game's keeper while [there], and lets it go once it is not. */
    internal fun holdWarm(there: Boolean) {
        val app = getApplication<Application>()
        if (there && warmKept == null) warmKept = WarmStart.keep(app)
        if (!there) warmKept = warmKept?.let { WarmStart.release(app, it); null }
    }

    private object RealPlaySteps : PlaySteps {
        override fun gate(context: Context, warnedAlready: Boolean) =
            playGate(context, runCatching { FileDoctor.quickCheck(context) }.getOrDefault(emptyList()), warnedAlready)

        override fun plan(
            context: Context,
            join: Boolean,
            nickname: String,
            settings: LauncherSettings,
        ): GameLauncher.Plan =
            runCatching { if (join) GameLauncher.planLaunch(context, nickname, settings) else GameLauncher.planResume(context, settings) }
                .getOrElse { GameLauncher.Plan.Problem(L10n.s(context, R.string.home_start_failed, it.message.orEmpty())) }
    }
}

/**
 * Work done once when the launcher starts: its own crash handling, what it left from earlier runs,
 * and the report of a copied build.
 */
private suspend fun startupWork(app: Application, vm: LauncherViewModel) {
    LauncherCrashes.install(app)
    LauncherCrashes.collectAndSendInBackground(app)
    vm.reportCopy(app)
}

/**
 * Brings back what the player changed in the game: the launcher's own settings into the
 * repository, the server text choices into [ServerTextPrefs].
 */
private suspend fun takeIngameSettingsAction(app: Application, vm: LauncherViewModel) {
    // The game's file is read and removed, so each change is taken over once.
    val file = File(File(app.applicationInfo.dataDir, "files"), IngameSettings.FILE)
    val changes = withContext(Dispatchers.IO) {
        Properties().apply {
            if (file.isFile) runCatching { file.inputStream().use { load(it) } }
            file.delete()
        }
    }
    if (changes.isEmpty()) return
    val repo = vm.repo
    changes.getProperty("haptics")?.let { repo.setHapticFeedback(it.toBoolean()) }
    changes.getProperty("biggerMenus")?.let { repo.setBiggerMenus(it.toBoolean()) }
    changes.getProperty("serverAudio")?.let { repo.setServerAudio(it.toBoolean()) }
    changes.getProperty("chatTimestamps")?.let { repo.setChatTimestamps(it.toBoolean()) }
    changes.getProperty("chatStyle")?.let {
        repo.setChatStyle(ChatStyle.decode(it, repo.settings.first().chatStyle()))
    }
    withContext(Dispatchers.IO) { ServerTextPrefs.takeFromGame(app, changes) }
}

/**
 * Stars or unstars [a]. Starring while no Discord account is verified opens the Discord gate
 * instead; the gate stars the server once membership is confirmed.
 */
private suspend fun setFavouriteAction(on: Boolean, vm: LauncherViewModel, a: ServerAddress) {
    if (DiscordGate.needsCheck(on, vm.repo.settings.first().discordVerified)) {
        vm.openDiscordGate(a)
    } else {
        vm.repo.setFavourite(a, on)
    }
}

/**
 * Removes the copy of the base game loaded into this app ([GtaSaDetector.copy]). Any exception
 * during removal yields the failure message rather than propagating.
 */
internal fun copyMessage(app: Application): String = runCatching {
    val gta = GtaSaDetector.copy(app)?.baseApk()?.parentFile

    // The copy's folder is not empty, so it goes with everything in it.
    fun File?.removeIfExists(): Boolean = this?.takeIf { it.exists() }?.deleteRecursively() ?: false

    if (gta.removeIfExists()) {
        L10n.s(app, R.string.home_gta_copy_removed)
    } else {
        L10n.s(app, R.string.error_copy_delete_failed)
    }
}.getOrElse { L10n.s(app, R.string.error_copy_delete_failed) }
