/*
 * Holds the controller settings as an immutable value: dead zone, camera speed, the invert and
 * swap flags, and the button bindings. Each with-method builds a new instance through the
 * constructor, which clamps both percentages and replaces null bindings with the defaults, so
 * every instance is in range. load reads the properties file and falls back to defaults when it is
 * missing or unreadable, or when a number won't parse. save writes the same keys, with the
 * bindings as their encoded string, to a temporary file and renames it over the real one.
 */
package net.dramevan.mobile.game;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The controller's settings, kept in {@value #FILE_NAME}.
 */
public final class PadConfig {

   private static final String TAG = "urphost";

   /**
    * Kept at <dataDir>/files/gamepad.properties, see file().
    */
   static final String FILE_NAME = "gamepad.properties";

   /** Dead zone steps, in percent. */
   public static final int DEADZONE_MIN = 5, DEADZONE_MAX = 40, DEADZONE_DEFAULT = 15, DEADZONE_STEP = 1;
   /** Camera speed steps, in percent of the default. */
   public static final int SPEED_MIN = 25, SPEED_MAX = 300, SPEED_DEFAULT = 100, SPEED_STEP = 25;

   /** The stick's dead zone, as a percentage of its range. */
   public final int deadzone;
   /** The camera speed, in percent of the factory one. */
   public final int lookSpeed;
   /** Inverts the camera's vertical axis. */
   public final boolean invertY;
   /** The sticks trade places. */
   public final boolean swapSticks;
   public final PadBindings bindings;

   public PadConfig(int deadzone, int lookSpeed, boolean invertY, boolean swapSticks, PadBindings bindings) {
      // Out-of-range input is pulled to the nearest end: deadzone 90 from the file becomes 40, and
      // 2 becomes 5.
      this.deadzone = clamp(deadzone, DEADZONE_MIN, DEADZONE_MAX);
      this.lookSpeed = clamp(lookSpeed, SPEED_MIN, SPEED_MAX);
      this.invertY = invertY;
      this.swapSticks = swapSticks;
      // Because bindings is never null, equals, hashCode and save can use it without checks.
      this.bindings = bindings != null ? bindings : PadBindings.defaults();
   }

   public static PadConfig defaults() {
      return new PadConfig(DEADZONE_DEFAULT, SPEED_DEFAULT, false, false, PadBindings.defaults());
   }

   public PadConfig withDeadzone(int v) { return new PadConfig(v, lookSpeed, invertY, swapSticks, bindings); }

   public PadConfig withLookSpeed(int v) { return new PadConfig(deadzone, v, invertY, swapSticks, bindings); }

   public PadConfig withInvertY(boolean v) { return new PadConfig(deadzone, lookSpeed, v, swapSticks, bindings); }

   public PadConfig withSwapSticks(boolean v) { return new PadConfig(deadzone, lookSpeed, invertY, v, bindings); }

   public PadConfig withBinding(PadAction action, PadButton button) {
      return new PadConfig(deadzone, lookSpeed, invertY, swapSticks, bindings.with(action, button));
   }

   /** Next step in the direction — clamped at the ends. */
   public static int step(int value, int direction, int min, int max, int step) {
      // Snaps the value onto the step grid before moving one step, so off-grid values land on the
      // grid: value 110, step 25, direction +1 gives round(4.4)=4, 4*25=100, plus 25 is 125.
      return clamp(Math.round(value / (float) step) * step + direction * step, min, max);
   }

   private static int clamp(int v, int min, int max) {
      return Math.max(min, Math.min(max, v));
   }

   // ---------------------------------------------------------------------
   // The file
   // ---------------------------------------------------------------------

   static File file(String dataDir) {
      return new File(new File(dataDir, "files"), FILE_NAME);
   }

   public static synchronized PadConfig load(String dataDir) {
      var f = file(dataDir);
      // A missing file is the normal first run, so it returns the defaults without logging.
      if (!f.exists()) return defaults();
      var p = new Properties();
      try (InputStream in = new FileInputStream(f)) {
         p.load(in);
      } catch (IOException | IllegalArgumentException e) {
         Log.e(TAG, "Can't read the controller settings, using the defaults", e);
         return defaults();
      }
      // Values from the file go through the constructor, so a hand-edited file still yields
      // clamped percentages.
      return new PadConfig(
            integer(p, "deadzone", DEADZONE_DEFAULT),
            integer(p, "lookSpeed", SPEED_DEFAULT),
            Boolean.parseBoolean(p.getProperty("invertY", "false").trim()),
            Boolean.parseBoolean(p.getProperty("swapSticks", "false").trim()),
            PadBindings.decode(p.getProperty("buttons", "")));
   }

   public synchronized void save(String dataDir) {
      var p = new Properties();
      p.setProperty("deadzone", Integer.toString(deadzone));
      p.setProperty("lookSpeed", Integer.toString(lookSpeed));
      p.setProperty("invertY", Boolean.toString(invertY));
      p.setProperty("swapSticks", Boolean.toString(swapSticks));
      p.setProperty("buttons", bindings.encode());

      var f = file(dataDir);
      // Creates the files directory on first save; the result is ignored and a failure surfaces as
      // the write error below.
      f.getParentFile().mkdirs();
      // The real file is replaced only after the whole store succeeds, so a failed write leaves
      // the earlier file unchanged.
      var tmp = new File(f.getPath() + ".tmp");
      try (OutputStream out = new FileOutputStream(tmp)) {
         p.store(out, "URP Mobile controller");
      } catch (IOException e) {
         Log.e(TAG, "Can't save the controller settings", e);
         return;
      }
      // A failed rename is only logged; the caller isn't told.
      if (!tmp.renameTo(f))
         Log.e(TAG, "Can't save the controller settings (rename)");
   }

   private static int integer(Properties p, String key, int dflt) {
      // A missing key yields the default's text, which parses back to the default; surrounding
      // spaces are trimmed first.
      try { return Integer.parseInt(p.getProperty(key, Integer.toString(dflt)).trim()); }
      catch (NumberFormatException e) { return dflt; }
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof PadConfig)) return false;
      var config = (PadConfig) other;
      return deadzone == config.deadzone && lookSpeed == config.lookSpeed && invertY == config.invertY
            && swapSticks == config.swapSticks && bindings.equals(config.bindings);
   }

   @Override
   public int hashCode() {
      // Combines the same fields as equals, so equal configs hash alike.
      var result = deadzone;
      result = 31 * result + lookSpeed;
      result = 31 * result + (invertY ? 1 : 0);
      result = 31 * result + (swapSticks ? 1 : 0);
      return 31 * result + bindings.hashCode();
   }

   @Override
   public String toString() {
      return "controller: dead zone " + deadzone + "%, camera " + lookSpeed + "%"
            + (invertY ? ", inverted" : "") + (swapSticks ? ", sticks swapped" : "");
   }
}
