/*
 * Receives controller key and motion events, builds a reader per device on its first event, and on
 * each event works out the held buttons and the new presses, then routes them to the game, to the
 * host's focusable card views or to an on-screen pointer. Each event picks its destination by
 * asking the host and by a throttled poll of the game. On a switch, game output and the app's own
 * actions are released, and buttons still held are swallowed so they cannot act on the new screen.
 * Per-pad state is kept in sparse arrays keyed by input device id. A main-thread handler runs a 16
 * ms self-rescheduling tick for stick repeat and cursor drift.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Routes controller input to the game, the host's card screens or the
 * on-screen pointer, depending on what currently owns the input.
 */
final class PadInput implements InputManager.InputDeviceListener {

    private static final String TAG = "urppad";

    /** How often the game's control mode is polled. */
    private static final long MODE_EVERY_MS = 60;

    /** Frame interval for stick repeat and cursor drift. */
    private static final long TICK_MS = 16;
    /** How far the stick must lean to count as a direction. */
    private static final float DEAD = 0.5f;
    /** Delay before a held stick starts repeating moves. */
    private static final long REPEAT_FIRST_MS = 380;
    /** Interval between repeated moves while the stick stays held. */
    private static final long REPEAT_MS = 120;


    /** What the screen holds that the stick can drive. */
    interface Host {
        /**
         * When true, the card screen takes the input before the game is even polled.
         */
        boolean padOwnsInput();
        ViewGroup padRoot();
        boolean padBack();
        void padStart();
        void padAction(PadAction a, boolean down);
        void padActive(boolean onStick);
    }

    /** What the game reports about its own state. */
    interface Game {
        /**
         * Zero selects the on-foot mapping; any other value selects the vehicle mapping.
         */
        int controlMode();
        boolean gameMenuOpen();
        /**
         * When true and a host is set, the pointer takes over from game mapping.
         */
        boolean textDrawSelecting();
        void cancelTextDrawSelect();
    }

    private final Activity activity;
    private final PadSink sink;
    private final InputManager inputManager;
    /**
     * Delivers the device-listener callbacks and the tick runnable on the main thread; stop()
     * drops every pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Game game;
    private final String dataDir;
    /**
     * Readers and devices are filled together in reader() and removed together when a device is
     * removed or changed.
     */
    private final SparseArray<PadReader> readers = new SparseArray<>();
    private final SparseArray<PadDevice> devices = new SparseArray<>();

    /** Previous mask per pad, for press edges. Menus act on presses; driving on levels. */
    private final SparseArray<EnumSet<PadButton>> before = new SparseArray<>();

    /** Buttons held across a capture or screen change, ignored until released. */
    private final SparseArray<EnumSet<PadButton>> swallowed = new SparseArray<>();

    /** What we last sent per pad, so unchanged output is not sent again. */
    private final SparseArray<PadMapper.Out> sent = new SparseArray<>();

    /** Our own actions currently held down. */
    private final EnumSet<PadAction> oursHeld = EnumSet.noneOf(PadAction.class);

    private PadConfig config;
    private Host host;
    private PadNav nav;
    private PadCursor cursor;

    /**
     * Non-null while a picker waits for a button; update() routes nothing else until a press
     * arrives, then clears it.
     */
    private Consumer<PadButton> capture;

    /** The pad that sent the last event. */
    private PadDevice last;

    /**
     * Destination used by the previous update; compared with a fresh where() to detect a screen
     * change.
     */
    private Where where = Where.PLAY;

    /** The game's control mode; null while a text draw is being selected. */
    private PadMapper.Mode mode = PadMapper.Mode.FOOT;
    /**
     * Uptime of the last game poll; starting at zero makes the first where() poll at once.
     */
    private long modeAt;

    /**
     * Focus direction the stick holds on card screens, 0 when centred; navNextAt is the uptime
     * when the next repeat move is due.
     */
    private int navDir;
    private long navNextAt;
    /**
     * Whether the pad, rather than touch, was last in use; each change is reported through
     * host.padActive.
     */
    private boolean active;

    /**
     * Loads the config from the app's data directory and registers for device changes on the main
     * thread. It also tells a polled sink whether a controller is already attached.
     */
    PadInput(Activity activity, PadSink sink, Game game) {
        this.activity = activity;
        this.sink = sink;
        this.game = game;
        dataDir = activity.getApplicationInfo().dataDir;
        config = PadConfig.load(dataDir);
        inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) inputManager.registerInputDeviceListener(this, handler);
        List<String> pads = connectedNames();
        Log.i(TAG, "pad: on, " + config + (pads.isEmpty() ? ", no controller yet" : ", " + pads));
        // Tell the sink whether any controller is connected.
        if (sink instanceof PadSink.Polled) ((PadSink.Polled) sink).setPresent(!pads.isEmpty());
    }


    /**
     * Wraps the native calls so that a missing native library reads as on foot, no menu and no
     * selection, instead of throwing.
     */
    static Game nativeGame() {
        return new Game() {
            @Override public int controlMode() {
                try { return GameHost.nativeControlMode(); } catch (UnsatisfiedLinkError e) { return 0; }
            }
            @Override public boolean gameMenuOpen() {
                try { return GameHost.nativeGameMenuOpen(); } catch (UnsatisfiedLinkError e) { return false; }
            }
            @Override public boolean textDrawSelecting() {
                try { return GameHost.nativeMenuOpen(); } catch (UnsatisfiedLinkError e) { return false; }
            }
            @Override public void cancelTextDrawSelect() {
                try { GameHost.nativeCancelTextDrawSelect(); } catch (UnsatisfiedLinkError ignored) {}
            }
        };
    }

    void setHost(Host h) { this.host = h; }

    PadConfig config() { return config; }

    /**
     * Equal configs are ignored. Otherwise the deadzone, stored in percent, is pushed to existing
     * devices as a fraction, so 25 becomes 0.25; readers created later take it in reader().
     */
    void setConfig(PadConfig c) {
        if (c.equals(config)) return;
        config = c;
        for (int i = 0; i < devices.size(); i++) devices.valueAt(i).setDeadzone(c.deadzone / 100f);
        Log.i(TAG, "pad: " + c);
    }

    /** Loads the config from disk again. */
    void reload() { setConfig(PadConfig.load(dataDir)); }

    /** Take the next press for the picker. Swallowed from here on. */
    void capture(Consumer<PadButton> onOne) {
        capture = onOne;
        // Game output is zeroed so nothing stays pressed while the picker waits. update() returns
        // early during capture, so no new game output follows.
        releaseGame();
    }

    void cancelCapture() { capture = null; }

    /**
     * The identity check rejects a last device that has since been removed or re-created after a
     * change, and falls back to any registered pad.
     */
    PadDevice current() {
        if (last != null && devices.get(last.id) == last) return last;
        return devices.size() > 0 ? devices.valueAt(0) : null;
    }

    /** Name and family of the first connected controller, or null if there is none. */
    String[] firstController() {
        // Scans the system's devices rather than the readers, so a pad that has sent no event yet
        // still counts.
        if (inputManager == null) return null;
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice d = inputManager.getInputDevice(id);
            if (isPad(d)) return new String[] { d.getName(), PadButton.family(d.getVendorId(), d.getName()).name() };
        }
        return null;
    }

    List<String> connectedNames() {
        List<String> out = new ArrayList<>();
        if (inputManager == null) return out;
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice d = inputManager.getInputDevice(id);
            if (isPad(d)) out.add(d.getName());
        }
        return out;
    }

    static boolean isPad(InputDevice d) { return PadReader.isPad(d); }

    boolean onKey(KeyEvent ev) {
        if (!PadReader.isPadEvent(ev)) return false;
        PadReader r = reader(ev.getDeviceId(), ev.getDevice());
        if (r == null) return false;
        // Generic numbered buttons are consumed even when the reader ignores them.
        if (!r.key(ev)) return ev.getKeyCode() >= KeyEvent.KEYCODE_BUTTON_1
                && ev.getKeyCode() <= KeyEvent.KEYCODE_BUTTON_16;
        // Auto-repeated downs are consumed without routing, so a held button yields one press
        // edge.
        if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() > 0) return true;
        update(r.device, ev.getEventTime());
        return true;
    }

    boolean onMotion(MotionEvent ev) {
        if (!PadReader.isPadMotion(ev)) return false;
        PadReader r = reader(ev.getDeviceId(), ev.getDevice());
        if (r == null) return false;
        // motion() reports whether the device's layout settled on this event, which is only
        // logged.
        boolean changed = r.motion(ev);
        if (changed) Log.i(TAG, "pad: " + r.device.name + " settled: " + r.device.layout());
        update(r.device, ev.getEventTime());
        return true;
    }

    /** A touch takes the screen back. */
    void onTouch(MotionEvent ev) {
        // Only a finger going down hands the screen back; events with device id 0 leave pad mode
        // as it is.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        if (ev.getDeviceId() == 0) return;
        setActive(false);
        if (nav != null) nav.hide();
    }

    /** Lets go of everything held, in the game and for ourselves. */
    void releaseAll() {
        // Resetting each previous mask to empty means any button reported held afterwards counts
        // as a new press.
        for (int i = 0; i < devices.size(); i++) {
            devices.valueAt(i).clear();
            before.put(devices.keyAt(i), EnumSet.noneOf(PadButton.class));
        }
        releaseGame();
        releaseOurs();
        // With navDir at 0, a pending tick finds no card direction and does not reschedule.
        navDir = 0;
    }

    void stop() {
        releaseAll();
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        // Removes a pending tick so tickRun does not fire after shutdown.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Creates the reader on the first event from a device id and registers its device and an empty
     * previous mask. Returns null when the event carries no device and none is known.
     */
    private PadReader reader(int id, InputDevice d) {
        PadReader r = readers.get(id);
        if (r != null) return r;
        if (d == null) return null;
        r = PadReader.of(d, config.deadzone / 100f);
        readers.put(id, r);
        devices.put(id, r.device);
        before.put(id, EnumSet.noneOf(PadButton.class));
        Log.i(TAG, String.format(Locale.ROOT, "pad: %s (%04x:%04x, %s), %s",
                r.device.name, r.vendorId, r.productId, r.device.family, r.device.layout()));
        if (!r.numbered) sink.connected(id);
        if (sink instanceof PadSink.Polled) ((PadSink.Polled) sink).setPresent(true);
        return r;
    }

    /**
     * Only logs and marks presence; the reader is built later, on the device's first event.
     */
    @Override public void onInputDeviceAdded(int id) {
        InputDevice d = inputManager != null ? inputManager.getInputDevice(id) : null;
        if (isPad(d)) {
            Log.i(TAG, "pad: connected " + d.getName());
            if (sink instanceof PadSink.Polled) ((PadSink.Polled) sink).setPresent(true);
        }
    }

    /**
     * Tears down all per-id state and releases the id in the sink. Presence is then recomputed
     * from the system list, since a pad may be attached without having sent events.
     */
    @Override public void onInputDeviceRemoved(int id) {
        PadDevice d = devices.get(id);
        if (d == null) return;
        Log.i(TAG, "pad: disconnected " + d.name);
        devices.remove(id);
        readers.remove(id);
        before.remove(id);
        swallowed.remove(id);
        sink.release(id);
        sent.remove(id);
        // Our own held actions follow the last-used pad, so they are released only when that pad
        // goes.
        if (last == d) { last = null; releaseOurs(); }
        if (sink instanceof PadSink.Polled) ((PadSink.Polled) sink).setPresent(!connectedNames().isEmpty());
    }

    @Override public void onInputDeviceChanged(int id) {
        if (devices.get(id) == null) return;
        // Forget the device; it is read afresh on its next event.
        sink.release(id);
        sent.remove(id);
        devices.remove(id);
        readers.remove(id);
    }


    /**
     * The per-event step: computes press edges against the previous mask, then feeds a pending
     * capture or routes to the current destination. For example, previous {A} and now {A, B} give
     * edges {B}; card and pointer screens act on B alone, while play sees A and B held.
     */
    private void update(PadDevice d, long ms) {
        last = d;
        EnumSet<PadButton> now = d.held();
        EnumSet<PadButton> was = before.get(d.id);
        if (was == null) was = EnumSet.noneOf(PadButton.class);
        EnumSet<PadButton> edges = EnumSet.copyOf(now);
        edges.removeAll(was);
        // The stored mask includes swallowed buttons, so a swallowed button that stays held never
        // yields a new edge.
        before.put(d.id, now);

        if (capture != null) {
            if (!edges.isEmpty()) {
                Consumer<PadButton> c = capture;
                capture = null;
                // The captured buttons stay ignored until released.
                swallow(d, now);
                // One edge is delivered; if two buttons rise in one event, the first in enum order
                // wins.
                c.accept(edges.iterator().next());
            }
            // An event with no new press is dropped while the picker waits.
            return;
        }
        // Pad activity marks the pad in use; a touch takes it back.
        if (d.busy()) setActive(true);
        Where where = where();
        if (where != this.where) {
            // Whatever is held belonged to the last screen, not this one.
            swallow(d, now);
            // Leaving play zeroes game output and releases our actions so nothing stays held in
            // the game.
            if (where != Where.PLAY) { releaseGame(); releaseOurs(); }
            if (this.where == Where.CARDS && nav != null) nav.hide();
            if (cursor != null) cursor.show(where == Where.POINTER);
            this.where = where;
            navDir = 0;
        }
        // Swallowed buttons act again only after a fresh press.
        now = live(d, now);
        // Edges are trimmed to live buttons, so a press arriving in the same event as a screen
        // change is dropped, because it was swallowed with everything else held.
        edges.retainAll(now);
        switch (this.where) {
            case PLAY -> play(d, now);
            case CARDS -> cards(d, edges);
            case POINTER -> pointer(d, edges);
        }
    }

    /** Held buttons minus those still swallowed. */
    private EnumSet<PadButton> live(PadDevice d, EnumSet<PadButton> now) {
        EnumSet<PadButton> swept = swallowed.get(d.id);
        if (swept == null || swept.isEmpty()) return now;
        // A released button is no longer swallowed.
        swept.retainAll(now);
        now = EnumSet.copyOf(now);
        now.removeAll(swept);
        return now;
    }

    private void swallow(PadDevice d, EnumSet<PadButton> held) {
        swallowed.put(d.id, EnumSet.copyOf(held));
    }

    private Where where() {
        // Host ownership wins without polling the game. Otherwise the game is asked at most every
        // 60 ms, checking text selection, then the game menu, then the control mode; between polls
        // the cached mode decides.
        if (host != null && host.padOwnsInput()) return Where.CARDS;
        // Polling the game is throttled.
        long now = android.os.SystemClock.uptimeMillis();
        if (now - modeAt >= MODE_EVERY_MS) {
            modeAt = now;
            if (game.textDrawSelecting()) mode = null;
            else if (game.gameMenuOpen()) mode = PadMapper.Mode.GAME_MENU;
            else mode = game.controlMode() == 0 ? PadMapper.Mode.FOOT : PadMapper.Mode.VEHICLE;
        }
        // Text draw selection is driven by the pointer, which needs the host.
        return mode == null && host != null ? Where.POINTER : Where.PLAY;
    }

    private void play(PadDevice d, EnumSet<PadButton> held) {
        // A null mode reaches here only when there is no host, and is mapped as on foot.
        PadMapper.Mode m = mode != null ? mode : PadMapper.Mode.FOOT;
        PadMapper.Out out = PadMapper.map(held, d.leftX(), d.leftY(), d.rightX(), d.rightY(),
                d.leftTrigger(), d.rightTrigger(), m, config);
        // Only the game-facing part is compared, so a change limited to our own actions is not
        // resent to the sink.
        if (!out.sameGame(sent.get(d.id))) {
            sink.send(d.id, out);
            sent.put(d.id, out);
        }

        // Diffs the mapped app actions against oursHeld, so the host hears each press and release
        // exactly once.
        for (PadAction a : PadAction.values()) {
            if (!a.ours()) continue;
            boolean down = out.ours.contains(a);
            if (down == oursHeld.contains(a)) continue;
            if (down) oursHeld.add(a); else oursHeld.remove(a);
            if (host != null) host.padAction(a, down);
        }
    }

    /**
     * Buttons act on press edges only. The stick moves focus once on entering a direction; tickRun
     * repeats it after 380 ms, then every 120 ms while held.
     */
    private void cards(PadDevice d, EnumSet<PadButton> edges) {
        PadNav n = nav();
        if (n == null) return;
        n.ensureFocus();
        for (PadButton b : edges) switch (b) {
            case UP -> n.move(View.FOCUS_UP);
            case DOWN -> n.move(View.FOCUS_DOWN);
            case LEFT -> n.move(View.FOCUS_LEFT);
            case RIGHT -> n.move(View.FOCUS_RIGHT);
            case A -> n.press();
            // host is non-null here, because nav() returns null without one.
            case B -> host.padBack();
            case START -> host.padStart();
            default -> {}
        }

        int dir = stickDir(d.leftX(), d.leftY());
        // A new direction restarts the delay; returning to centre sets navDir to 0, which ends the
        // repeat on the next tick.
        if (dir != navDir) {
            navDir = dir;
            if (dir != 0) { n.move(dir); navNextAt = SystemClock.uptimeMillis() + REPEAT_FIRST_MS; tick(); }
        }
    }

    /**
     * D-pad presses nudge the cursor one step; the stick drifts it through tickRun for as long as
     * it is off centre.
     */
    private void pointer(PadDevice d, EnumSet<PadButton> edges) {
        PadCursor c = cursor();
        if (c == null) return;
        c.show(true);
        for (PadButton b : edges) switch (b) {
            case UP -> c.nudge(0, -1);
            case DOWN -> c.nudge(0, 1);
            case LEFT -> c.nudge(-1, 0);
            case RIGHT -> c.nudge(1, 0);
            case A -> c.tap(activity);
            case B -> game.cancelTextDrawSelect();
            case START -> { if (host != null) host.padAction(PadAction.MENU, true); }
            default -> {}
        }
        // Starts the drift loop; tick() does nothing while a tick is already pending.
        if (d.leftX() != 0 || d.leftY() != 0) tick();
    }

    /**
     * True while tickRun is posted, so at most one is pending; tickAt is the post time, used as
     * elapsed time for drift.
     */
    private boolean ticking;
    private long tickAt;

    /**
     * Reschedules itself only while the stick still drives the cursor or holds the same card
     * direction, so letting go ends the loop; a pending capture or no pad ends it too.
     */
    private final Runnable tickRun = new Runnable() {
        @Override public void run() {
            ticking = false;
            PadDevice d = current();
            if (d == null || capture != null) return;
            long now = SystemClock.uptimeMillis();
            long dt = now - tickAt;
            if (where == Where.POINTER && cursor != null && (d.leftX() != 0 || d.leftY() != 0)) {
                cursor.drift(d.leftX(), d.leftY(), dt);
                tick();
            } else if (where == Where.CARDS && navDir != 0 && navDir == stickDir(d.leftX(), d.leftY())) {
                // Repeat timing is checked each 16 ms tick, so a move lands up to one tick after
                // navNextAt.
                if (now >= navNextAt && nav != null) { nav.move(navDir); navNextAt = now + REPEAT_MS; }
                tick();
            }
        }
    };

    private void tick() {
        if (ticking) return;
        ticking = true;
        tickAt = SystemClock.uptimeMillis();
        handler.postDelayed(tickRun, TICK_MS);
    }

    /** Which way the stick leans, as a focus direction. 0 once it is centred. */
    static int stickDir(float x, float y) {
        // The larger axis wins and ties go vertical. For example, x -0.7, y 0.6 gives FOCUS_LEFT,
        // while x 0.3, y 0.4 stays under 0.5 and gives 0.
        float ax = Math.abs(x), ay = Math.abs(y);
        if (Math.max(ax, ay) < DEAD) return 0;
        return ax > ay ? (x < 0 ? View.FOCUS_LEFT : View.FOCUS_RIGHT)
                      : (y < 0 ? View.FOCUS_UP : View.FOCUS_DOWN);
    }

    private PadNav nav() {
        // Built once the host has a root view, then kept for later card screens.
        if (nav == null && host != null && host.padRoot() != null) nav = new PadNav(host.padRoot());
        return nav;
    }

    private PadCursor cursor() {
        // Attached once the host has a root view, then kept; update() shows it only on the pointer
        // screen.
        if (cursor == null && host != null && host.padRoot() != null)
            cursor = PadCursor.attach(host.padRoot());
        return cursor;
    }

    private void setActive(boolean on) {
        // Reports only changes, so repeated pad events do not call the host each time.
        if (on == active) return;
        active = on;
        Log.i(TAG, on ? "pad: in use" : "pad: a finger again");
        if (host != null) host.padActive(on);
    }

    /**
     * Sends an all-zero output only to pads whose last output differs, so pads already at rest are
     * not resent.
     */
    private void releaseGame() {
        for (int i = 0; i < devices.size(); i++) {
            int id = devices.keyAt(i);
            PadMapper.Out zero = new PadMapper.Out();
            if (!zero.sameGame(sent.get(id))) { sink.send(id, zero); sent.put(id, zero); }
        }
    }

    private void releaseOurs() {
        if (oursHeld.isEmpty()) return;
        // Copies and clears before notifying, so the host never sees a stale held set. Without a
        // host the actions are dropped with no notice.
        EnumSet<PadAction> up = EnumSet.copyOf(oursHeld);
        oursHeld.clear();
        if (host == null) return;
        for (PadAction a : up) host.padAction(a, false);
    }


    /** Where the stick is driving. Decides what the buttons press. */
    private enum Where { PLAY, CARDS, POINTER }
}
