/*
 * Supplies the result that a lifecycle resume-pause effect runs when the lifecycle pauses or the
 * effect leaves composition.
 */
package net.dramevan.mobile.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * No-op effect on pause-or-dispose.
 */
internal class PauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() { }
}
