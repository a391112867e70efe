package net.dramevan.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Clears the home-shown flag when the effect is disposed.
 */
class HomeShownOnDispose(private val homeShown: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        // Reset on dispose so the flag is false once the screen leaves composition.
        homeShown.value = false
    }
}
