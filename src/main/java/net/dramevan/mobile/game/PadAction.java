package net.dramevan.mobile.game;

import android.content.Context;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * What the controller can do, and which button does each thing by default.
 */
public enum PadAction {
   // --- on foot ---------------------------------------------------------
   SPRINT(Where.FOOT, R.string.gctl_act_sprint, PadButton.A, 0),
   /**
    * The last argument is the key number the game receives (one of the V_ constants below), not
    * the button: FIRE sits on RT by default but sends V_B (1), and AIM sits on LT but sends V_RB
    * (7).
    */
   JUMP(Where.FOOT, R.string.gctl_act_jump, PadButton.X, 2),
   ENTER(Where.FOOT, R.string.gctl_act_enter, PadButton.Y, 3),
   FIRE(Where.FOOT, R.string.gctl_act_fire, PadButton.RT, 1),
   AIM(Where.FOOT, R.string.gctl_act_aim, PadButton.LT, 7),
   NEXT_WEAPON(Where.FOOT, R.string.gctl_act_next_weapon, PadButton.RB, 101),
   PREV_WEAPON(Where.FOOT, R.string.gctl_act_prev_weapon, PadButton.LB, 100),
   CROUCH(Where.FOOT, R.string.gctl_act_crouch, PadButton.L3, 12),
   LOOK_BEHIND(Where.FOOT, R.string.gctl_act_look_behind, PadButton.R3, 13),
   /**
    * OURS targets: these actions are handled here and never passed to the game.
    */
   PASSENGER(Where.FOOT, R.string.gctl_act_passenger, PadButton.LEFT, -1),
   PLAYERS(Where.FOOT, R.string.gctl_act_players, PadButton.RIGHT, -1),
   // --- in a vehicle ----------------------------------------------------
   ACCELERATE(Where.VEHICLE, R.string.gctl_act_accelerate, PadButton.RT, 0),
   BRAKE(Where.VEHICLE, R.string.gctl_act_brake, PadButton.LT, 2),
   HANDBRAKE(Where.VEHICLE, R.string.gctl_act_handbrake, PadButton.A, 7),
   CAR_FIRE(Where.VEHICLE, R.string.gctl_act_car_fire, PadButton.X, 1),
   EXIT(Where.VEHICLE, R.string.gctl_act_exit, PadButton.Y, 3),
   LOOK_LEFT(Where.VEHICLE, R.string.gctl_act_look_left, PadButton.LB, 100),
   LOOK_RIGHT(Where.VEHICLE, R.string.gctl_act_look_right, PadButton.RB, 101),
   HORN(Where.VEHICLE, R.string.gctl_act_horn, PadButton.L3, 12),
   CAMERA(Where.VEHICLE, R.string.gctl_act_camera, PadButton.R3, 15),
   RADIO_NEXT(Where.VEHICLE, R.string.gctl_act_radio_next, PadButton.RIGHT, 9),
   RADIO_PREV(Where.VEHICLE, R.string.gctl_act_radio_prev, PadButton.LEFT, 8),
   // --- both ------------------------------------------------------------
   INTERACT(Where.BOTH, R.string.gctl_act_interact, PadButton.B, -1),
   YES(Where.BOTH, R.string.gctl_act_yes, PadButton.UP, -1),
   NO(Where.BOTH, R.string.gctl_act_no, PadButton.DOWN, -1),
   CHAT(Where.BOTH, R.string.gctl_act_chat, PadButton.SELECT, -1),
   MENU(Where.BOTH, R.string.gctl_act_menu, PadButton.START, -1);

   /** The target of an action handled by us rather than by the game. */
   static final int OURS = -1;
   /** Target numbers of the game's keys. */
   static final int V_A = 0, V_B = 1, V_X = 2, V_Y = 3, V_START = 4, V_BACK = 5;
   static final int V_LB = 6, V_RB = 7, V_UP = 8, V_DOWN = 9, V_LEFT = 10, V_RIGHT = 11;
   static final int V_L3 = 12, V_R3 = 13, V_CAMERA = 15;
   /**
    * The triggers are numbered 100 and 101, apart from the 0..15 button numbers.
    */
   static final int V_LT = 100, V_RT = 101;

   public final Where where;
   private final int labelRes;
   /** The factory default button. */
   public final PadButton fallback;
   /** A target the game knows, or {@link #OURS}. */
   final int target;

   PadAction(Where where, int labelRes, PadButton fallback, int target) {
      this.where = where;
      this.labelRes = labelRes;
      this.fallback = fallback;
      this.target = target;
   }

   public String label(Context ctx) {
      return L10n.s(ctx, labelRes);
   }

   /** Is this handled by us instead of being passed to the game? */
   public boolean ours() {
      return target == OURS;
   }

   /** Is this action usable in the current situation? */
   boolean activeIn(boolean inVehicle) {
      // A BOTH action is always active. FOOT is active only on foot, and VEHICLE only in a
      // vehicle.
      return where == Where.BOTH || (where == Where.VEHICLE) == inVehicle;
   }

   /**
    * Exact, case-sensitive match with no trimming. Returns null for an unknown name or for null.
    */
   static PadAction parse(String name) {
      for (var action : values())
         if (action.name().equals(name)) return action;
      return null;
   }

   /** What a binding applies to — and, because of that, what it can clash with. */
   public enum Where {
      FOOT(R.string.gctl_where_foot),
      VEHICLE(R.string.gctl_where_vehicle),
      BOTH(R.string.gctl_where_both);

      private final int titleRes;

      Where(int titleRes) {
         this.titleRes = titleRes;
      }

      public String title(Context ctx) {
         return L10n.s(ctx, titleRes);
      }

      /** Can the two situations happen at the same time, so one button would serve both? */
      boolean overlaps(Where other) {
         // BOTH overlaps everything and each situation overlaps itself. Only FOOT and VEHICLE
         // never overlap, which is why one button can carry an action of each.
         return this == BOTH || other == BOTH || this == other;
      }
   }
}
