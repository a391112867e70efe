/*
 * Turns the held pad buttons and stick and trigger values into an `Out` frame, according to the
 * current `Mode` and `PadConfig`. In GAME_MENU, sticks and triggers pass through unchanged and
 * each button sets a fixed bit from `asIs`. In FOOT and VEHICLE, the right stick is scaled and may
 * be inverted, and each button goes through the bindings to a game button bit, a full trigger
 * press, or an entry in `ours`.
 */
package net.dramevan.mobile.game;

import java.util.EnumSet;
import java.util.Set;

public final class PadMapper {

    public enum Mode { FOOT, VEHICLE, GAME_MENU, NONE }

    public static final class Out {

        /**
         * Bit n set means game button n is held.
         */
        public int buttons;
        public float lx, ly, rx, ry, lt, rt;

        /**
         * Actions handled by this app rather than sent to the game.
         */
        public final EnumSet<PadAction> ours = EnumSet.noneOf(PadAction.class);

        boolean pressed(int bit) {
            return (buttons & (1 << bit)) != 0;
        }

        /**
         * Compares only the fields the game sees, ignoring `ours`, using exact float equality.
         */
        boolean sameGame(Out o) {
            return o != null && buttons == o.buttons
                    && lx == o.lx && ly == o.ly && rx == o.rx && ry == o.ry
                    && lt == o.lt && rt == o.rt;
        }
    }

    private PadMapper() {}

    public static Out map(Set<PadButton> down, float lx, float ly, float rx, float ry,
                          float lt, float rt, Mode mode, PadConfig cfg) {
        Out out = new Out();
        // NONE yields a frame with all values zero and nothing held.
        if (mode == Mode.NONE) return out;

        // The swap happens before the mode split, so menus also see swapped sticks.
        if (cfg.swapSticks) {
            float tx = lx, ty = ly; lx = rx; ly = ry; rx = tx; ry = ty;
        }

        out.lx = lx;
        out.ly = ly;

        if (mode == Mode.GAME_MENU) {

            out.rx = rx; out.ry = ry; out.lt = lt; out.rt = rt;

            for (PadButton b : down) {
                int bit = asIs(b);
                if (bit >= 0) out.buttons |= 1 << bit;
            }
            return out;
        }

        // `lookSpeed` is a percentage; for example, 150 scales the right stick by 1.5. The
        // triggers stay 0 unless a binding presses them.
        float speed = cfg.lookSpeed / 100f;
        out.rx = rx * speed;
        out.ry = (cfg.invertY ? -ry : ry) * speed;

        boolean vehicle = mode == Mode.VEHICLE;

        for (PadButton b : down) {
            PadAction a = cfg.bindings.action(b, vehicle);
            if (a == null) continue;
            // -1 is an action handled here, 100 and 101 press the triggers, anything else is a game button bit
            switch (a.target) {
                case PadAction.OURS:
                    out.ours.add(a);
                    break;
                case PadAction.V_LT:
                    out.lt = 1f;
                    break;
                case PadAction.V_RT:
                    out.rt = 1f;
                    break;
                default:
                    out.buttons |= 1 << a.target;
            }
        }
        return out;
    }

    /**
     * Buttons without a fixed bit return -1 and are dropped in menu mode.
     */
    static int asIs(PadButton b) {
        switch (b) {
            case A: return 0;
            case B: return 1;
            case X: return 2;
            case Y: return 3;
            case START: return 4;
            case SELECT: return 5;
            case LB: return 6;
            case RB: return 7;
            case UP: return 8;
            case DOWN: return 9;
            case LEFT: return 10;
            case RIGHT: return 11;
            case L3: return 12;
            case R3: return 13;
            default: return -1;
        }
    }
}
