/*
 * Checks the app's files and the installed game, reports problems as Finding lists grouped by
 * Area, repairs them, and measures and clears storage. check() and repair() publish progress
 * through the shared _state flow and run their work on a background IO scope. busy keeps a new
 * check from starting while a check or a repair is already running. runCheck() calls the per-area
 * checks in a fixed order, and fix() applies the Fix of one Finding. usage() and clear() work with
 * Category entries, and every deletion goes through deleteOurs, which only touches the app's own
 * directories.
 */
package net.dramevan.mobile.files

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.BuildConfig
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.SoundAccess
import net.dramevan.mobile.SoundImporter
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.crash.CrashUploader
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.data.LegacyGameData
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.game.RemoteFeatures
import net.dramevan.mobile.game.SoundPack
import net.dramevan.mobile.update.GameData

object FileDoctor {
    /**
     * Tag used by the Log.i calls in quickCheck and clear.
     */
    private const val TAG = "urpfiles"

    /**
     * Names are resolved against ctx.filesDir in checkSettings, and each is tested with
     * SettingsRules.problem. A name added here is also covered by the RESET_SETTINGS repair.
     */
    val SETTINGS_FILES = listOf(
        "game_setup.properties", "ingame_settings.properties", "graphics.properties", "controls.properties",
        "controls_seen.txt", "mods.properties", "voice.properties", "gyro.properties", "quick_commands.txt",
        "gamepad.properties", "access.properties",
    )

    /**
     * Idle holds until the first check. Checking carries a localized step label and a 0..1
     * progress value. repair() only proceeds from Done, and reads its findings from there.
     */
    sealed interface State {
        data object Idle : State
        data class Checking(val step: String, val progress: Float) : State
        data class Repairing(val step: String) : State
        data class Done(
            val findings: List<Finding>,
            val notes: List<String> = emptyList(),
        ) : State {
            /**
             * Recomputed from findings on every read. It is not stored.
             */
            val summary: CheckSummary get() = CheckSummary.of(findings)
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks and repairs
     * can still start. IO suits the file scanning.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Internal so that code elsewhere in the module can publish states. Readers outside the module
     * use the read-only state.
     */
    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Derived from the current state only. check() uses it to drop overlapping requests.
     */
    val busy: Boolean get() = _state.value is State.Checking || _state.value is State.Repairing

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so internal filesDir is
     * the fallback.
     */
    fun storage(ctx: Context): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir

    /**
     * Read by both checkModels and usage, so a move here changes both.
     */
    fun modelCache(ctx: Context): File = File(storage(ctx), "urpdl/cache")

    fun gameRunning(ctx: Context): Boolean = CrashReports.isGameProcessAlive(ctx)

    /**
     * Passed to ModRules.problem so each mod file is judged against the bitness of the running
     * process.
     */
    private fun hostBits(): Int = if (android.os.Process.is64Bit()) 64 else 32

    fun check(ctx: Context) {
        // Requests made while checking or repairing are ignored. They are not queued.
        if (busy) return
        // The application context is used so the background job holds no activity.
        val app = ctx.applicationContext
        // State is set before the launch, so busy is already true for any call that arrives right
        // after.
        _state.value = State.Checking(L10n.s(app, Area.GTA.title), 0f)
        scope.launch { checkFiles(app) }
    }

    /**
     * Runs synchronously on the caller's thread and concatenates the findings of each area. The
     * progress callback gets a localized step title and a fraction. checkFlags has no step of its
     * own, so it runs while the settings title at 0.92 is still showing.
     */
    fun runCheck(ctx: Context, progress: (String, Float) -> Unit = { _, _ -> }): List<Finding> {
        fun runCheckTitle(area: Area): String = L10n.s(ctx, area.title)
        val all = mutableListOf<Finding>()
        progress(runCheckTitle(Area.GTA), 0f);     all += checkGta(ctx)
        progress(runCheckTitle(Area.SAMP_DATA), 0.10f); all += checkSampData(ctx)
        progress(runCheckTitle(Area.SOUND), 0.15f); all += checkSound(ctx)
        // Worked example: with done=5 and total=10, progress is 5*0.50/10+0.30 = 0.55. With
        // total=0, maxOf(1, total) keeps the division defined.
        val models = runCheckTitle(Area.MODELS)
        progress(models, 0.30f)
        // Model verification fills the 0.30..0.80 part of the progress bar.
        all += checkModels(ctx) { done, total -> progress(models, done * 0.50f / maxOf(1, total) + 0.30f) }
        progress(runCheckTitle(Area.MODS), 0.82f); all += checkMods(ctx)
        progress(runCheckTitle(Area.SETTINGS), 0.92f); all += checkSettings(ctx)
        all += checkFlags(ctx)
        progress(L10n.s(ctx, R.string.files_step_done), 1f)
        return all
    }

    /**
     * If no build is detected, the result is a single BROKEN finding and nothing else is checked.
     */
    fun checkGta(ctx: Context): List<Finding> {
        val build = GtaSaDetector.build(ctx)
            ?: return listOf(Finding(Area.GTA, Severity.BROKEN,
                L10n.s(ctx, R.string.files_gta_missing), L10n.s(ctx, R.string.files_gta_missing_detail),
                Fix.PLAY_STORE))
        val all = mutableListOf<Finding>()
        // The bit count is used when it is known (elfBits > 0). Otherwise the label uses the ABI.
        val ver = if (build.elfBits > 0) L10n.s(ctx, R.string.files_gta_name_bits, build.versionName, build.elfBits.toString())
                  else L10n.s(ctx, R.string.files_gta_name_abi, build.versionName, build.abi)

        build.problem(ctx)?.let { p ->
            all += Finding(Area.GTA, Severity.BROKEN,
                L10n.s(ctx, R.string.files_gta_cant_run, ver), p, Fix.PLAY_STORE)
        }

        // For a copy, the files come from its parts. Otherwise they are the base sourceDir plus
        // any splitSourceDirs of the installed package. Any exception, including a package that is
        // not installed, yields an empty list, so no parts finding is raised.
        val broken = runCatching {
            (if (build.fromCopy) GtaSaDetector.copy(ctx)?.parts() ?: emptyList()
             else ctx.packageManager.getApplicationInfo("com.rockstargames.gtasa", 0)
                    .let { (listOfNotNull(it.sourceDir) + (it.splitSourceDirs ?: emptyArray()))
                            .map { p -> java.io.File(p) } })
                .filterNot { it.isFile && it.canRead() }
        }.getOrDefault(emptyList())
        if (broken.isNotEmpty()) {
            all += Finding(Area.GTA, Severity.BROKEN,
                L10n.s(ctx, R.string.files_gta_parts_missing),
                L10n.s(ctx, R.string.files_gta_parts_missing_detail, broken.joinToString { it.name }),
                Fix.PLAY_STORE)
        }

        // Game data is only assessed when the library is not libGame.so. It is reported under
        // Area.GAME_DATA, offering COPY_GAME_DATA when the data is missing.
        if (build.library != "libGame.so") {
            if (LegacyGameData.present(ctx))
                all += Finding(Area.GAME_DATA, Severity.OK,
                    L10n.s(ctx, R.string.files_game_data_ready),
                    L10n.s(ctx, R.string.files_game_data_ready_detail, build.versionName))
            else
                all += Finding(Area.GAME_DATA, Severity.BROKEN,
                    L10n.s(ctx, R.string.files_game_data_missing),
                    L10n.s(ctx, R.string.files_game_data_missing_detail), Fix.COPY_GAME_DATA)
        }
        // Only the BROKEN findings above use Area.GTA, so any of them suppresses the headline.
        // GAME_DATA findings do not count here.
        if (all.any { it.area == Area.GTA }) return all

        // A partly supported build gets WARN and a detail listing featuresOff. Otherwise the
        // detail is empty.
        val sev = if (build.partly) Severity.WARN else Severity.OK
        val headline = build.supportLine() ?: L10n.s(ctx, R.string.files_gta_supported, ver)
        val plans = if (build.partly) L10n.s(ctx, R.string.files_gta_features_off, build.table?.featuresOff?.joinToString() ?: "") else ""
        // Inserted at index 0 so that the headline comes before any GAME_DATA finding.
        all.add(0, Finding(Area.GTA, sev, headline, plans))
        return all
    }

    /**
     * Always returns exactly one finding: OK, or BROKEN with the names of the missing items.
     */
    fun checkSampData(ctx: Context): List<Finding> {
        val missing = SampDataRules.missing(GameData.dir(ctx))
        return listOf(if (missing.isEmpty()) Finding(Area.SAMP_DATA, Severity.OK,
                L10n.s(ctx, R.string.files_samp_ok))
        else Finding(Area.SAMP_DATA, Severity.BROKEN, L10n.s(ctx, R.string.files_samp_incomplete),
                L10n.s(ctx, R.string.files_samp_incomplete_detail, missing.joinToString()), Fix.REDOWNLOAD_SAMP_DATA))
    }

    fun checkSound(ctx: Context): List<Finding> = buildList {
        val root = SoundPack.root(ctx)
        // Only .osw files in assets/audio/sfx and assets/audio/streams are examined. A missing
        // directory makes listFiles return null, which orEmpty turns into no files.
        val files = listOf("sfx", "streams").flatMap { java.io.File(root, "assets/audio/$it").listFiles().orEmpty().filter { f -> f.name.endsWith(".osw") } }
        val broken = files.filter { SoundRules.problem(it) != null }
        if (broken.isNotEmpty()) {
            add(Finding(Area.SOUND, Severity.BROKEN,
                L10n.p(ctx, R.plurals.files_sound_damaged, broken.size, broken.size),
                L10n.p(ctx, R.plurals.files_sound_damaged_detail, broken.size, broken.joinToString { it.name }),
                Fix.REIMPORT_SOUND,
                files = broken + broken.map { java.io.File(it.path + ".idx") }.filter { it.exists() }))
        }
        // Leftovers from an interrupted copy are reported separately as a WARN, with DELETE_FILES
        // as the fix.
        val leftovers = leftoversIn(root)
        if (leftovers.isNotEmpty()) {
            add(Finding(Area.SOUND, Severity.WARN,
                L10n.s(ctx, R.string.files_sound_half_copied),
                L10n.p(ctx, R.plurals.files_left_from_copy, leftovers.size, leftovers.size),
                Fix.DELETE_FILES, leftovers))
        }
        val sfx = SoundPack.sfxCount(ctx); val streams = SoundPack.streamCount(ctx)
        val importing = SoundImporter.state.value
        // Only the first matching branch adds a finding. A complete pack with broken files matches
        // none of them, so only the BROKEN finding above describes it.
        when {
            SoundPack.complete(ctx) && broken.isEmpty() ->
                add(Finding(Area.SOUND, Severity.OK, L10n.s(ctx, R.string.files_sound_imported)))
            importing is SoundImporter.State.Copying ->
                add(Finding(Area.SOUND, Severity.OK, L10n.s(ctx, R.string.files_sound_importing),
                    L10n.s(ctx, R.string.files_sound_importing_detail, importing.megabytes.toString())))
            !SoundPack.complete(ctx) -> {
                // fromPlay and needsGrant are only consulted when a build is detected.
                // REIMPORT_SOUND is offered only when the game is present and fromPlayStore is
                // false.
                val gta = GtaSaDetector.build(ctx) != null
                val fromPlay = gta && SoundAccess.fromPlayStore(ctx)
                val reason = SoundAccess.reason(ctx, gta, fromPlay, gta && SoundAccess.needsGrant(ctx))
                // The summary is "none" when both counts are zero and "partly" otherwise. The
                // detail shows each count against the size of SoundPack.SFX or SoundPack.STREAMS.
                val summary = L10n.s(ctx, if (sfx + streams == 0) R.string.files_sound_none else R.string.files_sound_partly)
                val detail = L10n.s(ctx, R.string.files_sound_partly_detail,
                    sfx.toString(), SoundPack.SFX.size.toString(), streams.toString(), SoundPack.STREAMS.size.toString(), reason)
                add(Finding(Area.SOUND, Severity.WARN, summary, detail, if (gta && !fromPlay) Fix.REIMPORT_SOUND else Fix.NONE))
            }
        }
    }

    /**
     * Verifies the model cache, passing the (done, total) progress straight through. Bad files
     * become BROKEN and stray files become WARN, and both can be deleted.
     */
    fun checkModels(ctx: Context, progress: (Int, Int) -> Unit = { _, _ -> }): List<Finding> {
        val scan = ModelCache.verify(modelCache(ctx), progress)
        return buildList {
            if (scan.bad.isNotEmpty()) {
                // Server names come from the parent directory of each bad file. They are
                // de-duplicated, then passed through ModelCache.label.
                val servers = scan.bad.mapNotNull { it.parentFile?.name }.distinct().joinToString { ModelCache.label(it) }
                add(Finding(Area.MODELS, Severity.BROKEN,
                    L10n.p(ctx, R.plurals.files_models_damaged, scan.bad.size, scan.bad.size),
                    L10n.p(ctx, R.plurals.files_models_damaged_detail, scan.bad.size, L10n.bidi(ctx, servers)),
                    Fix.DELETE_FILES, scan.bad))
            }
            if (scan.stray.isNotEmpty()) {
                add(Finding(Area.MODELS, Severity.WARN, L10n.s(ctx, R.string.files_models_unfinished),
                    L10n.p(ctx, R.plurals.files_left_from_downloads, scan.stray.size, scan.stray.size),
                    Fix.DELETE_FILES, scan.stray))
            }
            // isEmpty refers to the list being built, so the OK finding appears only when neither
            // problem was added.
            if (isEmpty()) add(Finding(Area.MODELS, Severity.OK,
                if (scan.checked == 0) L10n.s(ctx, R.string.files_models_none)
                else L10n.p(ctx, R.plurals.files_models_checked, scan.checked, scan.checked),
                if (scan.servers.isEmpty()) "" else L10n.s(ctx, R.string.files_models_from,
                    L10n.bidi(ctx, scan.servers.joinToString { it.label }))))
        }
    }

    /**
     * A problem in an enabled mod is BROKEN when loadMods is true and WARN otherwise. Both offer
     * DISABLE_MODS, acting on the listed paths.
     */
    fun checkMods(ctx: Context): List<Finding> = buildList {
        val on = Mods.loadMods(ctx)
        val installed = Mods.list(ctx)
        val findings = installed.mapNotNull { mod -> ModRules.problem(mod.file, hostBits())?.let { mod to it } }
        // Problems are split by each mod's enabled flag. Disabled mods get a finding with no fix,
        // whose detail names the mods folder path.
        val enabled = findings.filter { it.first.enabled }; val off = findings.filterNot { it.first.enabled }
        if (enabled.isNotEmpty()) {
            add(Finding(Area.MODS, if (on) Severity.BROKEN else Severity.WARN,
                L10n.p(ctx, R.plurals.files_mods_cant_load, enabled.size, enabled.size),
                L10n.p(ctx, R.plurals.files_mods_cant_load_detail, enabled.size,
                    enabled.joinToString("; ") { (m, why) -> why.text(ctx, m.name()) }),
                Fix.DISABLE_MODS, mods = enabled.map { it.first.path }))
        }
        if (off.isNotEmpty()) {
            add(Finding(Area.MODS, Severity.WARN,
                L10n.p(ctx, R.plurals.files_mods_off_cant_load, off.size, off.size),
                L10n.p(ctx, R.plurals.files_mods_off_cant_load_detail, off.size,
                    off.joinToString("; ") { (m, why) -> why.text(ctx, m.name()) }, "Android/data/${ctx.packageName}/files/mods")))
        }
        val empty = ModRules.emptyScripts(Mods.scriptFolders(ctx))
        if (empty.isNotEmpty()) {
            add(Finding(Area.MODS, Severity.WARN,
                L10n.p(ctx, R.plurals.files_mods_empty_scripts, empty.size, empty.size),
                L10n.s(ctx, R.string.files_mods_empty_scripts_detail, empty.joinToString { it.name })))
        }
        // Leftovers are collected from the mods directory and from each script folder.
        val unfinished = (listOf(Mods.modsDir(ctx)) + Mods.scriptFolders(ctx)).flatMap { leftoversIn(it) }
        if (unfinished.isNotEmpty()) {
            add(Finding(Area.MODS, Severity.WARN, L10n.s(ctx, R.string.files_mods_half_copied),
                L10n.p(ctx, R.plurals.files_left_from_copy, unfinished.size, unfinished.size),
                Fix.DELETE_FILES, unfinished))
        }

        // Added only when no other mod finding exists. The detail mentions the switched-off state
        // only when mods are installed but loadMods is false.
        if (isEmpty()) add(Finding(Area.MODS, Severity.OK,
            if (installed.isEmpty()) L10n.s(ctx, R.string.files_mods_none)
            else L10n.p(ctx, R.plurals.files_mods_fine, installed.size, installed.size),
            if (installed.isNotEmpty() && !on) L10n.s(ctx, R.string.files_mods_switched_off) else ""))
    }

    fun checkSettings(ctx: Context): List<Finding> = buildList {
        val files = SETTINGS_FILES.map { File(ctx.filesDir, it) }
        // Each damaged file is paired with its problem, so the detail can name the file. Files
        // without a problem are dropped.
        val broken = files.mapNotNull { f -> SettingsRules.problem(f)?.let { f to it } }
        if (broken.isNotEmpty()) {
            add(Finding(Area.SETTINGS, Severity.BROKEN,
                L10n.p(ctx, R.plurals.files_settings_damaged, broken.size, broken.size),
                L10n.p(ctx, R.plurals.files_settings_damaged_detail, broken.size,
                    broken.joinToString("; ") { (f, why) -> why.text(ctx, f.name) }),
                Fix.RESET_SETTINGS, broken.map { it.first }))
        }
        // Only plain files directly in filesDir are considered, and subdirectories are skipped. A
        // null listing counts as empty.
        val leftovers = (ctx.filesDir.listFiles() ?: emptyArray()).filter { it.isFile && isLeftover(it.name) }
        if (leftovers.isNotEmpty()) {
            add(Finding(Area.SETTINGS, Severity.WARN, L10n.s(ctx, R.string.files_settings_unfinished),
                L10n.p(ctx, R.plurals.files_left_from_save, leftovers.size, leftovers.size),
                Fix.DELETE_FILES, leftovers))
        }
        if (isEmpty()) add(Finding(Area.SETTINGS, Severity.OK, L10n.s(ctx, R.string.files_settings_ok)))
    }

    fun checkFlags(ctx: Context): List<Finding> {
        val file = File(ctx.filesDir, FLAGS_FILE)
        // A damaged flags file returns straight away with REFETCH_FLAGS. The file is then not read
        // as a list.
        SettingsRules.problem(file)?.let { problem ->
            return listOf(Finding(Area.FLAGS, Severity.BROKEN,
                L10n.s(ctx, R.string.files_flags_damaged),
                L10n.s(ctx, R.string.files_flags_damaged_detail, problem.text(ctx, FLAGS_FILE)), Fix.REFETCH_FLAGS,
                files = listOf(file)))
        }
        // A missing file means no flags are off. Otherwise each trimmed, non-blank line is one
        // feature name.
        val off = if (file.isFile) file.readText().lines().map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
        return listOf(Finding(Area.FLAGS, Severity.OK,
            L10n.s(ctx, R.string.files_flags_ok),
            if (off.isEmpty()) "" else L10n.s(ctx, R.string.files_flags_off, off.joinToString())))
    }

    // Only reports broken items; the slower checks are skipped once the time budget is used up.
    fun quickCheck(ctx: Context, budgetMs: Long = 250): List<Finding> {
        val start = System.nanoTime()
        // Milliseconds left, truncated by the integer division. Example: with a budget of 250 and
        // 260 ms elapsed, left() is -10, so the later steps are skipped.
        fun left() = budgetMs - (System.nanoTime() - start) / 1_000_000
        val all = mutableListOf<Finding>()
        // Settings and flags always run, whatever the budget. The budget is checked only before
        // the mods and sound steps, so a slow step can still overrun it.
        all += checkSettings(ctx).filter { it.severity == Severity.BROKEN }
        all += checkFlags(ctx).filter { it.severity == Severity.BROKEN }
        // Mods are checked only when loadMods is true, and only BROKEN results are kept.
        if (left() > 0 && Mods.loadMods(ctx)) all += checkMods(ctx).filter { it.severity == Severity.BROKEN }
        if (left() > 0) {
            val root = SoundPack.root(ctx)
            // Only zero-length .osw files are flagged here. The fuller SoundRules test is left to
            // checkSound.
            val emptyOsw = listOf("sfx", "streams").flatMap { java.io.File(root, "assets/audio/$it").listFiles().orEmpty().filter { f -> f.name.endsWith(".osw") && f.length() == 0L } }
            if (emptyOsw.isNotEmpty()) all += Finding(Area.SOUND, Severity.BROKEN,
                L10n.s(ctx, R.string.files_sound_damaged_quick), fix = Fix.REIMPORT_SOUND, files = emptyOsw)
        }
        Log.i(TAG, "quick check: ${all.size} problem(s) in ${(System.nanoTime() - start) / 1_000_000} ms")
        return all
    }

    fun repair(ctx: Context, redownloadSampData: () -> Unit) {
        // Without a Done state there is nothing to repair, and the call returns silently.
        val done = _state.value as? State.Done ?: return
        val app = ctx.applicationContext
        if (gameRunning(app)) {
            // The findings are kept and a note asking to leave the game is added. Nothing is
            // changed on disk.
            _state.value = done.copy(notes = listOf(L10n.s(app, R.string.files_repair_leave_game)))
            return
        }
        _state.value = State.Repairing(L10n.s(app, R.string.files_step_repairing))
        // Repairing is set before the launch, so busy blocks overlapping checks and repairs.
        scope.launch { repairFindings(done, app, redownloadSampData) }
    }

    /**
     * Performs the action of one Finding and returns a trimmed, localized message. NONE and
     * PLAY_STORE return an empty string, because nothing is done in the app for them.
     */
    internal fun fix(ctx: Context, f: Finding, redownloadSampData: () -> Unit): String {
        val message = when (f.fix) {
            Fix.DELETE_FILES -> {
                // The count reflects actual deletions, so it can be lower than f.files.size.
                val removed = deleteOurs(ctx, f.files)
                L10n.p(ctx, R.plurals.files_fixed_removed, removed, L10n.s(ctx, f.area.title), removed)
            }
            Fix.REIMPORT_SOUND -> {
                // The old files are removed before the importer restarts.
                deleteOurs(ctx, f.files)
                SoundImporter.restart(ctx)
                L10n.s(ctx, R.string.files_fixed_sound)
            }
            Fix.COPY_GAME_DATA ->
                if (LegacyGameData.start(ctx)) L10n.s(ctx, R.string.files_fixed_game_data)
                else L10n.s(ctx, R.string.files_fixed_game_data_cant)
            Fix.REDOWNLOAD_SAMP_DATA -> {
                // installed.json in the game data directory is deleted before the caller's
                // redownload callback runs.
                File(GameData.dir(ctx), "installed.json").delete()
                redownloadSampData()
                L10n.s(ctx, R.string.files_fixed_samp)
            }
            Fix.DISABLE_MODS -> {
                // The message counts the listed paths, not confirmed changes.
                for (path in f.mods) Mods.setEnabled(ctx, path, false)
                L10n.p(ctx, R.plurals.files_fixed_mods, f.mods.size, f.mods.size)
            }
            Fix.RESET_SETTINGS -> {
                // Broken settings are moved aside; if that fails they are deleted.
                for (file in f.files) {
                    val aside = SettingsRules.aside(file)
                    // Any older aside copy is removed first, so the rename has a free target.
                    aside.delete()
                    if (!file.renameTo(aside)) file.delete()
                }
                L10n.s(ctx, R.string.files_fixed_settings, f.files.joinToString { it.name })
            }
            Fix.REFETCH_FLAGS -> {
                for (file in f.files) file.delete()
                // Runs after the flag file is deleted, using RemoteFeatures.BASE and the app's
                // VERSION_CODE.
                RemoteFeatures.refresh(ctx, RemoteFeatures.BASE, BuildConfig.VERSION_CODE)
                L10n.s(ctx, R.string.files_fixed_flags)
            }
            Fix.NONE, Fix.PLAY_STORE -> ""
        }
        return message.trim()
    }

    // Deletes only files inside the app's own directories and returns how many went.
    private fun deleteOurs(ctx: Context, files: List<File>): Int {
        val roots = ours(ctx)
        // A file counts only when it lies under one of the roots and its delete succeeds.
        // Directories are removed recursively, and files outside the roots are skipped without
        // notice.
        return files.count { f -> inside(f, roots) && if (f.isDirectory) f.deleteRecursively() else f.delete() }
    }

    /**
     * The trailing separator keeps a sibling with a shared prefix, such as files2 next to files,
     * from matching. listOfNotNull drops any root that is null.
     */
    private fun ours(ctx: Context): List<String> =
        listOfNotNull(ctx.getExternalFilesDir(null), ctx.filesDir, ctx.cacheDir, ctx.codeCacheDir, Mods.monetDir(ctx), Mods.amlModsDir(ctx))
            .map { it.canonicalPath + File.separator }

    private fun inside(f: File, roots: List<String>): Boolean {
        // The canonical path resolves ".." and symlinks before the prefix test. Failing to resolve
        // it counts as outside.
        val path = runCatching { f.canonicalPath }.getOrNull() ?: return false
        return roots.any { path.startsWith(it) }
    }


    /**
     * clear() deletes only the files, and looks at the id only for "chat". bytes is what the UI
     * shows, and clear() logs it.
     */
    data class Category(
        val id: String,
        val title: String,
        val detail: String,
        val bytes: Long,
        val clearable: Boolean,
        val needsGameClosed: Boolean = false,
        internal val files: List<File> = emptyList(),
    )

    /**
     * Builds the categories in a fixed order: model servers, the archive, reports, chat, updates
     * and temp, which can be cleared, then sound, samp, game data and mods, which cannot. Sizes
     * come from sizeOf or file lengths at call time.
     */
    fun usage(ctx: Context): List<Category> = buildList {
        val storage = storage(ctx)

        /**
         * One category per model server, with the id prefixed "models:" and the server directory
         * as its only file.
         */
        ModelCache.servers(modelCache(ctx)).forEach { s ->
            add(Category("models:${s.dirName}",
                L10n.s(ctx, R.string.files_use_models, L10n.bidi(ctx, s.label)),
                L10n.p(ctx, R.plurals.files_use_models_detail, s.files, s.files),
                s.bytes, clearable = true, needsGameClosed = true, files = listOf(s.dir)))
        }
        val archive = File(storage, "urpdl/gta3.img")
        if (archive.exists()) {
            add(Category("models:archive", L10n.s(ctx, R.string.files_use_archive), L10n.s(ctx, R.string.files_use_archive_detail),
                archive.length(), clearable = true, needsGameClosed = true, files = listOf(archive)))
        }

        val reports = CrashReports.all(ctx)
        /**
         * Reports chosen by CleanupRules.oldReports can be cleared, and the rest are described as
         * waiting. Example: with 5 reports and 3 chosen, the text reads 3 sent plus 2 waiting.
         */
        val pending = CleanupRules.oldReports(reports, CrashReports.latest(ctx), CrashUploader::isSent)
        val keptUnsent = reports.size - pending.size
        val description = L10n.p(ctx, R.plurals.files_use_reports_sent, pending.size, pending.size) +
            if (keptUnsent > 0) " " + L10n.p(ctx, R.plurals.files_use_reports_waiting, keptUnsent, keptUnsent) else ""
        /**
         * Existing .sent markers are deleted together with their reports, but only report lengths
         * count toward bytes.
         */
        val sentMarks = pending.map { File(it.path + ".sent") }.filter { it.exists() }
        add(Category("reports", L10n.s(ctx, R.string.files_use_reports), description,
            pending.sumOf { it.length() }, clearable = true,
            files = pending + sentMarks))

        /**
         * Size is the byte length of the stored history string. The category has no files, and
         * clear() handles it by id.
         */
        val chat = ctx.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE).getString(SENT_HISTORY, "").orEmpty()
        add(Category("chat", L10n.s(ctx, R.string.files_use_chat), L10n.s(ctx, R.string.files_use_chat_detail),
            chat.toByteArray().size.toLong(), clearable = true, needsGameClosed = true))

        val oldUpdates = CleanupRules.oldUpdates(File(ctx.cacheDir, "updates"), "0.41.5")
        add(Category("updates", L10n.s(ctx, R.string.files_use_updates),
            L10n.p(ctx, R.plurals.files_use_updates_detail, oldUpdates.size, oldUpdates.size),
            oldUpdates.sumOf { it.length() }, clearable = true, files = oldUpdates))

        /**
         * Everything in cacheDir except the updates folder, which has its own category, plus
         * codeCacheDir/mods if it exists.
         */
        val tempFiles = (ctx.cacheDir.listFiles().orEmpty().filter { it.name != "updates" }) +
                listOfNotNull(File(ctx.codeCacheDir, "mods").takeIf { it.exists() })
        add(Category("temp", L10n.s(ctx, R.string.files_use_temp),
            L10n.s(ctx, R.string.files_use_temp_detail),
            tempFiles.sumOf { sizeOf(it) }, clearable = true, needsGameClosed = true, files = tempFiles))

        add(Category("sound", L10n.s(ctx, R.string.files_use_sound), L10n.s(ctx, R.string.files_use_sound_detail),
            sizeOf(SoundPack.root(ctx)), clearable = false))
        add(Category("samp", L10n.s(ctx, R.string.files_use_samp), L10n.s(ctx, R.string.files_use_samp_detail),
            sizeOf(GameData.dir(ctx)), clearable = false))
        if (LegacyGameData.present(ctx)) {
            // Game data size covers the LITE_FOLDERS under storage plus obbDir when that is not
            // null.
            add(Category("gamedata", L10n.s(ctx, R.string.files_use_game_data), L10n.s(ctx, R.string.files_use_game_data_detail),
                (LegacyGameData.LITE_FOLDERS.map { File(storage, it) } + listOfNotNull(ctx.obbDir)).sumOf { sizeOf(it) },
                clearable = false))
        }
        add(Category("mods", L10n.s(ctx, R.string.files_use_mods), L10n.s(ctx, R.string.files_use_mods_detail),
            (listOf(Mods.modsDir(ctx)) + Mods.scriptFolders(ctx)).sumOf { sizeOf(it) }, clearable = false))
    }

    /**
     * Returns null on success, or a localized reason when nothing was cleared.
     */
    fun clear(ctx: Context, category: Category): String? {
        if (!category.clearable) return L10n.s(ctx, R.string.files_clear_stays)
        if (category.needsGameClosed && gameRunning(ctx)) return L10n.s(ctx, R.string.files_clear_leave_game)

        if (category.id == "chat") {
            // Removes only the history key. apply() writes asynchronously.
            ctx.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE).edit().remove(SENT_HISTORY).apply()
            return null
        }
        // Deletion goes through deleteOurs, so files outside the app's roots are left in place.
        val removed = deleteOurs(ctx, category.files)
        Log.i(TAG, "cleanup ${category.id}: removed $removed, ${humanBytes(category.bytes)}")
        return null
    }

    /**
     * Looked up in ctx.filesDir. Each line names one feature that is off.
     */
    const val FLAGS_FILE = "features_off.txt"

    private const val SENT_HISTORY = "sent_history"
    private const val UI_PREFS = "urp_ui"
}
