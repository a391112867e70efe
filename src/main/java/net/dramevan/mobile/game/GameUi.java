/*
 * Builds and drives the in-game touch HUD over the native game: chat log, input bar, key column,
 * menus, settings panels and server dialogs, all added to one FrameLayout root. A main-thread
 * Runnable polls the native side every 50 ms. It turns each event string, with fields split on
 * char 31, into chat lines, dialogs, score rows, game text, audio or object edits. It then
 * refreshes chat placement, menu state, stats, battery, control mode and which keys are offered.
 * Touch and pad input flow the other way as GameHost native calls, and a missing native is mostly
 * caught and ignored. Settings changes are stored in the "urp_ui" preferences or in files under
 * the app data dir and pushed to the native side, while start() and stop() bracket the polling.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;
import java.util.regex.Pattern;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * Everything here runs on the main thread: the Handler is bound to the main looper and every view
 * belongs to the Activity passed in. As a PadInput.Host it lets a game pad reuse the touch keys'
 * paths.
 */
final class GameUi implements PadInput.Host {
    private static final String TAG = "urphost";
    /**
     * Delay between poll runs. The tick counters in updateStats and placeChat are counted in
     * these, so 10 ticks is about 500 ms and 20 about one second; changing this changes those
     * rates too.
     */
    private static final long POLL_MS = 50;
    /**
     * ASCII unit separator, used by split() to cut each native UI event into fields.
     */
    private static final char SEP = 31;
    /**
     * Codes handed to nativeSetExtraKey for the Y, N and H keys; 0 there means no extra key is
     * held.
     */
    private static final int KEY_Y = 1, KEY_N = 2, KEY_H = 3;
    /**
     * Reapplied by restoreImmersive whenever the keyboard, a dialog or an edge swipe may have
     * brought the system bars back.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Preference key for the encoded sent-line history, rewritten on every send.
     */
    private static final String SENT_HISTORY = "sent_history";
    /**
     * Name of the file under the app files dir that the login path of showDialog reads.
     */
    private static final String ACCOUNT_PASSWORD_FILE = "account_password";

    private final Activity act;
    /**
     * Carries the poll loop, the game text timeout, delayed key releases and the CLEO hold timer,
     * all on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final SharedPreferences prefs;
    private final FrameLayout root;
    private final ChatLog chat;
    private final SentHistory sentHistory;
    private final SuggestStrip suggestStrip;
    private final AudioStream audio;
    private final TextView gameText;
    private final VoiceChat voice;
    private final KeyColumn keys;
    private final ControlsEditor editor;
    private final GameMenu gameMenu;
    private final GameSettingsCard settingsCard;
    private final GraphicsPanel graphicsPanel;
    private final ControllerPanel controllerPanel;
    private final ControlsPanel controlsPanel;
    private final QuickCommandsUi quick;
    private final KillFeed killFeed;
    private final Scoreboard scoreboard;
    private final SampMenu sampMenu;
    private final ServerDialog dialog;
    private final ObjectEditor objectEditor;
    private final ChatHistoryPage historyPage;
    private final LinearLayout inputBar;
    private final EditText input;

    /**
     * Set after construction by setHost. Every use checks for null, so map, settings, launcher and
     * report actions do nothing until it is set.
     */
    private Host host;
    private PadInput pad;
    /** A game pad is in use. */
    private boolean padActive;
    private boolean seatShown;
    private boolean weaponShown;
    /**
     * Current graphics flags. updateStats reads fpsCounter, showPing and frameTimes from it, and
     * the thermal watch reads potato.
     */
    private GraphicsConfig graphics = GraphicsConfig.defaults();
    private int controlMode = 0; // 0 is on foot
    private TextView stats;
    private boolean moveShown;
    private boolean spaceShown;
    /**
     * Holds -1 for A or 1 for D; moveChanged uses it only when both slots of moveDown are true.
     */
    private int moveLast;                       // direction to use when both are held
    private final boolean[] moveDown = new boolean[2]; // 0 = A, 1 = D
    /**
     * Uptime of the latest A or D press, shared by both keys. Releases are put off until
     * MIN_KEY_HOLD_MS after it.
     */
    private long moveSince;
    /**
     * Counts poll ticks so the stats line is rebuilt only on every tenth.
     */
    private int statsPolls;
    /**
     * Last battery percent read, -1 until a valid reading; updateStats leaves it out of the line
     * while negative.
     */
    private int battery = -1;
    private boolean charging;
    /**
     * Lowest warning level already announced (15 or 5), or 100 when none. It is reset to 100 while
     * charging, so both warnings can repeat after unplugging.
     */
    private int batteryWarned = 100;
    /**
     * Uptime of the last battery read. It is 0 before the first read, which lets that read through
     * at once.
     */
    private long batteryAt;
    /**
     * Counts poll ticks so the radar rect is re-read only on every twentieth.
     */
    private int radarPolls;
    /**
     * Radar rect from nativeRadarRect, read by placeChatNow as left, top, right, bottom. It is
     * null when the native is missing or before the first read.
     */
    private float[] lastRadar;
    /**
     * True while the game is loading; updateMenu then keeps the keys hidden and the quick commands
     * paused.
     */
    private boolean loading;
    private boolean menuOpen;    // GTA's menu is open, the chat is hidden
    /**
     * Whether the drive-by trigger is held, so releaseFire sends a release only when one is due.
     */
    private boolean fireDown;
    private KeyButton fireKey;
    private KeyButton driveByKey;
    private int driveByState;    // 1 offers drive-by, 2 makes the FIRE key live
    private boolean cleoHeld;    // the long press opened the CLEO menu
    private boolean cleoShown;
    /**
     * True from an ACTION_DOWN inside the server menu until that gesture lifts or is cancelled;
     * see ownsTouch.
     */
    private boolean menuGesture;
    private ControlsConfig controls;
    private boolean haptics = true, biggerMenus = true;
    private AccessSettings access = AccessSettings.defaults();
    private ThermalWatch thermal;
    private Gyro gyro;
    /**
     * Limits auto-login to the first login dialog this GameUi sees. Any later login dialog deletes
     * the stored password file instead.
     */
    private boolean autoLoginTried;
    /**
     * curServerName keeps the raw name with its colour codes; connState is the localized state
     * line shown in the in-game menu.
     */
    private String curServerName = "", connState = "";
    /**
     * Stops start() from posting a second poll loop. It is cleared by stop(), or when the UI
     * natives are missing, and the loop then ends at its next run.
     */
    private boolean polling;

    /**
     * Opens without a launcher hand-off. Timestamps then come from the stored chat_time setting,
     * which defaults to off here.
     */
    GameUi(Activity a, int textSize, boolean resetControls) {
        this(a, textSize, resetControls, false);
    }

    /**
     * Still without a launcher style, so launcherTimestamps is only the default for a missing
     * chat_time preference.
     */
    GameUi(Activity a, int textSize, boolean resetControls, boolean launcherTimestamps) {
        this(a, textSize, resetControls, launcherTimestamps, null);
    }

    /**
     * `launcherChatStyle`, when non-null, is the launcher's encoded chat style and its
     * timestamp setting wins over the stored one.
     */
    GameUi(Activity a, int textSize, boolean resetControls, boolean launcherTimestamps,
           String launcherChatStyle) {
        // Every later field initializer and helper that needs resources reads this.
        act = a;
        connState = L10n.s(a, R.string.game_connecting);
        // Access settings are applied, and handed to the native side, before any view is built.
        setAccess(AccessSettings.load(a.getApplicationInfo().dataDir));
        prefs = a.getSharedPreferences("urp_ui", Activity.MODE_PRIVATE);
        // Pushes the stored tracers choice to the native side at once; this needs no views.
        setTracers(prefs.getBoolean("tracers", false));
        // With resetControls, the stored HUD layout in these prefs is reset before any view reads
        // it.
        if (resetControls) HudLayout.reset(prefs);

        root = new FrameLayout(a);
        // Children are moved with setX/setY below, so they are drawn even where they reach past
        // their layout bounds.
        root.setClipChildren(false);

        // textSize is clamped to 0..2 before it picks the sp size, and chat_lines (10 when unset)
        // sets the line count. This locally built style is the second argument to decode, next to
        // the launcher's encoded style.
        ChatStyle style = ChatStyle.decode(launcherChatStyle, ChatStyle.defaults().withTextSp(ChatStyle.spForSize(Math.max(0, Math.min(2, textSize)))).withLines(prefs.getInt("chat_lines", 10)));
        chat = new ChatLog(a, style.textSp);
        chat.setOnTap(this::openHistory);
        // Honour the setting only for a manual open; the launcher hand-off is authoritative.
        chat.setTimestamps(launcherChatStyle != null ? launcherTimestamps : prefs.getBoolean("chat_time", launcherTimestamps));
        // The width comes from defaultChatWidth. Root has not been laid out yet, so that method
        // uses the display width here.
        FrameLayout.LayoutParams chatLp = new FrameLayout.LayoutParams(defaultChatWidth(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        root.addView(chat.view(), chatLp);
        chat.setStyle(style);
        // Restores the sent-line history from prefs; on a first run decode gets the empty default.
        sentHistory = SentHistory.decode(prefs.getString(SENT_HISTORY, ""));
        // Default spot until placeChat() positions it.
        chat.view().setX(dp(124));
        chat.view().setY(dp(12));

        // The stream reports its lines through addAudioLine and asks localPosition for the
        // player's position, which is null when the native is missing.
        audio = new AudioStream(a, this::addAudioLine, GameUi::localPosition);
        // Voice chat reports through note, so its messages land in chat in the note grey.
        voice = new VoiceChat(a, this::note, VoiceSettings.load(a.getApplicationInfo().dataDir));

        // Mid screen notices the server pops up for a moment.
        gameText = new TextView(a);
        gameText.setTextColor(0xFFFFFFFF);
        gameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        gameText.setTypeface(Ui.BLACK);
        gameText.setLetterSpacing(0.02f);
        gameText.setShadowLayer(dp(4), 0, dp(1.5f), 0xF2000000);
        gameText.setGravity(Gravity.CENTER);
        gameText.setVisibility(View.GONE);
        gameText.setClickable(false);
        gameText.setFocusable(false);
        root.addView(gameText, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Builds the touch keys in this order. These factories run before editor and the panels
        // are assigned, so their listeners read editor only when a touch arrives, never while
        // building.
        keys = new KeyColumn(a, root, this::openInput, this::openEditor,
            keyButton("Y", KEY_Y),
            keyButton("H", KEY_H),
            keyButton("N", KEY_N),
            passengerButton(),
            tabButton(),
            voice.talkKey(),
            voice.radioKey(),
            driveByButton(),
            fireButton(),
            screenshotButton(),
            weaponButton(),
            seatButton(),
            moveButton("A", -1),
            moveButton("D", 1),
            cleoButton(),
            spaceButton());
        // A final field declared with the CLEO code further down and assigned here; a tapped
        // script goes to startCleo.
        cleoPicker = new CleoPicker(a, root, this::startCleo);
        gyro = new Gyro(a);
        gyro.setSettings(GyroSettings.load(a.getApplicationInfo().dataDir));
        LookSettings.load(a.getApplicationInfo().dataDir).apply();
        voice.setKeys(keys);
        voice.attach(root);
        scoreboard = new Scoreboard(a, root);

        // Loads the controls from the data dir. The reset loop below covers modes 0, 1 and 2, the
        // same three modes saveSeen writes.
        controls = ControlsConfig.load(a.getApplicationInfo().dataDir);
        // Reset our own keys to their defaults in every mode.
        if (resetControls) {
            // Each of our keys is reset in all three modes, and the result is saved so the
            // launcher sees the reset too.
            ControlLayout rl = controls.layout();
            for (int mode = 0; mode < 3; mode++) {
                for (String x : ControlLayout.OURS) {
                    rl.reset(mode, x);
                }
            }
            controls = controls.withLayout(rl);
            controls.save(a.getApplicationInfo().dataDir);
        }
        // Shows the keys for the current mode, which is 0 (on foot) at this point.
        keys.setLayout(controls.layout(), controlMode);
        // Every layout change from the editor is pushed to the native side at once. Saving to
        // disk, reapplying the keys and rewriting ControlsSeen happen only when save is true.
        editor = new ControlsEditor(a, root, keys, chat, new ControlsEditor.Host() {
            @Override public ControlsConfig controls() { return controls; }
            @Override public void layoutChanged(ControlLayout l, boolean save) {
                controls = controls.withLayout(l);
                pushLayout();
                if (save) {
                    controls.save(a.getApplicationInfo().dataDir);
                    keys.setLayout(controls.layout(), controlMode);
                    saveSeen();
                }
            }
            @Override public int gameMode() { return controlMode; }
            @Override public void openProfiles() { controlsPanel.show(controls, true); }
            @Override public float[] radar() { return lastRadar; }
            @Override public void placeChatDefault() { placeChatNow(true); }
            @Override public void chatChanged() { saveChatStyle(); }
        });
        // Actions needing the host do nothing without one. Reconnect only logs when its native is
        // missing.
        gameMenu = new GameMenu(a, root, new GameMenu.Actions() {
            @Override public void map() { if (host != null) host.openGameMap(); }
            @Override public void players() { toggleScoreboard(); }
            @Override public void reconnect() {
                try { GameHost.nativeReconnect(); }
                catch (UnsatisfiedLinkError e) { Log.e(TAG, "Reconnect native missing", e); }
            }
            @Override public void layout() { openEditor(); }
            @Override public void gameSettings() { if (host != null) host.openGameSettings(); }
            @Override public void settings() { openSettings(); }
            @Override public void showLauncher() { if (host != null) host.showLauncher(); }
            @Override public void exitToLauncher() { if (host != null) host.exitToLauncher(); }
            @Override public void sendReport() { if (host != null) host.sendReport(); }
            @Override public void chatHistory() { openHistory(); }
        });
        // Each setting on the card is applied at once and then stored, in prefs, IngameSettings or
        // its own file in the data dir.
        settingsCard = new GameSettingsCard(a, root, new GameSettingsCard.Listener() {
            @Override public void chatStyle(ChatStyle s) {
                chat.setStyle(s);
                placeChatNow(true);
                saveChatStyle();
            }
            @Override public void timestamps(boolean on) {
                chat.setTimestamps(on);
                historyPage.refresh();
                saveChatStyle();
            }
            // Each sub-panel closes the card first, so only one of these layers is up at a time.
            @Override public void graphics() { settingsCard.close(); graphicsPanel.show(graphics); }
            @Override public void controls() { settingsCard.close(); controlsPanel.show(controls, false); }
            @Override public void controller() {
                settingsCard.close();
                // Uses the live pad's config when a pad is attached, otherwise the one on disk.
                // The panel also gets the pad itself, which may be null.
                controllerPanel.show(pad != null ? pad.config()
                    : PadConfig.load(a.getApplicationInfo().dataDir), pad);
            }
            @Override public void serverAudio(boolean on) {
                audio.setEnabled(on);
                save("serverAudio", Boolean.toString(on));
            }
            @Override public void voice(VoiceSettings v) {
                voice.setSettings(v);
                v.save(a.getApplicationInfo().dataDir);
            }
            @Override public void gyro(GyroSettings g) {
                g.save(a.getApplicationInfo().dataDir);
                gyro.setSettings(g);
            }
            @Override public void look(LookSettings l) {
                l.save(a.getApplicationInfo().dataDir);
                l.apply();
            }
            @Override public void tracers(boolean on) {
                prefs.edit().putBoolean("tracers", on).apply();
                setTracers(on);
            }
            @Override public void quickCommands() {
                settingsCard.close();
                quick.openSettings();
            }
            @Override public void access(AccessSettings s) {
                // Compared before setAccess replaces the field, because afterwards both sides
                // would be the same object. Only a change of menu size rebuilds the card.
                boolean menuResize = s.menuPercent != GameUi.this.access.menuPercent;
                s.save(act.getApplicationInfo().dataDir);
                setAccess(s);
                if (menuResize) settingsCard.rebuild();
            }
            @Override public void haptics(boolean on) {
                haptics = on;
                TapFeedback.setup(a, haptics, biggerMenus);
                save("haptics", Boolean.toString(on));
            }
            @Override public void biggerMenus(boolean on) {
                biggerMenus = on;
                TapFeedback.setup(a, haptics, biggerMenus);
                save("biggerMenus", Boolean.toString(on));
            }
        });
        // Changes from this panel go through changeGraphics, which applies, saves and hands them
        // to the game activity.
        graphicsPanel = new GraphicsPanel(a, root, this::changeGraphics);
        // A changed controller config is saved and, when a pad is attached, applied to it at once.
        controllerPanel = new ControllerPanel(a, root, cfg -> {
            cfg.save(a.getApplicationInfo().dataDir);
            if (pad != null) pad.setConfig(cfg);
        });
        // Controls panel changes are saved and pushed. A loaded layout also makes the editor
        // reload it, so an open editor doesn't keep the old one.
        controlsPanel = new ControlsPanel(a, root, new ControlsPanel.Listener() {
            @Override public void changed(ControlsConfig c) { setControls(c, true); }
            @Override public void layoutLoaded(ControlsConfig c) {
                setControls(c, true);
                editor.reload();
            }
            @Override public void editLayout() {
                settingsCard.close();
                openEditor();
            }
        });
        // Quick commands either send at once or put their text into the input bar for the player
        // to finish.
        quick = new QuickCommandsUi(a, root, new QuickCommandsUi.Host() {
            // Goes straight to sendNow, so a quick command enters the sent history but is not
            // reported back through quick.typed.
            @Override public void send(String c) { sendNow(c); }
            @Override public void type(String c) {
                openInput();
                putInput(c);
            }
            @Override public void note(String s) { GameUi.this.note(s); }
            @Override public void editLayout() { openEditor(); }
            @Override public ControlLayout layout() { return controls.layout(); }
            // Quick slots edited in their own screen are merged into the saved layout.
            @Override public void quickLayout(ControlLayout q) {
                setControls(controls.withLayout(controls.layout().withQuickFrom(q)), true);
            }
        });
        // The editor also gets the quick command buttons, so they can be placed along with the
        // other keys.
        editor.setExtra(quick.buttons());
        // Hands the native side the controls and touch layout once at start. Later changes push
        // them again through setControls or the editor host.
        pushControls();
        pushLayout();

        // The chat input bar stays GONE until openInput shows it. Being clickable, it keeps taps
        // on its padding from reaching views behind it.
        inputBar = new LinearLayout(a);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setBackground(Ui.glass(dp(22), dp(1)));
        inputBar.setElevation(dp(8));
        inputBar.setPadding(dp(6), dp(6), dp(6), dp(6));
        inputBar.setVisibility(View.GONE);
        inputBar.setClickable(true);

        // Closes the send panel together with the keyboard.
        IconButton hide = new IconButton(a, IconButton.CLOSE, false);
        hide.setOnClickListener(v -> closeInput());
        inputBar.addView(hide, squareLp(36));
        IconButton older = new IconButton(a, IconButton.UP, false);
        older.setContentDescription(L10n.s(a, R.string.game_older_sent));
        // older() and newer() step through the sent history, and putInput puts the result in the
        // field with the cursor at the end.
        older.setOnClickListener(v -> putInput(sentHistory.older()));
        LinearLayout.LayoutParams olderLp = squareLp(36);
        olderLp.leftMargin = dp(6);
        inputBar.addView(older, olderLp);
        IconButton newer = new IconButton(a, IconButton.DOWN, false);
        newer.setContentDescription(L10n.s(a, R.string.game_newer_sent));
        newer.setOnClickListener(v -> putInput(sentHistory.newer()));
        LinearLayout.LayoutParams newerLp = squareLp(36);
        newerLp.leftMargin = dp(4);
        inputBar.addView(newer, newerLp);
        // Phones usually have no slash key, and commands are typed constantly.
        TextView slash = Ui.text(a, "/", 18, Ui.TEXT_2, Ui.BOLD);
        slash.setGravity(Gravity.CENTER);
        slash.setContentDescription(L10n.s(a, R.string.game_type_slash));
        slash.setBackground(Ui.pressable(Ui.rounded(0x14FFFFFF, dp(100)), dp(100)));
        slash.setOnClickListener(v -> insertSlash());
        LinearLayout.LayoutParams slashLp = squareLp(36);
        slashLp.leftMargin = dp(6);
        inputBar.addView(slash, slashLp);
        input = chatInput(a, this::dp, this::send);
        // Hardware arrows step the same recall the up/down buttons do.
        input.setOnKeyListener((v, code, e) -> {
            // BACK is taken on its release and consumed, so one press only closes the bar.
            if (code == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
                closeInput();
                return true;
            }
            if (e.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_UP) {
                putInput(sentHistory.older());
                return true;
            }
            if (e.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                putInput(sentHistory.newer());
                return true;
            }
            return false;
        });
        // Weight 1 with zero width lets the field take whatever space the buttons leave.
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        inputLp.leftMargin = dp(8);
        inputLp.rightMargin = dp(8);
        inputBar.addView(input, inputLp);
        IconButton send = new IconButton(a, IconButton.SEND, true);
        send.setOnClickListener(v -> send());
        inputBar.addView(send, squareLp(40));

        // At most 640dp wide, otherwise 90% of the display. For example, 2400 px at density 3
        // gives min(1920, 2160) = 1920 px.
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(Math.min(dp(640), Math.round(a.getResources().getDisplayMetrics().widthPixels * 0.90f)), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        barLp.topMargin = dp(10);
        root.addView(inputBar, barLp);

        // Suggestions under the input field: quick commands, then recently sent commands.
        suggestStrip = new SuggestStrip(a, input, new SuggestStrip.Source() {
            // Quick command suggestions come from the quick commands; history supplies up to 50
            // recent sent commands.
            @Override public CommandSuggest suggest() { return quick.suggest(); }
            @Override public List<String> history() { return sentHistory.recentCommands(50); }
        });
        FrameLayout.LayoutParams stripLp = new FrameLayout.LayoutParams(barLp.width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The strip's top margin is the bar's 10dp plus 58dp, so the strip sits just under the
        // bar.
        stripLp.topMargin = dp(10 + 58);
        root.addView(suggestStrip.view(), stripLp);

        // The kill feed gets textDrawAreas as a supplier, and that supplier returns null when the
        // native is missing.
        killFeed = new KillFeed(a, root, GameUi::textDrawAreas);
        editor.setKillFeed(killFeed);
        sampMenu = new SampMenu(a, root);
        // Server dialog text goes through colored, so SA-MP colour codes render as spans.
        dialog = new ServerDialog(a, root, GameUi::colored);
        objectEditor = new ObjectEditor(a, root);
        // The history page sends through sendLine, the same path as the input bar.
        historyPage = new ChatHistoryPage(a, root, chat, sentHistory, this::sendLine);
        historyPage.setSuggest(quick::suggest);

        // The HUD stays left-to-right whatever the locale.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // addContentView layers root over the activity's existing content and fills the window.
        a.addContentView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** The line chat is typed in: the keyboard's send key or Enter runs {@code send}. */
    static EditText chatInput(Activity a, IntUnaryOperator dp, Runnable send) {
        EditText input = new EditText(a);
        input.setSingleLine(true);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.TEXT_MUTED);
        input.setHint(L10n.s(a, R.string.game_input_hint));
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setBackground(Ui.rounded(0x0FFFFFFF, dp.applyAsInt(16)));
        input.setPadding(dp.applyAsInt(14), dp.applyAsInt(9), dp.applyAsInt(14), dp.applyAsInt(9));
        // SEND puts a send key on the soft keyboard. The two flags stop the keyboard from taking
        // over the screen with its own full-screen editor in landscape.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter arrives with a key event, while the soft send key arrives as
            // IME_ACTION_SEND and may have no event, hence the null check. Only the key-down
            // counts, so one Enter sends once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEND || enter) {
                send.run();
                return true;
            }
            return false;
        });
        return input;
    }

    /**
     * size is in dp; the result is square.
     */
    private LinearLayout.LayoutParams squareLp(int size) {
        return new LinearLayout.LayoutParams(dp(size), dp(size));
    }

    void setHost(Host h) { host = h; }
    /**
     * Hides the keys at once. While loading stays true, updateMenu keeps them hidden on every
     * poll.
     */
    void setLoading(boolean on) { loading = on; keys.setMenuOpen(on); }
    /**
     * Only stores the flags, without calling TapFeedback.setup; the settings card listener is what
     * calls setup.
     */
    void setFeedback(boolean h, boolean big) { haptics = h; biggerMenus = big; }

    /**
     * Stores one key/value pair through IngameSettings in the app data dir.
     */
    private void save(String key, String value) {
        IngameSettings.put(act.getApplicationInfo().dataDir, key, value);
    }

    /**
     * Keeps both stores in step. The prefs hold timestamps and line count for the next manual
     * open, and IngameSettings holds the encoded style and timestamps.
     */
    private void saveChatStyle() {
        prefs.edit().putBoolean("chat_time", chat.timestamps())
            .putInt("chat_lines", chat.lines()).apply();
        save("chatStyle", chat.style().encode());
        save("chatTimestamps", Boolean.toString(chat.timestamps()));
    }

    /** Applies the launcher's chat style, when given, and its timestamp setting. */
    void applyLauncherChat(String encoded, boolean timestamps) {
        // A null or empty style keeps the current one, and only the timestamp setting changes.
        if (encoded != null && !encoded.isEmpty()) {
            chat.setStyle(ChatStyle.decode(encoded, chat.style()));
            placeChatNow(true);
        }
        chat.setTimestamps(timestamps);
        historyPage.refresh();
        // Stored even without a style, so the next manual open uses the launcher's timestamp
        // choice.
        prefs.edit().putBoolean("chat_time", timestamps).putInt("chat_lines", chat.lines()).apply();
    }

    private void setAccess(AccessSettings a) {
        access = a;
        a.applyHere();
        // A missing native is ignored; the local part has already been applied by applyHere.
        try {
            GameHost.nativeSetAccess(a.worldPercent, a.colourMode, a.highContrast);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    private void openSettings() {
        GameSettingsCard.Values v = new GameSettingsCard.Values();
        v.access = access;
        v.chatStyle = chat.style();
        v.timestamps = chat.timestamps();
        v.haptics = haptics;
        v.biggerMenus = biggerMenus;
        v.serverAudio = audio.enabled();
        v.voice = voice.settings();
        // Gyro and look settings are read from disk on every open, since this class holds no copy
        // of them.
        v.gyro = GyroSettings.load(act.getApplicationInfo().dataDir);
        v.gyroAvailable = gyro.available();
        v.look = LookSettings.load(act.getApplicationInfo().dataDir);
        v.tracers = prefs.getBoolean("tracers", false);
        settingsCard.show(v);
    }

    /**
     * The stats overlay exists while any of the three readouts is on and is removed when all are
     * off.
     */
    void setGraphics(GraphicsConfig c) { graphics = c; setShowStats(c.fpsCounter || c.showPing || c.frameTimes); }

    private void changeGraphics(GraphicsConfig c) {
        setGraphics(c);
        c.save(act.getApplicationInfo().dataDir);
        // Only the game activity can apply graphics live; in any other activity the change is just
        // saved.
        if (act instanceof UrpGameActivity) ((UrpGameActivity) act).applyGraphics(c);
    }

    private void setControls(ControlsConfig c, boolean save) {
        controls = c;
        if (save) controls.save(act.getApplicationInfo().dataDir);
        pushControls();
        pushLayout();
        // While the editor is open, the keys keep the editor's working layout; the editor
        // reapplies the keys when it saves.
        if (!editor.isEditing()) keys.setLayout(controls.layout(), controlMode);
    }

    /**
     * Re-reads the settings the launcher may have changed. The controls only take effect when
     * they differ from the current ones and the layout editor is closed.
     */
    void reloadControls() {
        voice.setSettings(VoiceSettings.load(act.getApplicationInfo().dataDir));
        AccessSettings a = AccessSettings.load(act.getApplicationInfo().dataDir);
        // Compared first, so unchanged access settings don't re-run applyHere and the native call.
        if (!a.equals(access)) setAccess(a);
        gyro.setSettings(GyroSettings.load(act.getApplicationInfo().dataDir));
        LookSettings.load(act.getApplicationInfo().dataDir).apply();
        quick.reload();
        ControlsConfig fromDisk = ControlsConfig.load(act.getApplicationInfo().dataDir);
        if (!fromDisk.equals(controls) && !editor.isEditing()) {
            Log.i(TAG, "controls changed in the launcher");
            // save is false because these controls just came from disk.
            setControls(fromDisk, false);
        }
    }

    /**
     * Sends the whole controls config; a missing native is ignored.
     */
    private void pushControls() {
        try {
            GameHost.nativeSetControls(controls.toNative());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Sends only the touch layout part; a missing native is ignored.
     */
    private void pushLayout() {
        try {
            GameHost.nativeSetTouchLayout(controls.layout().toNative());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private void updateControlMode() {
        int m;
        try {
            m = GameHost.nativeControlMode();
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        // Clamped by ControlLayout.clampMode before it is compared and stored.
        m = ControlLayout.clampMode(m);
        // Runs on every poll, but only a change of mode relays out the keys and rewrites
        // ControlsSeen.
        if (m == controlMode) return;
        controlMode = m;
        if (!editor.isEditing()) keys.setLayout(controls.layout(), controlMode);
        saveSeen();
    }

    /** Saves each mode's default key and button rects, as screen fractions, for the launcher's editor. */
    private void saveSeen() {
        int w = root.getWidth(), h = root.getHeight();
        // Before the first layout, root has no size and no fractions can be formed, so nothing is
        // saved.
        if (w <= 0 || h <= 0) return;
        List<ControlsSeen.Item> items = new ArrayList<>();
        for (int mode = 0; mode < 3; mode++) {
            for (String x : keys.keys()) {
                RectF r = keys.defaultRect(x);
                // Our own keys get the same default rect in all three modes. For example, a left
                // edge of 240 px on a 2400 px wide root is saved as 0.1.
                items.add(new ControlsSeen.Item(mode, x, ControlLayout.label(x, null),
                    r.left / w, r.top / h, r.right / w, r.bottom / h));
            }
            // Game buttons at their default place, keyed by their id.
            for (ControlsEditor.GtaButton b : ControlsEditor.load(mode)) {
                // Game buttons are measured with no tweak against the root width and keyed as
                // ControlLayout.gta(id).
                RectF r = b.rect(ControlLayout.Tweak.NONE, w);
                String x = ControlLayout.gta(b.id);
                items.add(new ControlsSeen.Item(mode, x, ControlLayout.label(x, b.name),
                    r.left / w, r.top / h, r.right / w, r.bottom / h));
            }
        }
        new ControlsSeen(items).save(act.getApplicationInfo().dataDir);
    }

    private void setShowStats(boolean show) {
        // Created once on the first request and removed, then dropped, when switched off, so
        // toggling rebuilds it.
        if (show && stats == null) {
            stats = Ui.text(act, "", 11, Ui.TEXT_2, Ui.BOLD);
            stats.setPadding(dp(10), dp(3), dp(10), dp(3));
            stats.setBackground(Ui.rounded(0x99000000, dp(10)));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = dp(4);
            root.addView(stats, lp);
        } else if (!show && stats != null) {
            root.removeView(stats);
            stats = null;
        }
    }

    private void updateStats() {
        if (stats == null) return;
        if (++statsPolls % 10 != 0) return; // about twice a second
        int[] s;
        try {
            s = GameHost.nativeStats();
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        // Needs at least FPS and ping. The frame-time fields [2] and [3] are optional and checked
        // below.
        if (s == null || s.length < 2) return;

        // FPS comes from nativeStats [0], ping from [1]; each only shows under its flag.
        int ping = graphics.showPing ? s[1] : -1;
        String fps = (graphics.fpsCounter || graphics.frameTimes) ? s[0] + " FPS" : "";
        // Frame times: the low figure and the spread around the average, in tenths of a ms.
        if (graphics.frameTimes && s.length >= 4 && s[2] > 0) {
            // The spread uses integer division and remainder, so s[3] = 37 shows as ±3.7.
            fps += "  ·  " + L10n.s(act, R.string.game_readout_low,
                Integer.toString(s[2]))
                + "  ·  ±" + L10n.s(act, R.string.game_readout_ms,
                (s[3] / 10) + "." + (s[3] % 10));
        }
        // ping is -1 when showPing is off, which leaves the text empty. With showPing on, a
        // negative reading shows "--" instead.
        String pingText = ping >= 0 ? L10n.s(act, R.string.game_readout_ms,
            Integer.toString(ping))
            : graphics.showPing ? L10n.s(act, R.string.game_readout_ms, "--") : "";
        // The separator goes in only when both parts exist, so either part alone appears without a
        // leading dot.
        String line = (!fps.isEmpty() && !pingText.isEmpty())
            ? fps + "  ·  " + pingText : fps + pingText;
        // Always the time.
        String clock = DateFormat.getTimeFormat(act).format(new Date());
        line += "  ·  " + clock;
        if (battery >= 0) line += "  ·  " + battery + "%" + (charging ? "+" : "");
        stats.setText(line);
        // Colour follows ping: over 250 ms is danger and over 120 is warn. The -1 used when ping
        // is hidden keeps the normal colour.
        stats.setTextColor(ping > 250 ? Ui.DANGER : ping > 120 ? Ui.WARN : Ui.TEXT_2);
    }

    /**
     * Minimum time between battery reads, since updateBattery is called on every 50 ms poll.
     */
    private static final long BATTERY_EVERY_MS = 30_000;

    private void updateBattery() {
        long now = SystemClock.uptimeMillis();
        // Reads at most every 30 s; batteryAt 0 lets the first call straight through.
        if (batteryAt != 0 && now - batteryAt < BATTERY_EVERY_MS) return;
        batteryAt = now;
        BatteryManager bm = act.getSystemService(BatteryManager.class);
        if (bm == null) return;
        int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (level <= 0 || level > 100) return;   // 0 = not reported, not "flat"
        battery = level;
        charging = bm.isCharging();
        // Nothing while plugged in; otherwise warn once at 15% and once at 5%.
        if (charging) { batteryWarned = 100; return; }
        // For example, level 12 with batteryWarned 100 gives a level of 15, so it warns and stores
        // 15. A later 11 gives 15 again and stays quiet. A later 4 gives 5 and warns once more.
        int bar = level <= 5 ? 5 : level <= 15 ? 15 : 100;
        if (bar >= batteryWarned) return;
        batteryWarned = bar;
        note(bar == 5 ? L10n.s(act, R.string.game_battery_low, level)
            : L10n.s(act, R.string.game_battery, level));
    }

    /** Opens the in-game menu unless the layout editor or a server dialog is up. */
    void openMenu() {
        if (editor.isEditing() || dialog.isShowing()) return;
        // The input bar and keyboard are closed first so they aren't left over the menu.
        if (inputBar.getVisibility() == View.VISIBLE) closeInput();
        scoreboard.close();
        // The menu gets the server name with colour codes stripped and the current connection
        // line.
        gameMenu.show(strip(curServerName), connState);
    }

    boolean menuShowing() { return gameMenu.isShowing(); }

    /** The last radar rect read from the game, or null. */
    float[] radarRect() { return lastRadar; }

    /**
     * Hardware BACK: close the top UI layer.
     *
     * @return true if a UI layer consumed it
     */
    boolean onBack() {
        // Checked from the topmost layers down: the picker and panels opened over the menu come
        // first, and the input bar comes last.
        if (cleoPicker.onBack()) return true;
        if (quick.onBack()) return true;
        if (controllerPanel.onBack()) return true;
        if (controlsPanel.onBack()) return true;
        if (graphicsPanel.onBack()) return true;
        if (settingsCard.onBack()) return true;
        if (gameMenu.onBack()) return true;
        if (historyPage.onBack()) return true;
        if (editor.isEditing()) { editor.close(); return true; }
        if (objectEditor.onBack()) return true;
        if (dialog.onBack()) return true;
        if (sampMenu.onBack()) return true;
        if (scoreboard.onBack()) return true;
        if (inputBar.getVisibility() == View.VISIBLE) {
            closeInput();
            return true;
        }
        return false;
    }

    /** Whether a UI layer is open that must keep handling taps (so the game must not). */
    boolean blocksGame() {
        return dialog.isShowing() || scoreboard.isShowing()
            || editor.isEditing() || gameMenu.isShowing() || objectEditor.isEditing()
            || settingsCard.isShowing() || historyPage.isShowing()
            || graphicsPanel.isShowing() || controlsPanel.isShowing()
            || quick.isShowing() || controllerPanel.isShowing();
    }

    /**
     * Passes hardware keys to the quick commands, telling them whether nothing else owns the
     * input right now.
     */
    boolean onHardwareKey(KeyEvent e) {
        // free only when no panel, the input bar, GTA's menu, loading, the server menu or the game
        // menu owns the keys; otherwise quick commands learn the key isn't theirs to act on.
        boolean free = !blocksGame() && inputBar.getVisibility() != View.VISIBLE && !menuOpen
            && !loading && !sampMenu.isShowing() && !gameMenuOpen();
        return quick.onKey(e, free);
    }

    /**
     * A missing native counts as the menu being closed.
     */
    private static boolean gameMenuOpen() {
        try { return GameHost.nativeGameMenuOpen(); }
        catch (UnsatisfiedLinkError e) { return false; }
    }

    /**
     * Does the touch event belong to an open UI layer or the server menu (so the game must
     * not see it)?
     */
    boolean ownsTouch(MotionEvent e) {
        if (blocksGame()) return true;
        // Gesture-exclusive: once a touch starts on the server menu, the whole gesture stays ours
        // until it lifts, even where it drags off the menu.
        int a = e.getActionMasked();
        // Only the ACTION_DOWN decides ownership; every later event of the gesture reuses that
        // answer.
        if (a == MotionEvent.ACTION_DOWN) menuGesture = sampMenu.contains(e);
        boolean own = menuGesture;
        // Cleared after own is read, so the lifting event itself is still owned.
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) menuGesture = false;
        return own;
    }

    void start() {
        // A second start() doesn't post a second poll loop.
        if (!polling) {
            polling = true;
            handler.post(poll);
        }
        // The thermal watch is created once and reused. It reads graphics.potato through the
        // supplier each time, so graphics changes reach it.
        if (thermal == null) thermal = new ThermalWatch(act, this::note, () -> graphics.potato);
        thermal.start();
    }

    void stop() {
        // Cleared before the callbacks are removed, so a run already taken off the queue returns
        // at once.
        polling = false;
        if (thermal != null) thermal.stop();
        handler.removeCallbacks(poll);
        handler.removeCallbacks(hideGameText);
        dialog.close();
        scoreboard.close();
        sampMenu.close();
        editor.close();
        controlsPanel.close();
        controllerPanel.close();
        gameMenu.close();
        objectEditor.close();
        quick.close();
        audio.stop();
        // The voice chat is released here, while audio is only stopped.
        voice.release();
    }

    /**
     * Kept as one object so showGameText and stop can cancel the pending hide with
     * removeCallbacks.
     */
    private final Runnable hideGameText = new Runnable() {
        @Override
        public void run() {
            gameText.setVisibility(View.GONE);
        }
    };

    /** Game text style codes such as ~r~; they never reach the screen raw. */
    private static final Pattern GAMETEXT_TOKEN =
        Pattern.compile("~[a-zA-Z]~");

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            String[] events;
            try {
                // Returns the events queued since the last poll; null means none.
                events = GameHost.nativePollUi();
            } catch (UnsatisfiedLinkError e) {
                // Without the UI natives nothing else here works, so the loop ends instead of
                // logging every 50 ms.
                Log.e(TAG, "Multiplayer natives missing, UI polling stopped", e);
                polling = false;
                return;
            }
            if (events != null) {
                for (String s : events) {
                    try {
                        dispatch(s);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Bad UI event: " + s, e);
                    }
                }
            }
            // The per-tick updates run after the events, so state changed by the events is used in
            // this same tick.
            placeChat();
            updateMenu();
            updateStats();
            updateBattery();
            updateControlMode();
            updateDriveBy();
            updateFootKeys();
            updateCleoKey();
            gyro.onScreenTurned();
            audio.tick();
            // Reposts itself. stop() clears polling and removes the pending run.
            handler.postDelayed(this, POLL_MS);
        }
    };

    /** Events carry US (31) between fields; score rows use RS (30) inside a field. */
    private void dispatch(String s) {
        // f[0] is the event type. For example, "chat", US, "FF0000FF", US, "hi" gives ["chat",
        // "FF0000FF", "hi"]. field() returns "" for any missing field.
        String[] f = split(s);
        switch (f[0]) {
            case "chat": {
                // Field 1 is the RGBA colour and field 2 the text. NativeText converts the text
                // before its colour codes become spans.
                addChat(colored(NativeText.chat(act, field(f, 2)), parseRgba(field(f, 1))));
                break;
            }
            case "dialog": {
                // A missing or unreadable id or style parses as -1, which showDialog treats as a
                // request to close.
                showDialog(parseInt(field(f, 1), -1), parseInt(field(f, 2), -1), field(f, 3), field(f, 4), field(f, 5), field(f, 6));
                break;
            }
            case "clientcmd": {
                clientCommand(f);
                break;
            }
            case "menu": {
                sampMenu.show(f);
                break;
            }
            case "menuhide": {
                sampMenu.hide(parseInt(field(f, 1), -1));
                break;
            }
            case "scores": {
                // Fields 1 and 2 go to the scoreboard as they are, and player rows start at field
                // 3.
                scoreboard.update(field(f, 1), parseInt(field(f, 2), -1), parseScores(f, 3));
                break;
            }
            case "status":
                // A status updates the menu's server name and state, and also lands in chat in the
                // note grey.
                noteStatus(field(f, 1));
                addChat(colored(NativeText.status(act, field(f, 1)), COLOR_NOTE));
                break;
            case "gametext":
                // Field 3 is the text and field 2 its duration, with 0 when unreadable; field 1 is
                // not read.
                showGameText(field(f, 3), parseInt(field(f, 2), 0));
                break;
            case "textlost":
                // An unreadable count is taken as 1.
                note(ServerTextBridge.lostNote(act, parseInt(field(f, 1), 1)));
                break;
            case "codepage":
                ServerTextBridge.learnt(act, field(f, 1));
                break;
            case "editobject":
                // Field 1 must be exactly "1" for the flag. Fields 4 to 9 give six floats, and any
                // unreadable one becomes 0.
                objectEditor.editObject("1".equals(field(f, 1)), parseInt(field(f, 2), 0),
                    parseInt(field(f, 3), 0), parseFloats(f, 4, 6));
                break;
            case "editattached":
                // The attached-object edit takes three ints from fields 1 to 3 and nine floats
                // from fields 4 to 12.
                objectEditor.editToy(parseInt(field(f, 1), 0), parseInt(field(f, 2), 0),
                    parseInt(field(f, 3), 0), parseFloats(f, 4, 9));
                break;
            case "editend":
                objectEditor.close();
                break;
            case "selectobject":
                objectEditor.pick();
                break;
            case "audio":
                // Unreadable numbers become 0. Field 6 is true only when it is exactly "1", while
                // field 7 is true unless it is exactly "0", so it stays on when missing.
                audio.play(field(f, 1), parseFloat(field(f, 2)), parseFloat(field(f, 3)), parseFloat(field(f, 4)), parseFloat(field(f, 5)), "1".equals(field(f, 6)), !"0".equals(field(f, 7)));
                break;
            case "audiostop":
                audio.stop();
                break;
            case "death": {
                killFeed.add(f);
                break;
            }
            // A reset clears every server-driven layer and the kill feed, hides game text, stops
            // audio and marks the connection as reconnecting.
            case "reset":
                dialog.close();
                scoreboard.close();
                objectEditor.close();
                sampMenu.close();
                killFeed.clear();
                handler.removeCallbacks(hideGameText);
                gameText.setVisibility(View.GONE);
                connState = L10n.s(act, R.string.game_reconnecting);
                audio.stop();
                break;
            default:
                // Unknown types are only logged, so new event types don't break older code.
                Log.w(TAG, "Unknown UI event " + f[0]);
                break;
        }
    }

    /** `/clientcmd ...` dispatch. */
    private void clientCommand(String[] f) {
        // Field 1 names the command, and further fields are its arguments.
        switch (field(f, 1)) {
            case "timestamp": {
                // Toggles the stamps.
                boolean on = !chat.timestamps();
                chat.setTimestamps(on);
                historyPage.refresh();
                saveChatStyle();
                note(on ? "-> Timestamps enabled" : "-> Timestamps disabled");
                break;
            }
            case "quit":
                if (host != null) host.exitToLauncher();
                break;
            case "fontsize": {
                // An unreadable size keeps the current one. The note echoes field 3 as received,
                // not the sp value applied.
                int sp = parseInt(field(f, 2), chat.style().textSp);
                chat.setStyle(chat.style().withTextSp(sp));
                placeChatNow(true);
                saveChatStyle();
                historyPage.refresh();
                note("-> Font size set to " + field(f, 3));
                break;
            }
            case "pagesize": {
                // The note reads chat.lines() after the style is applied, so it reports the count
                // the chat actually uses.
                int n = parseInt(field(f, 2), chat.lines());
                chat.setStyle(chat.style().withLines(n));
                placeChatNow(true);
                saveChatStyle();
                note("-> Pagesize set to " + chat.lines() + " lines");
                break;
            }
            case "fpslimit": {
                // After changeGraphics the field holds the new config, so the note reports the
                // applied limit, with 0 meaning no limit.
                int fps = parseInt(field(f, 2), graphics.fpsLimit);
                changeGraphics(graphics.withFpsLimit(fps));
                note(graphics.fpsLimit == 0 ? "-> Frame limit off"
                    : "-> Frame limit set to " + graphics.fpsLimit);
                break;
            }
            default:
                Log.w(TAG, "Unknown client command " + field(f, 1));
        }
    }

    private static float[] parseFloats(String[] f, int from, int count) {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            try {
                // A missing field is "" and fails to parse, giving 0. Unlike parseFloat, there is
                // no trimming and no finiteness check here.
                out[i] = Float.parseFloat(field(f, from + i));
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }

    /** Tracks the server name and connection state shown in the in-game menu. */
    private void noteStatus(String status) {
        // "Joined " is 7 characters, so the rest is the raw server name. The host and the menu get
        // it with colour codes stripped. "Joined the server" names none.
        if (status.equals("Joined the server")) {
            // Checked before the prefix case, or the server name would become "the server".
            connState = L10n.s(act, R.string.game_connected);
        } else if (status.startsWith("Joined ")) {
            // For example, "Joined Alpha" keeps "Alpha" raw here, and the host and menu strip its
            // colour codes when they read it.
            curServerName = status.substring(7);
            connState = L10n.s(act, R.string.game_connected);
            // Quick commands get the raw name, colour codes included.
            quick.setServerName(curServerName);
            if (host != null) host.onServerName(strip(curServerName));
        } else if (status.equals("Disconnected") || status.startsWith("Disconnected:")) {
            connState = L10n.s(act, R.string.game_disconnected_tap);
        } else if (!status.isEmpty()) {
            // Any other non-empty status is localized through NativeText; an empty one leaves the
            // state line unchanged.
            connState = NativeText.status(act, status);
        }
    }

    /** Notes from the client itself, in SA-MP chat's grey. */
    void note(String s) {
        addChat(colored(s, COLOR_NOTE));
    }

    /**
     * Opaque grey used for client notes and status lines.
     */
    private static final int COLOR_NOTE = 0xFFAAAAAA;

    /**
     * Every chat line, whatever its source, goes through here, so the history page hears of each
     * one.
     */
    private void addChat(CharSequence line) {
        chat.add(line);
        historyPage.onNewLine();
    }

    /** Each player is five RS-separated parts: id, two numbers, colour RGBA and name. */
    private static List<Scoreboard.Player> parseScores(String[] f, int from) {
        // Rows come one per field from index from onward.
        List<Scoreboard.Player> out = new ArrayList<>();
        for (int i = from; i < f.length; i++) {
            // The limit of 5 keeps any RS inside the name in p[4].
            String[] p = f[i].split("\u001e", 5); // RS
            // Rows with fewer parts or a bad id are skipped rather than failing the whole list.
            if (p.length < 5) continue;
            int id = parseInt(p[0], -1);
            if (id < 0) continue;
            // Unreadable numbers become 0 and an unreadable colour white.
            out.add(new Scoreboard.Player(id, parseInt(p[1], 0), parseInt(p[2], 0), parseRgba(p[3]), p[4]));
        }
        return out;
    }

    /**
     * For example, "~r~Hello~n~World" shows as two lines, "Hello" and "World".
     */
    private void showGameText(String text, int timeMs) {
        // ~n~ breaks lines; the other style codes are dropped.
        text = GAMETEXT_TOKEN.matcher(text.replace("~n~", "\n").replace("~N~", "\n")).replaceAll("");
        gameText.setText(text);
        gameText.setVisibility(View.VISIBLE);
        // The previous timer is cancelled first, so an older text's timeout can't hide this one
        // early.
        handler.removeCallbacks(hideGameText);
        // A duration of zero or less falls back to 3 s.
        handler.postDelayed(hideGameText, timeMs > 0 ? timeMs : 3000);
    }

    private void openInput() {
        // No typing while the layout editor is open.
        if (editor.isEditing()) return;
        // Recall with the up and down controls starts again from the newest sent line.
        sentHistory.resetBrowsing();
        chat.hold(); // keep the log still while typing
        inputBar.setVisibility(View.VISIBLE);
        inputBar.setAlpha(0f);
        inputBar.setTranslationY(-dp(12));
        // The bar slides down 12dp while fading in over 140 ms.
        inputBar.animate().alpha(1f).translationY(0).setDuration(140).start();
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeInput() {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        // Cleared so the next open starts empty.
        input.setText("");
        input.clearFocus();
        inputBar.setVisibility(View.GONE);
        chat.wake();
        // The keyboard may have brought the system bars back.
        restoreImmersive();
    }

    /**
     * Like openMenu, it won't open over the editor or a server dialog, and it first closes the
     * input bar and scoreboard.
     */
    private void openHistory() {
        if (editor.isEditing() || dialog.isShowing()) return;
        if (inputBar.getVisibility() == View.VISIBLE) closeInput();
        scoreboard.close();
        historyPage.show();
    }

    /** Puts "/" at the cursor, replacing any selection. */
    private void insertSlash() {
        // getSelectionStart is -1 when there is no cursor, so both ends are floored at 0. min and
        // max also handle a selection made right to left, such as 5 to 2.
        int s = Math.max(0, input.getSelectionStart());
        int e = Math.max(0, input.getSelectionEnd());
        input.getText().replace(Math.min(s, e), Math.max(s, e), "/");
    }

    /**
     * The cursor goes to the end, so recalled lines can be continued.
     */
    private void putInput(String s) {
        input.setText(s);
        input.setSelection(s.length());
    }

    /** Sends the typed line, if any, and closes the bar. */
    private void send() {
        // The line is trimmed; an empty or blank line only closes the bar.
        String msg = input.getText().toString().trim();
        if (!msg.isEmpty()) sendLine(msg);
        closeInput();
    }

    /** One path for lines typed in the bar and lines sent from the history page. */
    private void sendLine(String msg) {
        // Lets quick commands see what was typed before it is sent.
        quick.typed(msg);
        sendNow(msg);
    }

    private void sendNow(String msg) {
        sentHistory.add(msg);
        // The history is stored on every send, before the native send is made.
        prefs.edit().putString(SENT_HISTORY, sentHistory.encode()).apply();
        // Only the length goes to the log, not the text.
        Log.i(TAG, "chat: sent " + msg.length() + " chars");
        GameHost.nativeSendText(msg);
        chat.scrollToNewest(); // sending while reading backlog lands you back where you wrote
    }

    /** Captures the screen for a report. */
    private void captureShot() {
        ShotReporter.capture(act, root);
    }

    /** Dialogs and edge swipes can show the system bars; hide them again. */
    private void restoreImmersive() {
        act.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    // -- Login dialog ------------------------------------------------------

    /** A password-style dialog whose title mentions logging in. */
    private static boolean isLoginDialog(int style, String title) {
        // The title is compared in lowercase under the root locale after colour codes are
        // stripped, so "LOGIN" and "Login" both match.
        return style == 3 && strip(title).toLowerCase(Locale.ROOT).contains("login");
    }

    private File accountPasswordFile() {
        return new File(act.getFilesDir(), ACCOUNT_PASSWORD_FILE);
    }

    private String savedAccountPassword() {
        String saved = "";
        try {
            File file = accountPasswordFile();
            if (file.exists()) {
                saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {}
        return saved;
    }

    private void saveAccountPassword(String password) {
        try (FileOutputStream out = new FileOutputStream(accountPasswordFile())) {
            out.write(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "Can't remember the account password", e);
        }
    }

    /** A negative id or style closes the open dialog. */
    private void showDialog(int dialogId, int style, String title, String info, String button1, String button2) {
        // A valid id and style show a dialog; anything else falls through to closing the open one.
        if (dialogId >= 0 && style >= 0) {
            boolean login = isLoginDialog(style, title);
            // A second login dialog means the saved password failed: it is forgotten.
            if (login && autoLoginTried) {
                accountPasswordFile().delete();
            } else if (login && !autoLoginTried) {
                // Marked as tried before the read, so even an empty read uses up the one attempt.
                autoLoginTried = true;
                String saved = savedAccountPassword();
                if (!saved.isEmpty()) {
                    // Any open dialog is closed and this one is answered at once, so it is never
                    // shown.
                    dialog.close();
                    addChat(colored(L10n.s(act, R.string.game_auto_login), COLOR_NOTE));
                    // -1 stands for no list item.
                    respond(dialogId, true, -1, saved);
                    return;
                }
            }
            // The input bar and keyboard are closed so they don't cover the dialog.
            if (inputBar.getVisibility() == View.VISIBLE) closeInput();
            // The callback answers the server through respond. For a login dialog, a non-empty
            // accepted entry is also written for the next auto-login.
            dialog.show(dialogId, style, title, button1, button2, info, (id, response, listItem, text) -> {
                if (login && response && !text.isEmpty()) {
                    saveAccountPassword(text);
                }
                respond(id, response, listItem, text);
            });
            return;
        }
        // Reached only for a negative id or style.
        dialog.close();
        restoreImmersive();
    }

    /**
     * Each answer, typed or automatic, reaches the native side here and then restores the
     * immersive flags.
     */
    private void respond(int dialogId, boolean response, int listItem, String text) {
        GameHost.nativeDialogResponse(dialogId, response, listItem, text);
        restoreImmersive();
    }

    /** Builds chat text from SA-MP colour codes, starting in the given colour. */
    private static CharSequence colored(String text, int defaultArgb) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // SampText splits the text into runs, each with its own colour, starting from defaultArgb.
        for (SampText.Run run : SampText.runs(text, defaultArgb)) {
            appendColored(out, run.text, run.argb);
        }
        return out;
    }

    private static void appendColored(SpannableStringBuilder out, String text, int argb) {
        // Empty runs add nothing, so no zero-length span is ever set.
        if (text.isEmpty()) return;
        int start = out.length();
        out.append(text);
        // The colour goes through AccessColors.chat before it becomes a span.
        out.setSpan(new ForegroundColorSpan(AccessColors.chat(argb)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Removes colour codes through SampText.plain, then trims.
     */
    private static String strip(String s) {
        return SampText.plain(s).trim();
    }

    /** An RGBA colour; white when it can't be read. */
    private static int parseRgba(String s) {
        return SampText.parseRgba(s, 0xFFFFFFFF);
    }

    /** A finite float, or 0. */
    private static float parseFloat(String s) {
        // A null string is not handled here; callers pass fields from split, which are never null.
        float value = 0;
        try {
            float parsed = Float.parseFloat(s.trim());
            // NaN and infinities are rejected, leaving 0.
            if (Float.isFinite(parsed)) value = parsed;
        } catch (NumberFormatException ignored) {}
        return value;
    }

    /**
     * Trims first. For example, " 42 " gives 42, while "abc" or "" gives the fallback.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Unlike String.split, empty fields are kept, a trailing one included: "a", US, US gives ["a",
     * "", ""]. "" gives [""], so f[0] always exists.
     */
    private static String[] split(String s) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == SEP) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Missing trailing fields read as "", so older or shorter events don't throw.
     */
    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    // -- Controls ----------------------------------------------------------

    private static void setTracers(boolean on) {
        // Static because it needs no state; a missing native is ignored.
        try {
            GameHost.nativeSetTracers(on);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /** Draw a key button for a GTA control and wire press/release to the native key state. */
    private KeyButton keyButton(String id, int gtaKey) {
        // Only one extra key is held at a time through pressKey and releaseKey.
        KeyButton b = new KeyButton(act, id);
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The press goes out at once. The release may be put off so a quick tap still
                    // lasts MIN_KEY_HOLD_MS.
                    pressKey(gtaKey);
                    b.setPressedLook(true);
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    releaseKey(gtaKey);
                    b.setPressedLook(false);
                    break;
            }
            return true;
        });
        return b;
    }

    private KeyButton driveByButton() {
        // Offered while drive-by is possible (see updateDriveBy).
        driveByKey = tapButton("AIM", () -> {
            try {
                GameHost.nativeDriveBy();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Drive-by natives missing", e);
            }
        });
        return driveByKey;
    }

    /** Holding FIRE holds the trigger; a tap is just the shortest hold. */
    private KeyButton fireButton() {
        KeyButton b = new KeyButton(act, "FIRE");
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // No trigger while editing. The release below is sent either way, so a hold
                    // started before the editor opened still ends.
                    if (!editor.isEditing()) setFire(true);
                    b.setPressedLook(true);
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setFire(false);
                    b.setPressedLook(false);
                    break;
            }
            return true;
        });
        fireKey = b;
        return b;
    }

    /**
     * fireDown is recorded even when the native is missing.
     */
    private void setFire(boolean down) {
        fireDown = down;
        try {
            GameHost.nativeDriveByFire(down);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Used when the trigger must end without a touch release: when drive-by stops being live or
     * the app goes to the background. It also resets the FIRE key's look.
     */
    private void releaseFire() {
        if (!fireDown) return;
        setFire(false);
        if (fireKey != null) fireKey.setPressedLook(false);
    }

    private void updateDriveBy() {
        int state;
        try {
            state = GameHost.nativeDriveByState();
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        // Runs on every poll, but the keys change only when the native state changes.
        if (state == driveByState) return;
        driveByState = state;
        // State 1 offers the AIM key. State 2 also enables FIRE and marks AIM as live.
        keys.setAvailable("driveby", state >= 1);
        keys.setAvailable("fire", state == 2);
        if (driveByKey != null) driveByKey.setLive(state == 2);
        // Leaving state 2 lets go of a held trigger.
        if (state != 2) releaseFire();
    }

    void setServerAudio(boolean on) {
        audio.setEnabled(on);
    }

    void onBackground() {
        // Audio, voice and gyro each hear of the background so they can pause. onForeground undoes
        // the first three.
        audio.onBackground();
        voice.setBackground(true);
        gyro.setForeground(false);
        // Don't leave the trigger held while away.
        releaseFire();
    }

    void onForeground() {
        audio.onForeground();
        voice.setBackground(false);
        gyro.setForeground(true);
    }

    /** The answer to the recording permission prompt. */
    void onVoicePermission(boolean granted) { voice.onPermission(granted); }

    /** A streamed clip's line goes into the chat like any other. */
    private void addAudioLine(String text, int argb) {
        // A single run in the given colour, with no SA-MP colour code parsing.
        SpannableStringBuilder out = new SpannableStringBuilder();
        appendColored(out, text, argb);
        addChat(out);
    }

    /**
     * Returns null when the native is missing.
     */
    private static float[] localPosition() {
        try { return GameHost.nativeLocalPosition(); }
        catch (UnsatisfiedLinkError e) { return null; }
    }

    /**
     * A and D are tracked separately; with both held the last one pressed wins. A release is
     * applied no sooner than the minimum hold after the press.
     */
    private KeyButton moveButton(String id, int direction) {
        KeyButton b = new KeyButton(act, id);
        // Slot 0 for A (direction -1), slot 1 for D.
        int slot = direction < 0 ? 0 : 1;
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    b.setPressedLook(true);
                    if (!editor.isEditing()) {
                        moveDown[slot] = true;
                        moveLast = direction;
                        moveSince = SystemClock.uptimeMillis();
                        setLeftRight(direction);
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    b.setPressedLook(false);
                    // Only a press that registered, meaning it wasn't made while editing,
                    // schedules a release.
                    if (moveDown[slot]) {
                        moveDown[slot] = false;
                        // For example, a press at 1000 ms and a release at 1050 leave 100 ms, so
                        // moveChanged runs at about 1150. A release after 300 ms runs at once.
                        long left = MIN_KEY_HOLD_MS - (SystemClock.uptimeMillis() - moveSince);
                        handler.postDelayed(this::moveChanged, Math.max(0, left));
                    }
                    break;
            }
            return true;
        });
        return b;
    }

    /**
     * Recomputed from both flags, so a late callback can't undo a newer press. For example, A
     * released while D is still held gives 1, and neither held gives 0.
     */
    private void moveChanged() {
        boolean a = moveDown[0], d = moveDown[1];
        int want = a && d ? moveLast : a ? -1 : d ? 1 : 0;
        setLeftRight(want);
    }

    /**
     * Takes -1, 0 or 1; a missing native is ignored.
     */
    private static void setLeftRight(int direction) {
        try { GameHost.nativeSetLeftRight(direction); }
        catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * The G and SEAT keys make the same native call; SEAT is offered only when updateFootKeys sees
     * a seat nearby.
     */
    private KeyButton passengerButton() {
        return tapButton("G", () -> {
            try {
                GameHost.nativeEnterAsPassenger();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Passenger natives missing", e);
            }
        });
    }

    /** TAB sends the game's action key and toggles the scoreboard. */
    private KeyButton tabButton() {
        return tapButton("TAB", () -> {
            if (editor.isEditing()) return;
            try {
                GameHost.nativeActionKey();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Key natives missing", e);
            }
            toggleScoreboard();
        });
    }

    /**
     * Shown by updateFootKeys only on foot and when nativePassengerNear says so.
     */
    private KeyButton seatButton() {
        return tapButton("SEAT", () -> {
            try {
                GameHost.nativeEnterAsPassenger();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Passenger natives missing", e);
            }
        });
    }

    /**
     * Acts on the press, not the release; lifting only resets the look.
     */
    private KeyButton spaceButton() {
        KeyButton b = new KeyButton(act, "SPACE");
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    b.setPressedLook(true);
                    if (!editor.isEditing()) {
                        try {
                            GameHost.nativeSpaceKey();
                        } catch (UnsatisfiedLinkError e) {
                            Log.e(TAG, "Key natives missing", e);
                        }
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    b.setPressedLook(false);
                    break;
            }
            return true;
        });
        return b;
    }

    // CLEO menu ------------------------------------------------------------

    private static final long CLEO_HOLD_MS = 400;
    /**
     * Shows the script list from cleoScripts and starts the picked file through startCleo.
     */
    private final CleoPicker cleoPicker;
    /**
     * Refreshed by updateCleoKey and never null, so the picker can always list it.
     */
    private String[] cleoScripts = new String[0];
    /**
     * Uptime of the last script list read.
     */
    private long cleoAt;

    /** A long press holds the CLEO menu open; a tap opens the script picker. */
    private KeyButton cleoButton() {
        KeyButton b = new KeyButton(act, "CLEO");
        // Runs if the finger stays down for CLEO_HOLD_MS, and sets cleoHeld so the release closes
        // the menu instead of opening the picker.
        Runnable hold = () -> {
            cleoHeld = true;
            setCleoMenu(true);
            b.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        };
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    b.setPressedLook(true);
                    // Reset for every new gesture.
                    cleoHeld = false;
                    if (!editor.isEditing()) {
                        handler.postDelayed(hold, CLEO_HOLD_MS);
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    b.setPressedLook(false);
                    // Removed on any release, so a short tap never opens the menu.
                    handler.removeCallbacks(hold);
                    if (cleoHeld) {
                        // Letting go closes the menu the long press opened.
                        cleoHeld = false;
                        setCleoMenu(false);
                    } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && !editor.isEditing()) {
                        // Opens the picker only for a real lift outside the editor; a cancelled
                        // gesture does neither.
                        openCleoPicker();
                    }
                    break;
            }
            return true;
        });
        return b;
    }

    private static void setCleoMenu(boolean on) {
        try { GameHost.nativeCleoMenu(on); }
        catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * The picker won't open over the scoreboard or the game menu.
     */
    private void openCleoPicker() {
        // Over an open menu it would paint over it.
        if (scoreboard.isShowing() || gameMenu.isShowing()) return;
        cleoPicker.show(Arrays.asList(cleoScripts));
    }

    /**
     * The note is added only after the native call returned.
     */
    private void startCleo(String file) {
        try {
            GameHost.nativeCleoStart(file);
            note(L10n.s(act, R.string.game_cleo_started, CleoPicker.scriptName(file)));
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "CLEO natives missing", e);
        }
    }

    /** A CLEO button is offered only when there is a script to choose: without one it would do nothing at all. */
    private void updateCleoKey() {
        long now = SystemClock.uptimeMillis();
        // Asks the native side at most every 2 s.
        if (now - cleoAt < 2000) return;
        cleoAt = now;
        String[] s;
        try { s = GameHost.nativeCleoScripts(); }
        catch (UnsatisfiedLinkError e) { return; }
        // null becomes an empty list.
        cleoScripts = s != null ? s : new String[0];
        boolean any = cleoScripts.length > 0;
        if (any != cleoShown) {
            cleoShown = any;
            keys.setAvailable("cleo", any);
            // The picker closes when the last script goes away, since it would list nothing.
            if (!any) cleoPicker.close();
        }
    }

    /** Shows the foot keys (weapon, seat, A/D, space) only where they apply, four times a second. */
    private void updateFootKeys() {
        // Throttled to every 250 ms with footKeysAt.
        long now = SystemClock.uptimeMillis();
        if (now - footKeysAt < 250) return;
        footKeysAt = now;
        // Mode 0 is on foot. Off foot, every foot key is hidden without asking the natives.
        boolean onFoot = controlMode == 0;
        boolean seat;
        if (onFoot) {
            // A missing native ends this check early, leaving the later keys as they were.
            try { seat = GameHost.nativePassengerNear(); }
            catch (UnsatisfiedLinkError e) { return; }
        } else {
            seat = false;
        }
        // Each key's visibility is updated only when it changes.
        if (onFoot != weaponShown) {
            weaponShown = onFoot;
            keys.setAvailable("weapon", onFoot);
        }
        if (seat != seatShown) {
            seatShown = seat;
            keys.setAvailable("seat", seat);
        }

        boolean move;
        if (onFoot) {
            try { move = GameHost.nativeShowsLeftRight(); }
            catch (UnsatisfiedLinkError e) { return; }
        } else {
            move = false;
        }
        if (move != moveShown) {
            moveShown = move;
            keys.setAvailable("a", move);
            keys.setAvailable("d", move);
            // Hiding the keys also clears both move slots and centres left/right.
            if (!move) {
                // A hidden key can't be released, so let go of it here.
                moveDown[0] = moveDown[1] = false;
                setLeftRight(0);
            }
        }
        boolean space = false;
        if (onFoot) {
            try { space = GameHost.nativeShowsSpace(); }
            catch (UnsatisfiedLinkError e) { return; }
        }
        if (space != spaceShown) {
            spaceShown = space;
            keys.setAvailable("space", space);
        }
    }

    /**
     * Uptime of the last foot key check.
     */
    private long footKeysAt;

    private KeyButton screenshotButton() {
        return tapButton("F8", () -> {
            // Asks the native side for a clean frame for 1.5 s; cleanShot(0) ends that once the
            // screenshot callback runs.
            cleanShot(1500);
            // Give the game a moment, then hide our UI for the capture and bring it back.
            handler.postDelayed(() -> {
                // 150 ms later our views are hidden and the screenshot is requested. They are made
                // visible again as soon as that call returns.
                List<View> hidden = hideForShot();
                PlayerFiles.screenshot(act, root, path -> {
                    cleanShot(0);
                    // The callback posts its note to the main thread; a null path means the
                    // capture failed.
                    handler.post(() -> note(path != null
                        ? L10n.s(act, R.string.game_screenshot_saved, path)
                        : L10n.s(act, R.string.game_screenshot_failed)));
                });
                for (View v : hidden) v.setVisibility(View.VISIBLE);
            }, 150);
        });
    }

    /** Hide the UI (never the chat or game text) and return what was hidden, so it comes back whole. */
    private List<View> hideForShot() {
        // Only direct children of root are considered.
        List<View> hidden = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Views already hidden are skipped and not recorded, so they stay hidden after the
            // restore.
            if (v == chat.view() || v == gameText || v.getVisibility() != View.VISIBLE) continue;
            v.setVisibility(View.INVISIBLE);
            hidden.add(v);
        }
        return hidden;
    }

    /**
     * ms is how long the native clean frame lasts; 0 ends it.
     */
    private static void cleanShot(int ms) {
        try { GameHost.nativeCleanShot(ms); }
        catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Cycles forward by one on each tap.
     */
    private KeyButton weaponButton() {
        return tapButton("WPN", () -> {
            try {
                GameHost.nativeCycleWeapon(1);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Weapon natives missing", e);
            }
        });
    }

    /** A key that acts on release, unless the layout editor is open. */
    private KeyButton tapButton(String id, Runnable onTap) {
        // The action runs on release, not on press.
        KeyButton b = new KeyButton(act, id);
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    b.setPressedLook(true);
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
                case MotionEvent.ACTION_UP:
                    b.setPressedLook(false);
                    if (!editor.isEditing()) onTap.run();
                    break;
                // A cancelled touch only resets the look, and the action never runs.
                case MotionEvent.ACTION_CANCEL:
                    b.setPressedLook(false);
                    break;
            }
            return true;
        });
        return b;
    }

    private void toggleScoreboard() {
        if (editor.isEditing()) return;
        // The input bar is closed only when the scoreboard is about to open.
        if (!scoreboard.isShowing() && inputBar.getVisibility() == View.VISIBLE) {
            closeInput();
        }
        scoreboard.toggle();
    }

    /**
     * The editor won't open over a server dialog. The input bar and scoreboard are closed first so
     * the keys can be dragged.
     */
    private void openEditor() {
        if (dialog.isShowing()) return;
        if (inputBar.getVisibility() == View.VISIBLE) closeInput();
        scoreboard.close();
        editor.open();
    }

    /** Keys stay held at least this long, so a quick tap still registers. */
    private static final long MIN_KEY_HOLD_MS = 150;
    /**
     * The extra key currently held, 0 for none.
     */
    private int heldKey;
    /**
     * Uptime of the latest pressKey, shared by all three keys and the pad.
     */
    private long heldSince;

    /**
     * A new press replaces any held key at once.
     */
    private void pressKey(int k) {
        heldKey = k;
        heldSince = SystemClock.uptimeMillis();
        setExtraKey(k);
    }

    private void releaseKey(int k) {
        // The time still owed to reach the minimum hold; negative once that has passed, and then
        // floored at 0.
        long left = MIN_KEY_HOLD_MS - (SystemClock.uptimeMillis() - heldSince);
        handler.postDelayed(() -> {
            // For example, Y is pressed and released 40 ms later, so its release is due at 150 ms,
            // and N is pressed at 60 ms. When Y's timer fires, heldKey is N, so N stays held.
            if (heldKey == k) {
                heldKey = 0;
                setExtraKey(0);
            }
        }, Math.max(0, left));
    }

    /**
     * Returns null when the native is missing.
     */
    private static float[] textDrawAreas() {
        try {
            return GameHost.nativeTextDrawAreas();
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /**
     * Unlike most helpers here, a missing native is logged as an error.
     */
    private static void setExtraKey(int key) {
        try {
            GameHost.nativeSetExtraKey(key);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Key natives missing", e);
        }
    }

    private void placeChat() {
        // Re-read the radar rect about once a second; it barely moves
        if (++radarPolls % 20 != 0) return;
        float[] r;
        try {
            r = GameHost.nativeRadarRect();
        } catch (UnsatisfiedLinkError e) {
            r = null;
        }
        lastRadar = r;
        // The keys are placed against the radar too. The chat then moves without force, so it
        // stays put while the editor is open.
        keys.place(r);
        keys.watch();
        placeChatNow(false);
    }

    private int defaultChatWidth() {
        // 42% of the screen, at most 420dp.
        int screenW = root != null && root.getWidth() > 0 ? root.getWidth() : act.getResources().getDisplayMetrics().widthPixels;
        // 42% of the screen, capped at 420dp. For example, 2400 px at density 3 gives min(1260,
        // 1008) = 1008 px.
        return Math.min(dp(420), Math.round(screenW * 0.42f));
    }

    /** Apply the chat geometry: the user's saved placement, else beside the radar. */
    private void placeChatNow(boolean force) {
        // force lets the editor and style changes reposition the chat even while editing.
        if (editor.isEditing() && !force) return;
        int w = root.getWidth(), h = root.getHeight();
        // Nothing can be placed before layout.
        if (w <= 0 || h <= 0) return;
        View v = chat.view();
        float targetX, targetY;
        int targetW;
        // A saved placement is stored as screen fractions. For example, chat_x 0.1 on a 2400 px
        // wide root puts the chat at 240 px.
        if (prefs.contains("chat_x")) {
            targetX = prefs.getFloat("chat_x", 0) * w;
            targetY = prefs.getFloat("chat_y", 0) * h;
            targetW = Math.round(prefs.getFloat("chat_w", 0) * w);
            // Below 120dp, which includes a missing chat_w of 0, the default width is used.
            if (targetW < dp(120)) targetW = defaultChatWidth();
        } else {
            float[] r = lastRadar;
            targetW = defaultChatWidth();
            // The radar is used only when its right edge is past its left edge, positive and
            // within 60% of the width. The chat then starts 10dp right of the radar, level with
            // its top but at least 6dp down.
            if (r != null && r.length >= 4 && r[2] > r[0] && r[2] > 0 && !(r[2] > w * 0.6f)) {
                targetX = Math.round(r[2]) + dp(10);
                targetY = Math.max(dp(6), Math.round(r[1]));
            } else {
                // No usable radar: the default spot.
                targetX = dp(124);
                targetY = dp(12);
            }
        }
        // Clamp to the actual frame, so a saved width from another screen can't overflow it.
        int maxW = w;
        targetW = Math.min(targetW, maxW);
        float frameH = chat.bounds().height();
        // A NaN position falls back to a fixed spot; anything else is kept on screen.
        float nx = Float.isNaN(targetX) ? dp(8) : Math.max(0, Math.min(w - targetW, targetX));
        float ny = Float.isNaN(targetY) ? dp(40) : Math.max(0, Math.min(h - frameH, targetY));
        chat.setWidth(targetW);
        // Only moved when the spot changed.
        if (v.getX() != nx || v.getY() != ny) {
            v.setX(nx);
            v.setY(ny);
        }
    }

    private void updateMenu() {
        boolean menuOpenNow;
        try {
            // While the editor is open, GTA's menu counts as closed so the editor's own keys stay
            // up.
            menuOpenNow = GameHost.nativeMenuOpen() && !editor.isEditing();
        } catch (UnsatisfiedLinkError e) {
            menuOpenNow = false;
        }
        // The keys hide under GTA's menu, the object editor, loading or an active pad.
        keys.setMenuOpen(menuOpenNow || objectEditor.isEditing() || loading || padActive);
        // Quick commands also pause for server dialogs, the server menu and the game menu, the
        // last only outside the editor.
        quick.update(menuOpenNow || objectEditor.isEditing() || loading || padActive
            || dialog.isShowing() || sampMenu.isShowing() || (!editor.isEditing() && gameMenuOpen()),
            controls, controlMode, editor.isEditing());
        // The chat fade runs only on a change.
        if (menuOpenNow == menuOpen) return;
        menuOpen = menuOpenNow;
        View v = chat.view();
        // A fade still running is cancelled first.
        v.animate().cancel();
        // Fade the chat out while GTA's menu is up, and back in after.
        if (!menuOpenNow) v.setVisibility(View.VISIBLE);
        v.animate().alpha(menuOpenNow ? 0f : 1f).setDuration(120).withEndAction(() -> {
            // The end action checks the field, so if the menu closed again mid-fade, the chat
            // isn't hidden.
            if (menuOpen) v.setVisibility(View.INVISIBLE);
        }).start();
    }

    /**
     * p may be null to detach; the host is set only on a real pad.
     */
    void setPad(PadInput p) {
        pad = p;
        if (p != null) p.setHost(this);
    }

    /** While a dialog, menu or the input bar is open, the pad talks to it rather than to the game. */
    @Override
    public boolean padOwnsInput() {
        // Adds the server menu and the input bar to the layers in blocksGame.
        return blocksGame() || sampMenu.isShowing() || inputBar.getVisibility() == View.VISIBLE;
    }

    /** Pad buttons reuse the touch keys' codes and actions. */
    @Override
    public void padAction(PadAction action, boolean down) {
        switch (action) {
            case YES:
            case NO:
            case INTERACT:
                // YES, NO and INTERACT follow press and release like the touch keys, minimum hold
                // included.
                int key = action == PadAction.YES ? KEY_Y : action == PadAction.NO ? KEY_N : KEY_H;
                if (down) pressKey(key);
                else releaseKey(key);
                break;
            default:
                // Other actions fire once on the press, and not while editing.
                if (!down || editor.isEditing()) break;
                switch (action) {
                    case PASSENGER:
                        try { GameHost.nativeEnterAsPassenger(); }
                        catch (UnsatisfiedLinkError e) { Log.e(TAG, "Passenger natives missing", e); }
                        break;
                    case PLAYERS:
                        try { GameHost.nativeActionKey(); }
                        catch (UnsatisfiedLinkError e) { Log.e(TAG, "Key natives missing", e); }
                        toggleScoreboard();
                        break;
                    case CHAT:
                        openInput();
                        break;
                    case MENU:
                        openMenu();
                        break;
                }
                break;
        }
    }

    @Override
    public void padActive(boolean active) {
        // Read by updateMenu on every poll to hide the touch keys while a pad is in use.
        padActive = active;
    }

    @Override
    public ViewGroup padRoot() {
        // The pad draws or focuses within the same root as the HUD.
        return root;
    }

    @Override
    public boolean padBack() {
        // The pad's back button takes the same top-down path as hardware BACK.
        return onBack();
    }

    @Override
    public void padStart() {
        // Only closes the game menu; the MENU action is what opens it.
        if (gameMenu.isShowing()) gameMenu.close();
    }

    private int dp(float v) {
        // The cast truncates. At density 2.75, dp(12) = 33 and dp(1.5f) = 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }

    /**
     * Implemented by the screen that owns this HUD. Calls into it come from this class's listeners
     * and poll loop, all on the main thread.
     */
    interface Host {
        /** The server name became known, colour codes stripped. */
        void onServerName(String rawServerName);

        void openGameMap();

        void openGameSettings();

        void showLauncher();

        void exitToLauncher();

        void sendReport();
    }
}
