/*
 * Works out, from the axis ranges a controller reports, which pair of axes is its right stick,
 * which axes feed each trigger, and how big each stick's dead zone is. `of` decides from which
 * axes exist and whether each one is centred: its minimum is below -0.5, as on a stick spanning
 * -1..1. When it has to guess, it marks the result `unsure`, and `settle` later resolves the guess
 * from live readings by treating a value at or below -0.8 as a trigger at rest. Trigger lists are
 * small duplicate-free int arrays built by `add` and `without`. Neither helper writes into the
 * array it is given.
 */
package net.dramevan.mobile.game;

import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

public final class PadLayout {

    /**
     * These mirror the MotionEvent constants so that `name` can use them as switch case labels.
     */
    static final int AXIS_X = MotionEvent.AXIS_X;
    static final int AXIS_Y = MotionEvent.AXIS_Y;
    static final int AXIS_Z = MotionEvent.AXIS_Z;
    static final int AXIS_RZ = MotionEvent.AXIS_RZ;
    static final int AXIS_RX = MotionEvent.AXIS_RX;
    static final int AXIS_RY = MotionEvent.AXIS_RY;

    static final int AXIS_HAT_X = MotionEvent.AXIS_HAT_X;
    static final int AXIS_HAT_Y = MotionEvent.AXIS_HAT_Y;

    static final int AXIS_LTRIGGER = MotionEvent.AXIS_LTRIGGER;
    static final int AXIS_RTRIGGER = MotionEvent.AXIS_RTRIGGER;
    static final int AXIS_GAS = MotionEvent.AXIS_GAS;
    static final int AXIS_BRAKE = MotionEvent.AXIS_BRAKE;

    /**
     * The reported minimum, maximum and flat (dead zone) of one axis.
     */
    public static final class Range {
        final float min, max, flat;

        public Range(float min, float max, float flat) {
            this.min = min;
            this.max = max;
            this.flat = flat;
        }

        /**
         * Only the minimum is checked. For example, min -1 gives true and min 0 gives false, as
         * does any minimum of -0.5 or above.
         */
        boolean centred() {
            return min < -0.5f;
        }
    }

    /**
     * Axis ids of the right stick, or -1 for both when no pair qualifies.
     */
    public final int rightX, rightY;

    /**
     * Axes that drive each trigger, in the order they were added. A list may be empty or hold
     * several axes.
     */
    public final int[] leftTrigger;
    public final int[] rightTrigger;

    /**
     * True when the right stick was chosen by guesswork; `settle` may then revise the stick and
     * the triggers.
     */
    public final boolean unsure;

    public final boolean hat;

    /**
     * Each is the larger of its two axes' flat values, floored at 0. `rightFlat` is 0 when there
     * is no right stick.
     */
    public final float leftFlat, rightFlat;

    private PadLayout(int rightX, int rightY,
                      int[] leftTrigger, int[] rightTrigger,
                      boolean unsure, boolean hat, float leftFlat, float rightFlat) {
        this.rightX = rightX;
        this.rightY = rightY;
        this.leftTrigger = leftTrigger;
        this.rightTrigger = rightTrigger;
        this.unsure = unsure;
        this.hat = hat;
        this.leftFlat = leftFlat;
        this.rightFlat = rightFlat;
    }

    /**
     * Builds the layout from axes that report a range, keyed by axis id. A pair counts only if
     * both of its axes are present. When no dedicated trigger axes exist, a pair that is not taken
     * as the stick is appended to the trigger lists. For example, with Z/RZ centred, RX/RY having
     * minimum 0 and no LTRIGGER, RTRIGGER, GAS or BRAKE, the right stick is Z/RZ, the left trigger
     * is [RX] and the right trigger is [RY], and the result is not unsure.
     */
    public static PadLayout of(Map<Integer, Range> axes) {
        Range z = axes.get(AXIS_Z), rz = axes.get(AXIS_RZ);
        Range rx = axes.get(AXIS_RX), ry = axes.get(AXIS_RY);
        boolean hasZ = z != null && rz != null;
        boolean hasRx = rx != null && ry != null;

        int[] lt = present(axes, AXIS_LTRIGGER, AXIS_BRAKE);
        int[] rt = present(axes, AXIS_RTRIGGER, AXIS_GAS);

        boolean hasTriggers = lt.length > 0 || rt.length > 0;
        boolean hat = axes.containsKey(AXIS_HAT_X) && axes.containsKey(AXIS_HAT_Y);

        float leftFlat = Math.max(flat(axes.get(AXIS_X)), flat(axes.get(AXIS_Y)));

        int rightX, rightY;
        boolean unsure;

        if (hasZ && hasRx) {
            boolean zCentred = z.centred() && rz.centred();
            boolean rxCentred = rx.centred() && ry.centred();
            if (zCentred && !rxCentred) {

                rightX = AXIS_Z; rightY = AXIS_RZ; unsure = false;
                lt = add(lt, AXIS_RX); rt = add(rt, AXIS_RY);
            } else if (rxCentred && !zCentred) {

                rightX = AXIS_RX; rightY = AXIS_RY; unsure = false;
                lt = add(lt, AXIS_Z); rt = add(rt, AXIS_RZ);
            } else if (zCentred) {

                rightX = AXIS_Z; rightY = AXIS_RZ; unsure = true;
                if (!hasTriggers) { lt = add(lt, AXIS_RX); rt = add(rt, AXIS_RY); }
            } else {

                rightX = -1; rightY = -1; unsure = false;
                if (!hasTriggers) {
                    lt = add(add(lt, AXIS_Z), AXIS_RX);
                    rt = add(add(rt, AXIS_RZ), AXIS_RY);
                }
            }
        } else if (hasZ) {
            // With only one pair, a centred pair becomes the stick, flagged unsure only when no
            // dedicated trigger axes exist.
            if (z.centred() && rz.centred()) { rightX = AXIS_Z; rightY = AXIS_RZ; unsure = !hasTriggers; }
            else {
                rightX = -1; rightY = -1; unsure = false;
                if (!hasTriggers) { lt = add(lt, AXIS_Z); rt = add(rt, AXIS_RZ); }
            }
        } else if (hasRx) {
            if (rx.centred() && ry.centred()) { rightX = AXIS_RX; rightY = AXIS_RY; unsure = !hasTriggers; }
            else {
                rightX = -1; rightY = -1; unsure = false;
                if (!hasTriggers) { lt = add(lt, AXIS_RX); rt = add(rt, AXIS_RY); }
            }
        } else {
            rightX = -1; rightY = -1; unsure = false;
        }

        float rightFlat = rightX < 0
                ? 0f
                : Math.max(flat(axes.get(rightX)), flat(axes.get(rightY)));

        return new PadLayout(rightX, rightY, lt, rt, unsure, hat, leftFlat, rightFlat);
    }

    /**
     * Returns this unchanged unless the layout is unsure and has a stick. A chosen stick axis
     * reading above -0.8, including NaN, keeps the choice and just clears `unsure`. Otherwise both
     * chosen axes are moved into the triggers. Example: Z=-1, RZ=-1, RX=0.02, RY=-0.01 gives stick
     * RX/RY, with Z added to the left trigger and RZ to the right.
     */
    public PadLayout settle(IntToDoubleFunction reading) {
        if (!unsure || rightX < 0) return this;
        if (!triggerAtRest((float) reading.applyAsDouble(rightX))
                || !triggerAtRest((float) reading.applyAsDouble(rightY))) {
            return new PadLayout(rightX, rightY, leftTrigger, rightTrigger, false, hat, leftFlat, rightFlat);
        }

        // The other pair is whichever of Z/RZ and RX/RY was not chosen.
        int otherX = rightX == AXIS_Z ? AXIS_RX : AXIS_Z;
        int otherY = rightX == AXIS_Z ? AXIS_RY : AXIS_RZ;
        double ox = reading.applyAsDouble(otherX);
        double oy = reading.applyAsDouble(otherY);
        // The other pair becomes the stick only if both of its readings are known and neither is
        // resting like a trigger. Otherwise the layout ends up with no right stick.
        boolean otherLoose = !Double.isNaN(ox) && !Double.isNaN(oy)
                && !triggerAtRest((float) ox) && !triggerAtRest((float) oy);

        // The other pair is stripped from the trigger lists before the old stick axes are
        // appended.
        int[] lt = without(without(leftTrigger, otherX), otherY);
        int[] rt = without(without(rightTrigger, otherX), otherY);
        lt = add(lt, rightX); rt = add(rt, rightY);

        return otherLoose
                ? new PadLayout(otherX, otherY, lt, rt, false, hat, leftFlat, rightFlat)
                : new PadLayout(-1, -1, lt, rt, false, hat, leftFlat, rightFlat);
    }

    static boolean triggerAtRest(float v) {
        return v <= -0.8f;
    }

    /**
     * A missing range or a negative flat counts as 0.
     */
    private static float flat(Range r) {
        return r != null ? Math.max(0f, r.flat) : 0f;
    }

    private static int[] present(Map<Integer, Range> axes, int a, int b) {
        boolean ha = axes.containsKey(a), hb = axes.containsKey(b);
        if (ha && hb) return new int[]{a, b};
        if (ha) return new int[]{a};
        if (hb) return new int[]{b};
        return new int[0];
    }

    /**
     * Returns the same array when v is already present; otherwise returns a copy with v appended.
     */
    private static int[] add(int[] arr, int v) {
        for (int x : arr) if (x == v) return arr;
        int[] out = Arrays.copyOf(arr, arr.length + 1);
        out[arr.length] = v;
        return out;
    }

    /**
     * Counts first, then copies, dropping every occurrence of v and keeping the order of the rest.
     */
    private static int[] without(int[] arr, int v) {
        int n = 0;
        for (int x : arr) if (x != v) n++;
        int[] out = new int[n];
        for (int i = 0, k = 0; i < arr.length; i++) if (arr[i] != v) out[k++] = arr[i];
        return out;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("right stick ");
        s.append(rightX < 0 ? "none" : name(rightX) + "/" + name(rightY));
        s.append(", triggers ").append(names(leftTrigger)).append(" / ").append(names(rightTrigger));
        if (unsure) s.append(" (until it rests)");
        return s.toString();
    }

    private static String names(int[] axes) {
        if (axes.length == 0) return "none";
        StringBuilder s = new StringBuilder();
        for (int a : axes) {
            if (s.length() > 0) s.append('+');
            s.append(name(a));
        }
        return s.toString();
    }

    /**
     * Axes without a case here, such as X, Y and the hats, print as "axis" followed by their id.
     */
    static String name(int a) {
        switch (a) {
            case AXIS_Z: return "Z";
            case AXIS_RX: return "RX";
            case AXIS_RY: return "RY";
            case AXIS_RZ: return "RZ";
            case AXIS_LTRIGGER: return "LTRIGGER";
            case AXIS_RTRIGGER: return "RTRIGGER";
            case AXIS_GAS: return "GAS";
            case AXIS_BRAKE: return "BRAKE";
            default: return "axis" + a;
        }
    }
}
