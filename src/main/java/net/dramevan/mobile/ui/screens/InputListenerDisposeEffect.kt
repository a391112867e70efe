/*
 * Ends a Compose disposable effect by detaching the pad device listener from the input manager it
 * was registered with.
 */
package net.dramevan.mobile.ui.screens

import android.hardware.input.InputManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters the [PadDeviceListener] on screen leave.
 */
internal class InputListenerDisposeEffect(
    private val im: InputManager?,
    private val listener: PadDeviceListener,
) : DisposableEffectResult {
    override fun dispose() {
        // When no InputManager was obtained, the call is skipped and dispose does nothing.
        im?.unregisterInputDeviceListener(listener)
    }
}
