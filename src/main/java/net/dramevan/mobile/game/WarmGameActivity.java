package net.dramevan.mobile.game;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Loads the game off screen, behind the launcher, so that PLAY can join a game that is already
 * loaded.
 */
public final class WarmGameActivity extends UrpGameActivity {

  private static final String TAG = "urphost";

  private final Handler handler = new Handler(Looper.getMainLooper());

  /** True while the game loads behind the launcher. */
  private boolean hidden = true;

  private boolean played;
  private String fingerprint;
  private long startedAt;
  private long startedUptime;
  private long readyAt;

  /** The game's render thread, handed an off-screen surface while we are hidden. */
  private Object gameThread;

  private ImageReader offscreen;
  private HandlerThread drain;

  /** While we are hidden we keep the game view believing it is focused. */
  private Field viewFocus;

  /** Polls the native load state until the game is loaded, or gives up after 150 s. */
  private final Runnable watchLoad =
      new Runnable() {
        @Override
        public void run() {
          if (!hidden || isFinishing()) {
            return;
          }
          int loaded = 0;
          try {
            loaded = GameHost.nativeLoadState();
          } catch (UnsatisfiedLinkError ignored) {
            // No native library: treated as not loaded.
          }
          // Any native load state of 1 or more counts as loaded; the poll stops here and is not
          // reposted.
          if (loaded >= 1) {
            readyAt = System.currentTimeMillis();
            Log.i(TAG, "warm: loaded behind the launcher in " + (SystemClock.uptimeMillis() - startedUptime) + " ms");
            try {
              GameHost.nativeSetParked(true);
            } catch (UnsatisfiedLinkError e) {
              Log.e(TAG, "Warm native missing", e);
            }
            WarmGame.write(
                getApplicationInfo().dataDir, WarmGame.READY, fingerprint, startedAt, readyAt);
            return;
          }
          // Measured on uptime, so a wall-clock change can't stretch or cut the 150 s limit; at
          // 500 ms per poll that is about 300 tries.
          if (android.os.SystemClock.uptimeMillis() - startedUptime > 150_000) {
            Log.w(TAG, "warm: still not loaded after 150 s, closing");
            giveUp();
            return;
          }
          handler.postDelayed(this, 500);
        }
      };

  @Override
  protected boolean hidden() {
    return hidden;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    fingerprint = getIntent().getStringExtra(WarmGame.EXTRA_FINGERPRINT);
    startedAt = System.currentTimeMillis();
    startedUptime = SystemClock.uptimeMillis();
    // The window must not paint a background over the game while it loads.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    super.onCreate(savedInstanceState);
    if (getIntent().getBooleanExtra(WarmGame.EXTRA_PLAY, false)) {
      Log.w(TAG, "warm: started for PLAY without loading first");
    }

    View view = gameView();
    // Every one of these must hold, otherwise the record is cleared and the activity finishes;
    // drawOffscreen runs last because it starts a thread and binds the game's surface.
    if (!gameLibraryLoaded() || view == null || !drawOffscreen()) {
      // PLAY still starts the game the usual way, just not behind the launcher.
      Log.e(TAG, "warm: can't load behind the launcher, closing (PLAY starts the game as usual)");
      giveUp();
      return;
    }
    view.setVisibility(View.INVISIBLE);

    try {
      GameHost.nativeSetWarm(true);
    } catch (UnsatisfiedLinkError e) {
      Log.e(TAG, "Warm native missing", e);
    }
    // The game loads unseen, so it counts as running in the background.
    CrashCapture.markBackground(this);
    WarmGame.write(
        getApplicationInfo().dataDir, WarmGame.LOADING, fingerprint, startedAt, 0);
    Log.i(TAG, "warm: loading behind the launcher");

    try {
      startService(new Intent(this, WarmKeeper.class));
    } catch (RuntimeException e) {
      Log.w(TAG, "warm: keeper not started", e);
    }

    // A PLAY extra on the first start is queued before backToLauncher, so play() runs first and
    // clears hidden, and the queued backToLauncher then does nothing.
    if (getIntent().getBooleanExtra(WarmGame.EXTRA_PLAY, false)) {
      handler.post(this::play);
    }
    // Posted rather than called, so the launcher is brought back after onCreate returns and the
    // activity has started.
    handler.post(this::backToLauncher);
    handler.postDelayed(watchLoad, 500);
  }

  private boolean drawOffscreen() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    // The buffer is sized landscape whatever the current orientation, e.g. a 1080x2400 screen
    // gives 2400x1080.
    int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
    int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
    try {
      drain = new HandlerThread("urp-warm-frames");
      drain.start();
      // Private GPU buffers; the frames are only drained, never looked at.
      offscreen =
          ImageReader.newInstance(longer, shorter, ImageFormat.PRIVATE, 3, HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
      // We only have to take the image or it stops handing out any.
      offscreen.setOnImageAvailableListener(
          reader -> {
            try {
              Image frame = reader.acquireLatestImage();
              if (frame != null) {
                frame.close();
              }
            } catch (RuntimeException e) {
              Log.w(TAG, "warm: frame not taken", e);
            }
          },
          new Handler(drain.getLooper()));

      Class<?> thread =
          Class.forName("com.rockstargames.oswrapper.GameThread", true, getClassLoader());
      gameThread = thread.getField("INSTANCE").get(null);
      // Hand the game the off-screen surface the way the game view hands it the real one.
      thread.getMethod("onSurfaceCreated").invoke(gameThread);
      thread.getMethod("onSurfaceChanged", Surface.class, int.class, int.class)
          .invoke(gameThread, offscreen.getSurface(), longer, shorter);

      viewFocus =
          Class.forName("com.rockstargames.oswrapper.GameView", true, getClassLoader())
              .getDeclaredField("hasFocus");
      viewFocus.setAccessible(true);
      Log.i(TAG, "warm: the game draws off screen (" + longer + "x" + shorter + ")");
      return true;
    } catch (ReflectiveOperationException | RuntimeException e) {
      Log.e(TAG, "warm: off-screen surface failed", e);
      // Also stops the drain thread, which onDestroy relies on being null or running.
      releaseOffscreen();
      return false;
    }
  }

  private void releaseOffscreen() {
    if (offscreen != null) {
      offscreen.close();
      offscreen = null;
    }
    if (drain != null) {
      drain.quitSafely();
      drain = null;
    }
  }

  private void keepFocus() {
    View view = gameView();
    if (!hidden || viewFocus == null || view == null) {
      return;
    }
    try {
      // Writes the game view's private focus flag, so the game keeps running while the window has
      // no focus behind the launcher.
      viewFocus.setBoolean(view, true);
    } catch (IllegalAccessException | RuntimeException e) {
      Log.e(TAG, "warm: can't keep the game's focus", e);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hidden) {
      // After the framework's handler, so our focus flag wins over its one.
      handler.post(this::keepFocus);
    }
  }

  private void backToLauncher() {
    if (!hidden || isFinishing()) {
      return;
    }
    try {
      startActivity(
          GameSetup.launcherIntent(this),
          ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle());
      overridePendingTransition(0, 0);
    } catch (RuntimeException e) {
      Log.e(TAG, "warm: can't bring the launcher back", e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Coming forward while hidden puts the launcher back on top.
    if (hidden) {
      handler.post(this::backToLauncher);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null && intent.getBooleanExtra(WarmGame.EXTRA_PLAY, false)) {
      play();
    }
  }

  private void play() {
    // PLAY can come from both onCreate and onNewIntent; the played flag makes only the first one
    // count.
    if (played || isFinishing()) {
      return;
    }
    played = true;
    hidden = false;
    // Stops the load poll so it can't write READY over the PLAYING record below.
    handler.removeCallbacks(watchLoad);
    Log.i(TAG, "warm: PLAY, the game was " + (readyAt > 0 ? "loaded" : "still loading"));

    try {
      GameHost.nativeSetParked(false);
      GameHost.nativeSetWarm(false);
    } catch (UnsatisfiedLinkError e) {
      Log.e(TAG, "Warm native missing", e);
    }
    setTranslucent(false);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

    // Let go of the off-screen surface before the real one appears.
    if (gameThread != null) {
      try {
        // The off-screen surface is released before the view shows, so the game moves to the real
        // one.
        gameThread.getClass().getMethod("onSurfaceDestroyed").invoke(gameThread);
      } catch (ReflectiveOperationException | RuntimeException e) {
        Log.e(TAG, "warm: off-screen surface not let go", e);
      }
    }

    View view = gameView();
    if (view != null) {
      view.setVisibility(View.VISIBLE);
      view.requestFocus();
    }
    // The off-screen reader is released a few seconds later.
    handler.postDelayed(this::releaseOffscreen, 5000);

    CrashCapture.markForeground(this);
    WarmGame.write(getApplicationInfo().dataDir, WarmGame.PLAYING, fingerprint, startedAt, readyAt);

    beginPlay();
  }

  /** Closes the warm host and forgets its recorded state. */
  private void giveUp() {
    // Cleared first so that a later onResume or a queued backToLauncher does nothing while the
    // activity finishes.
    hidden = false;
    handler.removeCallbacks(watchLoad);
    WarmGame.clear(getApplicationInfo().dataDir);
    finish();
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    // A configuration change destroys the activity without finishing it, and in that case the
    // record is kept.
    if (isFinishing()) {
      WarmGame.clear(getApplicationInfo().dataDir);
    }
    super.onDestroy();
    // Released after super.onDestroy, once the game view has been torn down.
    releaseOffscreen();
  }

  @Override
  protected boolean startsHidden() {
    return true;
  }
}
