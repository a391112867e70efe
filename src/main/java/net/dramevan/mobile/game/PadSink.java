package net.dramevan.mobile.game;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Where PadMapper's output goes.
 *
 * Polled keeps the latest state for the game to poll; OsWrapper pushes it into
 * the game's own GameThread controller hooks through reflection.
 */
abstract class PadSink {
    static final String TAG = "urppad";

    /** Full button set and the four axes, absolute. */
    abstract void send(int device, PadMapper.Out out);

    /** Drop whatever it holds for the device. */
    final void release(int device) {
        // An all-zero Out releases every button and centres every axis, so a sink that diffs
        // buttons sends up events for whatever was held.
        send(device, new PadMapper.Out());
    }

    /** A device went live; nothing to do by default. */
    void connected(int device) {
    }

    /**
     * Limits a stick value to -1..1; triggers are passed through unclamped everywhere in this
     * file.
     */
    static float clamp(float v) {
        return Math.max(-1.0f, Math.min(1.0f, v));
    }

    /** Holds the latest state for the game to read each frame. */
    static final class Polled extends PadSink {
        /** lx ly rx ry (-1..1), then the triggers lt rt. */
        private volatile float[] axes = new float[6];
        private volatile int buttons;
        /** False until a device reports. */
        private volatile boolean present;

        @Override
        void send(int device, PadMapper.Out out) {
            // A fresh array is published on every send, so a reader that copies the reference sees
            // one consistent set of six values, never a half-written mix.
            axes = new float[]{clamp(out.lx), clamp(out.ly), clamp(out.rx), clamp(out.ry), out.lt, out.rt};
            buttons = out.buttons;
        }

        void setPresent(boolean p) {
            present = p;
            if (!p) {
                // Losing the device also zeroes the state, so the game never polls stale held
                // buttons.
                buttons = 0;
                axes = new float[6];
            }
        }

        /** 0 = connected, -1 = none. */
        int type() {
            return present ? 0 : -1;
        }

        int buttons() {
            return buttons;
        }

        float axis(int i) {
            float[] a = axes;
            // An index outside 0..5 reads as 0 and never throws.
            return i >= 0 && i < a.length ? a[i] : 0f;
        }
    }

    /** Drives the game's built-in GameThread controller calls. */
    static final class OsWrapper extends PadSink {
        /** Scale applied to the right stick before it is passed on. */
        static final float RIGHT_STICK = 0.5f;

        private final Object thread;
        private final Method axes;
        private final Method down;
        private final Method up;
        private final Method connected;
        /** The last buttons word each device was driven with: only changes fire events. */
        private final HashMap<Integer, Integer> last = new HashMap<>();

        private OsWrapper(Object thread, Method axes, Method down, Method up, Method connected) {
            this.thread = thread;
            this.axes = axes;
            this.down = down;
            this.up = up;
            this.connected = connected;
        }

        /** Into the game, null when its GameThread has no controller calls. */
        static OsWrapper find() {
            try {
                Class<?> cls = Class.forName("com.rockstargames.oswrapper.GameThread");
                // The static INSTANCE field must already be set; a null there surfaces as a
                // failure on the first invoke.
                Object thread = cls.getField("INSTANCE").get(null);
                Method axes = cls.getMethod("onGamepadAxesChanged", int.class, float.class, float.class,
                        float.class, float.class, float.class, float.class);
                Method down = cls.getMethod("onGamepadButtonDown", int.class, int.class);
                Method up = cls.getMethod("onGamepadButtonUp", int.class, int.class);
                Method connected = cls.getMethod("onGamepadConnected", int.class);
                Log.i(TAG, "pad: into the game's GameThread");
                return new OsWrapper(thread, axes, down, up, connected);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Log.e(TAG, "pad: the game's GameThread has no controller calls, the game reads the pad itself", e);
                return null;
            }
        }

        @Override
        void send(int device, PadMapper.Out out) {
            // A device never seen before counts as all-up, so its first send fires down events
            // only for set bits.
            Integer prevBoxed = last.get(device);
            int prev = prevBoxed == null ? 0 : prevBoxed;
            try {
                // button changes first, one down/up event per changed bit
                for (int bit = 0; bit < 16; bit++) {
                    int mask = 1 << bit;
                    if ((out.buttons & mask) != (prev & mask)) {
                        if ((out.buttons & mask) != 0) {
                            down.invoke(thread, device, bit);
                        } else {
                            up.invoke(thread, device, bit);
                        }
                    }
                }
                // then all axes in one call, the right stick scaled down
                axes.invoke(thread, device, clamp(out.lx), clamp(out.ly),
                        clamp(out.rx * RIGHT_STICK), clamp(out.ry * RIGHT_STICK), out.lt, out.rt);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.e(TAG, "pad: GameThread call failed", e);
            }
            // Recorded even when a call threw, so a failed event is not retried on the next send.
            last.put(device, out.buttons);
        }

        @Override
        void connected(int device) {
            try {
                connected.invoke(thread, device);
                Log.i(TAG, "pad: device " + device + " signed up with the game");
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.e(TAG, "pad: onGamepadConnected failed", e);
            }
        }
    }
}
