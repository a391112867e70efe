package net.dramevan.mobile.ui.screens

import android.content.Context
import android.hardware.input.InputManager
import androidx.compose.runtime.MutableState

/**
 * Refreshes the pad list whenever an input device is added, removed or changed.
 */
internal class PadDeviceListener(
    private val context: Context,
    private val padsState: MutableState<List<Pad>>,
) : InputManager.InputDeviceListener {
    /**
     * Every event rebuilds the whole list from scratch, so the id itself is unused.
     */
    override fun onInputDeviceAdded(id: Int) {
        padsState.value = connectedPads(context)
    }
    override fun onInputDeviceRemoved(id: Int) {
        padsState.value = connectedPads(context)
    }
    override fun onInputDeviceChanged(id: Int) {
        padsState.value = connectedPads(context)
    }
}
