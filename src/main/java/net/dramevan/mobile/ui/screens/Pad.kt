package net.dramevan.mobile.ui.screens

import android.view.InputEvent
import net.dramevan.mobile.game.PadButton
import net.dramevan.mobile.game.PadReader

/** A controller's name and its button family. */
internal data class Pad(val name: String, val family: PadButton.Family)

/**
 * The [PadReader] of [event]'s device, made on its first event. An event with no InputDevice
 * (for example one injected in software) gets no reader and is never captured. Readers are keyed
 * by deviceId, so each controller keeps its own state for as long as [readers] lives.
 */
internal fun catchPadReader(readers: HashMap<Int, PadReader>, event: InputEvent): PadReader? {
    val device = event.device ?: return null
    return readers.getOrPut(event.deviceId) { PadReader.of(device, 0.15f) }
}
