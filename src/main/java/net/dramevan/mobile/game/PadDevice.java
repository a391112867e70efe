package net.dramevan.mobile.game;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.IntToDoubleFunction;

/** One controller's state: buttons, sticks, triggers and d-pad. */
public final class PadDevice {
    /** Trigger values below this read as zero. */
    static final float TRIGGER_DEAD = 0.08f;
    /** A trigger counts as pressed from here on, and stays pressed until it drops to TRIGGER_OFF. */
    static final float TRIGGER_ON = 0.5f;
    static final float TRIGGER_OFF = 0.33f;
    /** How far a hat axis must be pushed for its direction to count as held. */
    static final float HAT_ON = 0.5f;
    public final int id;
    public final String name;
    public final PadButton.Family family;

    private PadLayout layout;
    private final StickFilter left, right;
    private boolean settled;
    private final EnumSet<PadButton> keys = EnumSet.noneOf(PadButton.class);

    // Stick axes, after filtering.
    private float lx, ly, rx, ry;
    /** The raw stick, before filtering. */
    private float rawLx, rawLy, rawRx, rawRy;
    /** Lowest value seen per axis, used as a trigger's resting floor. */
    private final float[] low = new float[64];
    private float lt, rt;
    private boolean ltOn, rtOn;
    private boolean ltKey, rtKey;
    private boolean hatLeft, hatRight, hatUp, hatDown;

    public PadDevice(int id, String name, PadButton.Family family, PadLayout layout, float deadzone) {
        this.id = id;
        this.name = name == null ? "Controller" : name;
        this.family = family;
        this.layout = layout;
        // The deadzone is never smaller than the flat range the layout reports for each stick.
        this.left = new StickFilter(Math.max(deadzone, layout.leftFlat));
        this.right = new StickFilter(Math.max(deadzone, layout.rightFlat));
        Arrays.fill(low, 0f);
    }

    public PadLayout layout() {
        return layout;
    }

    /**
     * The filters keep at least each stick's flat range. The layout used is the current one, which
     * may already have been settled.
     */
    public void setDeadzone(float deadzone) {
        left.setDeadzone(Math.max(deadzone, layout.leftFlat));
        right.setDeadzone(Math.max(deadzone, layout.rightFlat));
    }

    /**
     * @param axes read one axis of this controller by index -> value, NaN if it has no such axis.
     * @param now  timestamp for the stick smoothing.
     * @return     true if settling the layout on the first call moved the right stick to other axes.
     */
    public boolean onAxes(IntToDoubleFunction axes, long now) {
        boolean rebound = false;
        // Settling happens only on the first call. A layout that settle() rebinds stays as it is
        // for the life of this pad.
        if (!settled) {
            settled = true;
            PadLayout was = layout;
            layout = layout.settle(axes);
            // Only a change of the right X axis is reported and resets the smoothing. A change
            // that moves only rightY keeps the old filter state.
            if (layout.rightX != was.rightX) {
                rebound = true;
                // The smoothing was following other axes; start over on the new ones.
                right.reset();
            }
        }
        rawLx = value(axes, PadLayout.AXIS_X);
        rawLy = value(axes, PadLayout.AXIS_Y);
        float[] l = left.apply(rawLx, rawLy, now);
        lx = l[0];
        ly = l[1];

        // A negative rightX means there is no right stick, and the stick then reads as centred.
        if (layout.rightX >= 0) {
            rawRx = value(axes, layout.rightX);
            rawRy = value(axes, layout.rightY);
            float[] r = right.apply(rawRx, rawRy, now);
            rx = r[0];
            ry = r[1];
        } else {
            rx = 0f;
            ry = 0f;
        }

        lt = trigger(axes, layout.leftTrigger);
        rt = trigger(axes, layout.rightTrigger);

        // With a hat layout, the d-pad is read from axes 15 and 16.
        if (layout.hat) {
            float hx = value(axes, PadLayout.AXIS_HAT_X), hy = value(axes, PadLayout.AXIS_HAT_Y);
            // Negative Y is up, so a full push at -1 sets hatUp.
            hatLeft = hx <= -HAT_ON;
            hatRight = hx >= HAT_ON;
            hatUp = hy <= -HAT_ON;
            hatDown = hy >= HAT_ON;
        }

        //Hysteresis, so a trigger resting at the threshold does not flicker.
        ltOn = lt >= TRIGGER_ON || (ltOn && lt > TRIGGER_OFF);
        rtOn = rt >= TRIGGER_ON || (rtOn && rt > TRIGGER_OFF);
        return rebound;
    }

    public void onKey(PadButton button, boolean down) {
        // Triggers that also arrive as buttons are tracked separately so they count as fully pressed.
        if (button == PadButton.LT) {
            ltKey = down;
        } else if (button == PadButton.RT) {
            rtKey = down;
        }
        if (down) {
            keys.add(button);
        } else {
            keys.remove(button);
        }
    }

    /** Release everything this pad is holding. */
    public void clear() {
        keys.clear();
        hatUp = hatDown = hatLeft = hatRight = false;
        ltOn = rtOn = false;
        ltKey = rtKey = false;
        lx = ly = rx = ry = lt = rt = 0f;
    }

    /** Buttons plus pressed triggers plus d-pad directions currently held. */
    public EnumSet<PadButton> held() {
        EnumSet<PadButton> out = keys.clone();
        if (hatUp) out.add(PadButton.UP);
        if (hatDown) out.add(PadButton.DOWN);
        if (hatLeft) out.add(PadButton.LEFT);
        if (hatRight) out.add(PadButton.RIGHT);
        // held() starts from keys, where an LT key may already be present. The explicit remove
        // makes the result follow ltOn || ltKey alone.
        if (ltOn || ltKey) out.add(PadButton.LT);
        else out.remove(PadButton.LT);
        if (rtOn || rtKey) out.add(PadButton.RT);
        else out.remove(PadButton.RT);
        return out;
    }

    public float leftX() {
        return lx;
    }

    public float leftY() {
        return ly;
    }

    public float rightX() {
        return rx;
    }

    public float rightY() {
        return ry;
    }

    public float leftTrigger() {
        // A key press reports a full 1 even while the axis reads lower.
        return ltKey ? 1f : lt;
    }

    public float rightTrigger() {
        return rtKey ? 1f : rt;
    }

    /** Raw axis readings (pre-deadzone): lx, ly, rx, ry. */
    public float[] raw() {
        return new float[] {rawLx, rawLy, rawRx, rawRy};
    }

    /** Is anything other than idle happening? */
    public boolean busy() {
        // Triggers count as busy only above TRIGGER_OFF, so a trigger resting slightly above the
        // dead zone does not keep the pad awake.
        return !held().isEmpty() || lx != 0f || ly != 0f || rx != 0f || ry != 0f || lt > TRIGGER_OFF || rt > TRIGGER_OFF;
    }

    /**
     * Reads the strongest of the candidate axes, scaled from the lowest value seen on that axis up to 1.
     */
    private float trigger(IntToDoubleFunction axes, int[] candidates) {
        float best = 0f;
        for (int i : candidates) {
            float v = value(axes, i);
            // Missing axes are skipped, so a trigger with no valid candidate reads 0.
            if (Float.isNaN(v)) continue;
            // The floor only moves down and is clamped at -1, so a trigger that rests at -1 maps
            // its full travel onto 0..1. Indexes outside the table use a floor of 0 and are not
            // recorded.
            if (i >= 0 && i < low.length && v < low[i]) low[i] = Math.max(-1f, v);
            float floor = i >= 0 && i < low.length ? low[i] : 0f;
            // Example: with the floor at -1, a reading of 0 gives (0 + 1) / 2 = 0.5 and a reading
            // of 1 gives 1. With the floor at 0, the reading passes through unchanged.
            float n = (v - floor) / (1f - floor);
            if (n > best) best = n;
        }
        // The value is capped at 1, because a reading above 1 would otherwise scale past it.
        best = Math.min(1f, best);
        return best < TRIGGER_DEAD ? 0f : best;
    }

    private static float value(IntToDoubleFunction axes, int axis) {
        double v = axes.applyAsDouble(axis);
        // NaN is passed through unchanged, so callers can still tell that an axis is absent.
        return Double.isNaN(v) ? Float.NaN : (float) v;
    }
}
