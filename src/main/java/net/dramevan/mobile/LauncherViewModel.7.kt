package net.dramevan.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.dramevan.mobile.data.DiscordGate
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.SettingsRepository

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private var discordJob: Job? = null
    private var discordOauth = false
    private val repo = SettingsRepository(application)
    private val _discordGate = MutableStateFlow<DiscordGateState?>(null)
    val discordGate: StateFlow<DiscordGateState?> = _discordGate

    // Abre el gate de Discord: si hay oauth pregunta, si no pide un código nuevo.
    private fun openDiscordGate(a: ServerAddress) {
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
            delay(firstWaitMs)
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

}
