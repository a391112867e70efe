package net.dramevan.mobile.game;

import java.util.ArrayList;
import java.util.List;

// The frame rates worth offering, and which of them a display can show evenly.
//
// A rate is offered when the display's refresh is an even multiple of it, so every frame
// lands the same number of flips after the last.
public final class FrameRates {

    // Frame-rate steps that may be offered, in ascending order.
    static final int[] STEPS = {30, 40, 45, 60, 90, 120};

    private FrameRates() {}

    // Is this display an even multiple of the requested rate?
    static boolean even(int wanted, float refresh) {
        if (wanted <= 0 || refresh <= 0) return false;
        // For a 120Hz display and 40fps, round(3.0)=3 and 120/3=40, so the rate is even. For
        // 45fps, round(2.67)=3 and 40 is 5 away, which is more than the 0.675 allowed, so it is
        // not.
        int cycles = Math.round(refresh / wanted);
        // Happens when refresh is under half the wanted rate, e.g. 24Hz for 60fps rounds to 0
        // cycles.
        if (cycles < 1) return false;
        // Within 1.5% of the wanted rate counts as even.
        return Math.abs(refresh / cycles - wanted) <= wanted * 0.015f;
    }

    // Which steps to offer for a display's reported rates (60Hz when none are given).
    static List<Integer> choices(float... rates) {
        if (rates == null || rates.length == 0) rates = new float[] {60f};
        final List<Integer> out = new ArrayList<>();
        float fastest = 0;
        for (float r : rates) fastest = Math.max(fastest, r);
        // Keeps STEPS order and adds each step at most once, because of the break. For 90Hz this
        // gives [30, 45, 90], then 0.
        for (int step : STEPS)
            for (float r : rates)
                if (even(step, r)) {
                    out.add(step);
                    break;
                }
        // A display no step divides evenly still gets one choice: its fastest refresh, rounded.
        if (out.isEmpty()) out.add(Math.max(1, Math.round(fastest)));
        // 0 (up to the display) is offered only above 61Hz.
        if (fastest > 61) out.add(0);
        return out;
    }

    // Which of `steps` a saved target lights up: the target itself when offered, else the
    // nearest lower step (any step for 0), else the lowest step, else 60.
    static int shown(int target, List<Integer> steps) {
        if (steps.contains(target)) return target;
        // Steps [30, 45, 90, 0] with target 60 give 45. Target 0, when 0 is not offered, gives the
        // highest step, 90.
        int nearest = -1, lowest = Integer.MAX_VALUE;
        for (int step : steps) {
            if (step == 0) continue;
            lowest = Math.min(lowest, step);
            if (target != 0 && step > target) continue;
            if (step > nearest) nearest = step;
        }
        if (nearest > 0) return nearest;
        return lowest == Integer.MAX_VALUE ? 60 : lowest;
    }

    // Which display refresh to use for a selected rate: the fastest for 0, else the smallest
    // rate that divides evenly by it, else the smallest at least one below it, else the fastest.
    // 0 when no rates are known.
    static float rateFor(int selected, float... rates) {
        if (rates == null || rates.length == 0) return 0;
        float fastest = 0, smallestEven = 0, smallestFast = 0;
        for (float rate : rates) {
            fastest = Math.max(fastest, rate);
            if (selected == 0 || !even(selected, rate)) continue;
            if (smallestEven == 0 || rate < smallestEven) smallestEven = rate;
        }
        if (selected == 0) return fastest;
        if (smallestEven > 0) return smallestEven;
        // For 45fps on {60, 120} neither rate is even, so 60 is used. The +1 lets 59.94Hz serve a
        // 60fps choice.
        for (float rate : rates)
            if (rate + 1 >= selected && (smallestFast == 0 || rate < smallestFast))
                smallestFast = rate;
        return smallestFast > 0 ? smallestFast : fastest;
    }
}
