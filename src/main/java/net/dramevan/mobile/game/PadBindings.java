package net.dramevan.mobile.game;

import java.util.EnumMap;
import java.util.Map;

/**
 * The assignment of a real pad button to a {@link PadAction}.
 */
public final class PadBindings {

   /**
    * Every action is a key, from defaults() or decode(). A null value means the action has no
    * button.
    */
   private final EnumMap<PadAction, PadButton> map;

   private PadBindings(EnumMap<PadAction, PadButton> map) {
      this.map = map;
   }

   public static PadBindings defaults() {
      var map = new EnumMap<PadAction, PadButton>(PadAction.class);
      for (var action : PadAction.values()) map.put(action, action.fallback);
      return new PadBindings(map);
   }

   /** The button assigned to the action, {@code null} if none. */
   public PadButton get(PadAction action) {
      return map.get(action);
   }

   /** What the button is for right now, {@code null} if it's not assigned in this situation. */
   public PadAction action(PadButton button, boolean inVehicle) {
      if (button == null) return null;
      // Entries come in enum order, so if decoded text leaves two active actions on one button,
      // the earlier action wins.
      for (Map.Entry<PadAction, PadButton> entry : map.entrySet())
         if (entry.getValue() == button && entry.getKey().activeIn(inVehicle))
            return entry.getKey();
      return null;
   }

   /** Assign a button, taking it away from whatever had it before (clashes roam). */
   public PadBindings with(PadAction action, PadButton button) {
      var copy = new EnumMap<>(map);
      var was = copy.get(action);
      copy.put(action, button);
      // Clearing a binding, or setting the button it already has, takes nothing away from other
      // actions.
      if (button == null || button == was) return new PadBindings(copy);

      // An overlapping action that held the button gets the old one, if that
      // doesn't clash; otherwise it's left without a button.
      for (var other : PadAction.values()) {
         if (other == action) continue;
         if (copy.get(other) != button) continue;
         if (!other.where.overlaps(action.where)) continue;
         // Example: with SPRINT=A and JUMP=X, setting SPRINT to X hands A to JUMP, since the only
         // other holder of A (HANDBRAKE) is a vehicle action.
         copy.put(other, was != null && free(copy, other, was) ? was : null);
      }
      return new PadBindings(copy);
   }

   /**
    * The action itself is excluded, and so are actions that don't overlap it.
    */
   private static boolean free(EnumMap<PadAction, PadButton> map, PadAction action, PadButton button) {
      for (var entry : map.entrySet())
         if (entry.getKey() != action && entry.getValue() == button && entry.getKey().where.overlaps(action.where))
            return false;
      return true;
   }

   /** {@code SPRINT=A,JUMP=X,...} — the file's format. */
   public String encode() {
      var sb = new StringBuilder();
      for (var action : PadAction.values()) {
         if (sb.length() > 0) sb.append(',');
         var button = map.get(action);
         // An unassigned action is written as "JUMP=", which decode() reads back as null.
         sb.append(action.name()).append('=').append(button == null ? "" : button.name());
      }
      return sb.toString();
   }

   public static PadBindings decode(String text) {
      var result = defaults();
      // Null or blank text gives defaults, and any action missing from the text keeps its default.
      if (text == null || text.trim().isEmpty()) return result;
      var map = new EnumMap<>(result.map);
      for (var pair : text.split(",")) {
         var i = pair.indexOf('=');
         // Pairs without '=' or with an empty name are skipped.
         if (i <= 0) continue;
         var action = PadAction.parse(pair.substring(0, i).trim());
         if (action == null) continue;
         var button = PadButton.parse(pair.substring(i + 1).trim());
         // An unknown button name keeps the default. Only an empty value clears the binding.
         if (button == null && !pair.substring(i + 1).trim().isEmpty()) continue;
         map.put(action, button);
      }
      return new PadBindings(map);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof PadBindings && map.equals(((PadBindings) o).map);
   }

   @Override
   public int hashCode() { return map.hashCode(); }
}
