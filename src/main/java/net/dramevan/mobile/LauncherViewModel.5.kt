package net.dramevan.mobile

import android.annotation.SuppressLint
import android.app.Application
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.helper.Helper32
import net.dramevan.mobile.update.Release
import net.dramevan.mobile.update.Updater

/**
 * Handles the update check, the update and helper downloads, and the GTA status and copy removal.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    private val _gta = MutableStateFlow<GtaStatus>(GtaStatus.Checking)
    private val _crash = MutableStateFlow<File?>(CrashReports.latest(application))
    private val _update = MutableStateFlow<UpdateState>(UpdateState.Current)
    private val _helper = MutableStateFlow<HelperState>(HelperState.None)
    private var lastUpdateCheck = 0L
    private var gtaJob: Job? = null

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
            _gta.value = withContext(Dispatchers.IO) { refreshGtaStatus(this@LauncherViewModel) }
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

}

internal fun refreshGtaStatus(owner: LauncherViewModel): GtaStatus {
    val app = owner.getApplication<Application>()
    val core = File(app.getExternalFilesDir(null), CORE_FILE)
    val direct = core.exists()
    @SuppressLint("SdCardPath")
    val external = listOf(
        File("/storage/emulated/0/Android/data/${GtaLocator.PACKAGE}/files/$CORE_FILE"),
        File("/sdcard/Android/data/${GtaLocator.PACKAGE}/files/$CORE_FILE"),
    ).firstOrNull { it.exists() }
    return when {
        // The second value is the parent of the directory that holds the core file, or an empty
        // string when there is none.
        direct -> GtaStatus.Found(core, core.parentFile?.parent ?: "")
        // The file exists in another app's storage but not in this app's own, so access has to be
        // granted first.
        external != null -> GtaStatus.NeedsAccess(external)
        else -> GtaStatus.NotFound
    }
}

internal fun helperNeed(app: Application): Helper32.Need = Helper32.Need.determine(app.filesDir)

/**
 * Any exception during removal yields the failure message rather than propagating.
 */
internal fun copyMessage(app: Application): String = runCatching {
    val gta = app.getExternalFilesDirs(null).filterNotNull().firstNotNullOfOrNull { files ->
        File(files, CORE_FILE).takeIf(File::exists)?.parentFile
    }

    fun File?.removeIfExists(): Boolean = this?.takeIf { it.exists() }?.delete() ?: false
    fun DocumentFile?.removeDocumentIfExists(): Boolean = this?.takeIf { it.exists() }?.delete() ?: false

    val deleted = when {
        // The direct directory removal is tried first; the document tree is only used when that
        // fails.
        gta.removeIfExists() -> true
        else -> {
            val tree = net.dramevan.mobile.storage.TreeUri.get(app.filesDir)
                ?.let { DocumentFile.fromTreeUri(app, it) }
            listOf(CORE_FILE, "libSystem.Data.dll", "D3D10.dll", "Iced.dll")
                .mapNotNull { tree?.findFile(it).takeIf { file -> file.removeDocumentIfExists() } }
                .isNotEmpty()
        }
    }
    if (deleted) {
        app.getString(R.string.home_gta_copy_removed)
    } else {
        app.getString(R.string.error_copy_delete_failed)
    }
}.getOrElse { app.getString(R.string.error_copy_delete_failed) }
