package net.dramevan.mobile.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.dramevan.mobile.L10n
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R

/**
 * Home screen side of [LauncherViewModel.PlayUi]: shows gate and problem messages as snackbars and
 * asks for the notification permission before the game starts.
 *
 * Anything on screen is dismissed before a new snackbar is shown, and a gate message carries a
 * "check" action that opens the Files check page when pressed.
 */
internal class HomeScreenPlayUi(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val quickWarned: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val homeShown: MutableState<Boolean>,
    private val askNotifications: ManagedActivityResultLauncher<String, Boolean>
) : LauncherViewModel.PlayUi {

    override fun activity(): Activity = activity

    override fun gate(message: String?) {
        // A null message clears the quick-check warning; any message sets it, even before the
        // snackbar appears.
        quickWarned.value = message != null
        if (message == null) return
        scope.launch {
            // Only one snackbar shows at a time, so without this dismissal the new message would
            // wait for the current one to time out.
            snackbar.currentSnackbarData?.dismiss()
            val action = snackbar.showSnackbar(
                message = message, actionLabel = L10n.s(context, R.string.home_check),
                duration = SnackbarDuration.Long
            )
            // A dismissal or timeout does nothing; only pressing the check action opens the Files
            // check page.
            if (action == SnackbarResult.ActionPerformed) FilesUi.show(context, FilesUi.Page.CHECK, true)
        }
    }

    override fun beforeStart() {
        // Asked only while the home screen is shown; any exception from the request is swallowed
        // so the game start goes ahead.
        if (homeShown.value) runCatching { askNotificationsOnce(context) { askNotifications.launch(it) } }
    }

    /**
     * Plain problem messages use the default short duration and carry no action.
     */
    override fun problem(message: String) {
        scope.launch {
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar(message)
        }
    }
}
