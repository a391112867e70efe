package net.dramevan.mobile

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.security.SecureRandom
import kotlinx.coroutines.sync.Mutex
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.LegacyGameData
import net.dramevan.mobile.data.ServerTextPrefs
import net.dramevan.mobile.game.ChatStyle
import net.dramevan.mobile.game.CrashCapture
import net.dramevan.mobile.game.GameSetup
import net.dramevan.mobile.game.Mods
import net.dramevan.mobile.game.SessionService
import net.dramevan.mobile.helper.Helper32
import net.dramevan.mobile.query.ServerTextMemory

/** Turns the home screen's settings into what the game needs, and runs it. */
object GameLauncher {

    private const val TAG = "urphost"

    private const val GAME_ACTIVITY = "com.rockstargames.gtasa.GameActivity"
    private const val LEGACY_GAME_ACTIVITY = "com.rockstargames.gtasa.GTASA"

    /** The GTA:SA build this launcher was tested with. */
    const val TESTED_VERSION_CODE: Long = 4234641

    /** Why a launch cannot start, or the game ready to start. */
    sealed interface Prepared {
        data class Ready(val setup: GameSetup, val helper: Boolean, val legacy: Boolean) : Prepared
        data class Problem(val message: String) : Prepared
    }

    /** Lock for handing over to the game. */
    val handover = Mutex()

    /** Whether and how the game can start with these settings. */
    fun prepare(
        context: Context,
        nickname: String,
        settings: LauncherSettings,
        forWarm: Boolean = false
    ): Prepared {
        val build = GtaSaDetector.build(context)
            ?: return Prepared.Problem(L10n.s(context, R.string.home_launch_no_gta))
        // Only a real launch logs what was detected.
        if (!forWarm) {
            Log.i(TAG, "launch: ${build.describe()}, phone ${Build.SUPPORTED_ABIS.joinToString()}")
        }
        build.problem(context)?.let { return Prepared.Problem(it) }
        val needsHelper = build.needs32BitHelper
        if (needsHelper) {
            // A missing helper or one older than the required version blocks the launch with a
            // message; any other answer lets it go on.
            when (Helper32.need(build, Helper32.installedVersion(context), 100L)) {
                Helper32.Need.Install -> return Prepared.Problem(L10n.s(context, R.string.home_launch_helper_install))
                is Helper32.Need.Update -> return Prepared.Problem(L10n.s(context, R.string.home_launch_helper_update))
                else -> {}
            }
        }
        val source = GtaSaDetector.source(context)
            ?: return Prepared.Problem(L10n.s(context, R.string.home_launch_no_gta))
        // A version mismatch is only logged, never refused, and a warm preparation skips the
        // warning so it is not logged twice.
        if (source.versionCode != TESTED_VERSION_CODE && !forWarm) Log.w(
            TAG,
            "GTA:SA ${source.versionCode} is not the tested build $TESTED_VERSION_CODE, trying anyway"
        )
        // Any game library other than libGame.so is the legacy game.
        val legacy = build.library != "libGame.so"
        // Legacy game data is checked only when this app runs the game itself; the 32-bit helper
        // is left to deal with its own data.
        if (legacy && !needsHelper) {
            LegacyGameData.problem(context)?.let { return Prepared.Problem(it) }
        }
        val activity = if (legacy) LEGACY_GAME_ACTIVITY
            else GAME_ACTIVITY
        val theme = source.themeOf(activity)

        val serial = clientSerial(context)
            ?: return Prepared.Problem(L10n.s(context, R.string.home_launch_no_lib))

        val target = ServerConfig.target(settings)
        // URP servers take no password; others use the one saved for them.
        val password = if (ServerConfig.isUrp(target)) "" else settings.serverPasswords[target.key].orEmpty()
        (SoundImporter.state.value as? SoundImporter.State.Copying)
            // A sound copy still under way holds back the game that is not run by the 32-bit helper.
            ?.takeIf { !needsHelper && (it.files > 0 || it.megabytes > 0) }
            ?.let { return Prepared.Problem(L10n.s(context, R.string.home_launch_sound, it.megabytes.toString())) }

        val setup = GameSetup(
            source.sourceDir,
            source.nativeLibraryDir,
            source.versionName,
            source.versionCode,
            theme,
            target.host,
            target.port,
            nickname,
            password,
            serial,
            settings.hapticFeedback,
            settings.biggerMenus,
            ChatStyle.sizeForSp(settings.chatTextSp),
            // A warm preparation leaves a pending key reset for the real launch.
            if (forWarm) false else takeKeyReset(context),
            settings.chatTimestamps,
            settings.showStats,
            settings.serverAudio,
        ).also {
            it.chatStyle = settings.chatStyle().encode()
            it.legacy = legacy
            // The text codepage chosen for this server, and the one guessed from its past answers.
            ServerTextPrefs.load(context)
            it.textCodepage = ServerTextPrefs.choice(target.key).id
            it.textHint = ServerTextMemory.hint(target.key).id
        }
        // helper tells planLaunch to hand over to the 32-bit helper, and legacy chooses the host
        // activity.
        return Prepared.Ready(setup, helper = needsHelper, legacy = legacy)
    }

    /** A launch that will start, already worked out. */
    sealed interface Plan {
        /** Start [intent]; [newGame] marks a fresh game start, [failed] turns a start error into a message. */
        class Start(
            val intent: Intent,
            val newGame: Boolean,
            val failed: (Context, Throwable) -> String,
        ) : Plan

        /** Cannot start; [message] says why. */
        data class Problem(val message: String) : Plan
    }

    /** Works out how to launch the game with these settings. */
    fun planLaunch(context: Context, nickname: String, settings: LauncherSettings): Plan {
        // Already connected: go back to the running game.
        if (connectedServer(context) != null) return planResume(context, settings)

        val prepared = prepare(context, nickname, settings)
        // prepare returns only Ready or Problem, so anything not Ready is a Problem and the cast
        // cannot fail.
        if (prepared !is Prepared.Ready) return Plan.Problem((prepared as Prepared.Problem).message)
        val setup = prepared.setup

        if (prepared.helper) {
            // The 32-bit helper starts its own game.
            return Plan.Start(Helper32.playIntent(context, setup, SoundAccess.grants(context)), false) { c, e ->
                L10n.s(c, R.string.launch_helper_start_failed, e.message.toString())
            }
        }

        // Wait for a warm game that is still starting.
        WarmStart.awaitJustStarted(context)
        // A warm game already there is either played on or dropped.
        WarmStart.current(context)?.let { warm ->
            if (warm.state == "playing") return planResume(context, settings)
            // Only a non-legacy warm game whose fingerprint matches the current one is reused; any
            // other warm game is dropped below and a fresh game is started.
            if (!prepared.legacy && warm.fingerprint == WarmStart.fingerprint(context)) {
                // The warm game gets the fresh setup before it plays.
                setup.write(context)
                Log.i(TAG, "launch: PLAY on the game loaded behind the launcher (${warm.state})")
                return Plan.Start(Intent().setClassName(context, "net.dramevan.mobile.game.WarmGameActivity").putExtra("net.dramevan.mobile.extra.WARM_PLAY", true), false, ::startFailed)
            }
            // The warm game does not fit this launch.
            WarmStart.drop(context)
        }

        // The setup is written before the host activity starts, so the game reads this launch's
        // server, nick and serial rather than the last ones.
        setup.write(context)
        // Switch off a mod that crashed the game while loading, unless the game is still running.
        if (!CrashReports.isGameProcessAlive(context)) {
            Mods.switchOffIfLoadCrashed(context)
        }
        // Make sure the mod folders exist.
        Mods.makeFolders(context)
        return Plan.Start(Intent().setClassName(context, GameSetup.hostActivity(prepared.legacy)), true, ::startFailed)
    }

    /** Back into the running game. With [settings], the chat look is passed along too. */
    fun planResume(context: Context, settings: LauncherSettings? = null): Plan {
        // Only when the game run by this app has no server and the 32-bit helper's game has one is
        // the resume sent through the helper.
        if (CrashReports.connectedServer(context) == null && Helper32.connectedServer(context) != null) {
            return Plan.Start(
                Helper32.resumeIntent(settings?.chatStyle()?.encode(), settings?.chatTimestamps),
                false,
            ) { c, e -> L10n.s(c, R.string.launch_helper_resume_failed, e.message.toString()) }
        }
        Log.i(TAG, "resume: back to the running game")
        // The activity to return to follows the setup the game was started with.
        val legacy = GameSetup.read(context.applicationInfo.dataDir)?.legacy == true
        val intent = Intent().setClassName(
            context,
            if (!legacy && WarmStart.current(context) != null) "net.dramevan.mobile.game.WarmGameActivity" else GameSetup.hostActivity(legacy)
        )
        if (settings != null) {
            intent.putExtra("urp.chatStyle", settings.chatStyle().encode())
            intent.putExtra("urp.chatTimestamps", settings.chatTimestamps)
        }
        return Plan.Start(intent, false) { c, e ->
            L10n.s(c, R.string.home_back_failed, e.message ?: "")
        }
    }

    /** Runs a plan. Returns the message for a start that failed, or null when it started. */
    fun start(context: Context, plan: Plan.Start): String? = runCatching {
        // The launch is marked before startActivity, so a crash while the game loads is tied to
        // this start.
        if (plan.newGame) CrashCapture.markLaunch(context)
        // An exception from startActivity is caught by runCatching and turned into the plan's
        // message, and lastNewGameAt stays unchanged.
        context.startActivity(plan.intent)
        // Recorded only once the start went through.
        if (plan.newGame) lastNewGameAt = SystemClock.elapsedRealtime()
    }.exceptionOrNull()?.let { plan.failed(context, it) }

    private fun startFailed(context: Context, e: Throwable): String =
        L10n.s(context, R.string.home_start_failed, e.message ?: "")

    /** Asks the running game to disconnect. */
    fun disconnect(context: Context) {
        // The 32-bit helper's game is asked through the helper.
        if (CrashReports.connectedServer(context) == null && Helper32.connectedServer(context) != null) {
            Log.i(TAG, "disconnect: asking the 32-bit helper's game to leave")
            // The helper path returns here, so SessionService is never started for the helper's
            // game.
            Helper32.disconnect(context)
            return
        }
        Log.i(TAG, "disconnect: asking the game to leave")
        // A failed startService is only logged, so disconnect never throws to its caller.
        runCatching {
            context.startService(
                Intent(context, SessionService::class.java).setAction("net.dramevan.mobile.action.DISCONNECT")
            )
        }.onFailure { Log.e(TAG, "disconnect failed", it) }
    }

    /** The server the game is connected to, else the one of the 32-bit helper's game, or null. */
    fun connectedServer(context: Context): String? =
        CrashReports.connectedServer(context) ?: Helper32.connectedServer(context)

    /** The launcher's small flags: read once by the next launch, then forgotten. */
    private const val FLAGS = "urp_launcher_flags"
    private const val RESET_KEYS = "reset_keys"

    /** Asks the next game launch to reset the key mapping. */
    fun requestKeyReset(context: Context) {
        context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE)
            .edit().putBoolean(RESET_KEYS, true).apply()
    }

    /** Reads and clears, so a request is served by one game. */
    private fun takeKeyReset(context: Context): Boolean {
        // Reading and removing together means two launches in a row reset the keys once; apply
        // writes asynchronously, but the in-memory value is cleared at once.
        val prefs = context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE)
        val resetKeys = prefs.getBoolean(RESET_KEYS, false)
        if (resetKeys) prefs.edit().remove(RESET_KEYS).apply()
        return resetKeys
    }

    /** Made once and then kept. */
    private fun clientSerial(context: Context): String? {
        val prefs = context.getSharedPreferences("urp_identity", Context.MODE_PRIVATE)
        // A serial once stored is returned for good, so the client keeps the same serial across
        // launches.
        prefs.getString("serial", null)?.let { return it }
        // Without the native library no serial can be made, and prepare then reports the missing
        // library instead of launching.
        if (!NativeBridge.isLoaded) return null
        val random = SecureRandom()
        // Two independent 64-bit SecureRandom values seed the serial, so each install gets its
        // own.
        val serial = NativeBridge.newClientSerial(random.nextLong(), random.nextLong())
        prefs.edit().putString("serial", serial).apply()
        return serial
    }

    /** When the home screen last started a new game, in elapsed realtime. */
    @Volatile var lastNewGameAt: Long = 0L
        private set
}
