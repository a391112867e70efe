package net.dramevan.mobile

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.SettingsRepository
import net.dramevan.mobile.servers.ServerLook
import net.dramevan.mobile.update.Release
import net.dramevan.mobile.update.Updater

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = SettingsRepository(application)

    /**
     * Eager sharing starts collecting at construction so settings.value is current before any UI
     * subscribes; defaults are shown until the first read.
     */
    val settings: StateFlow<LauncherSettings> = repo.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, LauncherSettings())

    private val _server = MutableStateFlow(ServerStatusState())
    private val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)

    // "What's new": the release notes shown once, on the first launch after updating to
    // version code 100. Consumed on dismiss.
    private val _whatsNew = MutableStateFlow<Release?>(null)

    // Gated by the local 'notes_seen' flag, so no server query is made once the notes were seen;
    // otherwise fetches the current release and shows it if it is the code 100 release with notes.
    private fun showWhatsNew() {
        val ctx = getApplication<Application>()
        val prefs = ctx.getSharedPreferences("urp_launcher_flags", Context.MODE_PRIVATE)
        // A value other than 100 (including the default 0) means the notes for this version are
        // not yet seen.
        if (prefs.getInt("notes_seen", 0) == 100) return   // already seen
        viewModelScope.launch {
            val rel = runCatching { Updater.latest() }.getOrNull()
            if (rel != null && rel.versionCode == 100 && rel.notes.isNotBlank()) {
                _whatsNew.value = rel                                           // show it; consumed on dismiss
            } else if (rel != null) {
                // Another release's notes: mark them seen so we don't re-query on every launch,
                // and do not pop them up.
                prefs.edit().putInt("notes_seen", 100).apply()
            }
            // rel == null (offline or failed): leave unseen so it is checked again next launch
        }
    }

    fun dismissWhatsNew() {
        getApplication<Application>()
            .getSharedPreferences("urp_launcher_flags", Context.MODE_PRIVATE)
            .edit().putInt("notes_seen", 100).apply()
        // Cleared after the flag is written so the notes cannot reappear on this launch.
        _whatsNew.value = null
    }

    // Manual "check for update": reports the result, including a failure to reach the server.
    private val _updateCheck = MutableStateFlow("")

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
                else { _update.value = UpdateState.Available(rel)
                    L10n.s(getApplication(), R.string.home_update_out, rel.versionName) }
            } else L10n.s(getApplication(), R.string.home_update_unreachable)
            _updateCheck.value = msg
        }
    }

    private val _live = MutableStateFlow<Map<String, ServerLive>>(emptyMap())

    /** Saved servers' live state, keyed by ServerAddress.key. */
    val live: StateFlow<Map<String, ServerLive>> = _live.asStateFlow()

    // Auto-refresh toggle: while it is off, watchServer starts no watcher.
    internal var liveSampling = true

    // Serializes live-server sampling across all servers, bounding peak concurrency.
    private val sampleGate = kotlinx.coroutines.sync.Semaphore(1)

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
            val step = if (n < 3) 700L else periodMs
            delay(step)
        }
    }

    private suspend fun sample(a: ServerAddress, updatesTarget: Boolean) {
        // A failed query yields info == null (offline) for this server only; the previous info
        // is kept and the ping history gets a null sample.
        val info = quietly { sampleInfo(a) }
        updateLive(a.key) { cur ->
            cur.copy(info = info ?: cur.info, pings = ServerLook.addSample(cur.pings, info?.pingMs))
        }
        if (info != null && updatesTarget) {
            // Only the current target server feeds the status card, and not while it is refreshing.
            val s = repo.settings.first()
            // A sample is dropped when the target changed since the watcher started or a manual
            // refresh owns the card.
            if (ServerConfig.target(s).key == a.key && !_server.value.refreshing) {
                _server.value = ServerStatusState(info = info, sampledAt = System.currentTimeMillis())
            }
        }
        // Extras are launched on every successful sample until extrasLooked becomes true, so
        // several probes for one server can overlap if a probe outlasts a cycle.
        if (info != null && _live.value[a.key]?.extrasLooked != true) {
            // Extras are probed in their own coroutine so they never stall the sampling cycle.
            viewModelScope.launch { sampleExtras(a) }
        }
    }
}
