/*
 * Supplies the result a lifecycle resume-pause effect returns, whose pause-or-dispose step changes
 * no state.
 */
package net.dramevan.mobile.ui.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffectResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Compose calls this on pause or when the effect leaves composition.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
        (scope as LifecycleOwner)
    }
}
