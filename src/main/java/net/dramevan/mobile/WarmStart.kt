package net.dramevan.mobile

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.game.CrashCapture
import net.dramevan.mobile.game.GameProcess
import net.dramevan.mobile.game.GraphicsConfig
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.game.RemoteFeatures
import net.dramevan.mobile.game.SoundPack
import net.dramevan.mobile.game.WarmGame
import net.dramevan.mobile.game.WarmKeeper
import net.dramevan.mobile.update.GameData

/**
 * Starts the game behind the launcher so it is already loaded when the player joins.
 *
 * After two warm starts that never came ready, it stops trying until the next build.
 * When the setup changes, the warm game is closed.
 */
object WarmStart {
    private const val PREFS = "urp_warm"
    private const val PENDING = "pending"
    private const val FAILURES = "failures"
    private const val FAILURES_VERSION = "failures_version"
    private const val LOAD_MS = "load_ms"
    private const val TAG = "urphost"

    private const val MAX_FAILURES = 2

    @Volatile
    private var startedAt = 0L

    /** The game we're warming up or about to hand over, if it's still alive. */
    fun current(context: Context): WarmGame? {
        val data = context.applicationInfo.dataDir
        val game = WarmGame.read(data) ?: return null
        // A recorded game whose pid no longer matches the live game process is stale, so its
        // record is removed.
        if (gamePid(context) != game.pid) {
            WarmGame.clear(data)
            return null
        }
        return game
    }

    /** What the launcher shows for the warm game: ready, loading with a percent
     *  estimated from the last load time, or nothing. */
    fun state(context: Context): WarmState {
        val game = current(context) ?: return WarmState.None
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return when (game.state) {
            "ready" -> {
                // Only the first poll that sees "ready" records the load time and resets failures;
                // later polls find pending false and write nothing.
                if (prefs.getBoolean(PENDING, false)) {
                    prefs.edit()
                        .putBoolean(PENDING, false).putInt(FAILURES, 0)
                        .putLong(LOAD_MS, (game.readyAt - game.startedAt).coerceIn(5_000L, 120_000L))
                        .apply()
                }
                WarmState.Ready
            }
            "loading" -> {
                // With no recorded load yet, 25 s is assumed.
                val last = prefs.getLong(LOAD_MS, 25_000L)
                val elapsed = System.currentTimeMillis() - game.startedAt
                WarmState.Loading(loadPercent(elapsed, last))
            }
            else -> WarmState.None
        }
    }

    /**
     * Capped at 95 so a load that runs long never shows 100 before it is ready: 20 s of a 25 s
     * estimate gives 80, 40 s gives 95.
     */
    fun loadPercent(elapsedMs: Long, lastLoadMs: Long): Int =
        if (lastLoadMs > 0) (elapsedMs * 100 / lastLoadMs).toInt().coerceIn(0, 95) else 0

    /** Start the game behind the launcher, if it's the right moment. True if it did. */
    suspend fun maybeStart(activity: Activity, nickname: String, settings: LauncherSettings): Boolean {
        val app = activity.applicationContext
        if (!settings.loadInBackground || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false
        }
        // Held across the checks and the activity start so a normal launch can't interleave with a
        // warm one.
        return GameLauncher.handover.withLock {
            val fingerprint = withContext(Dispatchers.IO) {
                readyToStart(app, nickname, settings)
            }
                ?: return false
            // The checks ran off the main thread; the activity may have closed meanwhile.
            if (activity.isFinishing || activity.isDestroyed) return false

            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            Log.i(TAG, "warm: starting the game behind the launcher")
            try {
                val intent = Intent()
                    .setClassName(app, "net.dramevan.mobile.game.WarmGameActivity")
                    .putExtra("net.dramevan.mobile.extra.WARM_FINGERPRINT", fingerprint)
                activity.startActivity(
                    intent,
                    ActivityOptions.makeCustomAnimation(activity, 0, 0).toBundle(),
                )
                activity.overridePendingTransition(0, 0)
                startedAt = SystemClock.elapsedRealtime()
                true
            } catch (t: Throwable) {
                Log.e(TAG, "warm: couldn't start the game", t)
                // The launch failed, so it must not be counted as a warm start that died before
                // ready.
                prefs.edit().putBoolean(PENDING, false).apply()
                false
            }
        }
    }

    /** Right after a warm start, waits briefly for the warm game to register itself. */
    fun awaitJustStarted(context: Context) {
        // Only within 5 s of a warm start from this process; otherwise returns at once. Polls up
        // to 30 × 100 ms.
        if (startedAt == 0L || SystemClock.elapsedRealtime() - startedAt > 5_000L) return
        repeat(30) {
            if (current(context) != null) return
            Thread.sleep(100)
        }
    }

    /**
     * The one test for whether we may warm up. Runs off the main thread and never
     * touches the UI.
     */
    fun readyToStart(
        context: Context,
        nickname: String,
        settings: LauncherSettings,
    ): String? {
        if (CrashReports.isGameProcessAlive(context)) return null
        // A game was just started the normal way.
        if (GameLauncher.lastNewGameAt != 0L && SystemClock.elapsedRealtime() - GameLauncher.lastNewGameAt < 15_000) return null
        if (GameData.installedVersion(context) <= 0) return null
        if (SoundImporter.state.value is SoundImporter.State.Copying) return null

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A new build gets a fresh count of failures.
        if (prefs.getInt(FAILURES_VERSION, 0) != BuildConfig.VERSION_CODE) {
            prefs.edit()
                .putInt(FAILURES_VERSION, BuildConfig.VERSION_CODE)
                .putInt(FAILURES, 0).putBoolean(PENDING, false).apply()
        }
        var failures = prefs.getInt(FAILURES, 0)
        // A pending flag still set here means the previous warm start never reached "ready"
        // (state() clears it then), so it counts as one failure and is cleared so it counts only
        // once.
        if (prefs.getBoolean(PENDING, false)) {
            // Last one died before it ever came ready.
            failures += 1
            prefs.edit().putInt(FAILURES, failures).putBoolean(PENDING, false).apply()
        }
        // With MAX_FAILURES at 2, a second warm start that never came ready stops all further
        // attempts until the build number changes.
        if (failures >= MAX_FAILURES) return null

        val prepared = GameLauncher.prepare(context, nickname, settings, true)
                as? GameLauncher.Prepared.Ready
            ?: return null
        // Only when the game can start directly, without the helper or the legacy path.
        if (prepared.helper || prepared.legacy) return null

        val fingerprint = fingerprint(context)
        prepared.setup.write(context)
        Mods.makeFolders(context)
        CrashCapture.markLaunch(context)
        // Set last, only after every check passed and the setup was written, so only a real
        // attempt can later count as a failure.
        prefs.edit().putBoolean(PENDING, true).apply()
        return fingerprint
    }

    /** Bind to the keeper service to hold the game's process. */
    fun keep(context: Context): ServiceConnection {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) = Unit
            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }
        try {
            // BIND_ABOVE_CLIENT ranks the keeper above the binding component when the system picks
            // processes to kill.
            context.bindService(Intent(context, WarmKeeper::class.java), connection, Context.BIND_ABOVE_CLIENT)
        } catch (t: Throwable) {
            Log.w(TAG, "warm: can't hold the game", t)
        }
        return connection
    }

    fun release(context: Context, connection: ServiceConnection) {
        try {
            context.unbindService(connection)
        } catch (_: Throwable) {
        }
    }

    /**
     * A hash of everything a running game depends on. When it differs from the warm
     * game's, that game is stale.
     */
    fun fingerprint(context: Context): String {
        val data = context.applicationInfo.dataDir
        val parts = mutableListOf<String>()
        parts += "app 100"

        // The installed GTA package, or the detected copy if it can't be read.
        var gtaSeen = false
        try {
            val info = context.packageManager.getPackageInfo("com.rockstargames.gtasa", 0)
            parts += "gta ${info.longVersionCode} ${info.lastUpdateTime} ${info.applicationInfo?.sourceDir}"
            gtaSeen = true
        } catch (_: Throwable) {
        }
        if (!gtaSeen) {
            GtaSaDetector.copy(context)?.let { parts += "gta ${it.describe()}" }
        }

        parts += "data ${GameData.installedVersion(context)}"
        parts += "sound ${SoundPack.installed(context)} ${SoundPack.sfxCount(context)} ${SoundPack.streamCount(context)}"
        // Sorted so the same set of features always hashes the same regardless of load order.
        parts += "off ${RemoteFeatures.load(data).sorted()}"
        parts += "graphics ${GraphicsConfig.load(data, false)}"
        parts += "lang ${L10n.current(context)}"

        if (Mods.loadMods(context)) {
            Mods.list(context).filter { it.enabled }.forEach {
                parts += "mod ${it.path} ${it.file.length()} ${it.file.lastModified()}"
            }
            Mods.scriptFolders(context).forEach { folder ->
                folder.walkTopDown().maxDepth(4).filter { it.isFile }.forEach { file ->
                    parts += "script ${file.path} ${file.length()} ${file.lastModified()}"
                }
            }
        } else {
            parts += "mods off"
        }
        return hash(parts)
    }

    fun hash(parts: List<String>): String {
        val sha = MessageDigest.getInstance("SHA-1")
        // Parts are joined with newlines in a fixed order, so the order they are added in is part
        // of the fingerprint.
        val digest = sha.digest(parts.joinToString("\n").toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Close the game running behind the launcher because the setup changed. */
    fun drop(context: Context) {
        val pid = gamePid(context) ?: return
        Log.i(TAG, "warm: closing the game behind the launcher (the setup changed)")
        // Removed before the kill so the killed game isn't taken for a crash.
        File(CrashCapture.dir(context), "running").delete()
        WarmGame.clear(context.applicationInfo.dataDir)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PENDING, false).apply()
        android.os.Process.killProcess(pid)
        // Wait for the process to be gone.
        repeat(30) {
            if (gamePid(context) == null) return
            Thread.sleep(100)
        }
    }

    /**
     * Null when the ":game" process isn't running or the service is unavailable.
     */
    private fun gamePid(context: Context): Int? {
        val am = context.getSystemService(ActivityManager::class.java) ?: return null
        val name = context.packageName + GameProcess.SUFFIX
        return am.runningAppProcesses?.firstOrNull { it.processName == name }?.pid
    }
}
