package net.dramevan.mobile.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.UpdateState

/**
 * [HomeScreen] callback that starts play.
 */
internal class PlayAction(
    private val vm: LauncherViewModel,
    private val playUi: LauncherViewModel.PlayUi,
    private val inGame: State<String?>,
    private val updateNeeded: State<Boolean>,
    private val update: State<UpdateState>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val quickWarned: MutableState<Boolean>,
) : () -> Unit {
    /**
     * All gating is left to homeScreenPlay; the state holders are passed, not their values, so it
     * reads them at click time.
     */
    override fun invoke() = homeScreenPlay(vm, playUi, inGame, updateNeeded, update, context, scope, snackbar, quickWarned)
}

/**
 * Play on the home screen: a running game is returned to; a build the servers refuse gets its
 * update first (installed when downloaded, else downloaded); otherwise the view model starts the
 * game, with the quick file check already warned about when [quickWarned] is set.
 */
internal fun homeScreenPlay(
    vm: LauncherViewModel,
    playUi: LauncherViewModel.PlayUi,
    inGame: State<String?>,
    updateNeeded: State<Boolean>,
    update: State<UpdateState>,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    quickWarned: MutableState<Boolean>,
) {
    if (inGame.value != null) return homeScreenResume(vm, playUi, quickWarned)
    if (updateNeeded.value) {
        when (val current = update.value) {
            is UpdateState.Ready -> install(vm, context, scope, snackbar, current)
            is UpdateState.Downloading -> Unit
            else -> vm.downloadUpdate()
        }
        return
    }
    vm.play(true, quickWarned.value, playUi)
}
