package net.dramevan.mobile.ui.screens

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.game.ElfInfo
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.mods.ModCatalog
import net.dramevan.mobile.mods.ModDownload
import net.dramevan.mobile.mods.ModImport
import net.dramevan.mobile.mods.ModLinks

/**
 * State for the mods screen: the installed mods, the curated
 * catalog, and the import, download or install in progress.
 */
class ModsModel(app: Application) : AndroidViewModel(app) {

    private val _mods = MutableStateFlow<List<Mods.Mod>?>(null)
    /** Null while the folder is still being read. */
    val mods: StateFlow<List<Mods.Mod>?> = _mods.asStateFlow()

    private val _loadMods = MutableStateFlow(false)
    val loadMods: StateFlow<Boolean> = _loadMods.asStateFlow()

    private val _crashed = MutableStateFlow(false)
    /** Whether the last launch crashed with mods loaded. */
    val crashed: StateFlow<Boolean> = _crashed.asStateFlow()

    private val _catalog = MutableStateFlow<Catalog>(Catalog.Loading)
    /** Loading until the catalog has been fetched or has failed. */
    val catalog: StateFlow<Catalog> = _catalog.asStateFlow()

    internal val _task = MutableStateFlow<Task>(Task.Idle)
    /** The current action. */
    val task: StateFlow<Task> = _task.asStateFlow()

    private val _note = MutableStateFlow<String?>(null)
    /** One line after the last action, or null. */
    val note: StateFlow<String?> = _note.asStateFlow()

    internal val ctx: Application get() = getApplication()
    private val downloads get() = File(ctx.cacheDir, "mod-downloads")

    fun refresh() {
        viewModelScope.launch {
            // All three values are read in one IO block, so the screen receives them together.
            val (list, load, crashed) = withContext(Dispatchers.IO) { refreshData() }
            _mods.value = list
            _loadMods.value = load
            _crashed.value = crashed
        }
    }

    /**
     * The curated list; fetched again only when forced or not yet ready.
     */
    fun loadCatalog(force: Boolean = false) {
        // A catalog that failed or is still loading is fetched again. A ready one is kept unless
        // forced.
        if (!force && _catalog.value is Catalog.Ready) return
        _catalog.value = Catalog.Loading
        viewModelScope.launch {
            // Any exception from the fetch becomes a Failed state with a localized message, and
            // the cause is dropped.
            _catalog.value = runCatching { ModCatalog.fetch() }.fold(
                onSuccess = { Catalog.Ready(it) },
                onFailure = {
                    Catalog.Failed(L10n.s(ctx, R.string.mods_catalog_failed))
                },
            )
        }
    }

    fun setLoadMods(on: Boolean) {
        Mods.setLoadMods(ctx, on)
        _loadMods.value = on
        // Turning mods back on clears the crash warning. Turning them off leaves it as it was.
        if (on) _crashed.value = false
    }

    /** Turn one mod on or off, without deleting it. */
    fun setEnabled(mod: Mods.Mod, on: Boolean) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { Mods.setEnabled(ctx, mod, on) }
            // The list is refreshed even after a failed switch, so the screen shows the actual
            // state on disk.
            if (!ok) _note.value = L10n.s(ctx, R.string.mods_switch_failed, mod.name())
            refresh()
        }
    }

    fun delete(mod: Mods.Mod) {
        viewModelScope.launch {
            val deleted = withContext(Dispatchers.IO) { Mods.delete(ctx, mod) }
            // The note says whether the removal worked.
            _note.value = if (deleted) {
                L10n.s(ctx, R.string.mods_removed, mod.name())
            } else {
                L10n.s(ctx, R.string.mods_remove_failed, mod.name())
            }
            refresh()
        }
    }

    fun clearNote() { _note.value = null }

    /** Copy picked files in. Accepted shared files come through here too. */
    fun importPicked(uris: List<Uri>, buildKey: String?) {
        // An empty pick or a running action leaves everything unchanged and sets no note.
        if (uris.isEmpty() || busy()) return
        run(L10n.s(ctx, R.string.mods_copying)) {
            val result = withContext(Dispatchers.IO) {
                ModImport.importUris(ctx, uris, enabled = true, abi = ModCatalog.abiOf(buildKey))
            }
            _note.value = result.summary(ctx)
        }
    }

    // Files handed over from outside the app, held until the user
    // agrees.

    data class Shared(val uris: List<Uri>, val lines: List<String>)

    fun offerShared(uris: List<Uri>) {
        viewModelScope.launch {
            _task.value = Task.ConfirmShared(
                Shared(uris, withContext(Dispatchers.IO) { offerSharedLines(uris) })
            )
        }
    }

    fun acceptShared(shared: Shared, buildKey: String?) {
        _task.value = Task.Idle
        importPicked(shared.uris, buildKey)
    }

    /** Display name and size of a content uri; the size is -1 when unknown. */
    internal fun nameAndSize(uri: Uri): Pair<String, Long> =
        runCatching {
            // The name and size are read by index, in the order of this projection.
            ctx.contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    (cursor.getString(0) ?: L10n.s(ctx, R.string.mods_file)) to
                        (if (cursor.isNull(1)) -1L else cursor.getLong(1))
                } else {
                    // No row, like a failed query, falls back to the last path segment with an
                    // unknown size.
                    null
                }
            }
        }.getOrNull() ?: ((uri.lastPathSegment ?: L10n.s(ctx, R.string.mods_file)) to -1L)

    /** Download from a pasted link, unless ModLinks refuses it. */
    fun getLink(text: String) {
        if (busy()) return
        when (val link = ModLinks.normalize(ctx, text)) {
            is ModLinks.Link.Refused -> _note.value = link.reason
            is ModLinks.Link.Direct -> download(link.url, entry = null)
        }
    }

    /** Download and install an entry of the curated list. */
    fun getFeatured(entry: ModCatalog.Entry, buildKey: String?) {
        if (busy()) return
        download(entry.url, entry, buildKey)
    }

    /**
     * Downloads into the cache. A catalog entry is installed right
     * away; anything else waits for the user to confirm.
     */
    private fun download(url: String, entry: ModCatalog.Entry?, buildKey: String? = null) {
        // The previous note is cleared first, so a stale message does not sit beside the new
        // progress.
        _note.value = null
        val label = entry?.let { L10n.s(ctx, R.string.mods_downloading, it.name) }
            ?: L10n.s(ctx, R.string.mods_downloading_file)
        run(label) {
            // The folder is emptied before every download, so at most one staged file sits in the
            // cache. A failed or abandoned download leaves nothing behind once the next one
            // starts.
            val dir = downloads.apply { deleteRecursively() ; mkdirs() }
            val downloaded = try {
                ModDownload.fetch(ctx, url, dir) { done, total ->
                    _task.value = Task.Working(label, done, total)
                }
            } catch (e: CancellationException) {
                // Rethrown before the general catch below, so a cancel from dismiss() stops the
                // coroutine instead of being reported as a failed download.
                throw e
            } catch (e: ModDownload.Failed) {
                _note.value = e.message ; return@run
            } catch (e: Exception) {
                // Any other failure ends up as a note.
                Log.w("urpmods", "download failed: $url", e)
                _note.value = L10n.s(
                    ctx, R.string.mods_download_failed, e.message ?: e.javaClass.simpleName,
                )
                return@run
            }
            // A catalog entry with a checksum must match it before
            // anything else is done with the file.
            if (entry != null && entry.sha256.isNotEmpty() &&
                !entry.sha256.equals(downloaded.sha256, ignoreCase = true)
            ) {
                // A file that fails the checksum is removed before it can be described or
                // installed.
                downloaded.file.delete()
                _note.value =
                    L10n.s(ctx, R.string.mods_sha_mismatch, entry.name)
                return@run
            }
            val (contents, native) = withContext(Dispatchers.IO) { describe(downloaded.file) }
            val ready = Ready(downloaded, contents, native, entry)
            // Catalog entries install without asking; other downloads
            // wait for confirmation.
            if (entry != null) installNow(ready, buildKey) else _task.value = Task.Confirm(ready)
        }
    }

    data class Ready(
        val download: ModDownload.Downloaded,
        val contents: String,
        val native: Boolean,
        val entry: ModCatalog.Entry?,
    )

    sealed interface Catalog {
        data object Loading : Catalog
        data class Ready(val entries: List<ModCatalog.Entry>) : Catalog
        data class Failed(val message: String) : Catalog
    }

    /** Put a reviewed download in the folder the game loads from. */
    fun install(ready: Ready, buildKey: String?) = run(L10n.s(ctx, R.string.mods_installing)) {
        installNow(ready, buildKey)
    }

    private suspend fun installNow(ready: Ready, buildKey: String?) {
        // When called from download(), this replaces the download progress text with the
        // installing text.
        _task.value = Task.Working(L10n.s(ctx, R.string.mods_installing))
        val result = withContext(Dispatchers.IO) {
            try {
                ModImport.install(
                    ctx, ready.download.file, ready.download.name,
                    enabled = false, abi = ModCatalog.abiOf(buildKey),
                )
            } finally {
                // This runs even when the install throws, so a failed install does not leave the
                // staged file in the cache.
                ready.download.file.delete()   // the staged copy is not kept
            }
        }
        _note.value = result.summary(ctx) +
            if (result.placed.isNotEmpty()) " " + L10n.s(ctx, R.string.mods_switched_off_below) else ""
    }

    /** Throw away a staged download and cancel the running action. */
    fun dismiss() {
        (_task.value as? Task.Confirm)?.ready?.download?.file?.delete()
        // Cancelling leaves the task unchanged when it is Confirm or ConfirmShared, so Idle is set
        // here explicitly.
        job?.cancel()
        _task.value = Task.Idle
    }

    /**
     * Confirm counts as busy because a new download would wipe the download folder, including the
     * staged file a confirmation is waiting on. ConfirmShared does not count, so a pasted link or
     * a pick can still replace it.
     */
    fun busy() = _task.value is Task.Working || _task.value is Task.Confirm

    /** The running action, cancelled by dismiss(). */
    private var job: Job? = null

    sealed interface Task {
        data object Idle : Task
        /**
         * A total of -1 means the size is unknown.
         */
        data class Working(val text: String, val done: Long = 0, val total: Long = -1) : Task
        data class Confirm(val ready: Ready) : Task
        data class ConfirmShared(val shared: Shared) : Task
    }

    private fun run(text: String, block: suspend () -> Unit) {
        _task.value = Task.Working(text)
        // Only the latest action is kept here. An earlier job can no longer be cancelled through
        // dismiss().
        // A finished action leaves the tab idle, unless it is waiting for a confirmation, and
        // lists the mods again.
        job = viewModelScope.launch { runTask(block) }
    }

    /** A one-line description of the file and whether it holds native
     *  code, sniffed from its first bytes and, failing that, from its
     *  extension. */
    internal fun describe(file: File): Pair<String, Boolean> {
        val head = ByteArray(512)
        // read() returns -1 for an empty file, and can return fewer than 512 bytes for a short
        // one.
        val n = file.inputStream().use { it.read(head) }   // one read can come up short
        // Clamping to zero turns an empty file into an empty head rather than a negative copy
        // length.
        val headBytes = head.copyOf(n.coerceAtLeast(0))
        return when (ModImport.sniff(headBytes)) {
            ModImport.Sniff.ZIP -> describeZip(file)
            ModImport.Sniff.ELF -> {
                val s = ElfInfo.read(file)?.abi()?.let { L10n.s(ctx, R.string.mods_native_lib_abi, it) } ?: L10n.s(ctx, R.string.mods_native_lib)
                s to true
            }
            ModImport.Sniff.LUA_BYTECODE -> L10n.s(ctx, R.string.mods_lua_compiled) to false
            ModImport.Sniff.SEVEN_Z, ModImport.Sniff.RAR ->
                L10n.s(ctx, R.string.mods_archive) to false
            else -> when (ModImport.ext(file.name)) {
                "cs", "csa", "csi" -> L10n.s(ctx, R.string.mods_cleo_script) to false
                "fxt" -> L10n.s(ctx, R.string.mods_cleo_text_file) to false
                "lua" -> L10n.s(ctx, if (Mods.usesSamp(file)) R.string.mods_lua_samp else R.string.mods_lua) to false
                else -> L10n.s(ctx, R.string.mods_unknown_file) to false
            }
        }
    }

    /**
     * What an archive will place where, read from its entry names
     * only: nothing is unzipped here.
     */
    private fun describeZip(file: File): Pair<String, Boolean> = try {
        ZipFile(file).use { zip ->
            val names = zip.entries().toList().filterNot { it.isDirectory }.map { it.name }
            // Only entry names go into the plan, and directories are dropped before planning.
            val plan = ModImport.planZip(names, null)
            val libs = plan.values.filter { it.place == ModImport.Place.NATIVE }
                .map { it.path }.distinct()
            val scripts = plan.values.count {
                // Only Lua files placed at the top of the MONET folder are counted as scripts.
                // Nested ones count as support files.
                it.place == ModImport.Place.MONET && '/' !in it.path &&
                    ModImport.ext(it.path) in setOf("lua", "luac")
            }
            val cleo = plan.values.count {
                it.place == ModImport.Place.CLEO && ModImport.ext(it.path) in setOf("csa", "csi", "cs")
            }
            // libs counts distinct paths, while the other counts are entries. For example, 10
            // planned entries, 2 libraries, 3 scripts and 1 CLEO script leave 4 support files.
            val assets = plan.size - libs.size - scripts - cleo
            val parts = listOfNotNull(
                libs.take(3).joinToString().takeIf { libs.isNotEmpty() }?.let {
                    // With 5 libraries, the first three names are shown and the plural covers the
                    // other 2.
                    if (libs.size > 3) L10n.p(ctx, R.plurals.mods_and_more, libs.size - 3, it, libs.size - 3)
                    else it
                },
                if (scripts > 0) L10n.p(ctx, R.plurals.mods_lua_scripts, scripts, scripts) else null,
                if (cleo > 0) L10n.p(ctx, R.plurals.mods_cleo_scripts, cleo, cleo) else null,
                if (assets > 0) L10n.p(ctx, R.plurals.mods_support_files, assets, assets) else null,
            )
            (if (plan.isEmpty()) L10n.s(ctx, R.string.mods_zip_empty)
             else L10n.p(ctx, R.plurals.mods_zip_files, plan.size, plan.size, parts.joinToString()))
                .let { it to libs.isNotEmpty() }
        }
    } catch (_: Throwable) {
        // An archive that cannot be read is reported as damaged.
        L10n.s(ctx, R.string.mods_zip_damaged) to false
    }

}
