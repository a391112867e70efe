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
private class PlayAction(
    private val vm: LauncherViewModel,
    private val playUi: PlayUi,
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
