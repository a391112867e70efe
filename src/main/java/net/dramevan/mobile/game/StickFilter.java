package net.dramevan.mobile.game;

/**
 * Adaptive handling for one analog stick: learns where it rests, subtracts that
 * centre from each sample and applies a radial dead zone.
 */
public final class StickFilter {
    /** Movement from the anchor bigger than this means the stick is going
        somewhere else. */
    static final float STILL = 0.03f;
    /** Deflection beyond this records the time of a push. */
    static final float PUSHED = 0.6f;
    /** How soon after a push a new stop still counts as the stick springing back. */
    static final long SPRING_MS = 200;
    /** How long the stick must stay at a stop before that stop sets the centre. */
    static final long STILL_MS = 400;
    /** Farthest from zero a learned centre may lie. */
    static final float MAX_CENTRE = 0.3f;

    private float cx, cy, anchorX, anchorY;
    private long firstAt = -1, pushedAt = -1, anchorAt;
    private boolean anchorUsable; // the current stop may still set the centre
    private float deadzone;
    // Reused by every call of apply.
    private final float[] out = new float[2];

    public StickFilter(float deadzone) {
        this.deadzone = clampDeadzone(deadzone);
    }

    static float clampDeadzone(float deadzone) {
        // Keeps dz below 1 so radial never divides by zero or a negative span.
        return Math.max(0.02f, Math.min(0.6f, deadzone));
    }

    /** Applies the user's dead zone without discarding learned centre. */
    public void setDeadzone(float deadzone) {
        this.deadzone = clampDeadzone(deadzone);
    }

    /** The current dead zone. */
    public float deadzone() {
        return deadzone;
    }

    /** Learned resting centre, already subtracted from {@link #apply} output. */
    public float centreX() {
        return cx;
    }

    public float centreY() {
        return cy;
    }

    /** Drops learned centre and history. */
    public void reset() {
        cx = cy = 0;
        firstAt = pushedAt = -1;
        anchorUsable = false;
    }

    /**
     * @param dx raw x axis
     * @param dy raw y axis
     * @param now sample time in milliseconds
     * @return centred, dead-zoned {x, y}. The array is reused across calls:
     *         read it, do not keep it.
     */
    public float[] apply(float dx, float dy, long now) {
        learn(dx, dy, now);
        // The centre is subtracted before the dead zone, so the dead zone is measured from the
        // learned rest.
        radial(dx - cx, dy - cy, deadzone, out);
        return out;
    }

    /** Learns the resting centre: the first sample, or a stop reached shortly after
        a push, that stays within STILL for STILL_MS sets the centre to the midpoint
        of its first and latest sample, as long as that lies within MAX_CENTRE. */
    private void learn(float dx, float dy, long now) {
        if (Float.isNaN(dx) || Float.isNaN(dy)) return; // NaN samples are ignored
        if (firstAt < 0) {
            firstAt = now;
            // The first sample is treated as resting, since a stick usually starts released.
            anchor(dx, dy, now, true);
            return;
        }
        float magnitude = (float) Math.hypot(dx, dy);
        // Recorded on every sample, so a push refreshes the spring window until the stick drops
        // below PUSHED.
        if (magnitude > PUSHED) pushedAt = now;
        if (Math.abs(dx - anchorX) > STILL || Math.abs(dy - anchorY) > STILL) {
            // New stop: it may set the centre only if it closely follows a push
            // and lies near zero.
            boolean snap = pushedAt >= 0 && now - pushedAt <= SPRING_MS && magnitude < MAX_CENTRE;
            anchor(dx, dy, now, snap);
            return;
        }
        // Resting within STILL of the anchor.
        if (anchorUsable && now - anchorAt >= STILL_MS) {
            float mx = (anchorX + dx) / 2, my = (anchorY + dy) / 2;
            if (Math.hypot(mx, my) <= MAX_CENTRE) {
                cx = mx;
                cy = my;
            }
            anchorUsable = false; // spent: one stop settles once
        }
    }

    private void anchor(float dx, float dy, long now, boolean snap) {
        anchorX = dx;
        anchorY = dy;
        anchorAt = now;
        // The first sample passes snap true, but it still sets the centre only when within
        // MAX_CENTRE.
        anchorUsable = snap && Math.hypot(dx, dy) <= MAX_CENTRE;
    }

    /** Radial dead zone: up to {@code dz} the stick reads dead centre, above it
        the magnitude is rescaled to run from 0 at {@code dz} to 1 at full. */
    static void radial(float dx, float dy, float dz, float[] out) {
        float magnitude = (float) Math.hypot(dx, dy);
        if (!(magnitude > dz)) { // swallows NaN too
            out[0] = out[1] = 0;
            return;
        }
        // Example with dz 0.2: magnitude 0.6 gives (0.6-0.2)/0.8 = 0.5; anything beyond 1 is
        // capped at 1.
        float scale = Math.min(1f, (magnitude - dz) / (1f - dz));
        // Direction is kept and only the length is rescaled, so the output is radial rather than
        // per axis.
        out[0] = (dx / magnitude) * scale;
        out[1] = (dy / magnitude) * scale;
    }
}
