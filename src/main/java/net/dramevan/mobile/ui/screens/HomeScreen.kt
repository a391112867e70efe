/*
 * Builds the home tab and the app-update install steps. HomeScreen collects the view model's flows
 * as State and passes them to HomeScreenPullToRefreshContent. The screen refreshes the chosen
 * server on every resume, watches that server while its key stays the same, and watches the warm
 * game only between resume and pause. When an update or helper APK becomes ready, installApk hands
 * it to the system installer. The first game start uses askNotificationsOnce, which asks for the
 * notification permission once and records the request in shared preferences.
 */
package net.dramevan.mobile.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.dramevan.mobile.HelperState
import net.dramevan.mobile.L10n
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerConfig
import net.dramevan.mobile.SoundImporter
import net.dramevan.mobile.UpdateState
import net.dramevan.mobile.data.Nickname
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.update.Updater

/**
 * The home tab: collects the view model's state, refreshes the chosen server on resume, watches it
 * live and watches the warm game while shown, and places [HomeScreenPullToRefreshContent] in a
 * pull-to-refresh box that refreshes the server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: LauncherViewModel,
    snackbar: SnackbarHostState,
    onGoToGame: () -> Unit,
    onOpenServers: () -> Unit,
) {
    // Read once here and shared by the screen's effects, the play helper and the installer calls.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Settings is unwrapped to its value here, so any settings change recomposes the whole screen;
    // the other flows stay as State objects for the content to read.
    val settings = vm.settings.collectAsStateWithLifecycle().value
    val server = vm.server.collectAsStateWithLifecycle()
    val live = vm.live.collectAsStateWithLifecycle()
    val inGame = vm.inGame.collectAsStateWithLifecycle()
    val updateNeeded = vm.updateNeeded.collectAsStateWithLifecycle()
    val update = vm.update.collectAsStateWithLifecycle()
    val helper = vm.helper.collectAsStateWithLifecycle()
    // The sound import state is the shared SoundImporter object's, not the view model's.
    val sound = SoundImporter.state.collectAsStateWithLifecycle()
    val nickname = vm.nickname.collectAsStateWithLifecycle()

    val target = ServerConfig.target(settings)
    // A blank saved nickname for this server is treated the same as having none.
    val serverNick = settings.serverNicknames[target.key]?.takeIf { it.isNotBlank() }
    val playNick = ServerBrowser.nicknameFor(target, nickname.value, settings.serverNicknames)
    // The name a join would use; an invalid one blocks Play and shows its message.
    val nickError = Nickname.validate(playNick)?.let { Nickname.message(context, it) }

    // Kept across configuration changes and saved-state restore, unlike homeShown below.
    val quickWarned = rememberSaveable { mutableStateOf(false) }
    val homeShown = remember { mutableStateOf(false) }
    // Set to true when the screen enters composition; the dispose side is whatever
    // HomeShownOnDispose returns.
    DisposableEffect(Unit) {
        homeShown.value = true
        HomeShownOnDispose(homeShown)
    }
    // The result is ignored; the prompt is only launched through askNotificationsOnce.
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Recomputed only when the context object changes.
    val activity = remember(context) { findActivity(context) }
    // Keyed on activity and snackbar only, so the scope, flags, context and launcher captured here
    // stay the first instances until one of those two keys changes.
    val playUi = remember(activity, snackbar) {
        HomeScreenPlayUi(activity, scope, quickWarned, snackbar, context, homeShown, askNotifications)
    }

    // The view model's own resume work runs from MainActivity; the home screen adds its server
    // status and the sound import it shows.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, including the first one, so returning from the game or settings
        // refreshes the status.
        vm.refreshServer()
        SoundImporter.start(context)
        // LifecycleResumeEffect must end with an onPauseOrDispose result, and this call supplies
        // it.
        PauseOrDisposeEffect(this)
    }
    LifecycleResumeEffect(Unit) {
        // Warm-game watching lasts only from resume to pause, so it stops while the app is in the
        // background.
        vm.watchWarm()
        StopWatchingWarmOnPause(this, vm)
    }
    // When the target's key changes, the previous coroutine is cancelled and a watch of the new
    // target starts.
    LaunchedEffect(target.key) { vm.watchServer(target, updatesTarget = true) }

    // A download that has just finished opens the installer once by itself.
    LaunchedEffect(update.value) {
        // Any state other than Ready, such as a download still in progress, does nothing.
        val ready = update.value as? UpdateState.Ready
        if (ready != null && vm.firstTimeReady(ready.apk)) install(vm, context, scope, snackbar, ready)
    }
    // Same steps as the update above, but for the helper APK, which goes straight to installApk.
    LaunchedEffect(helper.value) {
        val ready = helper.value as? HelperState.Ready
        if (ready != null && vm.firstTimeReady(ready.apk)) installApk(vm, context, scope, snackbar, ready.apk)
    }

    // Returns a composable that takes the box's scope, so it is built here and invoked inside
    // PullToRefreshBox.
    val content = HomeScreenPullToRefreshContent(
        target, live, vm, onOpenServers, inGame, updateNeeded, update, scope, snackbar, context, playUi,
        nickError, onGoToGame, sound, helper, serverNick, nickError, quickWarned, server,
        vm.gta.collectAsStateWithLifecycle(),
        vm.gameData.collectAsStateWithLifecycle(),
        vm.warm.collectAsStateWithLifecycle(),
        vm.whatsNew.collectAsStateWithLifecycle(),
        vm.news.collectAsStateWithLifecycle(),
        vm.crash.collectAsStateWithLifecycle(),
        vm.crashSent.collectAsStateWithLifecycle(),
        nickname,
        vm.players.collectAsStateWithLifecycle(),
        playNick,
    )
    // The spinner follows the server's refreshing flag; pulling down calls RefreshServer(vm).
    PullToRefreshBox(server.value.refreshing, RefreshServer(vm)) { content(this) }
}

/**
 * Walks the baseContext chain until it reaches an Activity, for example from a ContextThemeWrapper
 * to the Activity it wraps; first() throws if the chain holds none, so this needs an
 * Activity-hosted composition.
 */
private fun findActivity(context: Context): Activity =
    generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().first()

/** Installs a downloaded app update. */
internal fun install(
    vm: LauncherViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    ready: UpdateState.Ready,
) = installApk(vm, context, scope, snackbar, ready.apk)

/**
 * Hands [apk] to the system installer. A file gone since its download is offered again; without
 * the right to install apps, the system screen that grants it opens instead.
 */
internal fun installApk(
    vm: LauncherViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    apk: File,
) {
    // Returns early and only has the view model recheck its ready files; no installer is started.
    if (!apk.isFile) return vm.checkReadyFiles()
    // Without the install-unknown-apps right, the settings screen opens first and the APK is not
    // passed on.
    val intent = if (!context.packageManager.canRequestPackageInstalls()) {
        Updater.allowInstallsIntent(context)
    } else {
        // The content URI authority must match a FileProvider declared as packageName plus
        // ".files", and the grant flag lets the installer read that URI.
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                FileProvider.getUriForFile(context, "${context.packageName}.files", apk),
                "application/vnd.android.package-archive",
            )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK is added because the context may not be an Activity; a failed start, such as no
    // activity to handle the intent, shows a snackbar with the exception's message.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure {
        scope.launch { snackbar.showSnackbar(L10n.s(context, R.string.home_gc_load_failed, it.message.orEmpty())) }
    }
}

/** Asks for the notification permission the first time a game starts, on Android 13 and later. */
internal fun askNotificationsOnce(context: Context, launch: (String) -> Unit) {
    // Below API 33 the permission does not exist at runtime, so nothing is asked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val permission = Manifest.permission.POST_NOTIFICATIONS
    // Once the permission is granted, the stored flag is never read or written.
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return
    val prefs = context.getSharedPreferences("urp_launcher_flags", Context.MODE_PRIVATE)
    if (prefs.getBoolean("notifications_asked", false)) return
    // The flag is saved before the prompt opens, so a denial or dismissal still counts as asked
    // and the prompt never comes back.
    prefs.edit().putBoolean("notifications_asked", true).apply()
    launch(permission)
}
