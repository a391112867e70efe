/*
 * Shows one snackbar telling whether saving the report file worked, replacing any snackbar on
 * screen.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import java.io.File

import kotlinx.coroutines.CoroutineScope

import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/**
 * Replaces the current snackbar with the result of saving [report].
 */
internal class SaveResultSnackbar(
    private val snackbar: SnackbarHostState,
    private val saved: Boolean,
    private val context: Context,
    private val report: File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // showSnackbar queues behind a visible snackbar, so dismissing it first lets this result
        // appear at once.
        snackbar.currentSnackbarData?.dismiss()
        // The success text carries only the file name, not its path.
        snackbar.showSnackbar(
            (if (saved) L10n.s(context, R.string.home_saved_to, report.name)
            else L10n.s(context, R.string.home_save_failed))!!
        )
    }
}
