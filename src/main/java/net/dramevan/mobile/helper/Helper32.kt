package net.dramevan.mobile.helper

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.StringReader
import java.util.Properties
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.data.GtaBuild
import net.dramevan.mobile.game.GameSetup
import net.dramevan.mobile.game.IngameSettings
import net.dramevan.mobile.update.Release

/**
 * Everything the host needs to know about the 32-bit helper: whether it must be installed or
 * updated, the intents that hand a launch over to it, and the calls to its content provider.
 *
 * The helper is handed the user's setup _by value_ with every launch: [GameSetup], plus the
 * settings files in [HANDED_OVER].
 */
object Helper32 {
    const val PACKAGE = "net.dramevan.mobile.game32"
    const val HANDOFF = "net.dramevan.mobile.helper.HelperHandoffActivity"

    /** Starts a game in the helper. */
    const val ACTION_PLAY = "net.dramevan.mobile.helper.PLAY"

    /** Back to the helper's running game. */
    const val ACTION_RESUME = "net.dramevan.mobile.helper.RESUME"

    /** The [GameSetup]. */
    const val EXTRA_SETUP = "urp.setup"

    /** The files of [HANDED_OVER] as a bundle of `name → text`. */
    const val EXTRA_FILES = "urp.files"

    /** The helper's content provider: answers the `CALL_*` methods and serves its crash reports. */
    const val AUTHORITY = "$PACKAGE.helper"

    const val CALL_STATE = "state"
    const val CALL_DISCONNECT = "disconnect"
    const val CALL_COLLECT = "collect"

    /** The helper's copies of the settings files and its in-game settings. */
    const val CALL_FILES = "files"
    const val KEY_SERVER = "server"
    const val KEY_REPORTS = "reports"
    const val KEY_NAMES = "names"
    const val KEY_TEXTS = "texts"
    const val KEY_TIMES = "times"
    const val KEY_SENT = "sent"
    const val KEY_CRASH = "crash"
    const val KEY_INGAME = "ingame"
    const val KEY_VERSION = "version"

    /** The settings files that go to the helper with every launch. */
    val HANDED_OVER =
        listOf(
            "controls.properties",
            "graphics.properties",
            "voice.properties",
            "features_off.txt",
            "gyro.properties",
            "mods.properties",
            "quick_commands.txt",
            "gamepad.properties",
            "language.txt",
            "access.properties",
        )

    /** The settings files taken back from the helper when its copy is newer. */
    val TAKEN_BACK =
        listOf(
            "controls.properties",
            "graphics.properties",
            "voice.properties",
            "controls_seen.txt",
            "gyro.properties",
            "mods.properties",
            "quick_commands.txt",
            "gamepad.properties",
            "access.properties",
        )

    private const val TAG = "urphost"

    /**
     * What the helper still needs: nothing, an install, or an update of an older one.
     */
    interface Need {
        /** Not needed at all — no build, or a build that runs without the helper. */
        data object NotNeeded : Need

        /** The helper is installed and at least as new as ours. */
        data object Ready : Need

        data object Install : Need

        data class Update(val installed: Long) : Need
    }

    fun need(
        build: GtaBuild?,
        /** `versionCode`, or null if not installed. */
        installed: Long?,
        /** The `versionCode` the helper must at least have. */
        ours: Long,
    ): Need =
        when {
            // A null build, or one that does not need the helper, never asks for an install even
            // if the helper is missing.
            build?.needs32BitHelper != true -> Need.NotNeeded
            installed == null -> Need.Install
            // An equal versionCode counts as ready; only a strictly older one needs an update.
            installed < ours -> Need.Update(installed)
            else -> Need.Ready
        }

    /** The installed helper's versionCode — null if it is not there. */
    fun installedVersion(context: Context): Long? =
        runCatching {
            // getPackageInfo throws when the package is absent, which becomes null here.
            PackageInfoCompat.getLongVersionCode(
                context.packageManager
                    .getPackageInfo(PACKAGE, 0),
            )
        }.getOrNull()

    fun isInstalled(context: Context): Boolean = installedVersion(context) != null

    /** Whether this app is the helper itself. */
    fun isHelper(context: Context): Boolean = context.packageName == PACKAGE

    /**
     * The install or update prompt, with the download size in MiB when the release is known.
     */
    fun prompt(
        context: Context,
        /** What would be downloaded, for its size. */
        release: Release?,
        need: Need,
    ): String {
        // Rounds up to whole MiB: a size of 1 byte shows as 1, 1048576 as 1, and 1048577 as 2.
        val size = release?.let { ((it.size + 1048576 - 1) / 1048576).toString() }
        return when (need) {
            is Need.Update ->
                (
                    if (size != null) L10n.s(context, R.string.launch_helper_update_size, size)
                    else L10n.s(context, R.string.launch_helper_update)
                )

            else ->
                (
                    if (size != null) L10n.s(context, R.string.launch_helper_install_size, size)
                    else L10n.s(context, R.string.launch_helper_install)
                )
        }
    }

    /**
     * The launch, as an intent to the helper's handoff activity.
     *
     * The files travel as text, not paths. [grants] travel as a [ClipData] because a Bundle
     * cannot carry URI permission grants; they are granted for reading only.
     */
    fun playIntent(
        context: Context,
        setup: GameSetup,
        grants: List<Uri>,
    ): Intent {
        val files = Bundle()
        val dir = File(context.applicationInfo.dataDir, "files")
        // Files that do not exist are left out of the bundle instead of sent empty.
        HANDED_OVER.forEach { name ->
            File(dir, name).takeIf { it.isFile }?.let { files.putString(name, it.readText()) }
        }

        val intent =
            Intent(ACTION_PLAY)
                .setClassName(PACKAGE, HANDOFF)
                .putExtra(EXTRA_SETUP, setup.encode())
                .putExtra(EXTRA_FILES, files)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (grants.isNotEmpty()) {
            // Read access to the granted trees and everything below them, persistable by the helper.
            intent.clipData =
                ClipData.newRawUri("game folders", grants[0]).apply {
                    // The first grant seeds the ClipData, so only the rest are added here; an
                    // empty list never reaches this point.
                    grants.drop(1).forEach { addItem(ClipData.Item(it)) }
                }
            // Prefix permission extends the read grant to every URI below each granted tree, and
            // persistable lets the helper keep it past this launch.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
            )
        }
        Log.i(TAG, "launch: handing over to the 32-bit helper")
        return intent
    }

    /**
     * Back to the helper's running game, carrying only the chat options that are given.
     */
    fun resumeIntent(
        chatStyle: String?,
        timestamps: Boolean?,
    ): Intent {
        val intent =
            Intent(ACTION_RESUME)
                .setClassName(PACKAGE, HANDOFF)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Options left null are not put at all, so the helper keeps its current chat settings for
        // them.
        chatStyle?.let { intent.putExtra("urp.chatStyle", it) }
        timestamps?.let { intent.putExtra("urp.chatTimestamps", it) }
        Log.i(TAG, "resume: back to the 32-bit helper's game")
        return intent
    }

    private fun call(
        context: Context,
        method: String,
    ): Bundle? {
        // Without the helper there is no provider to call, so every call answers null instead of
        // failing.
        if (!isInstalled(context)) return null
        // A failing or absent provider yields null after a warning, so callers treat it like an
        // uninstalled helper.
        return runCatching { context.contentResolver.call(Uri.parse("content://$AUTHORITY"), method, null, null) }
            .onFailure { Log.w(TAG, "helper: $method failed: ${it.message}") }
            .getOrNull()
    }

    fun connectedServer(context: Context): String? = call(context, CALL_STATE)?.getString(KEY_SERVER)

    fun disconnect(context: Context) {
        call(context, CALL_DISCONNECT)
    }

    /**
     * Copies every report the helper lists into our own storage.
     *
     * @return the copied crash report, if the helper named one.
     */
    fun collect(context: Context): File? {
        val bundle = call(context, CALL_COLLECT) ?: return null
        val names = bundle.getStringArray(KEY_REPORTS) ?: return null
        // Positional: the i-th sent-flag belongs to the i-th name.
        val sent = bundle.getBooleanArray(KEY_SENT) ?: BooleanArray(names.size)
        val crash = bundle.getString(KEY_CRASH)
        var received: File? = null
        names.forEachIndexed { i, name ->
            if (!name.matches(Regex("[\\w.-]+\\.txt"))) return@forEachIndexed
            // A report that fails to copy is logged and skipped, so the rest are still collected.
            runCatching {
                    context.contentResolver
                        .openInputStream(Uri.parse("content://$AUTHORITY/reports/$name"))
                        ?.use {
                            // A missing or shorter sent-array reads as not sent for the names past
                            // its end.
                            val wasSent = sent.getOrElse(i) { false }
                            val file =
                                CrashReports
                                    .adopt(context, name, it, wasSent, name == crash)
                            // Only the report whose name equals the helper's crash name is
                            // returned; every other one is still adopted.
                            if (name == crash) {
                                received = file
                            }
                        }
                }.onFailure { Log.w(TAG, "helper: report $name not copied: ${it.message}") }
        }
        return received
    }

    /**
     * Settings written while playing in the helper lie only in its storage; they are copied back
     * here wherever the helper's copy is newer than ours.
     */
    fun takeFilesBack(context: Context) {
        val bundle = call(context, CALL_FILES) ?: return
        val dataDir = context.applicationInfo.dataDir
        // The helper's in-game settings, taken over as they are.
        bundle.getString(KEY_INGAME)?.takeIf { it.isNotBlank() }?.let {
            // Unparsable text leaves the properties empty, and then nothing is put.
            val overrides = Properties().apply { runCatching { load(StringReader(it)) } }
            if (overrides.isNotEmpty()) IngameSettings.putAll(dataDir, overrides)
        }
        // Any of the three arrays missing stops the copy-back; they are read by position, so the
        // i-th time and text belong to the i-th name.
        val names = bundle.getStringArray(KEY_NAMES) ?: return
        val texts = bundle.getStringArray(KEY_TEXTS) ?: return
        val times = bundle.getLongArray(KEY_TIMES) ?: return
        val out = File(dataDir, "files").apply { mkdirs() }
        names.forEachIndexed { i, name ->
            if (name !in TAKEN_BACK) return@forEachIndexed
            val ours = File(out, name)
            // A missing local file counts as time 0, so any helper copy with a positive time
            // replaces it; at equal times ours is kept, and the helper's time is stamped on so the
            // next comparison sees them equal.
            if (newer(times[i], if (ours.isFile) ours.lastModified() else 0L)) {
                ours.writeText(texts[i])
                ours.setLastModified(times[i])
            }
        }
    }

    /**
     * STRICTLY newer: at equal times our copy wins.
     */
    fun newer(
        theirs: Long,
        ours: Long,
    ): Boolean = theirs > ours
}
