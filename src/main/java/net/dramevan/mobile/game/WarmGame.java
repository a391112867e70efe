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
 * The state of a game that was preloaded behind the launcher by the {@link WarmGameActivity},
 * kept in a small properties file in the app's data directory.
 */
public final class WarmGame {

  public static final String HOST_ACTIVITY = "net.dramevan.mobile.game.WarmGameActivity";

  /** Asks the warm host to start playing right away. */
  public static final String EXTRA_PLAY = "net.dramevan.mobile.extra.WARM_PLAY";

  public static final String EXTRA_FINGERPRINT = "net.dramevan.mobile.extra.WARM_FINGERPRINT";

  /** Started the warm host but it is not loaded yet. */
  public static final String LOADING = "loading";

  /** Loaded and sitting behind the launcher, waiting for PLAY. */
  public static final String READY = "ready";

  /** Handed over to the visible game. */
  public static final String PLAYING = "playing";

  private static final String FILE_NAME = "warm_game.properties";

  private static final String TAG = "urphost";

  public final String state;
  public final String fingerprint;
  public final int pid;
  public final long startedAt;
  public final long readyAt;

  private WarmGame(String state, String fingerprint, int pid, long startedAt, long readyAt) {
    this.state = state;
    this.fingerprint = fingerprint;
    this.pid = pid;
    this.startedAt = startedAt;
    this.readyAt = readyAt;
  }

  /**
   * Kept under dataDir/files, the same place getFilesDir() points to.
   */
  static File file(String dataDir) {
    return new File(new File(dataDir, "files"), FILE_NAME);
  }

  /** Called by the host itself, from its own process, on every change of state. */
  static void write(
      String dataDir, String state, String fingerprint, long startedAt, long readyAt) {
    Properties props = new Properties();
    props.setProperty("state", state);
    // Properties can't hold null, so a missing fingerprint is stored as "", which read returns
    // unchanged.
    props.setProperty("fingerprint", fingerprint == null ? "" : fingerprint);
    // Always the pid of the calling process, so only the host itself can record a meaningful pid.
    props.setProperty("pid", Integer.toString(android.os.Process.myPid()));
    props.setProperty("startedAt", Long.toString(startedAt));
    props.setProperty("readyAt", Long.toString(readyAt));
    File target = file(dataDir);
    // Written to a sibling file and renamed over the target, so a reader sees either the old
    // record or the whole new one, never a half-written file.
    File tmp = new File(target.getPath() + ".tmp");
    try (OutputStream out = new FileOutputStream(tmp)) {
      props.store(out, null);
    } catch (IOException e) {
      Log.e(TAG, "warm: can't write " + target, e);
      return;
    }
    // If the rename fails the old record stays in place and the .tmp file is left behind; the next
    // write overwrites it.
    if (!tmp.renameTo(target)) {
      Log.e(TAG, "warm: can't replace " + target);
    }
  }

  /** The recorded state, or null when there is none or it can't be read. */
  public static WarmGame read(String dataDir) {
    File file = file(dataDir);
    if (!file.isFile()) {
      return null;
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
      // Missing keys fall back to LOADING, "" and 0, so an older or partial file still reads; a
      // non-numeric pid or time makes the whole record null instead.
      return new WarmGame(
          props.getProperty("state", LOADING),
          props.getProperty("fingerprint", ""),
          Integer.parseInt(props.getProperty("pid", "0")),
          Long.parseLong(props.getProperty("startedAt", "0")),
          Long.parseLong(props.getProperty("readyAt", "0")));
    } catch (IOException | NumberFormatException e) {
      return null;
    }
  }

  public static void clear(String dataDir) {
    // The result is ignored: a file that is already gone is the same as a cleared one.
    file(dataDir).delete();
  }
}
