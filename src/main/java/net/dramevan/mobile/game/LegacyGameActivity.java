package net.dramevan.mobile.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.rockstargames.gtasa.GTASA;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;
import net.dramevan.mobile.crash.CrashReports;
import net.dramevan.mobile.crash.CrashUploader;
import net.dramevan.mobile.crash.LauncherCrashes;

/** Runs one server inside GTA: San Andreas. */
public final class LegacyGameActivity extends GTASA implements GameUi.Host {

    private static final String TAG = "urphost";

    private static final long REPORT_EVERY_MS = 180_000L;

    private static final Throwable loadError;
    static {
        // Any Throwable is kept rather than thrown, so the class still loads and the activity
        // falls back to plain game behaviour when loadError is set.
        Throwable failure = null;
        try {
            System.loadLibrary("urpclient");
        } catch (Throwable t) {
            failure = t;
            Log.e(TAG, "Loading the URP library failed", t);
        }
        loadError = failure;
    }

    private static WeakReference<LegacyGameActivity> current = new WeakReference<>(null);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PadSink.Polled padState = new PadSink.Polled();

    private PadInput pad;
    private GameUi ui;
    private LoadingCover cover;
    private GameSetup setup;

    private boolean swallowBackUp;

    private long lastReportAt;
    private boolean visible;

    private boolean leaving;
    private boolean sessionStarted;
    private String serverName;

    @Override
    protected void attachBaseContext(Context base) {
        setup = GameSetup.read(base.getApplicationInfo().dataDir);

        // The game runs on a wrapped context.
        super.attachBaseContext(GtaContext.wrap(base));
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(setup != null && setup.gameTheme != 0 ? setup.gameTheme : resid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A Java crash of the game process leaves its text for the next crash report.
        LauncherCrashes.install(this, "game-java.txt");
        if (setup != null) {
            Log.i(TAG, "GTA:SA " + setup.versionName
                    + " (" + setup.versionCode + ", older build) from " + setup.baseApk);
        }

        File dataDir = new File(getExternalFilesDir(null), "samp");
        boolean samp = new File(dataDir, "installed.json").exists()
                && (new File(dataDir, "samp.img").exists()
                || new File(dataDir, "gta3.img").exists());
        Log.i(TAG, "SA-MP object data " + (samp ? "installed" : "missing"));

        // Features to switch off.
        List<String> disabled = RemoteFeatures.load(getApplicationInfo().dataDir);

        // The disabled list goes to the native side before nativeInstall, so the hooks start with
        // those features off.
        if (loadError == null && !disabled.isEmpty()) {
            try {
                GameHost.nativeSetDisabledFeatures(
                        disabled.toArray(new String[0]));
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Feature switch native missing", e);
            }
        }

        // Hooks need both the native library and the setup; samp data is passed only when
        // installed.json and one of the image files exist, otherwise null.
        boolean hooked = loadError == null && setup != null
                && GameHost.nativeInstall(
                setup.nativeLibraryDir,
                samp ? dataDir.getAbsolutePath() : null);
        Log.i(TAG, "URP hooks " + (hooked ? "installed" : "NOT installed"));

        if (hooked) loadMods();

        // The hooks and mods go in before super.onCreate, which starts the game engine; installing
        // them afterwards would miss the engine's startup.
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);

        if (loadError == null && !disabled.contains("gamepad")) {
            pad = new PadInput(this, padState, PadInput.nativeGame());
        }

        if (loadError == null) startMultiplayer();
    }

    private void loadMods() {
        List<File> sources = Mods.prepare(this, "libGTASA.so");
        if (sources.isEmpty()) return;

        String[] paths = new String[sources.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = sources.get(i).getAbsolutePath();

        // Marks that mods are being loaded.
        File loading = Mods.markLoading(getApplicationInfo().dataDir);

        try {
            // The marker file lets a later start see that mod loading did not finish; on success
            // the native loader owns it and a clean exit deletes it in onDestroy.
            int handled = GameHost.nativeLoadMods(paths,
                    Mods.root(this).getAbsolutePath(), loading.getPath());
            Log.i(TAG, "mods: " + handled + " of " + paths.length + " loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Mod loader native missing", e);
            // The loader never ran, so the marker goes now.
            loading.delete();
        }
    }

    private void startMultiplayer() {
        cover = new LoadingCover(this, () -> {
            if (ui != null) ui.setLoading(false);
        });
        cover.show();

        ui = setup != null
                ? new GameUi(this, setup.chatSize, setup.resetKeys,
                setup.chatTimestamps, setup.chatStyle)
                : new GameUi(this, 1, false);
        ui.setHost(this);
        ui.setPad(pad);
        ui.setLoading(true);
        ui.setServerAudio(setup == null || setup.serverAudio);
        ui.start();

        TapFeedback.setup(this,
                setup == null || setup.haptics,
                setup == null || setup.biggerMenus);
        ui.setFeedback(setup == null || setup.haptics, setup == null || setup.biggerMenus);

        if (setup == null || setup.serverHost == null || setup.serverHost.isEmpty()) {
            // Nothing to connect to.
            return;
        }

        connectWhenLoaded.run();
    }

    private final Runnable connectWhenLoaded = new Runnable() {
        @Override public void run() {
            // The activity can go away before the engine is up.
            if (leaving || isFinishing()) return;
            // Polls until the game reports it has loaded. A missing native counts as loaded.
            int state = 1;
            // State starts at 1 so a missing native does not poll forever.
            try { state = GameHost.nativeLoadState(); } catch (UnsatisfiedLinkError ignored) {}
            // A state below 1 means the engine is still loading; the check repeats every 250 ms on
            // the main thread until it reports 1 or more.
            if (state < 1) { handler.postDelayed(this, 250); return; }
            connect();
        }
    };

    /** Connects to the configured server once the game has loaded. */
    private void connect() {
        try {
            GameHost.nativeSetupDownloads();

            MaterialText.nativeSetup();
            ServerTextBridge.start(setup);
            // setup is non-null here because startMultiplayer returns early when setup or its host
            // is missing.
            GameHost.nativeConnect(setup.serverHost, setup.serverPort,
                    setup.nickname, setup.serverPassword, setup.serial);
            serverName = setup.serverHost + ":" + setup.serverPort;
            // sessionStarted is set only after nativeConnect returns, so lifecycle methods never
            // start the service for a failed connection.
            sessionStarted = true;
            GameSession.markConnected(this, serverName);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Multiplayer natives missing", e);
            return;
        }

        // onStart ran before the connection existed, so the foreground service
        // was not started there. Do it now.
        if (visible) {
            SessionService.start(this, serverName);
            CrashCapture.markForeground(this);
            setBackground(false);
        }
    }

    // Key routing

    /** Gives game buttons to the pad first, then runs our Back handling. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (pad != null && pad.onKey(event)) return true;

        if (ui != null && ui.onHardwareKey(event)) return true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the first DOWN acts; held-key repeats would otherwise open and close menus
            // repeatedly.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                boolean used = (ui != null && ui.onBack())
                        || cancelSelection()
                        || openOurMenu();
                if (used) {
                    // The matching ACTION_UP must be swallowed too, or the game would see a Back
                    // release without its press.
                    swallowBackUp = true;
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && swallowBackUp) {
                swallowBackUp = false;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** Back is handled in dispatchKeyEvent; the activity itself stays. */
    @Override public void onBackPressed() {
        // Without the library only the plain game runs, so the normal Back behaviour applies.
        if (loadError != null) { super.onBackPressed(); return; }

        Log.i(TAG, "activity Back ignored (the game stays)");
    }

    private boolean openOurMenu() {
        if (ui == null || loadError != null || gameMenuOpen()) return false;
        ui.openMenu();
        return true;
    }

    private static boolean gameMenuOpen() {
        try { return GameHost.nativeGameMenuOpen(); }
        catch (UnsatisfiedLinkError e) { return false; }
    }

    /** Cancels a textdraw selection. */
    private static boolean cancelSelection() {
        try { return GameHost.nativeCancelTextDrawSelect(); }
        catch (UnsatisfiedLinkError e) { return false; }
    }

    /**
     * Gives controller sticks and triggers to the pad first.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (pad != null && pad.onMotion(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    // With the pad active, the game's controller reads come from our polled state.

    @Override public int GetGamepadType(int playerId) {
        if (pad == null) return super.GetGamepadType(playerId);
        // Only player 0 is backed by the polled pad; other players report type -1 and no input.
        return playerId == 0 ? padState.type() : -1;
    }

    @Override public int GetGamepadButtons(int playerId) {
        if (pad == null) return super.GetGamepadButtons(playerId);
        return playerId == 0 ? padState.buttons() : 0;
    }

    @Override public float GetGamepadAxis(int playerId, int axis) {
        if (pad == null) return super.GetGamepadAxis(playerId, axis);
        return playerId == 0 ? padState.axis(axis) : 0f;
    }

    // UI focus

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Without focus, release all controller input.
        if (!hasFocus && pad != null) pad.releaseAll();
    }

    /** True while a synthetic radar tap is being sent to the game. */
    private boolean passToGame;

    /** Touch gesture owned by our radar button until it ends. */
    private boolean radarGesture;

    /**
     * Routes touches before the game sees them: touches on our UI go to our widgets,
     * and a press on the radar opens our menu.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // The pad sees every touch, whoever consumes it.
        if (pad != null) pad.onTouch(event);

        // The pad has already seen this event, so it still tracks touches that our UI consumes.
        if (ui != null && ui.ownsTouch(event)) {
            // Ours. getWindow() reaches the real view tree, so the widgets get
            // it without coming back here.
            getWindow().superDispatchTouchEvent(event);
            return true;
        }

        // A synthetic radar tap goes to the game.
        boolean radarTap = passToGame && ui != null;
        // Only the ACTION_DOWN of a gesture can start radar ownership; later events of that
        // gesture are caught by radarGesture below.
        if (!radarTap && ui != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A press on the radar opens our menu unless a menu is already open.
            if (onRadar(event) && !menuOrSelection()) {
                radarGesture = true;
                ui.openMenu();
                // Do not pass the initial press to the game when our menu opens.
                return true;
            }
        }

        // The same gesture stays in our hands even if it moves off the button.
        if (radarGesture) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                radarGesture = false;
            }
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    /** True if the touch lies on the radar. */
    private boolean onRadar(MotionEvent event) {
        float[] rect = ui.radarRect();
        // The radar rectangle is left, top, right, bottom; a zero or negative width or height
        // means it has not been laid out, and the negated comparisons also reject NaN.
        if (rect == null || rect.length < 4 || !(rect[2] > rect[0]) || !(rect[3] > rect[1])) {
            // Not measured yet.
            return false;
        }
        float x = event.getX(), y = event.getY();
        // Edges are inclusive, e.g. with rect {10, 20, 110, 120} the point (110, 20) counts as on
        // the radar.
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    /** True if a game menu or another menu is open. */
    private static boolean menuOrSelection() {
        try { return GameHost.nativeGameMenuOpen() || GameHost.nativeMenuOpen(); }
        // A missing native counts as open.
        catch (UnsatisfiedLinkError e) { return true; }
    }

    /** Opens the game's own map. */
    @Override public void openGameMap() {
        try { GameHost.nativeOpenGameMap(); }
        catch (UnsatisfiedLinkError e) {
            // Without the natives, fall back to tapping the radar itself.
            Log.e(TAG, "Game menu natives missing, tapping the radar", e);
            float[] rect = ui != null ? ui.radarRect() : null;
            if (rect == null || rect.length < 4 || !(rect[2] > rect[0])) return;

            // Tap the radar's centre.
            float x = (rect[0] + rect[2]) / 2f, y = (rect[1] + rect[3]) / 2f;

            // A short press sent to the game directly, so our radar button
            // does not pick it up.
            long now = SystemClock.uptimeMillis();
            // passToGame is set before dispatching so dispatchTouchEvent treats this DOWN as a
            // radar tap for the game, not a press on our radar button.
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            passToGame = true;
            super.dispatchTouchEvent(down);
            down.recycle();

            handler.postDelayed(() -> {
                MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, x, y, 0);
                super.dispatchTouchEvent(up);
                up.recycle();
                // Cleared only after the UP is delivered 80 ms later; until then every touch skips
                // the radar check.
                passToGame = false;
            }, 80);
        }
    }

    @Override public void openGameSettings() {
        try { GameHost.nativeOpenGameSettings(); }
        catch (UnsatisfiedLinkError e) {
            // Without the natives, Back is sent to the game instead.
            Log.e(TAG, "Game menu natives missing, sending Back", e);
            long now = SystemClock.uptimeMillis();
            // Sent through super so our own Back routing in dispatchKeyEvent does not intercept
            // it.
            boolean down = super.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            boolean up = super.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            Log.i(TAG, "Back sent to the game (" + (down && up ? "taken" : "not taken") + ")");
        }
    }

    // Session

    /**
     * Opens the launcher, leaving the current server running.
     */
    @Override public void showLauncher() {
        Log.i(TAG, "to the launcher, staying connected");
        openLauncher();
    }

    private void openLauncher() {
        try {
            startActivity(GameSetup.launcherIntent(this));
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't open the launcher", e);
        }
    }

    /** Disconnects from the server and returns to the launcher. */
    @Override public void exitToLauncher() {
        // Guards against a second exit, e.g. from both the menu and disconnectFromOutside, which
        // would send nativeLeave twice.
        if (leaving) return;
        leaving = true;

        // Tell the server before the connection goes away.
        try { GameHost.nativeLeave(); }
        catch (UnsatisfiedLinkError e) { Log.e(TAG, "Leave native missing", e); }
        Log.i(TAG, "disconnecting, back to the launcher");

        endSession(getApplicationContext());

        // The launcher is opened only while visible, so a background exit does not bring it to the
        // front.
        if (visible) openLauncher();
        // finish is delayed 400 ms, giving the leave message time to go out before teardown.
        handler.postDelayed(this::finish, 400);
    }

    /**
     * Marks the session ended and stops its service.
     */
    private static void endSession(Context app) {
        GameSession.markEnded(app);
        SessionService.stop(app);
    }

    /**
     * Disconnects a running session and returns to the launcher. False if no
     * game activity is running.
     */
    static boolean disconnectFromOutside() {
        LegacyGameActivity activity = current.get();
        // The weak reference may still hold an activity that is finishing or destroyed; those
        // count as not running.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }

        activity.exitToLauncher();

        return true;
    }

    /** Takes the server's name once it is known. */
    @Override public void onServerName(String name) {
        // Repeats of the current name are ignored so the service is not updated needlessly.
        if (name == null || name.isEmpty() || name.equals(serverName)) return;
        serverName = name;

        // Only a started session that is not being left is updated.
        if (sessionStarted && !leaving) {
            GameSession.markConnected(this, name);
            SessionService.update(name);
        }
    }

    // Reporting

    @Override public void sendReport() {
        sendReport("sent from the menu", true);
    }

    /**
     * Takes a report snapshot and uploads it on a background thread.
     */
    private void sendReport(String reason, boolean telling) {
        // Stamped before the upload starts so onStop does not send another report within 180 000
        // ms (three minutes).
        lastReportAt = SystemClock.elapsedRealtime();
        Context app = getApplicationContext();

        new Thread(() -> {
            boolean ok;
            try {
                try { GameHost.nativeLogNetStats(); }
                catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "no net stats: " + e);
                }

                ok = CrashUploader.uploadNow(CrashReports.snapshot(app, reason));
            } catch (RuntimeException e) {
                Log.e(TAG, "report failed", e);
                ok = false;
            }

            Log.i(TAG, "report (" + reason + ") " + (ok ? "sent" : "not sent"));
            // ui is read on the worker thread and the note is posted back to the main thread,
            // where views may be touched.
            if (telling && ui != null) {
                boolean sent = ok;
                handler.post(() -> ui.note(L10n.s(this, sent
                        ? R.string.game_report_sent : R.string.game_report_failed)));
            }
        }, "urp-report").start();
    }

    /** Takes chat settings from the launcher while the game is open. */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ui != null && intent != null && intent.hasExtra("urp.chatStyle")) {
            ui.applyLauncherChat(
                    intent.getStringExtra("urp.chatStyle"),
                    intent.getBooleanExtra("urp.chatTimestamps", false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result counts as denied.
        if (requestCode == VoiceChat.PERMISSION_REQUEST && ui != null) {
            ui.onVoicePermission(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    // Lifecycle

    @Override public void onStart() {
        super.onStart();
        visible = true;
        if (pad != null) pad.reload();
        if (ui != null) {
            ui.onForeground();
            ui.reloadControls();
        }

        // Only a started session runs in the foreground.
        if (sessionStarted && !leaving) {
            SessionService.start(this, serverName);
            CrashCapture.markForeground(this);
            setBackground(false);
        }
    }

    @Override public void onStop() {
        super.onStop();
        visible = false;
        if (pad != null) pad.releaseAll();
        if (ui != null) ui.onBackground();

        // Tell the game it now runs in the background.
        if (sessionStarted && !isFinishing() && !leaving) {
            CrashCapture.markBackground(this);
            setBackground(true);
        }

        // Reports on stop at most once per REPORT_EVERY_MS; a finishing activity is skipped.
        if (!isFinishing() && SystemClock.elapsedRealtime() - lastReportAt > REPORT_EVERY_MS) {
            sendReport("left the game", false);
        }
    }

    private static void setBackground(boolean background) {
        try { GameHost.nativeSetBackground(background); }
        catch (UnsatisfiedLinkError e) { Log.e(TAG, "Background native missing", e); }
    }

    @Override public void onDestroy() {
        // Stops a pending load poll so it cannot call connect() on a destroyed activity.
        handler.removeCallbacks(connectWhenLoaded);
        if (pad != null) pad.stop();
        if (ui != null) ui.stop();
        if (cover != null) cover.stop();
        super.onDestroy();
        // Only clears the reference if it still points here, so a newer instance registered by
        // recreation is not dropped.
        if (current.get() == this) current = new WeakReference<>(null);

        // Recreation keeps the session.
        if (!isFinishing()) return;

        endSession(getApplicationContext());
        CrashCapture.markCleanExit(this);
        // A clean exit clears the mod loading marker.
        Mods.marker(getApplicationInfo().dataDir).delete();
        // Ends the process.
        handler.post(() -> android.os.Process.killProcess(android.os.Process.myPid()));
    }
}
