package net.dramevan.mobile.ui.screens

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import net.dramevan.mobile.game.PadButton
import net.dramevan.mobile.game.PadReader

/**
 * Swallows pad [KeyEvent]s and [MotionEvent]s before they reach the
 * window and reports each newly pressed [PadButton] through [onPress].
 * Anything that is not pad input is passed on to the [old] callback.
 *
 * The [PadReader] for an event's device is looked up in [readers]
 * via [catchPadReader].
 */
internal class PadInterceptCallback(
    private val old: Window.Callback,
    private val onPress: (PadButton) -> Unit,
    private val readers: HashMap<Int, PadReader>,
) : Window.Callback by old {

    /**
     * Non-pad keys go to the previous callback unchanged, so normal window input keeps working
     * while this one is installed.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (!PadReader.isPadEvent(e)) return old.dispatchKeyEvent(e)
        // Auto-repeat events are skipped, so holding a button reports one press, not a stream.
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
            catchPadReader(readers, e)?.button(e.keyCode)
                ?.let { button -> onPress(button) }
        }
        // Pad keys are consumed even when no reader or button matched, so they never reach the
        // window.
        return true
    }

    override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
        if (!PadReader.isPadMotion(e)) return old.dispatchGenericMotionEvent(e)
        // An unknown device still consumes the motion; nothing is forwarded.
        val reader = catchPadReader(readers, e) ?: return true
        // Snapshot taken before the motion is applied; reading it afterwards would leave an empty
        // difference.
        val before = reader.device.held()
        reader.motion(e)
        // Only buttons that became held with this motion count as a press.
        reader.device.held().apply { removeAll(before) }.firstOrNull()
            ?.let { button -> onPress(button) }
        return true
    }
}
