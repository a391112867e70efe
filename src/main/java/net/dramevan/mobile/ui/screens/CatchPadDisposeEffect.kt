package net.dramevan.mobile.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/**
 * Restores the original window callback on screen leave so no
 * side-effects protrude to the rest of the app.
 */
internal class CatchPadDisposeEffect(
    private val window: Window?,
    private val old: Window.Callback?,
) : DisposableEffectResult {
    /**
     * Only restores when both were captured; with either null the window callback is left as it
     * is.
     */
    override fun dispose() { if (window != null && old != null) window.callback = old }
}
