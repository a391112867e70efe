package net.dramevan.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.SettingsRepository
import net.dramevan.mobile.game.ChatStyle
import net.dramevan.mobile.query.SampPlayer

/**
 * Bridges [SettingsRepository] into the UI.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private var refreshJob: Job? = null

    val repo = SettingsRepository(application)

    private val _server = MutableStateFlow(ServerStatusState())

    private val _players = MutableStateFlow<List<SampPlayer>?>(null)

    private val _nickname = MutableStateFlow("")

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
}
