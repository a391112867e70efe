/*
 * Finds out whether the engine's data already sits in this app's storage. If it does not, a single
 * background coroutine copies it from another installed package and publishes progress through a
 * StateFlow. start picks one source in a fixed order and launches the copy. copyFile and
 * importGranted write each file through a ".part" temp file and call progress after each one, so
 * Copying carries running totals. statusLine and problem turn state and present() into localized
 * text, and problem may call start itself. Because this is a singleton, every caller shares the
 * same state and scope.
 */
package net.dramevan.mobile.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.SoundAccess

/**
 * Game data for older builds.  If a copy of com.rockstargames.gtasa exists on the device --
 * its extracted Android/data files, its OBB files, or folders granted through [SoundAccess] --
 * this copies the parts the engine reads (/anim /audio /data /models /texdb) into this app's
 * getExternalFilesDir (OBBs go into this app's OBB folder) as one background job.
 */
object LegacyGameData {
    private const val TAG = "urphost"
    val LITE_FOLDERS = listOf("anim", "audio", "data", "models", "texdb")
    /**
     * SupervisorJob keeps a failed copy job from cancelling the scope, so later start calls can
     * still launch. The IO dispatcher suits the blocking file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    sealed interface State {
        data object Idle : State
        data object Ready : State
        // megabytes is bytes integer-divided by 1048576, so 3,500,000 bytes shows as 3.
        data class Copying(val files: Int, val megabytes: Long) : State
        // statusLine compares reason as a string, and only "not readable" selects the unreadable
        // message.
        data class Missing(val reason: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Game data is in this app's files folder or its OBB folder. */
    fun present(context: Context): Boolean = liteDataIn(context.getExternalFilesDir(null)) || obbIn(context)

    /** All lite-build folders present directly under [dir]. */
    fun liteDataIn(dir: File?): Boolean = dir != null && LITE_FOLDERS.all { File(dir, it).isDirectory }

    /**
     * Matches names such as main.<anything>.<packageName>.obb. listFiles gives null when the
     * folder is absent, and "== true" turns that null into false.
     */
    private fun obbIn(context: Context): Boolean = context.obbDir?.listFiles()
        ?.any { it.name.startsWith("main.") && it.name.endsWith(".${context.packageName}.obb") } == true

    private fun gtaFiles(): File =
        File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.gtasa/files")

    private fun gtaObb(): File =
        File(Environment.getExternalStorageDirectory(), "Android/obb/com.rockstargames.gtasa")

    /**
     * Copying is tested before present() because present() can become true mid-copy: copyTree
     * creates each target folder before filling it.
     */
    fun statusLine(context: Context): String {
        val s = state.value
        return when {
            s is State.Copying -> L10n.s(context, R.string.launch_legacy_status_copying, s.megabytes.toString())
            present(context) -> L10n.s(context, R.string.launch_legacy_status_ready)
            s is State.Missing && s.reason == "not readable" -> L10n.s(context, R.string.launch_legacy_status_unreadable)
            else -> L10n.s(context, R.string.launch_legacy_status_on_play)
        }
    }

    /** Why single-player can't start yet, as guidance (or null while it can). */
    fun problem(context: Context): String? {
        if (present(context)) return null
        val s = state.value as? State.Copying
        if (s != null) {
            return L10n.s(context, R.string.launch_legacy_copying_mb, s.megabytes.toString())
        }
        // start returns true when it launches a copy, so asking for the problem can begin the copy
        // as a side effect.
        if (start(context)) return L10n.s(context, R.string.launch_legacy_copying)
        return L10n.s(
            context,
            R.string.launch_legacy_unreadable,
            "com.rockstargames.gtasa",
            context.packageName,
        )
    }

    /** Kick off the copy unless it is already running; true if there is something to wait for. */
    fun start(context: Context): Boolean {
        val app = context.applicationContext
        // A copy that is already running counts as something to wait for, and no second job is
        // launched.
        if (state.value is State.Copying) return true
        val ours = app.getExternalFilesDir(null) ?: return false

        // The extracted folder is used only when all five lite folders exist directly under it.
        val gtaFiles = gtaFiles().takeIf { liteDataIn(it) }
        val obbFiles = gtaObb().listFiles()
            ?.filter { it.isFile && it.name.endsWith(".com.rockstargames.gtasa.obb") && it.canRead() }
            ?: emptyList()
        val grants = SoundAccess.grants(app)
        if (gtaFiles == null && obbFiles.isEmpty() && grants.isEmpty()) {
            _state.value = State.Missing("not readable")
            return false
        }

        // State is set before launch, so calls that arrive before the coroutine runs still see a
        // copy in progress.
        _state.value = State.Copying(0, 0)
        scope.launch {
            val counter = Counter()
            try {
                when {
                    // Extracted files first, else the OBBs, else import from the granted folders.
                    gtaFiles != null ->
                        LITE_FOLDERS.forEach { copyTree(File(gtaFiles, it), File(ours, it), counter) }
                    obbFiles.isNotEmpty() -> obbFiles.forEach { obb ->
                        val dir = app.obbDir ?: return@forEach
                        dir.mkdirs()
                        // For example, main.X.com.rockstargames.gtasa.obb becomes
                        // main.X.<packageName>.obb, which is the pattern obbIn matches.
                        copyFile(obb, File(dir, obb.name.replace("com.rockstargames.gtasa", app.packageName)), counter)
                    }
                    else -> grants.forEach { importGranted(app, it, ours, counter) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "game data: copy failed", e)
            }
            // The outcome is read back from disk with present(), not taken from whether the loop
            // finished.
            _state.value = if (present(app)) State.Ready else State.Missing("copy incomplete")
            Log.i(TAG, "game data (older build): ${_state.value}, ${counter.files} files, ${counter.bytes / 1048576} MB")
        }
        return true
    }

    /**
     * Running totals that only the copy coroutine updates. progress reports them after each file.
     */
    private class Counter { var files = 0; var bytes = 0L }

    private fun progress(c: Counter) {
        _state.value = State.Copying(c.files, c.bytes / 1048576)
    }

    private fun copyTree(from: File, to: File, c: Counter) {
        if (from.isDirectory) {
            to.mkdirs()
            from.listFiles()?.forEach { copyTree(it, File(to, it.name), c) }
        } else {
            copyFile(from, to, c)
        }
    }

    private fun copyFile(from: File, to: File, c: Counter) {
        // Already copied fully (size matches)?  Skip.
        if (to.isFile && to.length() == from.length()) return
        // Content goes to the ".part" name first, so the final name appears only after a complete
        // write. If the rename fails, the temp file is deleted and the file is still counted.
        val tmp = File(to.path + ".part")
        from.inputStream().use { input ->
            tmp.outputStream().use { output -> c.bytes += input.copyTo(output, bufferSize = 1 shl 20) }
        }
        if (!tmp.renameTo(to)) tmp.delete()
        c.files++
        progress(c)
    }

    private fun importGranted(context: Context, tree: Uri, ours: File, c: Counter) {
        val resolver = context.contentResolver
        val rootDocId = DocumentsContract.getTreeDocumentId(tree)
        // depth 0 means the granted root or a folder named "files". Deeper levels mean the walk is
        // inside a lite folder and copying.
        fun walk(docId: String?, target: File, depth: Int) {
            val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
            data class Child(val docId: String?, val name: String?, val dir: Boolean)
            val children = mutableListOf<Child>()
            resolver.query(
                uri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                ),
                null, null, null,
            )?.use { cur ->
                while (cur.moveToNext()) {
                    children.add(
                        Child(
                            cur.getString(0),
                            cur.getString(1),
                            cur.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                        ),
                    )
                }
            }
            for (child in children) {
                if (child.dir) {
                    // Descend when we're already inside, or when this looks like the GTA layout
                    // (files/ directly under the granted folder): only the lite folders are scanned.
                    if (depth == 0 && child.name != "files" && child.name !in LITE_FOLDERS) continue
                    // Example: a grant of the gtasa folder sees files at depth 0 and keeps target
                    // as ours. It then sees data and copies into ours/data at depth 1. A folder
                    // named files found deeper gets its own subfolder and resets depth to 0.
                    walk(child.docId, if (depth == 0 && child.name == "files") target else File(target, child.name), if (child.name == "files") 0 else depth + 1)
                } else if (depth > 0) {
                    val dest = File(target, child.name)
                    val copyUri = DocumentsContract.buildDocumentUriUsingTree(tree, child.docId)
                    val tmp = File(dest.path + ".part")
                    dest.parentFile?.mkdirs()
                    resolver.openInputStream(copyUri)?.use { input ->
                        tmp.outputStream().use { output -> c.bytes += input.copyTo(output, bufferSize = 1 shl 20) }
                    }
                    if (!tmp.renameTo(dest)) tmp.delete()
                    c.files++
                    progress(c)
                }
            }
        }
        // The walk starts at the granted root and writes straight into this app's files folder.
        walk(rootDocId, ours, 0)
    }
}
