package net.dramevan.mobile.game;

import android.content.Context;
import android.view.KeyEvent;

import java.util.Locale;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * A button on the pad, by its position — not by the number Android calls it.
 *
 * <p>Key codes are translated only here; the saved bindings, the labels in the
 * settings and everything else work with this enum.
 */
public enum PadButton {
   /**
    * C and Z come only from BUTTON_C/BUTTON_Z. No default action uses them.
    */
   A, B, X, Y, LB, RB, LT, RT, L3, R3, START, SELECT, UP, DOWN, LEFT, RIGHT, C, Z;

   /** How a given family spells it on its own labels. */
   public enum Family {XBOX, PLAYSTATION, NINTENDO}

   /** USB vendor ids that tell the family. */
   static final int VENDOR_SONY = 0x054C; // 1356
   static final int VENDOR_MICROSOFT = 0x045E; // 1118
   static final int VENDOR_NINTENDO = 0x057E; // 1406

   /**
    * The family of the pad in question — by vendor first, by name after that.
    */
   public static Family family(int vendor, String name) {
      // The vendor id decides before the name. Unrecognised pads fall through to the name, and
      // finally to XBOX.
      if (vendor == VENDOR_SONY) return Family.PLAYSTATION;
      if (vendor == VENDOR_NINTENDO) return Family.NINTENDO;
      if (vendor == VENDOR_MICROSOFT) return Family.XBOX;
      var n = name == null ? "" : name.toLowerCase(Locale.ROOT);
      if (n.contains("dualsense") || n.contains("dualshock") || n.contains("playstation")
            || n.equals("wireless controller") || n.contains("ps4") || n.contains("ps5"))
         return Family.PLAYSTATION;
      if (n.contains("pro controller") || n.contains("joy-con") || n.contains("nintendo"))
         return Family.NINTENDO;
      return Family.XBOX;
   }

   /**
    * @param reversedBack BACK counts as SELECT instead of B.
    * @param generic also accept the numbered BUTTON_1..BUTTON_12 keys of generic pads.
    */
   public static PadButton fromKey(int key, boolean reversedBack, boolean generic) {
      switch (key) {
         // The same BACK key means SELECT or B depending on the pad, so the caller decides.
         case KeyEvent.KEYCODE_BACK: return reversedBack ? SELECT : B;
         case KeyEvent.KEYCODE_MENU: return START;
         case KeyEvent.KEYCODE_DPAD_UP: return UP;
         case KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
         case KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
         case KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
         // DPAD_CENTER counts as the A position.
         case KeyEvent.KEYCODE_DPAD_CENTER: return A;
         case KeyEvent.KEYCODE_BUTTON_A: return A;
         case KeyEvent.KEYCODE_BUTTON_B: return B;
         case KeyEvent.KEYCODE_BUTTON_C: return C;
         case KeyEvent.KEYCODE_BUTTON_X: return X;
         case KeyEvent.KEYCODE_BUTTON_Y: return Y;
         case KeyEvent.KEYCODE_BUTTON_Z: return Z;
         case KeyEvent.KEYCODE_BUTTON_L1: return LB;
         case KeyEvent.KEYCODE_BUTTON_R1: return RB;
         case KeyEvent.KEYCODE_BUTTON_L2: return LT;
         case KeyEvent.KEYCODE_BUTTON_R2: return RT;
         case KeyEvent.KEYCODE_BUTTON_THUMBL: return L3;
         case KeyEvent.KEYCODE_BUTTON_THUMBR: return R3;
         case KeyEvent.KEYCODE_BUTTON_START:
         // MODE shares START.
         case KeyEvent.KEYCODE_BUTTON_MODE: return START;
         case KeyEvent.KEYCODE_BUTTON_SELECT: return SELECT;
         default:
            // BUTTON_1..BUTTON_12 are consecutive key codes, so the offset indexes GENERIC. For
            // example, BUTTON_2 gives GENERIC[1] = A.
            if (generic && key >= KeyEvent.KEYCODE_BUTTON_1 && key <= KeyEvent.KEYCODE_BUTTON_12)
               return GENERIC[key - KeyEvent.KEYCODE_BUTTON_1];
            return null;
      }
   }

   /**
    * What it's called on THIS pad, in the names the vendors give their keys.
    */
   public String label(Context ctx, Family family) {
      // The D-pad, C and Z are labelled the same on every family, so they are settled before the
      // family switch.
      switch (this) {
         case UP: return L10n.s(ctx, R.string.gctl_pad_up);
         case DOWN: return L10n.s(ctx, R.string.gctl_pad_down);
         case LEFT: return L10n.s(ctx, R.string.gctl_pad_left);
         case RIGHT: return L10n.s(ctx, R.string.gctl_pad_right);
         case C: return "C";
         case Z: return "Z";
         default:
            break;
      }
      switch (family) {
         case PLAYSTATION:
            switch (this) {
               case A: return L10n.s(ctx, R.string.gctl_pad_cross);
               case B: return L10n.s(ctx, R.string.gctl_pad_circle);
               case X: return L10n.s(ctx, R.string.gctl_pad_square);
               case Y: return L10n.s(ctx, R.string.gctl_pad_triangle);
               case LB: return "L1";
               case RB: return "R1";
               case LT: return "L2";
               case RT: return "R2";
               case START: return "Options";
               case SELECT: return "Share";
               default: return name(); // L3/R3 keep their names
            }
         case NINTENDO:
            switch (this) {
               // These are by position: Nintendo prints the letters swapped, so the bottom button
               // (A here) reads "B", and X reads "Y".
               case A: return "B";
               case B: return "A";
               case X: return "Y";
               case Y: return "X";
               case LB: return "L";
               case RB: return "R";
               case LT: return "ZL";
               case RT: return "ZR";
               case START: return "+";
               // This is the minus sign U+2212, not a hyphen.
               case SELECT: return "−";
               case L3: return L10n.s(ctx, R.string.gctl_pad_l3);
               case R3: return L10n.s(ctx, R.string.gctl_pad_r3);
               default: return name();
            }
         // XBOX and any other family.
         default:
            switch (this) {
               case START: return L10n.s(ctx, R.string.gctl_pad_menu);
               case SELECT: return L10n.s(ctx, R.string.gctl_pad_view);
               case L3: return L10n.s(ctx, R.string.gctl_pad_l3);
               case R3: return L10n.s(ctx, R.string.gctl_pad_r3);
               default: return name();
            }
      }
   }

   /** Buttons for the numbered keys BUTTON_1..BUTTON_12 of generic pads, in that order. */
   private static final PadButton[] GENERIC = {
         X, A, B, Y, LB, RB, LT, RT, SELECT, START, L3, R3
   };

   /** The same, by what it's called — the file's format. */
   public static PadButton parse(String name) {
      if (name == null) return null;
      // The input is trimmed but compared case-sensitively. Unknown names and null give null.
      for (var b : values()) if (b.name().equals(name.trim())) return b;
      return null;
   }
}
