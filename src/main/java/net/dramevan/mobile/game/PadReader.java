/*
 * Wraps one Android InputDevice as a pad. `of` probes which of the twelve axes in `AXES` the
 * device reports, builds a `PadLayout` from their ranges and a `PadDevice` from that, and records
 * whether the A and B keys exist along with the device ids. Afterwards, `key` and `motion` feed
 * events into that `PadDevice`, with axes the device never reported read as NaN. The static
 * `isPad` tests decide which devices and events count as pad input.
 */
package net.dramevan.mobile.game;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PadReader {

    public final PadDevice device;
    /**
     * Axis ids that have a motion range; `motion` reports NaN for any other axis.
     */
    private final Set<Integer> axes;
    private final boolean hasB;
    /**
     * True when the device does not report BUTTON_A.
     */
    private final boolean generic;

    public final int vendorId;
    public final int productId;

    /**
     * True when Android assigned a controller number above 0.
     */
    public final boolean numbered;

    private PadReader(PadDevice device, Set<Integer> axes, boolean hasB, boolean generic,
                      int vendorId, int productId, boolean numbered) {
        this.device = device;
        this.axes = axes;
        this.hasB = hasB;
        this.generic = generic;
        this.vendorId = vendorId;
        this.productId = productId;
        this.numbered = numbered;
    }

    public static PadReader of(InputDevice d, float flatOverride) {
        Map<Integer, PadLayout.Range> ranges = new HashMap<>();
        Set<Integer> axes = new HashSet<>();
        for (int a : AXES) {
            // A joystick-source range is preferred, with a range from any source as the fallback.
            InputDevice.MotionRange r = d.getMotionRange(a, InputDevice.SOURCE_JOYSTICK);
            if (r == null) r = d.getMotionRange(a);
            if (r == null) continue;
            ranges.put(a, new PadLayout.Range(r.getMin(), r.getMax(), r.getFlat()));
            axes.add(a);
        }

        // `hasKeys` returns one flag per code in order, here [A, B].
        boolean[] keys = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);

        PadDevice pad = new PadDevice(d.getId(), d.getName(),
                PadButton.family(d.getVendorId(), d.getName()),
                PadLayout.of(ranges), flatOverride);
        return new PadReader(pad, axes, keys[1], !keys[0],
                d.getVendorId(), d.getProductId(),
                d.getControllerNumber() > 0);
    }

    static final int[] AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z, MotionEvent.AXIS_RX,
            MotionEvent.AXIS_RY, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE
    };

    public static boolean isPad(InputDevice d) {
        // Virtual devices are refused. Otherwise, all bits of either the gamepad or the joystick
        // source must be set.
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Gamepad or joystick sources are accepted outright. A D-pad source or a BACK key counts only
     * when its device passes `isPad`, and any other key is refused.
     */
    public static boolean isPadEvent(KeyEvent e) {
        int s = e.getSource();
        if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return true;
        if ((s & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD
                && e.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        return isPad(e.getDevice());
    }

    public static boolean isPadMotion(MotionEvent e) {
        // Only joystick move events qualify.
        return (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && e.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    public PadButton button(int keyCode) {
        return PadButton.fromKey(keyCode, hasB, generic);
    }

    /**
     * Returns false for keys with no button. Only a first key-down and a key-up reach the device,
     * but repeats are still consumed.
     */
    public boolean key(KeyEvent e) {
        PadButton b = button(e.getKeyCode());
        if (b == null) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            device.onKey(b, true);
        } else if (e.getAction() == KeyEvent.ACTION_UP) {
            device.onKey(b, false);
        }
        return true;
    }

    /**
     * The button this event newly presses, or null: a first pad key-down names its button, a stick or
     * trigger motion the first button it makes held.
     */
    public PadButton captureButton(InputEvent e) {
        if (e instanceof KeyEvent) {
            KeyEvent k = (KeyEvent) e;
            return k.getAction() == KeyEvent.ACTION_DOWN && k.getRepeatCount() == 0 && isPadEvent(k)
                    ? button(k.getKeyCode()) : null;
        }
        if (!(e instanceof MotionEvent) || !isPadMotion((MotionEvent) e)) return null;
        // Feeding the motion updates the device's held state as a side effect. When several
        // buttons become held at once, the one first in EnumSet ordinal order is returned.
        EnumSet<PadButton> before = device.held();
        motion((MotionEvent) e);
        EnumSet<PadButton> now = device.held();
        now.removeAll(before);
        return now.isEmpty() ? null : now.iterator().next();
    }

    /**
     * Returns the result of `onAxes`, which receives the event time along with the axis reader.
     */
    public boolean motion(MotionEvent e) {
        return device.onAxes(
                a -> axes.contains(a) ? e.getAxisValue(a) : Double.NaN,
                e.getEventTime());
    }
}
