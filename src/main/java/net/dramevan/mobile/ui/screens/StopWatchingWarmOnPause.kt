package net.dramevan.mobile.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import net.dramevan.mobile.LauncherViewModel

/**
 * Stops watching the warm state when the home screen pauses or leaves composition.
 */
class StopWatchingWarmOnPause(private val scope: LifecycleResumePauseEffectScope, private val vm: LauncherViewModel) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Runs both on pause and on leaving composition, so watching never outlives the resumed
        // screen.
        vm.stopWatchingWarm()
    }
}
