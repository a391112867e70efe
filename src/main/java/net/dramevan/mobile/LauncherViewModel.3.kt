package net.dramevan.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.SettingsRepository
import net.dramevan.mobile.query.SampPlayer
import net.dramevan.mobile.query.SampQuery
import net.dramevan.mobile.servers.ServerLook

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private var refreshJob: Job? = null

    private val repo = SettingsRepository(application)

    private val _server = MutableStateFlow(ServerStatusState())

    val settings: StateFlow<LauncherSettings> = repo.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, LauncherSettings())

    private val _players = MutableStateFlow<List<SampPlayer>?>(null)

    private val _live = MutableStateFlow<Map<String, ServerLive>>(emptyMap())
    /** Keyed by [ServerAddress.key] → the saved-servers card snapshot. */
    val live: StateFlow<Map<String, ServerLive>> = _live

    // Looks up the server's banner, logo, Discord invite and version once.
    private suspend fun lookForExtras(a: ServerAddress) {
        // Marked before the fetches, so a lookup that fails leaves the flag set and is not
        // retried.
        updateLive(a.key) { it.copy(extrasLooked = true) }
        // quietly() lets each fetch fail on its own without losing the other's result.
        val extra = quietly { fetchExtraInfo(a) }
        val rules = quietly { fetchRules(a) }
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
    private suspend fun <T> quietly(block: suspend () -> T): T? = try {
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
            _server.update { it.copy(loading = true) }
            try {
                // The target is read from the stored settings flow, not from the eagerly shared
                // settings value.
                val addr = ServerConfig.target(repo.settings.first())
                val info = SampQuery.queryInfo(addr.host, addr.port)
                // A fresh state clears any earlier error and resets loading to false.
                _server.value = ServerStatusState(info = info, lastUpdated = System.currentTimeMillis())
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
                _server.update { it.copy(loading = false, error = serverError(e)) }
                _players.value = null
            }
        }
    }

}
