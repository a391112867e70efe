package net.dramevan.mobile.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rockstargames.oswrapper.GameActivityBase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;
import net.dramevan.mobile.crash.CrashReports;
import net.dramevan.mobile.crash.CrashUploader;
import net.dramevan.mobile.crash.LauncherCrashes;

/**
 * Hosts the game: loads the game and URP libraries, installs the hooks and
 * runs the multiplayer session with its on-screen controls.
 */
public class UrpGameActivity extends GameActivityBase implements GameUi.Host {
    private static final String TAG = "urphost";

    /**
     * Holds null when both the game class and the URP library loaded. Every native call below
     * checks it first, so the hooks are never touched after a failed load.
     */
    private static final Throwable loadError;
    static {
        Throwable error = null;
        try {
            // The game class is loaded before the URP library, since the library depends on the
            // game being present. A failure in either one ends up in loadError rather than
            // crashing class init.
            Class.forName("com.rockstargames.oswrapper.GameNative");
            System.loadLibrary("urpclient");
        } catch (Throwable e) {
            error = e;
            Log.e(TAG, "Loading the game or URP library failed", e);
        }
        loadError = error;
    }

    /** The running activity, so an outside disconnect can go through it. */
    private static WeakReference<UrpGameActivity> current = new WeakReference<>(null);

    /** Set when we took a Back press, so its release is swallowed too. */
    private boolean swallowBackUp;

    /** Minimum gap between automatic reports when leaving the game. */
    private static final long REPORT_EVERY_MS = 3 * 60 * 1000;

    /** Game controller input. */
    private PadInput pad;
    /** On-screen controls and menu over the game. */
    private GameUi ui;
    private LoadingCover cover;

    private boolean visible;
    private boolean sessionStarted;
    private boolean leaving;
    private long lastReportAt;
    private String serverName;

    private TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The server can switch server audio off. */
    private boolean serverAudioOff;

    /** The server can switch the whole graphics layer off. */
    private boolean graphicsOff;

    /** Configuration written by the launcher; may be null. */
    private GameSetup setup;

    private GraphicsConfig graphics = GraphicsConfig.defaults();

    @Override
    protected void attachBaseContext(Context base) {
        setup = GameSetup.read(base.getApplicationInfo().dataDir);
        // The setup is read before super.attachBaseContext, because setTheme can be called during
        // attach and needs it. It may be null when the launcher wrote nothing.
        super.attachBaseContext(GtaContext.wrap(base));
    }

    @Override
    public void setTheme(int resid) {
        // A gameTheme of 0 means no theme was chosen, so the requested theme is kept.
        super.setTheme(setup != null && setup.gameTheme != 0 ? setup.gameTheme : resid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A Java crash of the game process leaves its text for the next crash report.
        LauncherCrashes.install(this, "game-java.txt");
        String nativeDir = setup != null ? setup.nativeLibraryDir : null;
        if (setup != null) {
            Log.i(TAG, "GTA:SA " + setup.versionName + " (" + setup.versionCode
                    + ") from " + setup.baseApk);
        }

        // SA-MP object data counts only when the install finished and an image exists.
        File sampDir = new File(getExternalFilesDir(null), "samp");
        boolean sampImg = new File(sampDir, "installed.json").exists()
                && (new File(sampDir, "samp.img").exists()
                || new File(sampDir, "gta3.img").exists());
        Log.i(TAG, "SA-MP object data " + (sampImg ? "installed" : "missing"));

        // Apply the server's feature switches before the library starts.
        List<String> disabledFeatures = RemoteFeatures.load(
                getApplicationInfo().dataDir);
        if (loadError == null && !disabledFeatures.isEmpty()) {
            try {
                GameHost.nativeSetDisabledFeatures(disabledFeatures.toArray(new String[0]));
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Feature switch native missing", e);
            }
        }
        serverAudioOff = disabledFeatures.contains("audio");
        graphicsOff = disabledFeatures.contains("graphics");

        graphics = GraphicsConfig.load(getApplicationInfo().dataDir,
                setup != null && setup.showStats);
        Log.i(TAG, graphics + (graphicsOff ? " (switched off by the server)" : ""));
        if (loadError == null && !graphicsOff) {
            try {
                GameHost.nativeSetGraphics(graphics.toNative());
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Graphics native missing", e);
            }
        }

        if (loadError == null) {
            // The server's feature switch can turn CLEO off.
            boolean onServer = Mods.loadMods(this)
                    && !disabledFeatures.contains("cleo");
            try {
                GameHost.nativeCleoSetup(Mods.cleoDir(this).getAbsolutePath(), onServer);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "CLEO native missing", e);
            }
        }

        // The hooks are installed only with a loaded library and a launcher setup. The SA-MP image
        // folder is passed only when sampImg holds, and null otherwise.
        boolean installed = loadError == null && setup != null
                && GameHost.nativeInstall(nativeDir, sampImg ? sampDir.getAbsolutePath() : null);
        Log.i(TAG, "URP hooks " + (installed ? "installed" : "NOT installed"));
        // Mods need the hooks, so they load only after them.
        if (installed) {
            loadMods();
        }

        if (setup != null) {
            FlutterHost.prepare(this, setup.nativeLibraryDir);
        }

        pointAtSounds();

        // Everything above runs before the base class starts the game, so feature switches,
        // graphics, CLEO, hooks, mods and sound packs must be in place first. Moving any of it
        // below this call lets the game start without it.
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);

        // Controller input goes through the wrapper, unless the server switched it off.
        if (loadError == null && !disabledFeatures.contains("gamepad")) {
            PadSink.OsWrapper wrapper = PadSink.OsWrapper.find();
            if (wrapper != null) {
                pad = new PadInput(this, wrapper, PadInput.nativeGame());
            }
        }

        if (startsHidden()) {
            return;
        }
        if (!graphicsOff) {
            DisplayRate.apply(this, graphics.effective().fpsLimit);
        }
        if (loadError == null) {
            startMultiplayer();
        }
    }

    /** Whether hooks and native calls are usable in this process. */
    protected static boolean gameLibraryLoaded() {
        return loadError == null;
    }

    /**
     * Starts play for activities that started hidden: re-reads the launcher
     * settings and graphics, then starts the session.
     */
    protected final void beginPlay() {
        // Settings may have been edited while the launcher was open.
        GameSetup fresh = GameSetup.read(getApplicationInfo().dataDir);
        if (fresh != null) setup = fresh;
        if (!graphicsOff) {
            applyGraphics(GraphicsConfig.load(getApplicationInfo().dataDir,
                    setup != null && setup.showStats));
        }
        if (loadError == null) {
            startMultiplayer();
        }
    }

    /** Hands the prepared mod libraries to the native loader. */
    private void loadMods() {
        List<File> libs = Mods.prepare(this, "libGame.so");
        if (libs.isEmpty()) return;

        String[] paths = new String[libs.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = libs.get(i).getAbsolutePath();
        }
        // The marker stays behind if loading crashes the process.
        File marker = Mods.markLoading(getApplicationInfo().dataDir);
        try {
            int hooked = GameHost.nativeLoadMods(paths, Mods.root(this).getAbsolutePath(),
                    marker.getPath());
            Log.i(TAG, "mods: " + hooked + " of " + paths.length + " loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Mod loader native missing", e);
            // Without the loader nothing ran, so the marker is removed to avoid being read as a
            // crash.
            marker.delete();
        }
    }

    /** Point the engine at the decoded game sound pack, if one is present. */
    private void pointAtSounds() {
        File dir = SoundPack.root(this);
        boolean present = SoundPack.installed(this);
        Log.i(TAG, "game sounds " + (present ? "from " + dir : "not imported (no sound effects or radio)"));
        if (present) {
            // The sound pack extras go into the launch intent before super.onCreate, which is
            // where the base class reads them. Both arrays must keep the same length and order,
            // with a null path for the built-in pack.
            getIntent().putExtra("packNames", new String[]{"data_main", "urp_sounds"});
            getIntent().putExtra("packPaths", new String[]{null, dir.getAbsolutePath()});
        }
    }

    private void startMultiplayer() {
        cover = new LoadingCover(this, () -> { if (ui != null) ui.setLoading(false); });
        cover.show();

        ui = setup != null
                ? new GameUi(this, setup.chatSize, setup.resetKeys,
                             setup.chatTimestamps, setup.chatStyle)
                : new GameUi(this, 1, false);
        ui.setHost(this);
        ui.setPad(pad);
        ui.setLoading(true);
        ui.setGraphics(graphics);
        ui.setServerAudio(!serverAudioOff
                && (setup == null || setup.serverAudio));
        ui.start();

        TapFeedback.setup(this,
                setup == null || setup.haptics,
                setup == null || setup.biggerMenus);
        ui.setFeedback(setup == null || setup.haptics,
                setup == null || setup.biggerMenus);

        // Connect only when the launcher configured a server.
        if (setup != null && setup.serverHost != null && !setup.serverHost.isEmpty()) {
            connectWhenLoaded.run();
        }
    }

    /** Polls until the game has loaded, then connects. */
    private final Runnable connectWhenLoaded = new Runnable() {
        @Override
        public void run() {
            if (leaving || isFinishing()) return;
            // The default of 1 counts as loaded, so without the native this connects right away
            // and never polls forever.
            int load = 1;
            try {
                load = GameHost.nativeLoadState();
            } catch (UnsatisfiedLinkError ignored) {
            }
            // This polls every 250 ms until the game reports a load state of 1 or more. onDestroy
            // removes the callback, and leaving or finishing stops it early.
            if (load < 1) {
                handler.postDelayed(this, 250);
                return;
            }
            connect();
        }
    };

    private void connect() {
        try {
            GameHost.nativeSetupDownloads();
            MaterialText.nativeSetup();
            ServerTextBridge.start(setup);
            // This runs only when serverHost is non-empty, so setup is non-null here.
            // sessionStarted is set only after nativeConnect returns without a link error.
            GameHost.nativeConnect(setup.serverHost, setup.serverPort,
                    setup.nickname, setup.serverPassword, setup.serial);
            serverName = setup.serverHost + ":" + setup.serverPort;
            sessionStarted = true;
            GameSession.markConnected(this, serverName);
            PerfReporter.start(this, serverName, setup.versionName,
                    graphics.perfReports);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Multiplayer natives missing", e);
            return;
        }
        // Only while on screen; onStart covers a later return to the foreground.
        if (visible) {
            SessionService.start(this, serverName);
            CrashCapture.markForeground(this);
            setBackground(false);
        }
    }

    /** Tells the game whether it runs in the background. */
    private static void setBackground(boolean inBackground) {
        try {
            GameHost.nativeSetBackground(inBackground);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Background native missing", e);
        }
    }

    private void addStatusOverlay() {
        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setBackgroundColor(0x99000000);
        status.setTypeface(Typeface.MONOSPACE);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        status.setPadding(pad, pad / 2, pad, pad / 2);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        lp.setMargins(pad * 2, pad * 2, 0, 0);

        addContentView(status, lp);
        if (loadError == null) {
            handler.post(statusTick);
        } else {
            status.setText("URP Mobile: " + loadError);
        }
    }

    private final Runnable statusTick = new Runnable() {
        @Override
        public void run() {
            if (status != null) {
                status.setText(GameHost.nativeStatus());
            }
            handler.postDelayed(this, 500);
        }
    };

    void applyGraphics(GraphicsConfig config) {
        graphics = config;
        PerfReporter.setEnabled(this, config.perfReports);
        if (graphicsOff || loadError != null) return;
        try {
            GameHost.nativeSetGraphics(config.toNative());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Graphics native missing", e);
        }
        DisplayRate.apply(this, config.effective().fpsLimit);
    }

    // ---- Controls -----------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Controller first, then the keys of the on-screen UI.
        if (pad != null && pad.onKey(event)) return true;
        if (ui != null && ui.onHardwareKey(event)) return true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Each of the three outcomes takes the key for itself.
                if ((ui != null && ui.onBack()) || cancelSelection() || openOurMenu()) {
                    swallowBackUp = true;
                    return true;
                }
            }
            if (event.getAction() == KeyEvent.ACTION_UP && swallowBackUp) {
                swallowBackUp = false;
                return true;
            }
            // Any other Back goes straight to the game view.
            if (loadError == null) {
                View game = gameView();
                if (game != null) {
                    game.dispatchKeyEvent(event);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Without the game, Back closes the activity; otherwise it is ignored.
        if (loadError != null) {
            // This is reached only with a load error, because the dispatchKeyEvent path consumes
            // Back whenever the library is loaded.
            super.onBackPressed();
        } else {
            Log.i(TAG, "activity Back ignored (the game stays)");
        }
    }

    private View gameView;

    /** The game's view, found once in the window's view tree. */
    protected final View gameView() {
        // The result is cached only once it is found. While the game view is not yet in the tree,
        // each call searches again.
        if (gameView == null) {
            gameView = findGameView(getWindow().getDecorView());
        }
        return gameView;
    }

    private static View findGameView(View v) {
        // The view is matched by class name, so a subclass of GameView is not found.
        if ("com.rockstargames.oswrapper.GameView".equals(v.getClass().getName())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findGameView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sends a Back press to the game view. */
    private boolean sendBackToGame() {
        View game = gameView();
        if (game == null) {
            Log.w(TAG, "game view not found, Back not sent");
            return false;
        }
        game.requestFocus();
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp. The result counts as taken only when the game accepts
        // both down and up.
        boolean down = game.dispatchKeyEvent(new KeyEvent(
                now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        boolean up = game.dispatchKeyEvent(new KeyEvent(
                now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        Log.i(TAG, "Back sent to the game (" + (down && up ? "taken" : "not taken") + ")");
        return down && up;
    }

    // ---- On-screen controls inside a level ------------------------------

    /** Opens our menu, unless the game's own menu is open. */
    private boolean openOurMenu() {
        // With the game's own menu open, ours stays shut, and Back falls through to the game.
        if (ui == null || loadError != null || gameMenuOpen()) {
            return false;
        }
        ui.openMenu();
        return true;
    }

    private static boolean gameMenuOpen() {
        try {
            return GameHost.nativeGameMenuOpen();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (pad != null && pad.onMotion(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && pad != null) {
            pad.releaseAll();
        }
    }

    // passToGame: set while a synthetic tap goes to the game.
    // radarGesture: set while the rest of a touch that opened our menu from
    // the radar is swallowed.
    private boolean passToGame;
    private boolean radarGesture;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pad != null) pad.onTouch(event);
        // Touches our UI owns go to the window's views only.
        if (ui != null && ui.ownsTouch(event)) {
            // The touch still reaches the window's views, but it skips the activity's dispatch and
            // the radar handling below.
            getWindow().superDispatchTouchEvent(event);
            return true;
        }
        // A tap on the radar opens our menu when nothing else is open.
        if (!passToGame && ui != null && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && onRadar(event) && !menuOrSelection()) {
            radarGesture = true;
            ui.openMenu();
            return true;
        }
        // Every later event of the gesture is eaten until UP or CANCEL, so the game never sees a
        // move or release without its DOWN.
        if (radarGesture) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                radarGesture = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean onRadar(MotionEvent event) {
        float[] r = ui.radarRect();
        // The rect is left, top, right, bottom. An empty or inverted rect counts as off the radar.
        if (r == null || r.length < 4 || r[2] <= r[0] || r[3] <= r[1]) return false;
        float x = event.getX(), y = event.getY();
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    // Whether the game's menu or another menu is open.
    private static boolean menuOrSelection() {
        try {
            return GameHost.nativeGameMenuOpen() || GameHost.nativeMenuOpen();
        } catch (UnsatisfiedLinkError e) {
            // Returning true blocks the radar tap from opening our menu when the state cannot be
            // read.
            return true; // without the natives, assume something is open
        }
    }

    // ---- Game map and settings ---------------------------------------------

    /** Opens the game's map; without the native, taps the radar instead. */
    @Override
    public void openGameMap() {
        try {
            GameHost.nativeOpenGameMap();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Game menu natives missing, tapping the radar", e);
            float[] r = ui != null ? ui.radarRect() : null;
            if (r == null || r.length < 4 || r[2] <= r[0]) return;
            // The tap lands at the rect's centre. For example, 0,0,100,60 gives 50,30.
            final float x = (r[0] + r[2]) / 2, y = (r[1] + r[3]) / 2;
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now,
                    MotionEvent.ACTION_DOWN, x, y, 0);
            passToGame = true;
            // The super dispatch skips our own dispatchTouchEvent, so the radar check and the UI
            // ownership test do not intercept the tap.
            super.dispatchTouchEvent(down);
            down.recycle();
            // The UP follows 80 ms later as a separate tap, and passToGame stays set until then.
            handler.postDelayed(() -> {
                MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, x, y, 0);
                super.dispatchTouchEvent(up);
                up.recycle();
                passToGame = false;
            }, 80);
        }
    }

    /** Opens the game's settings; without the native, sends Back to the game. */
    @Override
    public void openGameSettings() {
        try {
            GameHost.nativeOpenGameSettings();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Game menu natives missing, sending Back", e);
            sendBackToGame();
        }
    }

    // ---- Leaving -----------------------------------------------------------

    @Override
    public void showLauncher() {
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

    /** Disconnects and returns to the launcher. */
    @Override
    public void exitToLauncher() {
        // Repeated exit requests are ignored; leaving also stops the connect poll and the
        // background reporting.
        if (leaving) return;
        leaving = true;
        try {
            GameHost.nativeLeave();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Leave native missing", e);
        }
        Log.i(TAG, "disconnecting, back to the launcher");
        PerfReporter.flush();
        endSession(getApplicationContext());
        // The launcher opens only while visible, so a background disconnect does not bring it
        // forward.
        if (visible) openLauncher();
        // The finish is delayed 400 ms so the leave and flush can run first.
        handler.postDelayed(this::finish, 400);
    }

    /** Marks the session ended and stops its service. */
    private static void endSession(Context ctx) {
        GameSession.markEnded(ctx);
        SessionService.stop(ctx);
    }

    /**
     * Disconnects on a request from outside the activity. Without a live
     * activity it leaves, ends the session and kills the process.
     */
    static void disconnectFromOutside(Context ctx) {
        UrpGameActivity activity = current.get();
        // A finishing or destroyed activity is treated as absent, and the process path below is
        // taken instead.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.exitToLauncher();
            return;
        }
        try {
            GameHost.nativeLeave();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Leave native missing", e);
        }
        endSession(ctx);
        // A deliberate exit, not a crash.
        CrashCapture.markCleanExit(ctx);
        // The process is killed 500 ms later, after the clean-exit mark has been written.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 500);
    }

    /** Updates the session label once the server name is known. */
    @Override
    public void onServerName(String name) {
        // Empty and unchanged names are ignored. Before the session starts, the name is only
        // stored; connect then overwrites it with host:port.
        if (name == null || name.isEmpty() || name.equals(serverName)) return;
        serverName = name;
        if (sessionStarted && !leaving) {
            GameSession.markConnected(this, name);
            SessionService.update(name);
        }
    }

    /** Cancels an open text-draw selection; false when none was cancelled. */
    private static boolean cancelSelection() {
        try {
            return GameHost.nativeCancelTextDrawSelect();
        } catch (UnsatisfiedLinkError e) {
            return false; // без хуков выделять нечего
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Chat settings changed in the launcher while the game runs.
        if (ui != null && intent != null && intent.hasExtra("urp.chatStyle")) {
            ui.applyLauncherChat(intent.getStringExtra("urp.chatStyle"),
                    intent.getBooleanExtra("urp.chatTimestamps", false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // An empty result array means denied.
        if (code == VoiceChat.PERMISSION_REQUEST && ui != null) {
            ui.onVoicePermission(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    // ---- Lifecycle ---------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        if (pad != null) pad.reload();
        if (ui != null) {
            // Returning from the launcher may have changed the controls.
            ui.onForeground();
            ui.reloadControls();
            // Apply graphics settings changed in the launcher.
            GraphicsConfig fresh = GraphicsConfig.load(getApplicationInfo().dataDir,
                    graphics.fpsCounter);
            if (!fresh.equals(graphics)) {
                Log.i(TAG, "graphics changed in the launcher: " + fresh);
                ui.setGraphics(fresh);
                applyGraphics(fresh);
            }
        }
        if (sessionStarted && !leaving) {
            SessionService.start(this, serverName);
            CrashCapture.markForeground(this);
            setBackground(false);
        }
    }

    /** Whether the activity runs without showing the game; no automatic report then. */
    protected boolean hidden() {
        return false;
    }

    /** Whether onCreate stops before starting the session; beginPlay starts it later. */
    protected boolean startsHidden() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        // Release held controller input.
        if (pad != null) pad.releaseAll();
        if (ui != null) ui.onBackground();
        // The background mark and flush are skipped when finishing or leaving, because onDestroy
        // or exitToLauncher ends the session instead.
        if (sessionStarted && !isFinishing() && !leaving) {
            CrashCapture.markBackground(this);
            setBackground(true);
            PerfReporter.flush();
        }
        // Report on leaving the game, at most once per REPORT_EVERY_MS.
        if (!isFinishing() && !hidden()
                && SystemClock.elapsedRealtime() - lastReportAt > REPORT_EVERY_MS) {
            sendReport("left the game", false);
        }
    }

    /** Sends a report on the player's request from the menu. */
    @Override
    public void sendReport() {
        sendReport("sent from the menu", true);
    }

    private void sendReport(String reason, boolean say) {
        // The timestamp is set before the upload, so a failed report still counts toward the gap.
        lastReportAt = SystemClock.elapsedRealtime();
        Context appContext = getApplicationContext();
        new Thread(() -> {
            boolean sent;
            try {
                // Net stats go to the log first, so the report includes them.
                try { GameHost.nativeLogNetStats(); } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "no net stats: " + e);
                }
                // Only RuntimeException is caught. The thread always logs the outcome, and it
                // answers in the UI only for menu requests.
                sent = CrashUploader.uploadNow(CrashReports.snapshot(appContext, reason));
            } catch (RuntimeException e) {
                Log.e(TAG, "report failed", e);
                sent = false;
            }
            Log.i(TAG, "report (" + reason + ") " + (sent ? "sent" : "not sent"));
            if (say && ui != null) {
                boolean result = sent;
                // The note is posted back to the main thread, since the UI is touched only there.
                handler.post(() -> ui.note(L10n.s(this,
                        result ? R.string.game_report_sent : R.string.game_report_failed)));
            }
        }, "urp-report").start();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(statusTick);
        handler.removeCallbacks(connectWhenLoaded);
        if (pad != null) pad.stop();
        if (ui != null) ui.stop();
        if (cover != null) cover.stop();
        super.onDestroy();
        // The reference is cleared only when it still points here, so a newer activity's reference
        // is kept.
        if (current.get() == this) {
            current = new WeakReference<>(null);
        }
        if (isFinishing()) {
            endSession(getApplicationContext());
            // Manual exit, not an OS kill.
            CrashCapture.markCleanExit(this);
            // A clean exit clears the mod loading marker.
            Mods.marker(getApplicationInfo().dataDir).delete();
            // The kill is posted, not run inline, so onDestroy and the base class finish their
            // teardown first. A finishing activity never leaves the process alive for a later
            // relaunch into stale native state.
            handler.post(() -> android.os.Process.killProcess(android.os.Process.myPid()));
        }
    }
}
