package net.dramevan.mobile

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.crash.CrashUploader
import net.dramevan.mobile.data.ServerTextPrefs
import net.dramevan.mobile.game.MapPacks
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.game.RemoteFeatures
import net.dramevan.mobile.helper.Helper32
import net.dramevan.mobile.update.GameData

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds APK paths already auto-installed in this view model's lifetime, so each downloaded
     * file triggers at most one automatic install.
     */
    private val autoInstalled = HashSet<String>()

    /**
     * Counter bumped whenever mods are switched off, so collectors see a new value even for
     * repeated events.
     */
    private val _modsChanged = MutableStateFlow(0)
    val modsChanged: StateFlow<Int> = _modsChanged.asStateFlow()

    fun onResume() {
        viewModelScope.launch {
            // Settings load off the main thread; in-game settings are applied only after they
            // finish.
            withContext(Dispatchers.IO) { loadSettings(getApplication()) }
            takeIngameSettings()
        }
        refreshHelper()
        viewModelScope.launch(Dispatchers.IO) {
            RemoteFeatures.refresh(getApplication(), "https://launcher-server.example", 100)
            ServerTextPrefs.load(getApplication())
            MapPacks.refresh(getApplication(), "https://launcher-server.example")
        }
        refreshNews()
        viewModelScope.launch {
            val app = getApplication<Application>()
            val inGame = withContext(Dispatchers.IO) { inGameName(app) }
            _inGame.value = inGame
            val protectionWarm = withContext(Dispatchers.IO) { warmUp(app) }
            // When a game process is running or protection is already warm, the latest report is
            // only read, not reported again.
            val latest = if (inGame != null || protectionWarm) {
                CrashReports.latest(app)
            } else withContext(Dispatchers.IO) { reportLatest(app) }
            // Runs before the crash state is published so the mod notice appears first.
            checkMods()
            _crash.value = latest
            _crashSent.value = latest != null && CrashUploader.isSent(latest)
            // Send reports still waiting, then refresh the sent flag of the latest one.
            val reports = CrashReports.all(app)
            CrashUploader.uploadPending(reports)
            // Read a second time because the upload may have marked the latest report as sent.
            _crashSent.value = latest != null && CrashUploader.isSent(latest)
            withContext(Dispatchers.IO) { notifyCrash(app, latest) }
            // Crash handling is set up only when no game is running and protection was not yet
            // warm.
            if (inGame == null && !protectionWarm) {
                withContext(Dispatchers.IO) { prepareCrashHandling(app) }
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
        val off = withContext(Dispatchers.IO) { offlineMods(app) }
        if (off) {
            _modsChanged.update { it + 1 }
            Toast.makeText(app, L10n.s(app, Mods.CRASH_NOTICE), Toast.LENGTH_LONG).show()
        }
    }

    // Downloads the game data package when the installed version is older than the latest one.
    fun ensureGameData() {
        // A running download is not started twice; other states allow a retry.
        if (_gameData.value is GameDataState.Downloading) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            val installed = withContext(Dispatchers.IO) { installedVersion(app) }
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

}
