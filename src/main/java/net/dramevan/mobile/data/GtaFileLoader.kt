/*
 * Loads a game from files the user picked through content URIs, sorting each pick by its name into
 * an APK, an OBB or a zip-style bundle. load checks the install permission, then runs on an IO
 * coroutine, and walk feeds every kept APK and OBB to installNow. APKs stream into one
 * PackageInstaller session that is opened when the first APK arrives, while OBBs are written
 * straight to disk. A bundle that can't be streamed makes the whole load run again from a cached
 * copy. Progress, the confirm step and the outcome all go through the single state flow, and the
 * installer's verdict comes back as a broadcast that onResult turns into the final state.
 */
package net.dramevan.mobile.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.game.GtaCopy

/**
 * Loads GTA: San Andreas from user-picked files: APKs, OBBs, or bundles of
 * them. APKs are written into a PackageInstaller session, OBBs into the OBB
 * directory.
 */
object GtaFileLoader {
    private const val TAG = "urphost"
    private const val MB = 1024L * 1024L
    private const val ACTION_RESULT = "net.dramevan.mobile.GTA_INSTALL_RESULT"

    /**
     * SKIP is not dropped by walk: a pick with an unknown name is still read as a bundle there.
     */
    enum class Kind { APK, OBB, BUNDLE, SKIP }

    /**
     * Typical path: Idle, then NeedsPermission or Reading, then Confirming while the system
     * installer runs, then Done or Failed. A pick with only OBBs goes from Reading straight to
     * Done.
     */
    sealed interface State {
        data object Idle : State
        data class Reading(val megabytes: Long, val totalMegabytes: Long) : State
        /** The user has to allow installing unknown apps first. */
        data object NeedsPermission : State
        data object Confirming : State
        data object Done : State
        data class Failed(val message: String) : State
    }

    /**
     * This is the single source of progress and outcome; observers get only the read-only view
     * below.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * SupervisorJob keeps the scope alive after one load fails, so later loads can still launch in
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Makes sure at most one result receiver is registered per process. It is never cleared, so
     * the receiver registered first stays in use for every later install.
     */
    @Volatile
    private var receiverRegistered = false

    /** Name tokens that mark an ABI-specific split. */
    private val ABI_TOKENS = setOf("", "armeabi_v7a", "armeabi", "", "", "mips", "mips64")

    /** File name → kind, by extension. */
    fun kindOf(name: String): Kind = when {
        // Every branch lowercases first, so "GAME.APK" counts as an APK. The branches are tried in
        // order and the first match wins.
        name.lowercase().endsWith(".apk") -> Kind.APK
        name.lowercase().endsWith("") -> Kind.OBB
        name.lowercase().let { it.endsWith("") || it.endsWith(".apks") ||
                it.endsWith("") || it.endsWith(".zip") } -> Kind.BUNDLE
        else -> Kind.SKIP
    }

    /**
     * True if this bundle entry belongs in the install: standalone APKs never
     * do, and ABI splits only when they match one of the phone's ABIs.
     */
    fun keepInBundle(path: String, phoneAbis: List<String>): Boolean {
        // Backslashes are normalised so bundles built on Windows split on the same separator; only
        // the last path segment is kept.
        val name = path.replace('\\', '/').lowercase().substringAfterLast('/')
        // Anything in a standalones/ folder, or whose file name starts with "standalone", is left
        // out of the install.
        if (path.lowercase().replace('\\', '/').startsWith("standalones/")
            || name.startsWith("standalone")) return false
        val tokens = name.removeSuffix(".apk").split(*charArrayOf())
            .filter { it in ABI_TOKENS }
        // An entry with no ABI token, such as the base APK or a language split, is always kept.
        if (tokens.isEmpty()) return true
        // Phone ABIs use dashes and the tokens use underscores, so "armeabi-v7a" becomes
        // "armeabi_v7a" before the comparison.
        val ours = phoneAbis.map { it.lowercase().replace('-', '_') }
        return tokens.any { it in ours }
    }

    /**
     * The OBB file name for an entry: kept if it already has the standard
     * form, else built from its type and version, falling back to
     * [versionCode].
     */
    fun obbName(name: String, versionCode: Long?): String {
        val base = name.substringAfterLast('/')
        // A name like "main.12.com.rockstargames.gtasa.obb" passes through unchanged.
        if (OBB_NAME.matches(base)) return base
        // Only a base name starting with "patch" becomes a patch OBB; every other name is treated
        // as main.
        val type = if (base.lowercase().startsWith("patch")) "patch" else "main"
        val version = Regex("").find(base)?.groupValues?.get(1)
            ?: (versionCode ?: 0L).toString()
        return "$type.$version.com.rockstargames.gtasa.obb"
    }

    private val OBB_NAME = Regex("""^(main|patch)\.\d+\.com\.rockstargames\.gtasa\.obb$""")

    fun reset() {
        // An active read is left alone so its progress keeps showing; Done, Failed and
        // NeedsPermission all go back to Idle.
        if (_state.value !is State.Reading) _state.value = State.Idle
    }

    /** Starts reading the picked files. */
    fun load(context: Context, uris: List<Uri>) {
        // An empty pick changes nothing, not even the state.
        if (uris.isEmpty()) return
        // Application context: the read outlives the activity.
        val app = context.applicationContext
        // A second load while one is reading is ignored rather than queued.
        if (_state.value is State.Reading) return
        // Display names are resolved once here and reused for every later kind check.
        val named = uris.map { it to displayName(app, it) }
        // OBB-only picks never open the installer, so they need no permission.
        val needsInstall = named.any { kindOf(it.second) != Kind.OBB }
        // Installing from this app requires the unknown-apps grant. Without it the state asks for
        // the permission and nothing is read.
        if (needsInstall && !app.packageManager.canRequestPackageInstalls()) {
            _state.value = State.NeedsPermission
            return
        }
        // The total is known before any byte is read. Picks whose size the provider doesn't report
        // count as 0, so the total can show 0 MB.
        _state.value = State.Reading(0, named.sumOf { size(app, it.first) } / MB)
        scope.launch {
            try {
                // Every throwable, including errors thrown while parsing, ends up as a Failed
                // state through fail instead of escaping the coroutine.
                loadNow(app, named)
            } catch (t: Throwable) {
                fail(app, t)
            }
        }
    }

    /** Deletes a loaded copy; false if there is none. */
    fun removeCopy(context: Context): Boolean {
        val installDir = File(context.filesDir, "")
        // If there is no loaded copy, the method returns false and the state is left untouched.
        if (!installDir.exists()) return false
        installDir.deleteRecursively()
        File(context.filesDir, "").deleteRecursively()
        _state.value = State.Idle
        Log.i(TAG, "GTA from file: loaded copy removed")
        return true
    }

    /**
     * This is the cache subdirectory that holds bundle copies for the second pass.
     */
    private const val STAGING = ""

    /**
     * Streams the bundles first; if one can't be streamed, reads everything
     * again from a local copy.
     */
    internal fun loadNow(app: Context, picks: List<Pair<Uri, String>>) {
        try {
            // The first pass streams each bundle. readZip throws NeedsCopy if a stream isn't
            // readable as a zip, and that restarts everything.
            loadNow(app, picks, copied = false)
        } catch (_: NeedsCopy) {
            Log.i(TAG, "GTA from file: bundle can't be streamed, reading a copy")
            try {
                // The retry starts again from the first pick. installNow has already abandoned the
                // first session, and OBBs are simply written over.
                loadNow(app, picks, copied = true)
            } finally {
                // Cached bundle copies are removed whether the second pass succeeds or throws.
                File(app.cacheDir, STAGING).deleteRecursively()
            }
        }
    }

    private fun loadNow(
        app: Context,
        picks: List<Pair<Uri, String>>,
        copied: Boolean,
    ) {
        // Both the streaming pass and the copied pass go through this single point.
        installNow(app, picks, copied)
    }

    /**
     * Walks the picked files and hands over what the install is made of:
     * APKs as (name, size, stream), OBBs as (name, stream). Bundles are read
     * as zips ([readZip]).
     */
    private fun walk(
        app: Context,
        picks: List<Pair<Uri, String>>,
        copied: Boolean,
        apk: (name: String, size: Long, input: InputStream) -> Unit,
        obb: (name: String, input: InputStream) -> Unit,
    ) {
        for ((uri, name) in picks) {
            // Unknown names are read as zips; a file that isn't one fails with NeedsCopy and then
            // with the copied read.
            when (kindOf(name).let { if (it == Kind.SKIP) Kind.BUNDLE else it }) {
                Kind.APK -> open(app, uri).use {
                    // A size the provider doesn't report (0) is passed on as -1, which
                    // PackageInstaller's openWrite reads as unknown length.
                    apk(name, size(app, uri).takeIf { s -> s > 0 } ?: -1L, it)
                }
                Kind.OBB -> open(app, uri).use { obb(name, it) }
                else -> {
                    // This counts both APK and OBB entries that were handed on. The misnamed-APK
                    // fallback below runs only when none were.
                    var apks = 0
                    // This is set when the zip has an AndroidManifest.xml at its root, which is
                    // what a bare APK looks like when it is read as a zip.
                    var manifest = false
                    readZip(app, uri, copied) { entry, size, stream ->
                        when (kindOf(entry)) {
                            // Split APKs for ABIs this phone can't run are skipped here.
                            Kind.APK -> if (keepInBundle(entry, Build.SUPPORTED_ABIS.toList())) {
                                apk(entry, size, stream)
                                apks++
                            }
                            Kind.OBB -> { obb(entry, stream); apks++ }
                            else -> if (entry == "AndroidManifest.xml") manifest = true
                        }
                    }
                    // A single APK misnamed as a zip: the bytes still are its one.
                    if (apks == 0 && manifest) {
                        // The zip stream was used up by the entry walk, so the URI is opened again
                        // to pass on the raw bytes.
                        open(app, uri).use {
                            apk("$name.apk", size(app, uri).takeIf { s -> s > 0 } ?: -1L, it)
                        }
                    }
                }
            }
        }
    }

    /** Installs the APKs through a PackageInstaller session and copies the OBBs. */
    private fun installNow(
        app: Context,
        picks: List<Pair<Uri, String>>,
        copied: Boolean,
    ) {
        // The same summed size drives both the progress total and the session size hint.
        val total = picks.sumOf { size(app, it.first) }
        val progress = Progress(total)
        val installer = app.packageManager.packageInstaller
        var session: PackageInstaller.Session? = null
        var sessionId = -1
        var apks = 0
        var obbs = 0
        // When the detector reports an installed copy, its version code is used to name OBBs whose
        // names carry no version.
        val installedVersion = (GtaSaDetector.detect(app) as? GtaStatus.Installed)?.versionCode

        fun openSession(): PackageInstaller.Session {
            // The session is opened lazily and only once, so a pick with only OBBs never creates a
            // session.
            session?.let { return it }
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                // Pinning the package name makes the installer reject a session whose APKs belong
                // to another package.
                setAppPackageName("com.rockstargames.gtasa")
                // The size hint is set only when the providers reported sizes.
                if (total > 0) setSize(total)
            }
            // sessionId is kept so the result PendingIntent can use it as its request code.
            sessionId = installer.createSession(params)
            return installer.openSession(sessionId).also { session = it }
        }

        try {
            walk(app, picks, copied, { entry, size, input ->
                val write = openSession()
                apks++
                val apkName = "".format(apks, entry.substringAfterLast('/').replace(Regex(""), "_"))
                // The callback doesn't close input: for a streamed bundle it is the shared
                // ZipInputStream, and closing it would end the walk.
                write.openWrite(apkName, 0, size).use { s ->
                    copy(input, s, progress)
                    // The data is synced to disk before the write stream closes, so the session
                    // holds complete bytes at commit.
                    write.fsync(s)
                }
            }, { entry, input ->
                copyObb(app, obbName(entry, installedVersion), input, progress)
                obbs++
            })
        } catch (t: Throwable) {
            // Any failure, including NeedsCopy, abandons the half-written session before it is
            // rethrown, so each pass starts clean.
            session?.abandon()
            throw t
        }

        val write = session
        // A null session means no APK reached the callback.
        if (write == null) {
            // Only OBBs, or nothing at all.
            _state.value = if (obbs > 0) State.Done
            else State.Failed(L10n.s(app, R.string.home_gc_load_nothing))
            return
        }
        Log.i(TAG, "GTA from file: $apks APK(s), $obbs" + "" + "${progress.done / MB} MB, session $sessionId")

        // The receiver is registered before commit so the installer's first broadcast can't be
        // missed.
        registerReceiver(app)
        // setPackage limits the result broadcast to this app.
        val callback = Intent(ACTION_RESULT).setPackage(app.packageName)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // From Android 12 on, a PendingIntent must state its mutability. It is mutable here
            // because the installer adds the status extras to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Confirming is set before commit; after that, only onResult moves the state on.
        _state.value = State.Confirming
        write.commit(
            PendingIntent.getBroadcast(app, sessionId, callback, flags).intentSender,
        )
        // Closing after commit releases only this app's handle; the installer carries on with the
        // committed session.
        write.close()
    }

    /**
     * Makes the downloader's copy from what the picks hold: the base APK,
     * the splits, and the native libraries of one ABI, written through
     * [GtaCopy].
     */
    private fun copyNow(
        app: Context,
        picks: List<Pair<Uri, String>>,
        copied: Boolean,
    ) {
        val total = picks.sumOf { size(app, it.first) }
        // The picks, a quarter on top for the libraries, and 64 MB to spare.
        val needed = total / 4 + total + 64 * MB
        val free = runCatching { StatFs(app.filesDir.path).availableBytes }
            .getOrDefault(Long.MAX_VALUE)
        if (total > 0 && free < needed) {
            _state.value = State.Failed(
                L10n.s(app, R.string.home_gc_load_space_need, (needed / MB).toString()),
            )
            return
        }
        val progress = Progress(total)
        val work = File(app.filesDir, "").apply {
            deleteRecursively()
            if (!mkdirs()) error("can't make $path")
        }
        try {
            var obbs = 0
            val apks = ArrayList<ApkParts>()
            walk(app, picks, copied, { entry, _, input ->
                val into = "in-%02d.apk".format(apks.size + 1)
                FileOutputStream(File(work, into)).use {
                    copy(input, it, progress)
                }
                apks += apkParts(File(work, into), entry)
            }, { entry, input ->
                copyObbPrivate(app, entry, input, progress)
                obbs++
            })

            if (apks.isEmpty()) {
                work.deleteRecursively()
                // Only OBBs, or nothing at all.
                _state.value = if (obbs > 0) State.Done
                else State.Failed(L10n.s(app, R.string.home_gc_load_nothing))
                return
            }
            val baseParts = pickBase(apks) ?: throw NotGta()
            val info = app.packageManager.getPackageArchiveInfo(File(work, baseParts.file).path, 0)
            if (info == null || info.packageName != "com.rockstargames.gtasa") throw NotGta()
            val base = File(work, baseParts.file)
            base.renameTo(File(work, "base.apk"))
            val splits = ArrayList<String>()
            val dexSplits = ArrayList<String>()
            val apkFiles = ArrayList<Pair<File, ApkParts>>()
            apkFiles += File(work, "base.apk") to baseParts
            for (parts in apks) {
                if (parts === baseParts) continue
                val into = "split-%02d.apk".format(splits.size + 1)
                File(work, parts.file).renameTo(File(work, into))
                splits += into
                if (parts.hasDex) dexSplits += into
                apkFiles += File(work, into) to parts
            }

            // One ABI: the process's own if the APKs bring it, else the best
            // the phone runs.
            var abi = if (android.os.Process.is64Bit()) "" else "armeabi-v7a"
            pickAbi(apks.flatMap { it.libAbis }.toSet(), abi, Build.SUPPORTED_ABIS.toList())?.let { abi = it }
            val libs = File(File(work, "lib"), abi).apply { mkdirs() }
            var libCount = 0
            for ((file, _) in apkFiles) {
                ZipFile(file).use { zip ->
                    for (entry in zip.entries()) {
                        val lib = libName(entry.name, abi) ?: continue
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(File(libs, lib)).use { out ->
                                input.copyTo(out, 65536)
                            }
                        }
                        libCount++
                    }
                }
            }

            for ((file, _) in apkFiles) {
                file.setReadOnly()
            }

            GtaCopy.write(work, info.versionName, PackageInfoCompat.getLongVersionCode(info), abi, splits, dexSplits)

            // Old to one side, new in, old gone.
            val live = File(app.filesDir, "")
            val old = File(app.filesDir, "gta-new-old")
            old.deleteRecursively()
            if (live.exists() && !live.renameTo(old)) live.deleteRecursively()
            if (!work.renameTo(live)) error("can't move the copy into place")
            old.deleteRecursively()
            Log.i(
                TAG,
                "GTA from file: copy ${info.versionName}, ${apks.size} APK(s), " +
                    "$libCount $abi lib(s), $obbs" + "" + "${progress.done / MB}" + "",
            )
            _state.value = State.Done
        } catch (t: Throwable) {
            work.deleteRecursively()
            throw t
        }
    }

    /**
     * An APK of the load: its file in the work directory, its name in the
     * picks, whether it has classes.dex, and the ABIs it has libraries for.
     */
    data class ApkParts(val file: String, val name: String, val hasDex: Boolean, val libAbis: Set<String>)

    /**
     * The base APK: one with classes.dex, preferring one whose name starts
     * with "base".
     */
    fun pickBase(apks: List<ApkParts>): ApkParts? {
        /**
         * Only APKs with classes.dex can be the base. With no such APK the result is null.
         */
        val withSources = apks.filter { it.hasDex }
        /**
         * For example, from [split_config.apk, base.apk] where both have dex, base.apk is chosen;
         * if no name starts with "base", the first APK with dex is chosen.
         */
        return withSources.firstOrNull {
            it.name.substringAfterLast('/').lowercase().startsWith("base")
        } ?: withSources.firstOrNull()
    }

    /**
     * The host ABI if available, else the first of the phone's ABIs that is
     * available, else any available one.
     */
    fun pickAbi(available: Set<String>, hostAbi: String, phoneAbis: List<String>): String? =
        when {
            // For example, with available {armeabi-v7a, arm64-v8a}, host x86 and phone ABIs
            // [arm64-v8a, armeabi-v7a], the host isn't available, so arm64-v8a is returned.
            hostAbi in available -> hostAbi
            else -> phoneAbis.firstOrNull { it in available } ?: available.firstOrNull()
        }

    /** The library file name of an entry under lib/<abi>/, or null; names
     *  with path parts are refused. */
    fun libName(entry: String, abi: String): String? {
        // The prefix ties the entry to exactly one ABI directory.
        val prefix = "lib/$abi/"
        if (!entry.startsWith(prefix) || !entry.endsWith("")) return null
        val file = entry.removePrefix(prefix)
        // Separators and ".." are refused so the result can't point outside the library folder;
        // "lib/armeabi-v7a/sub/x" returns null.
        return file.takeIf {
            it.isNotEmpty() && '/' !in it && '\\' !in it && it != ".."
        }
    }

    /** Reads an APK's entries; a file that isn't a zip is not GTA. */
    private fun apkParts(file: File, name: String): ApkParts =
        try {
            ZipFile(file).use { zip ->
                val abis = HashSet<String>()
                var hasDex = false
                for (entry in zip.entries()) {
                    val entryName = entry.name
                    if (entryName == "classes.dex") hasDex = true
                    if (entryName.startsWith("lib/") && entryName.endsWith("")) {
                        entryName.split(*charArrayOf()).getOrNull(1)?.let { abis += it }
                    }
                }
                ApkParts(file.name, name, hasDex, abis)
            }
        } catch (e: ZipException) {
            throw NotGta()
        }

    /** Writes an OBB into the app's own OBB directory, named for this package. */
    private fun copyObbPrivate(app: Context, entry: String, input: InputStream, progress: Progress) {
        val dir = app.obbDir
        val name = obbName(entry, null).replace("com.rockstargames.gtasa", app.packageName)
        val target = File(dir, name)
        writeAtomically(target, input, progress)
        Log.i(TAG, "" + target.path)
    }

    /** Writes into GTA's OBB directory if it is writable, else into our own. */
    private fun copyObb(app: Context, entry: String, input: InputStream, progress: Progress) {
        // This is the shared external obb tree that the game's own package reads from.
        val external = Environment.getExternalStorageDirectory()
        val real = File(external, "Android/obb/com.rockstargames.gtasa")
        // The probe file tests real write access, since mkdirs can fail silently. Any exception,
        // or a failed delete, counts as not usable.
        val usable = runCatching {
            real.mkdirs()
            val probe = File(real, ".urp-probe")
            probe.outputStream().use {}
            probe.delete()
        }.getOrDefault(false)

        val target = if (usable) {
            File(real, entry)
        } else {
            // The fallback renames the OBB after this app's package so it fits this app's own OBB
            // directory.
            File(app.obbDir, entry.replace("com.rockstargames.gtasa", app.packageName))
        }
        writeAtomically(target, input, progress)
        Log.i(TAG, "" + target.path)
    }

    private fun writeAtomically(target: File, input: InputStream, progress: Progress) {
        // The parent folder is created first, because writing the .part file next to the target
        // needs it.
        target.parentFile?.mkdirs()
        // Writing to a .part file first means a failed or cut-off copy never leaves a truncated
        // OBB under the real name.
        val partial = File("${target.path}.part")
        try {
            partial.outputStream().use { out -> copy(input, out, progress) }
        } catch (t: Throwable) {
            // A failed copy removes its partial file before the error propagates.
            partial.delete()
            throw t
        }
        // If the rename fails, for example because the target already exists, the old target is
        // deleted and the rename is tried once more.
        if (!partial.renameTo(target)) {
            target.delete()
            if (!partial.renameTo(target)) error("can't write ${target.path}")
        }
    }

    /**
     * The counters are mutable and shared by every copy in one pass; shown is the last whole MB
     * that was posted.
     */
    private class Progress(val total: Long) {
        var done = 0L
        var shown = -1L
    }

    private fun copy(input: InputStream, out: OutputStream, progress: Progress) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            // A negative read means end of stream. For a ZipInputStream that is the end of the
            // current entry only.
            if (read < 0) break
            out.write(buffer, 0, read)
            progress.done += read
            val shown = progress.done / MB
            // The state is posted only every 8 MB so the flow isn't flooded. Starting from shown =
            // -1, the first post comes at 7 MB and the next at 15 MB.
            if (shown >= progress.shown + 8) {
                progress.shown = shown
                _state.value = State.Reading(shown, progress.total / MB)
            }
        }
    }

    /** The "this isn't GTA" signal, told apart from IO failures by type. */
    private class NotGta : Exception()

    /** A bundle that can't be read as a stream. */
    private class NeedsCopy : Exception()

    internal fun fail(app: Context, t: Throwable) {
        /**
         * The full throwable goes to the log, while users see only the localised messages below.
         */
        Log.w(TAG, "GTA from file failed", t)
        /**
         * When the exception has no message, its class name is used instead.
         */
        val detail = t.message ?: t.javaClass.simpleName
        _state.value = State.Failed(
            when {
                t is NotGta -> L10n.s(app, R.string.home_gc_load_not_gta)
                // Running out of disk space shows up as an IOException whose message contains
                // ENOSPC, and it gets the dedicated space message.
                t is IOException && detail.contains("ENOSPC", ignoreCase = true) ->
                    L10n.s(app, R.string.home_gc_load_space)
                else -> L10n.s(app, R.string.home_gc_load_read_failed, detail)
            },
        )
    }

    /**
     * Reads a bundle entry by entry: streamed, or from a copy in the cache.
     * A stream that isn't a readable zip asks for the copy ([NeedsCopy]).
     */
    private fun readZip(
        app: Context,
        uri: Uri,
        copied: Boolean,
        take: (name: String, size: Long, input: InputStream) -> Unit,
    ) {
        // The copied mode reads through ZipFile, which uses the central directory, so entry sizes
        // are known and local-header quirks that break streaming don't matter.
        if (copied) {
            val dir = File(app.cacheDir, STAGING).apply { mkdirs() }
            val zip = File(dir, "bundle-${uri.hashCode()}.zip")
            // A bundle already in the staging folder is not copied again.
            if (!zip.exists()) {
                // The temp-then-rename step keeps a cut-off copy from ever looking complete to the
                // exists check above.
                val temp = File("${zip.path}.part")
                open(app, uri).use { input -> FileOutputStream(temp).use { input.copyTo(it, 64 * 1024) } }
                temp.renameTo(zip)
            }
            ZipFile(zip).use { file ->
                for (entry in file.entries()) {
                    // Directory entries carry no data and are never handed on.
                    if (entry.isDirectory) continue
                    file.getInputStream(entry).use { take(entry.name, entry.size, it) }
                }
            }
            return
        }
        try {
            val stream = open(app, uri)
            // The provider stream is wrapped only if it isn't buffered already, to avoid double
            // buffering.
            ZipInputStream(
                if (stream is BufferedInputStream) stream
                else BufferedInputStream(stream, 64 * 1024),
            ).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.isDirectory) continue
                    // The zip stream itself is handed on, and it reads only the current entry. The
                    // size can be -1 when the local header doesn't record it.
                    take(entry.name, entry.size, zip)
                }
            }
        } catch (e: ZipException) {
            Log.w(TAG, "GTA from file: zip stream", e)
            throw NeedsCopy()
        }
    }

    // --- installer -----------------------------------------------------

    private fun registerReceiver(context: Context) {
        if (receiverRegistered) return
        receiverRegistered = true
        // Registering as not exported means only broadcasts from the system installer, or from
        // this app, can reach the receiver.
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    onResult(context, intent)
                }
            },
            IntentFilter(ACTION_RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /** Called by the receiver with the installer's verdict. */
    internal fun onResult(context: Context, intent: Intent) {
        // A missing status counts as a plain failure, which ends in the generic message branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        Log.i(TAG, "GTA from file: install status $status $message")
        _state.value = when (status) {
            // The installer needs the user's consent and sends the confirm screen as an intent.
            // The state stays Confirming until a later broadcast brings the real outcome.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    // NEW_TASK is required because the context here is not an activity. A failure
                    // to launch is only logged.
                    runCatching { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { e -> Log.w(TAG, "GTA from file: confirm screen", e) }
                }
                State.Confirming
            }
            PackageInstaller.STATUS_SUCCESS -> State.Done
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                State.Failed(L10n.s(context, R.string.home_gc_load_cancelled))
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                State.Failed(L10n.s(context, R.string.home_gc_load_conflict))
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                State.Failed(L10n.s(context, R.string.home_gc_load_space))
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                State.Failed(L10n.s(context, R.string.home_gc_load_incompatible))
            PackageInstaller.STATUS_FAILURE_INVALID ->
                State.Failed(L10n.s(context, R.string.home_gc_load_not_gta))
            else -> State.Failed(
                L10n.s(
                    context,
                    R.string.home_gc_load_failed,
                    message.ifBlank { status.toString() },
                ),
            )
        }
    }

    /**
     * A provider that returns null for a stream is treated as an IO failure.
     */
    private fun open(app: Context, uri: Uri): InputStream =
        app.contentResolver.openInputStream(uri) ?: throw IOException("can't open $uri")

    /**
     * If the query fails or has no row, the URI's last path segment is used, or an empty name,
     * which kindOf then sorts like any unknown file.
     */
    private fun displayName(app: Context, uri: Uri): String =
        runCatching {
            app.contentResolver.query(
                uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()

    /**
     * Failures and null sizes both give 0, which callers read as unknown.
     */
    private fun size(app: Context, uri: Uri): Long =
        runCatching {
            app.contentResolver.query(
                uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null,
            )?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L }
        }.getOrNull() ?: 0L
}
