/*
 * Copies game sounds into the app on a background IO coroutine and publishes progress and outcome
 * through the state flow. start skips a repeat run within ten minutes unless storage access
 * changed, and reports Done at once when the pack is already complete. Otherwise it sets Copying,
 * runs the automatic import, then the user-granted folders if sounds are still missing, and ends
 * with Done or Missing from result. restart clears the time limit or, during a copy, marks a rerun
 * for when it ends. The remaining functions check and request storage access.
 */
package net.dramevan.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.game.SoundPack

internal object SoundImporter {
	sealed interface State {
		data object Idle : State

		data class Copying(
			val files: Int,
			val megabytes: Long,
		) : State

		data class Done(
			val effects: Int,
			val radio: Int,
		) : State

		data class Missing(
			val reason: String,
		) : State
	}

	private const val TAG = "urphost"
	private const val PREFS = "urp_sound"
	private const val ASKED = "storage_asked"

	/**
	 * The SupervisorJob keeps one failed import coroutine from cancelling the scope, so later
	 * starts can still launch.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	@Volatile
	private var lastRunMs = 0L
	/**
	 * Storage access seen at the last run; if it differs now, start ignores the ten-minute wait.
	 */
	private var lastAccess = false
	@Volatile
	private var again = false

	private val _state = MutableStateFlow<State>(State.Idle)
	val state: StateFlow<State> = _state.asStateFlow()

	/**
	 * True only while Copying; start and restart use it to avoid a second concurrent import.
	 */
	val running: Boolean
		get() = _state.value is State.Copying

	fun describe(context: Context, state: State): String =
		when (state) {
			State.Idle -> L10n.s(context, R.string.launch_sound_checking)
			is State.Copying -> L10n.s(context, R.string.launch_sound_importing, state.megabytes.toString())
			is State.Done ->
				if (state.effects == SoundPack.SFX.size && state.radio == SoundPack.STREAMS.size) {
					L10n.s(context, R.string.launch_sound_imported)
				} else {
					L10n.s(
						context,
						R.string.launch_sound_partly,
						state.effects.toString(),
						SoundPack.SFX.size.toString(),
						state.radio.toString(),
						SoundPack.STREAMS.size.toString(),
					)
				}
			is State.Missing -> L10n.s(context, R.string.launch_sound_missing, state.reason)
		}

	fun start(context: Context) {
		val app = context.applicationContext
		if (running) return
		// Skip repeat runs within ten minutes unless storage access changed.
		val access = hasStorageAccess(app)
		val now = System.currentTimeMillis()
		// A lastRunMs of 0 means no run yet or a reset by restart; with unchanged access, a call
		// 300000 ms after the last run returns here.
		if (lastRunMs != 0L && access == lastAccess && now - lastRunMs < 600_000L) return
		lastRunMs = now
		lastAccess = access
		if (SoundPack.complete(app)) {
			_state.value = State.Done(SoundPack.sfxCount(app), SoundPack.streamCount(app))
			return
		}

		// Set before launching so running is already true and any start that follows returns
		// early.
		_state.value = State.Copying(0, 0L)
		scope.launch {
			try {
				SoundPack.autoImport(app) { files, bytes ->
					_state.value = State.Copying(files, bytes / 1_048_576L)
				}
			} catch (e: Exception) {
				Log.e(TAG, "sounds: automatic import failed", e)
			}
			// Folders the user granted access to are searched as well.
			val granted = SoundAccess.grants(app)
			// Granted folders are searched only when the automatic import left the pack
			// incomplete.
			if (!SoundPack.complete(app) && granted.isNotEmpty()) {
				try {
					SoundPack.importFrom(app, emptyList(), granted) { files, bytes ->
						_state.value = State.Copying(files, bytes / 1_048_576L)
					}
				} catch (e: Exception) {
					Log.w(TAG, "sounds: granted folder unreadable: ${e.message}")
				}
			}

			_state.value = result(app)
			// The state is no longer Copying here, so restart runs a new import instead of setting
			// the flag again.
			if (again) {
				again = false
				restart(app)
			}
		}
	}

	private fun result(app: Context): State {
		// Uses installed rather than complete, so a partial import still reports Done with its
		// counts.
		if (SoundPack.installed(app)) {
			return State.Done(SoundPack.sfxCount(app), SoundPack.streamCount(app))
		}
		val found = GtaSaDetector.build(app) != null
		val fromPlay = found && SoundAccess.fromPlayStore(app)
		val missing =
			State.Missing(SoundAccess.reason(app, found, fromPlay, found && SoundAccess.needsGrant(app)))
		Log.i(TAG, "sounds: $missing; GTA:SA installer ${SoundAccess.installer(app)}, Android ${Build.VERSION.SDK_INT}")
		return missing
	}

	/** Forgets the last run so the import runs again; if one is in progress,
	 *  it is repeated once it finishes. */
	fun restart(context: Context) {
		if (running) {
			again = true
			return
		}
		lastRunMs = 0L
		start(context)
	}

	/**
	 * Any exception counts as no access; from Android R it checks all-files access, below that the
	 * read permission.
	 */
	fun hasStorageAccess(context: Context): Boolean = runCatching {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Environment.isExternalStorageManager()
		} else {
			context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED
		}
	}.getOrDefault(false)

	fun askForStorageOnce(activity: Activity) {
		if (!canAskForStorage) return
		if (SoundPack.complete(activity) || hasStorageAccess(activity)) return
		val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		if (prefs.getBoolean(ASKED, false)) return
		// The flag is saved before asking, so a dismissed prompt is not shown again.
		prefs.edit().putBoolean(ASKED, true).apply()
		askForStorage(activity)
	}

	val canAskForStorage: Boolean
		get() = true

	fun askForStorage(activity: Activity) {
		if (!canAskForStorage) return
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			val uri = Uri.parse("package:${activity.packageName}")
			val perApp = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
			runCatching {
				activity.startActivity(perApp)
			}.onFailure {
				// If the per-app settings screen cannot open, the general all-files list is tried
				// and its failure is ignored.
				runCatching {
					activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
				}
			}
		} else {
			activity.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 41)
		}
	}
}
