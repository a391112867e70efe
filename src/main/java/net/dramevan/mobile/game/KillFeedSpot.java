package net.dramevan.mobile.game;

import java.util.ArrayList;

// The arithmetic that finds a free spot for the killfeed, kept apart from
// the views.
final class KillFeedSpot {

    private KillFeedSpot() {}

    // pw/ph screen, cw/ch the column's size, rsx/rsy the stock spot (right
    // edge and top of the column), text the occupied rectangles in pixels
    // (left, top, right, bottom each), margin the room kept around them,
    // stepDown the step when searching downward, bottomLimit how far down the
    // column may go. Returns {left, top} of the column, clamped to the screen.
    static float[] place(float pw, float ph, float cw, float ch, float rsx, float rsy,
                         float[] text, float margin, float stepDown, float bottomLimit) {
        // Left edge from the right edge, top as given; both inside the screen
        float sx = clamp(rsx - cw, 0, pw - cw), sy = clamp(rsy, 0, ph - ch);
        if (text == null || text.length < 4 || clear(sx, sy, sx + cw, sy + ch, text, margin)) {
            return new float[]{sx, sy};
        }

        // Candidates: the stock left edge and, for each rectangle, the spot
        // just left of it. Each is scanned downward; the cheapest clear spot
        // (distance moved left plus distance moved down) wins.
        float bottom = Math.max(sy, Math.min(ph - ch, bottomLimit - ch));
        float step = Math.max(1f, stepDown);

        ArrayList<Float> lefts = new ArrayList<>();
        lefts.add(sx);
        for (int n = 0; n + 3 < text.length; n += 4) {
            float neighbourLeft = text[n] - margin - cw;
            // Only spots that are on screen and further left than the stock one are tried.
            if (neighbourLeft >= 0 && neighbourLeft < sx) lefts.add(neighbourLeft);
        }

        float bestX = sx, bestY = sy, bestCost = Float.POSITIVE_INFINITY;
        for (float x : lefts) {
            // The 0.01 tolerance lets the exact bottom be reached despite float steps. If no
            // candidate is clear, the stock spot is kept.
            for (float y = sy; y <= bottom + 0.01f; y += step) {
                float cost = (sx - x) + (y - sy);
                // Cost only grows as y grows, so once it reaches the best found there is nothing
                // left to gain in this column.
                if (cost >= bestCost) break; // only costlier from here on
                if (clear(x, y, x + cw, y + ch, text, margin)) {
                    bestX = x;
                    bestY = y;
                    bestCost = cost;
                    break; // lower from here on is only worse
                }
            }
        }
        return new float[]{bestX, bestY};
    }

    // True if no text rectangle overlaps the rectangle (grown by the margin).
    static boolean clear(float left, float top, float right, float bottom,
                         float[] text, float margin) {
        if (text == null) return true;
        for (int i = 0; i + 3 < text.length; i += 4) {
            if (text[i] < right + margin && text[i + 2] > left - margin
                    && text[i + 1] < bottom + margin && text[i + 3] > top - margin) return false;
        }
        return true;
    }

    private static float clamp(float value, float min, float max) {
        // The inner max makes max at least min, so a column bigger than the screen clamps to min
        // (0) instead of a negative value.
        return Math.max(min, Math.min(Math.max(min, max), value));
    }

    // Screen fractions to pixel rectangles (left, top, right, bottom);
    // a trailing incomplete group is dropped.
    static float[] toPixels(float[] drawPoints, float pw, float ph) {
        if (drawPoints == null) return null;
        int n = drawPoints.length - drawPoints.length % 4;
        float[] rects = new float[n];
        for (int i = 0; i < n; i += 4) {
            rects[i] = drawPoints[i] * pw;
            rects[i + 1] = drawPoints[i + 1] * ph;
            rects[i + 2] = drawPoints[i + 2] * pw;
            rects[i + 3] = drawPoints[i + 3] * ph;
        }
        return rects;
    }
}
