/*
 * Places a set of named touch keys inside a FrameLayout: a chat key first, then the given control
 * views, each named by position. Non-side keys form a two-column group hung from an anchor point,
 * scaled by one group scale and foldable through a button beside the chat key; voice, drive-by,
 * foot and movement keys dock to fixed fractions of the screen instead. defaultRect computes a
 * key's base place, rectFor adds the current mode's tweak from ControlLayout, and apply pushes
 * size, position, visibility and alpha onto the views. place picks the anchor from saved
 * preferences, a radar rect or a fallback, and check clamps it on screen before applying. The
 * folded, menu-hidden, editing and unavailable states are shared by apply, watch and setMenuOpen,
 * which must agree on which keys show.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/** The touch keys, placed as a movable group. */
final class KeyColumn {
    /** Base sizes in dp; scale and tweaks multiply these. */
    private static final float CHAT = 48, KEY = 44, PAD = 4, GAP = 8, FOLD = 30;

    /**
     * Bounds for the group scale enforced by clampScale; a saved 2.0 becomes 1.4.
     */
    static final float MIN_SCALE = 0.8f;
    static final float MAX_SCALE = 1.4f;

    /**
     * Log tag used by report.
     */
    private static final String TAG = "urphost";

    private final Activity activity;
    /**
     * Main-thread handler that defers check after layout changes and times the chat key's long
     * press.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout parent;
    private final SharedPreferences prefs;
    /**
     * Sits beside the chat key and toggles folding of the non-side keys.
     */
    private final IconButton fold;

    /**
     * keys[i] names views[i]; index 0 is always the chat key.
     */
    private final String[] keys;
    private final View[] views;
    /**
     * Top-left origin of the non-side group in parent pixels; place sets it and check clamps it.
     */
    private float anchorX, anchorY;
    private float groupScale = 1;
    /**
     * moved means a saved position exists, hidden means a menu is open, and logged means the first
     * report was already written.
     */
    private boolean folded, moved, hidden, editing, logged;
    /**
     * Start of the last menu fade; watch stays idle for 500 ms after it.
     */
    private long animatedAt;
    private ControlLayout layout = new ControlLayout();
    /**
     * Index into the layout's per-mode tweaks, kept in range by ControlLayout.clampMode.
     */
    private int mode = 0;
    /** Keys the game reports it cannot handle right now, held by name. */
    private final Set<String> unavailable = new HashSet<>(Arrays.asList(
            "talk", "radio", "driveby", "fire", "weapon", "seat", "a", "d", "cleo", "space"));

    /**
     * The controls must come in the same order as the names list below, since names are assigned
     * by position.
     */
    KeyColumn(Activity activity, FrameLayout parent, Runnable onChat, Runnable onMic,
              View... controls) {
        this.activity = activity;
        this.parent = parent;
        // This preferences file holds keys_x, keys_y, keys_scale and keys_folded.
        prefs = activity.getSharedPreferences("urp_ui", Activity.MODE_PRIVATE);

        // Every key carries its name: per-key tweaks and availability key off it.
        keys = new String[controls.length + 1];
        // One slot more than the controls, for the chat key at index 0.
        views = new View[controls.length + 1];
        // Sixteen names, given to the controls in order.
        String[] names = {"y", "h", "n", "g", "tab", "talk", "radio", "driveby", "fire",
                "shot", "weapon", "seat", "a", "d", "cleo", "space"};

        KeyButton chat = new KeyButton(activity, null);
        // A tap runs onChat and a long press runs onMic.
        chat.setOnTouchListener(new TapOrHold(chat, onChat, onMic));
        keys[0] = "chat";
        views[0] = chat;
        for (int i = 0; i < controls.length; i++) {
            // Controls past the sixteen names get generated names, so the seventeenth control (i =
            // 16) becomes "key16"; such names are not side keys and join the two-column group.
            keys[i + 1] = i < names.length ? names[i] : "key" + i;
            views[i + 1] = controls[i];
        }
        // Every view starts at the base key size; apply resizes it from its tweaked rect.
        for (View view : views)
            parent.addView(view, new FrameLayout.LayoutParams(Math.round(dp(KEY)), Math.round(dp(KEY))));

        fold = new IconButton(activity, IconButton.UP, false);
        // Passing user = true makes a click give haptic feedback and save the new state.
        fold.setOnClickListener(v -> setFolded(!folded, true));
        parent.addView(fold, new FrameLayout.LayoutParams(Math.round(dp(FOLD)), Math.round(dp(FOLD))));

        // Provisional anchor until place runs with a known screen size.
        anchorX = dp(12);
        anchorY = dp(140);
        // Only the presence of keys_x decides whether the group counts as moved.
        moved = prefs.contains("keys_x");
        // A saved NaN falls back to 1 and other values are clamped into range.
        groupScale = clampScale(prefs.getFloat("keys_scale", 1f));
        setFolded(prefs.getBoolean("keys_folded", false), false);
        apply();

        // Each layout change posts check, so the anchor is re-clamped after the pass, once the new
        // parent size is known.
        parent.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> handler.post(this::check));
    }

    /** Every key's name, chat first. */
    String[] keys() { return keys.clone(); }

    static boolean isVoiceKey(String key) { return "talk".equals(key) || "radio".equals(key); }

    static boolean isDriveByKey(String key) { return "driveby".equals(key) || "fire".equals(key); }
    static boolean isFootKey(String key) { return "weapon".equals(key) || "seat".equals(key); }
    static boolean isMoveKey(String key) { return "a".equals(key) || "d".equals(key) || "space".equals(key); }

    /** Whether a key belongs to a side cluster rather than the main key group. */
    static boolean isSideKey(String key) {
        // Side keys are left out of the two-column grid, folding and the group rect.
        return isVoiceKey(key) || isDriveByKey(key) || isFootKey(key) || isMoveKey(key);
    }

    /** Marks a key as usable or not right now; unusable keys are not shown. */
    void setAvailable(String key, boolean available) {
        // remove and add report whether the set changed, so a repeated call with the same state
        // does not re-apply.
        if (available ? unavailable.remove(key) : unavailable.add(key))
            apply();
    }

    /**
     * Linear search; unknown names give -1.
     */
    private int indexOf(String key) {
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return i;
        return -1;
    }

    void setLayout(ControlLayout controls, int foregroundMode) {
        // A null layout becomes an empty one, so later layout.get calls always have an object.
        layout = controls == null ? new ControlLayout() : controls;
        mode = ControlLayout.clampMode(foregroundMode);
        apply();
    }

    int mode() { return mode; }

    /** A key's place before any per-key tweak. Side keys dock to the screen;
     *  the main group hangs from the anchor and is scaled by the group scale. */
    RectF defaultRect(String key) {
        int i = indexOf(key);
        // Unknown keys get an empty rect at the origin.
        if (i < 0) return new RectF();
        if (isVoiceKey(key)) {
            float size = dp(52);
            // Before the first layout the parent has no size, so an 800 x 400 dp screen is
            // assumed.
            float areaW = parent.getWidth() > 0 ? parent.getWidth() : dp(800);
            float areaH = parent.getHeight() > 0 ? parent.getHeight() : dp(400);
            // On an 800 dp wide, 400 dp high screen talk sits at x = 800 - 52 - 18 = 730 dp, radio
            // at 730 - 12 - 52 = 666 dp, both at y = 188 dp.
            float x = areaW - size - dp(18);
            float y = areaH * 0.47f;
            if ("radio".equals(key)) x -= dp(12) + size;
            return new RectF(x, y, x + size, y + size);
        }
        if (isDriveByKey(key)) {
            float size = dp(60);
            float areaW = parent.getWidth() > 0 ? parent.getWidth() : dp(800);
            float areaH = parent.getHeight() > 0 ? parent.getHeight() : dp(400);
            // On 800 dp, fire lands at x = 712 dp and driveby at 712 - 16 - 60 = 636 dp, 10 dp
            // lower.
            float x = areaW - size - dp(28);
            float y = areaH * 0.66f;
            if ("driveby".equals(key)) { x -= dp(16) + size; y += dp(10); }
            return new RectF(x, y, x + size, y + size);
        }
        if (isFootKey(key)) {
            float size = dp(52);
            float areaW = parent.getWidth() > 0 ? parent.getWidth() : dp(800);
            float areaH = parent.getHeight() > 0 ? parent.getHeight() : dp(400);
            float x = areaW - size - dp(18);
            // Foot keys sit higher, at 30% of the height, with seat left of weapon.
            float y = areaH * 0.30f;
            if ("seat".equals(key)) x -= dp(12) + size;
            return new RectF(x, y, x + size, y + size);
        }
        if (isMoveKey(key)) {
            // A left of the centre, D right of it, both low on the screen.
            float size = dp(64);
            float areaW = parent.getWidth() > 0 ? parent.getWidth() : dp(800);
            float areaH = parent.getHeight() > 0 ? parent.getHeight() : dp(400);
            // Key centred vertically at 79% of the height.
            float y = areaH * 0.79f - size / 2f;
            // Any move key other than "a", space included, takes the right-hand spot; on 800 dp, A
            // is at x = 200 - 64 - 14 = 122 dp and D at 600 + 14 = 614 dp.
            float x = "a".equals(key) ? areaW * 0.25f - size - dp(14) : areaW * 0.75f + dp(14);
            return new RectF(x, y, x + size, y + size);
        }
        // Pads and size are in dp here and are converted and scaled at the end.
        float padX = PAD, padY = PAD;
        float size = KEY;
        if (i == 0) {
            size = CHAT;
        } else {
            // Two columns of main keys below the chat key.
            int k = 0;
            // k counts only non-side keys before this one, so side keys leave no holes; "shot" at
            // index 10 has five before it, giving column 1, row 2, padX = 4 + 52 = 56 and padY = 4
            // + 48 + 8 + 104 = 164.
            for (int j = 1; j < i; j++) if (!isSideKey(keys[j])) k++;
            int col = k % 2;
            int row = k / 2;
            padX = PAD + col * (KEY + GAP);
            padY = PAD + CHAT + GAP + row * (KEY + GAP);
        }
        float scale = groupScale;
        // The anchor is already in pixels; only the offsets grow with the group scale.
        float x = anchorX + dp(padX) * scale;
        float y = anchorY + dp(padY) * scale;
        return new RectF(x, y, x + dp(size) * scale, y + dp(size) * scale);
    }

    /** A key's place with a tweak applied: the offset is a fraction of the
     *  screen, the scale grows the key around its centre. */
    RectF rectFor(String key, ControlLayout.Tweak tweak) {
        RectF base = defaultRect(key);
        // Floors of 1 keep an unlaid-out parent from zeroing the math; offsets then barely move
        // the key.
        int areaW = Math.max(1, parent.getWidth());
        int areaH = Math.max(1, parent.getHeight());
        // Offsets are screen fractions, so dx 0.1 on a 1000 px wide parent moves the centre 100 px
        // right.
        float centerX = base.centerX() + tweak.dx * areaW;
        float centerY = base.centerY() + tweak.dy * areaH;
        // Keys stay square and grow or shrink around their centre.
        float size = base.width() * tweak.scale;
        return new RectF(centerX - size / 2f, centerY - size / 2f,
                centerX + size / 2f, centerY + size / 2f);
    }

    RectF rect(String key) {
        return rectFor(key, layout.get(mode, key));
    }

    /** Sizes, places and shows or hides every key and the fold button. */
    void apply() {
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            ControlLayout.Tweak tweak = layout.get(mode, keys[i]);
            RectF rect = rectFor(keys[i], tweak);
            // Rounded to whole pixels with a floor of 1.
            int size = Math.max(1, Math.round(rect.width()));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Only changed sizes are written back, so an unchanged key causes no new layout
            // request.
            if (params.width != size || params.height != size) {
                params.width = size;
                params.height = size;
                view.setLayoutParams(params);
            }
            view.setX(rect.left);
            view.setY(rect.top);
            // Fold hides the main key group only; side clusters stay.
            boolean underFold = folded && i > 0 && !isSideKey(keys[i]);
            // Editing shows every key; otherwise a key needs no hidden tweak, no fold and no
            // unavailable mark.
            boolean show = editing || !tweak.hidden && !underFold
                    && !unavailable.contains(keys[i]);
            // While a menu hides the keys, only keys that should be gone are touched.
            if (hidden && !editing) {
                if (!show) view.setVisibility(View.GONE);
                continue;
            }
            view.animate().cancel();
            // In editing, hidden or folded keys show at 0.35 as a mark, and other keys get at
            // least 0.35 so near-transparent tweaks stay findable.
            view.setAlpha(editing ? (tweak.hidden || underFold ? 0.35f
                    : Math.max(0.35f, tweak.alpha)) : tweak.alpha);
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        RectF chatRect = rect("chat");
        // Fold size follows the chat key's tweaked width: a chat key at 1.2 times its 48 dp gives
        // a 36 dp button.
        int foldSize = Math.max(1, Math.round(dp(FOLD) * chatRect.width() / dp(CHAT)));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fold.getLayoutParams();
        if (lp.width != foldSize) {
            lp.width = foldSize;
            lp.height = foldSize;
            fold.setLayoutParams(lp);
        }
        boolean chatHidden = layout.get(mode, "chat").hidden;
        // The fold button scales with the chat key and flips to its left at the screen edge.
        float foldX = chatRect.right + dp(GAP) * chatRect.width() / dp(CHAT);
        // Flipped only when the parent width is known and the button would pass its right edge.
        if (foldX + foldSize > parent.getWidth() && parent.getWidth() > 0)
            foldX = chatRect.left - dp(GAP) - foldSize;
        fold.setX(foldX);
        fold.setY(chatRect.centerY() - foldSize / 2f);
        // While a menu is open outside editing, the fold button's visibility is left to the fade.
        if (editing || chatHidden) {
            fold.setVisibility(View.GONE);
        } else if (!hidden) {
            fold.animate().cancel();
            fold.setVisibility(View.VISIBLE);
            fold.setAlpha(layout.get(mode, "chat").alpha);
        }
    }

    private void setFolded(boolean fold, boolean user) {
        folded = fold;
        // DOWN marks the folded state, whose action is to show the keys again.
        this.fold.setIcon(fold ? IconButton.DOWN : IconButton.UP);
        this.fold.setContentDescription(L10n.s(activity,
                fold ? R.string.game_keys_show : R.string.game_keys_hide));
        if (user) {
            this.fold.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Only user toggles are saved; the unfold in resetLayout writes no preference.
            prefs.edit().putBoolean("keys_folded", fold).apply();
        }
        // Re-applies so the non-side keys hide or show at once.
        apply();
    }

    /** Hide/show the keys around a menu with a short fade. */
    void setMenuOpen(boolean menuOpen) {
        // A repeated call with the same state does nothing.
        if (menuOpen == hidden) return;
        hidden = menuOpen;
        // Lets watch leave the fade alone.
        animatedAt = SystemClock.uptimeMillis();
        // On closing, apply restores positions and visibility before the loop restarts every alpha
        // from zero.
        if (!menuOpen) apply();
        // The extra pass handles the fold button, which uses the chat key's alpha.
        for (int i = 0; i <= views.length; i++) {
            View view = i < views.length ? views[i] : fold;
            String key = i < views.length ? keys[i] : "chat";
            // Stops any earlier fade still running on this view.
            view.animate().cancel();
            if (menuOpen) {
                // Fades to INVISIBLE rather than GONE, and the end action rechecks hidden before
                // hiding.
                view.animate().alpha(0).setDuration(120)
                        .withEndAction(() -> {
                            // The menu may have closed again during the fade.
                            if (hidden) view.setVisibility(View.INVISIBLE);
                        }).start();
            } else {
                // Fades in to the key's tweaked alpha for the current mode.
                float alpha = layout.get(mode, key).alpha;
                view.setAlpha(0f);
                view.animate().alpha(alpha).setDuration(120).start();
            }
        }
    }

    /**
     * Place the key group for this screen. A moved group is restored from its
     * saved spot, stored as a fraction of the screen; otherwise it hangs below
     * the radar when the radar is usable, or falls back to a fixed spot.
     */
    void place(float[] radar) {
        int areaW = parent.getWidth();
        int areaH = parent.getHeight();
        // Skipped while editing and before the parent has a size.
        if (editing || areaW <= 0 || areaH <= 0) return;
        if (moved) {
            // Saved spots are screen fractions: keys_x 0.1 on a 2000 px wide parent gives anchorX
            // 200.
            anchorX = prefs.getFloat("keys_x", 0) * areaW;
            anchorY = prefs.getFloat("keys_y", 0) * areaH;
        } else if (radarUsable(radar, areaW, areaH)) {
            // Radar values are read as left, top, right, bottom; the group aligns with the radar's
            // left edge, at least 8 dp in, and starts 10 dp below it.
            anchorX = Math.max(dp(8), radar[0]);
            anchorY = radar[3] + dp(10);
        } else {
            anchorX = dp(12);
            anchorY = areaH * 0.32f;
        }
        // check clamps the new anchor on screen and applies it.
        check();
    }

    /** Whether the radar rect is finite, big enough and in the upper left part of the screen. */
    private boolean radarUsable(float[] radar, int areaW, int areaH) {
        // At least four values are needed, and a NaN or infinity in any element rejects the rect.
        if (radar == null || radar.length < 4) return false;
        for (float value : radar)
            if (Float.isNaN(value) || Float.isInfinite(value)) return false;
        float width = radar[2] - radar[0];
        float height = radar[3] - radar[1];
        // Both sides must be at least 24 dp, no wider than half the screen and no taller than 70%
        // of it, starting no more than 8 dp off the top left and ending within 60% of the width
        // and 75% of the height.
        return width >= dp(24) && height >= dp(24)
                && width <= areaW * 0.5f && height <= areaH * 0.7f
                && radar[0] >= -dp(8) && radar[2] <= areaW * 0.6f
                && radar[1] >= -dp(8) && radar[3] <= areaH * 0.75f;
    }

    /** Keep the whole group on screen. */
    void check() {
        int width = parent.getWidth();
        int height = parent.getHeight();
        // Nothing can be clamped before layout.
        if (width <= 0 || height <= 0) return;
        // The group's extent is measured from untweaked rects, so per-key offsets do not limit the
        // anchor.
        RectF rect = groupRect();
        // A NaN anchor falls back to the same spots place uses.
        float clampedX = Float.isNaN(anchorX) ? dp(12) : anchorX;
        float clampedY = Float.isNaN(anchorY) ? height * 0.32f : anchorY;
        // With 1000 px width and a 300 px wide group, an anchor of 900 becomes 700; a group wider
        // than the screen is pinned to 0.
        clampedX = Math.max(0, Math.min(width - rect.width(), clampedX));
        clampedY = Math.max(0, Math.min(height - rect.height(), clampedY));
        boolean changed = clampedX != anchorX || clampedY != anchorY;
        anchorX = clampedX;
        anchorY = clampedY;
        apply();
        // A clamp outside editing is logged as a position fix; otherwise the first call logs the
        // shown state once.
        if (changed && !editing) report(" position");
        else if (!logged) report("");
    }

    private RectF groupRect() {
        // Side clusters are not part of the group.
        RectF rect = new RectF(defaultRect(keys[0]));
        // Folded keys still count, so folding does not change the group's extent.
        for (int i = 1; i < keys.length; i++)
            if (!isSideKey(keys[i])) rect.union(defaultRect(keys[i]));
        return rect;
    }

    /**
     * Repairs keys that were detached or lost their visibility or alpha, and
     * logs what was fixed.
     */
    void watch() {
        if (hidden || editing) return;
        // Leave running fades alone.
        if (SystemClock.uptimeMillis() - animatedAt < 500) return;
        StringBuilder problems = new StringBuilder();
        for (View view : views) {
            // Detachment is noted once, however many views are affected.
            if (view.getParent() != parent) { problems.append(" detached"); break; }
        }
        for (int i = 0; i < views.length; i++) {
            ControlLayout.Tweak tweak = layout.get(mode, keys[i]);
            boolean underFold = folded && i > 0 && !isSideKey(keys[i]);
            // Same rule as apply's visibility outside editing.
            boolean shouldShow = !tweak.hidden && !underFold && !unavailable.contains(keys[i]);
            View view = views[i];
            // Alpha drift under 0.01 is tolerated.
            if (shouldShow && (view.getVisibility() != View.VISIBLE
                    || Math.abs(view.getAlpha() - tweak.alpha) > 0.01f))
                problems.append(' ').append(keys[i]);
        }
        if (problems.length() > 0) {
            // apply writes size, position, visibility and alpha again for every key.
            apply();
            report(problems.toString());
        }
        // The anchor is re-clamped on every watch pass, even with nothing to fix.
        check();
    }

    private void report(String note) {
        // Marks that a report was written, so check's first-shown report is not repeated.
        logged = true;
        Log.i(TAG, "keys: " + (note.isEmpty() ? "shown" : "fixed" + note)
                + " at " + Math.round(anchorX) + ',' + Math.round(anchorY)
                + " x" + groupScale + " on " + parent.getWidth() + 'x' + parent.getHeight()
                + " (" + ControlLayout.MODE_NAMES[mode] + ", "
                + layout.changed(mode).size() + " changed)"
                + (moved ? " (moved by player)" : "") + (folded ? " (folded)" : ""));
    }

    /**
     * place ignores calls while editing, so the group keeps its spot during editing.
     */
    void setEditing(boolean editing) {
        this.editing = editing;
        apply();
    }

    /** The on-screen key for a name, or null. */
    View view(String key) {
        int i = indexOf(key);
        // Unknown names give null.
        return i < 0 ? null : views[i];
    }

    /** The bounds of the visible main keys; the whole group when none is visible. */
    RectF bounds() {
        // Uses tweaked rects of visible non-side keys only.
        RectF rect = null;
        for (int i = 0; i < keys.length; i++) {
            if (views[i].getVisibility() != View.VISIBLE || isSideKey(keys[i])) continue;
            RectF current = rect(keys[i]);
            if (rect == null) rect = new RectF(current);
            else rect.union(current);
        }
        // With every non-side key hidden, the untweaked group rect stands in.
        return rect == null ? groupRect() : rect;
    }

    float scale() { return groupScale; }

    private static float clampScale(float value) {
        // NaN becomes 1; 0.5 becomes 0.8.
        return Float.isNaN(value) ? 1f : Math.max(MIN_SCALE, Math.min(MAX_SCALE, value));
    }

    /** Undo moves, scale and folding, and place the group again. */
    void resetLayout(float[] radar) {
        // place then ignores the saved keys_x and keys_y.
        moved = false;
        groupScale = 1f;
        setFolded(false, false);
        // place returns at once while editing, so editing is cleared around it and restored, and
        // apply redraws in the restored state.
        boolean wasEditing = editing;
        editing = false;
        place(radar);
        editing = wasEditing;
        apply();
    }

    private float dp(float value) { return Ui.dp(activity, value); }

    /** One listener for tap and long-press on the chat key. */
    private final class TapOrHold implements View.OnTouchListener {
        private final Runnable tap, hold;
        private final KeyButton key;
        /**
         * Slop in pixels for this device.
         */
        private final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        /**
         * held means the long press fired; wandered means the finger left the slop box.
         */
        private boolean held, wandered;
        private float downX, downY;

        TapOrHold(KeyButton key, Runnable tap, Runnable hold) {
            this.key = key;
            this.tap = tap;
            this.hold = hold;
        }

        private final Runnable longPress = new Runnable() {
            @Override public void run() {
                // Marks the press as held, so the following release is not taken as a tap.
                held = true;
                key.setPressedLook(false);
                key.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                hold.run();
            }
        };

        @Override public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates keep the slop test independent of where the key sits.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    wandered = false;
                    held = false;
                    key.setPressedLook(true);
                    // Runs longPress after the system long-press timeout unless a move, release or
                    // cancel removes it first.
                    handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!wandered && (Math.abs(event.getRawX() - downX) > slop
                            || Math.abs(event.getRawY() - downY) > slop)) {
                        wandered = true;
                        handler.removeCallbacks(longPress);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Drops any pending long press so it cannot fire after the finger lifts.
                    handler.removeCallbacks(longPress);
                    key.setPressedLook(false);
                    // Only a release without a hold or a wander taps; a cancel never does.
                    if (!held && !wandered && event.getActionMasked() == MotionEvent.ACTION_UP) tap.run();
                    return true;
            }
            // Other actions, such as extra pointers, are consumed without effect.
            return true;
        }
    }
}
