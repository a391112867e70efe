/*
 * Lets a pad move focus and press buttons in ordinary Android views layered over root, and draws a
 * rounded ring around the focused view. `move`, `press` and `ensureFocus` each start from `top`,
 * the highest shown child layer with something to press. They run `prepare` on it, then act on the
 * view holding focus inside that layer, or focus the layer's first candidate if there is none.
 * Lists and seek bars receive synthetic D-pad keys so they can scroll or slide themselves; other
 * views move focus with `focusSearch`. `Ring` is an overlay added to root that re-measures its
 * target before every draw.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.FrameLayout;

final class PadNav {

    private final ViewGroup root;
    private final Ring ring;

    PadNav(ViewGroup root) {
        this.root = root;
        this.ring = new Ring(root.getContext());
        ring.setVisibility(View.GONE);
        ring.setClickable(false);
        ring.setFocusable(false);
        root.addView(ring, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // While the ring is showing, focus moved by touch or code to a view under root drags the
        // ring along. Focus leaving root is ignored.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((from, to) -> {
            if (ring.target() == null || to == null || to == root
                    || !inside(to, root)) {
                return;
            }
            ring.follow(to);
        });
    }

    /**
     * Scans from the last child, drawn on top, downward, skipping the ring and any layer in which
     * `first` finds nothing.
     */
    ViewGroup top() {
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View c = root.getChildAt(i);
            if (c != ring && c instanceof ViewGroup && c.isShown()) {
                ViewGroup group = (ViewGroup) c;
                if (first(group, group) != null) return group;
            }
        }
        return null;
    }

    /**
     * dir is a View.FOCUS_* value; anything other than up, down or left is treated as right.
     */
    void move(int dir) {
        ViewGroup group = top();
        if (group == null) return;
        prepare(group);

        View current = focused(group);
        if (current == null) { focusFirst(group); return; }

        int key;
        if (dir == View.FOCUS_UP) key = KeyEvent.KEYCODE_DPAD_UP;
        else if (dir == View.FOCUS_DOWN) key = KeyEvent.KEYCODE_DPAD_DOWN;
        else if (dir == View.FOCUS_LEFT) key = KeyEvent.KEYCODE_DPAD_LEFT;
        else key = KeyEvent.KEYCODE_DPAD_RIGHT;

        // Focus leaves a list or seek bar only when it handles neither the down nor the up key.
        if ((current instanceof AbsListView || current instanceof AbsSeekBar)
                && send(current, key)) {
            show(current);
            return;
        }

        View next = current.focusSearch(dir);
        // The next view must lie inside the same layer, so focus cannot escape into lower layers.
        // If it does not, the ring stays on the current view.
        if (next != null && inside(next, group)
                && next.requestFocus(dir)) {
            show(next);
        } else {
            show(current);
        }
    }

    void press() {
        ViewGroup group = top();
        if (group == null) return;
        prepare(group);

        View current = focused(group);
        if (current == null) { focusFirst(group); return; }

        // A text field opens the soft keyboard instead of being clicked.
        if (current instanceof EditText) {
            InputMethodManager im =
                    (InputMethodManager) current.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(current, 0);
            return;
        }

        // An unhandled DPAD_CENTER falls back to `performClick`.
        if (!send(current, KeyEvent.KEYCODE_DPAD_CENTER)) current.performClick();
    }

    void ensureFocus() {
        ViewGroup group = top();
        // With no pressable layer left, the ring is hidden.
        if (group == null) { hide(); return; }
        prepare(group);

        View current = focused(group);
        if (current == null) {
            focusFirst(group);
        } else {

            show(current);
        }
    }

    void hide() {
        ring.follow(null);
    }

    private void focusFirst(ViewGroup group) {
        View first = first(group, group);
        // `requestFocusFromTouch` is tried first, with plain `requestFocus` as the fallback; the
        // ring is shown only if one succeeds.
        if (first != null
                && (first.requestFocusFromTouch() || first.requestFocus())) {
            show(first);
        }
    }

    private void show(View v) {
        // Raises the ring above any layers added after it.
        ring.bringToFront();
        ring.follow(v);
    }

    private View focused(ViewGroup group) {
        // Focus counts only when it sits strictly inside the layer, not on the layer itself.
        View f = root.findFocus();
        return (f == null || f == group || !inside(f, group)) ? null : f;
    }

    /**
     * Checks v itself, then walks its parent chain, stopping at the first parent that is not a
     * View.
     */
    private static boolean inside(View v, ViewGroup group) {
        for (View w = v; w != null;
             w = w.getParent() instanceof View ? (View) w.getParent() : null) {
            if (w == group) return true;
        }
        return false;
    }

    /**
     * Makes the layer itself unfocusable so focus lands on its children. This runs on every call,
     * so views added or enabled since the last call are picked up.
     */
    private static void prepare(ViewGroup group) {
        group.setFocusable(false);
        walk(group, group, false);
    }

    /**
     * A pressable view is made focusable only when no ancestor is pressable, so a clickable card
     * takes focus instead of its inner parts. Text fields, lists and seek bars keep their own
     * focusability, and children of lists are never walked.
     */
    private static void walk(ViewGroup group, View v, boolean coveredByAncestor) {
        boolean pressableHere = pressable(v) && v != group;
        if (v != group && !(v instanceof EditText)
                && !(v instanceof AbsListView) && !(v instanceof AbsSeekBar)) {

            v.setFocusable(pressableHere && !coveredByAncestor);
        }
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                walk(group, vg.getChildAt(i), coveredByAncestor || pressableHere);
            }
        }
    }

    /**
     * All three must hold: clickable, with a click listener, and enabled.
     */
    private static boolean pressable(View v) {
        return v.isClickable() && v.hasOnClickListeners() && v.isEnabled();
    }

    /**
     * Searches depth-first in child order, skipping views that are not VISIBLE. The first text
     * field, list or pressable view wins, and the layer itself is excluded.
     */
    private static View first(ViewGroup group, ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (c.getVisibility() != View.VISIBLE) continue;

            if (c instanceof EditText || c instanceof AbsListView
                    || (pressable(c) && c != group)) {
                return c;
            }
            if (c instanceof ViewGroup) {
                View deep = first(group, (ViewGroup) c);
                if (deep != null) return deep;
            }
        }
        return null;
    }

    private static boolean send(View v, int keyCode) {
        // Sends a down and an up with the same timestamp; the result is true if either was
        // handled.
        long now = SystemClock.uptimeMillis();
        boolean down = v.dispatchKeyEvent(
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        boolean up = v.dispatchKeyEvent(
                new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        return down || up;
    }

    static final class Ring extends View implements ViewTreeObserver.OnPreDrawListener {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect r = new Rect();
        private final RectF box = new RectF();
        private final float radius, pad;
        private View target;

        Ring(Context ctx) {
            super(ctx);
            // The stroke, corner radius and padding are given in dp and scaled by screen density.
            float dp = ctx.getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f * dp);
            paint.setColor(0xFFA9B6FF);
            radius = 14f * dp;
            pad = 3f * dp;
        }

        View target() { return target; }

        /**
         * The pre-draw listener is registered only while there is a target and removed when the
         * target clears, so a hidden ring does no work per frame.
         */
        void follow(View v) {
            View was = target;
            if (was == null && v != null) getViewTreeObserver().addOnPreDrawListener(this);
            else if (was != null && v == null) getViewTreeObserver().removeOnPreDrawListener(this);
            target = v;
            setVisibility(v == null ? View.GONE : View.VISIBLE);
            place();
        }

        @Override public boolean onPreDraw() {
            // Returning true lets the frame draw.
            place();
            return true;
        }

        /**
         * Converts the target's drawing rect into the host's coordinates and pads it on every
         * side. It invalidates only when the box changes. A target that is hidden or detached
         * empties the box.
         */
        private void place() {
            View v = target;
            ViewGroup host = getParent() instanceof ViewGroup ? (ViewGroup) getParent() : null;
            if (v == null || host == null || !v.isShown() || !v.isAttachedToWindow()) {
                if (!box.isEmpty()) { box.setEmpty(); invalidate(); }
                return;
            }

            v.getDrawingRect(r);
            try {
                host.offsetDescendantRectToMyCoords(v, r);
            } catch (IllegalArgumentException rehosted) {
                // target is no longer a descendant of the host
                return;
            }
            float left = r.left - pad, top = r.top - pad, right = r.right + pad, bottom = r.bottom + pad;
            if (left != box.left || top != box.top || right != box.right || bottom != box.bottom) {
                box.set(left, top, right, bottom);
                invalidate();
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            // An empty box draws nothing.
            if (!box.isEmpty()) canvas.drawRoundRect(box, radius, radius, paint);
        }
    }
}
