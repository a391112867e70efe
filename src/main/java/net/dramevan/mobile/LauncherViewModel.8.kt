package net.dramevan.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.SettingsRepository
import java.util.concurrent.CancellationException

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    val repo = SettingsRepository(application)

    private val _nickname = MutableStateFlow("DrameVan")

    /** Launcher settings. */
    val settings: kotlinx.coroutines.flow.StateFlow<LauncherSettings> = repo.settings.stateIn(viewModelScope, SharingStarted.Eagerly, LauncherSettings())

    /** Live per-server data gathered by SA:MP query sampling. */
    private val live: kotlinx.coroutines.flow.StateFlow<Map<String, ServerLive>> = kotlinx.coroutines.flow.MutableStateFlow(emptyMap())
    private var liveSampling = false
    private val _details = kotlinx.coroutines.flow.MutableStateFlow<ServerDetails?>(null)
    private val _directory = MutableStateFlow<List<ListedServer>?>(null)
    val directory: kotlinx.coroutines.flow.StateFlow<List<net.dramevan.mobile.data.ListedServer>?> = _directory
    private var detailsJob: kotlinx.coroutines.Job? = null

    fun setBrowser(tab: net.dramevan.mobile.data.ServerBrowser.Tab, sort: net.dramevan.mobile.data.ServerBrowser.Sort, descending: Boolean, filter: net.dramevan.mobile.data.ServerBrowser.Filter) {
        viewModelScope.launch { repo.setBrowser(tab, sort, descending, filter) }
    }

    /** Nickname to use when joining the current target — per-server override, else default. */
    fun nicknameForTarget(): String =
        net.dramevan.mobile.data.ServerBrowser.nicknameFor(
            ServerConfig.target(settings.value), _nickname.value, settings.value.serverNicknames)

    // ---- Detailed view ----

    val details: kotlinx.coroutines.flow.StateFlow<ServerDetails?> = _details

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
            val infoD = async { loadInfo(addr) }
            val rulesD = async { loadRules(addr) }
            val extraD = async { loadExtra(addr) }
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

    // ---- Catalog ----

    /** Codepage chosen for each server's text, by server key. */
    val textChoices: kotlinx.coroutines.flow.StateFlow<Map<String, net.dramevan.mobile.query.TextCodepage>> =
        MutableStateFlow(emptyMap())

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
                        name = t[1], hostname = t[2],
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

}
