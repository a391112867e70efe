package net.dramevan.mobile

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerDirectory
import net.dramevan.mobile.data.SettingsRepository
import net.dramevan.mobile.files.FileDoctor
import net.dramevan.mobile.files.playGate

/**
 * App state that must survive Activity recreation.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = SettingsRepository(application)

    // Seeded from the repository's cache so the first composition already
    // has the stored values; the flows keep them in sync afterwards.
    val nickname: StateFlow<String?> = repo.nicknameFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, repo.cachedNickname())
    val settings: StateFlow<LauncherSettings> = repo.settingsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, repo.cachedSettings())

    init {
        // Keeps the repository's caches in step with the stored values.
        // `commit = false` keeps the watched state out of the persisted file.
        viewModelScope.launch(Dispatchers.IO) {
            // refresh runs before collecting so the caches start from the stored values.
            repo.refresh()
            // Each write gets its own coroutine so the collector is never held up by a slow write.
            repo.nicknameFlow.collect { viewModelScope.launch { repo.setNickname(it, commit = false) } }
        }
        viewModelScope.launch(Dispatchers.IO) {
            repo.refresh()
            repo.settingsFlow.collect { viewModelScope.launch { repo.applyExternalSettings(it) } }
        }
    }

    private val _update = MutableStateFlow<UpdateState>(UpdateState.Hidden)
    val update: StateFlow<UpdateState> = _update.asStateFlow()

    /** The picked server's fetched detail; null while loading. */
    private val _details = MutableStateFlow<ServerDetails?>(null)
    val details: StateFlow<ServerDetails?> = _details.asStateFlow()

    // ── Public-server directory ────────────────────────────────────────────

    /** The directory, or null while it is still loading. */
    private val _directory = MutableStateFlow<List<ListedServer>?>(null)
    val directory: StateFlow<List<ListedServer>?> = _directory.asStateFlow()
    private var directoryJob: Job? = null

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
                // Queued background work is cancelled only when the option is turned off.
                withContext(Dispatchers.IO) { cancelWorkers(getApplication(), BG_WORK) }
            }
            // Back to plain Play until the next poll says otherwise.
            _warm.value = WarmState.None
        }
    }

    /**
     * Warm state for the download icon, polled while [watchWarm] runs.
     */
    private val _warm = MutableStateFlow<WarmState>(WarmState.None)
    val warm: StateFlow<WarmState> = _warm.asStateFlow()
    private var warmWatch: Job? = null

    /**
     * These are swappable so tests can replace the real steps and run them on a test dispatcher.
     */
    internal var playSteps: PlaySteps = RealPlaySteps
    internal var playDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val _playing = MutableStateFlow(false)

    /** True while a start is in progress. */
    val playing: StateFlow<Boolean> = _playing.asStateFlow()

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
            var bookmarkFailure: Throwable? = null
            // Pending settings writes are committed before anything else starts.
            repo.flush()
            // A gate result other than the two constants is used as problem text for the UI.
            when (val gate = withContext(playDispatcher) { playSteps.gate(app, quickWarned) }) {
                PLAY_GATE_CLEAR -> Unit
                PLAY_GATE_CONFIRM -> return@launch ui.gate(ConfirmGate.message(gate))
                else -> return@launch ui.problem(gate)
            }
            ui.beforeStart()
            when (val plan = withContext(playDispatcher) { playSteps.plan(app, join, targetNickname, loadedSettings) }) {
                is GameLauncher.Plan.Problem -> return@launch ui.problem(plan.message)
                is GameLauncher.Plan.Resolved -> {
                    // A failed second flush must not block the launch. The error is held and
                    // rethrown only after the game has been started.
                    runCatching { repo.flush() }.onFailure { bookmarkFailure = it }
                    ui.activity().launchGame(BROWSER, plan.url)
                    // Background warming only follows a start where the missing-files warning was
                    // not already confirmed.
                    if (!quickWarned) warmInBackground(app)
                }
            }
            // The error surfaces only after launchGame has run, so the user still gets the game.
            bookmarkFailure?.let { throw it }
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
                val state = withContext(Dispatchers.IO) { warmState(app) }
                _warm.value = state
                // For example, while Loading the icon updates about once a second. In any other
                // state it updates every three seconds.
                delay(if (state is WarmState.Loading) 1_000 else 3_000)
            }
        }
    }

    /** Stops the polling started by [watchWarm]. */
    fun stopWatchingWarm() { warmWatch?.cancel(); warmWatch = null }

    interface PlaySteps {
        fun gate(context: Context, warnedAlready: Boolean): String
        fun plan(context: Context, join: Boolean, nickname: String, settings: LauncherSettings): GameLauncher.Plan
    }

    interface PlayUi {
        fun activity(): Activity
        /** Called right before the game starts. */
        fun beforeStart()
        fun gate(message: String)
        fun problem(message: String)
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
