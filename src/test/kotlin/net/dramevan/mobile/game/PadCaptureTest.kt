package net.dramevan.mobile.game

import android.view.InputDevice
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowInputDevice

/** The controller card's rebind dialog takes the first press of a pad button, once. */
@RunWith(RobolectricTestRunner::class)
class PadCaptureTest {

    /**
     * Only the source, and per call the repeat count and action, vary, so each check changes one
     * thing.
     */
    private fun key(code: Int, source: Int, repeat: Int = 0, action: Int = KeyEvent.ACTION_DOWN) =
        KeyEvent(0L, 0L, action, code, repeat, 0, 7, 0, 0, source)

    @Test
    fun aPadKeyDownIsCapturedOnceAndOtherKeysPassOn() {
        val reader = PadReader.of(ShadowInputDevice.makeInputDeviceNamed("pad"), 0.15f)
        val down = key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)
        val pressed = reader.captureButton(down)
        assertNotNull(pressed)
        // The captured button is the same one that button() maps this key code to, so a saved
        // binding matches later presses.
        assertEquals(reader.button(KeyEvent.KEYCODE_BUTTON_A), pressed)
        // A held button's repeats, its release and a keyboard key are left to the window.
        assertNull(reader.captureButton(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD, repeat = 1)))
        assertNull(reader.captureButton(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD, action = KeyEvent.ACTION_UP)))
        assertNull(reader.captureButton(key(KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD)))
    }
}
