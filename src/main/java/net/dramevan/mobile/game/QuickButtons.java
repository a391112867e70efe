/*
 * Shows a row of on-screen buttons inside a FrameLayout: one per on-screen quick command, plus an
 * optional panel button under the key "qpanel". setCommands rebuilds the key-to-view map, reusing
 * existing views, and then calls apply. apply places each button at its default packed rectangle,
 * moved and scaled by the tweak the current ControlLayout holds for that key and mode, and sets
 * its alpha and visibility. The editing and hidden flags are shared by apply, the fades and Tap,
 * so buttons fade while hidden and taps reach the Listener only outside edit mode.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The configurable onscreen actions. Each has its own size, position, alpha and hidden state
 * in the control layout.
 */
final class QuickButtons implements ControlsEditor.Extra {

    interface Listener {
        void tapped(String key, QuickKey view);
    }

    /**
     * Sizes in dp, converted to pixels through dp() before use.
     */
    private static final float PILL_H = 38f;
    private static final float PANEL = 44f;
    private static final float GAP = 8f;

    private final Activity activity;
    private final FrameLayout parent;
    private final Listener listener;
    /** key -> action buttons, in declaration order (panel first, then quick commands). */
    private final Map<String, QuickKey> views = new LinkedHashMap<>();
    /**
     * A null label marks the panel button; name, sizeW, sizeH and the label update in setCommands
     * all rely on that.
     */
    private final Map<String, String> labels = new LinkedHashMap<>();
    private ControlLayout layout = new ControlLayout();
    private int mode = 0;
    private boolean editing;
    private boolean hidden;

    QuickButtons(Activity activity, FrameLayout parent, Listener listener) {
        this.activity = activity;
        this.parent = parent;
        this.listener = listener;
        // Only a change in the parent's width or height re-runs apply, since rectFor and
        // defaultRect scale with it; posting lets apply read the new size after the layout pass.
        parent.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if ((r - l) != (or - ol) || (b - t) != (ob - ot)) {
                v.post(this::apply);
            }
        });
    }

    /** Sync the visible buttons to the commands list. The panel button is shown only when enabled. */
    void setCommands(QuickCommands cmds) {
        Map<String, String> wanted = new LinkedHashMap<>();
        if (cmds.panelButton) wanted.put("qpanel", null);
        for (QuickCommand c : cmds.onScreen()) {
            wanted.put(ControlLayout.quick(c.id), c.label);
        }

        // Remove views no longer wanted
        for (String key : new ArrayList<>(views.keySet())) {
            if (!wanted.containsKey(key)) {
                parent.removeView(views.remove(key));
                labels.remove(key);
            }
        }

        // Both maps are refilled in the order of wanted, because defaultRect packs buttons in
        // views' iteration order.
        Map<String, QuickKey> prev = new LinkedHashMap<>(views);
        views.clear();
        labels.clear();

        for (Map.Entry<String, String> e : wanted.entrySet()) {
            String key = e.getKey();
            QuickKey v = prev.get(key);
            if (v == null) {
                v = new QuickKey(activity, e.getValue());
                v.setOnTouchListener(new Tap(key));
                // The 1x1 size is a placeholder until apply, at the end of this method, sets the
                // real width and height.
                parent.addView(v, new FrameLayout.LayoutParams(1, 1));
            } else if (e.getValue() != null) {
                v.setLabel(e.getValue());
            }
            views.put(key, v);
            labels.put(key, e.getValue());
        }
        apply();
    }

    void setHidden(boolean hide) {
        // Repeating the current state returns here, so running fades are not cancelled and
        // restarted.
        if (hide == hidden) return;
        hidden = hide;
        for (Map.Entry<String, QuickKey> e : views.entrySet()) {
            View v = e.getValue();
            v.animate().cancel();
            if (hide && !editing) fadeOut(v);
        }
        if (!hide) apply();
    }

    private void fadeOut(View v) {
        v.animate().alpha(0f).setDuration(120)
                .withEndAction(() -> {
                    // The flags are checked again because unhiding or entering edit mode during
                    // the 120 ms fade must leave the view visible.
                    if (hidden && !editing) v.setVisibility(View.INVISIBLE);
                })
                .start();
    }

    @Override public List<String> keys() { return new ArrayList<>(views.keySet()); }

    @Override
    public String name(String key) {
        if ("qpanel".equals(key))
            return L10n.s(activity, R.string.gmisc_name_panel);
        if (labels.get(key) != null) return labels.get(key);
        return L10n.s(activity, R.string.gmisc_name_quick);
    }

    @Override public void setLayout(ControlLayout layout, int mode) {
        this.layout = layout == null ? new ControlLayout() : layout;
        this.mode = ControlLayout.clampMode(mode);
        apply();
    }

    @Override public void setEditing(boolean editing) { this.editing = editing; apply(); }

    @Override
    public RectF rectFor(String key, ControlLayout.Tweak t) {
        RectF d = defaultRect(key);
        int pw = Math.max(1, parent.getWidth());
        int ph = Math.max(1, parent.getHeight());
        // dx and dy are fractions of the parent's size, so with pw = 1000 and dx = 0.1 the centre
        // moves 100 px right; scale then grows or shrinks the rectangle about that centre.
        float cx = d.centerX() + t.dx * pw;
        float cy = d.centerY() + t.dy * ph;
        float w = d.width() * t.scale;
        float h = d.height() * t.scale;
        return new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }

    private float sizeW(String key) {
        if (labels.get(key) == null) return dp(PANEL);
        return QuickKey.widthFor(activity, labels.get(key));
    }

    private float sizeH(String key) {
        return dp(labels.get(key) == null ? PANEL : PILL_H);
    }

    /** Starts at mid-height near the right edge; packs pills leftward and wraps to a new row below when full. */
    RectF defaultRect(String key) {
        // Fallback sizes are used before the parent has been laid out.
        float W = parent.getWidth() > 0 ? parent.getWidth() : dp(800);
        float H = parent.getHeight() > 0 ? parent.getHeight() : dp(360);
        // With W = 1000 px and dp(200) = 200 px, the row runs from right = 800 leftward to left =
        // 450.
        float right = W - dp(200);
        float left = right - W * 0.35f;
        float startY = H * 0.5f;
        float cx = right;
        float cy = startY;
        float rowH = 0;
        for (String k : views.keySet()) {
            float w = sizeW(k);
            float h = sizeH(k);
            // A button wraps only if it would cross left and is not first in its row, so a button
            // wider than the row still gets a row of its own.
            if (cx - w < left && cx < right) {
                cy += rowH + dp(GAP);
                cx = right;
                rowH = 0;
            }
            if (k.equals(key)) {
                // The button is centred against the tallest button placed earlier in its row; with
                // rowH = 44 dp and h = 38 dp it drops 3 dp.
                float y = cy + (rowH > h ? (rowH - h) / 2f : 0);
                return new RectF(cx - w, y, cx, y + h);
            }
            rowH = Math.max(rowH, h);
            cx -= w + dp(GAP);
        }
        // Reached only for a key that is not in views.
        return new RectF(right - dp(PANEL), startY, right, startY + dp(PANEL));
    }

    /** Apply sizes/positions/alpha. */
    void apply() {
        for (Map.Entry<String, QuickKey> e : views.entrySet()) {
            QuickKey v = e.getValue();
            ControlLayout.Tweak t = layout.get(mode, e.getKey());
            RectF r = rectFor(e.getKey(), t);
            int w = Math.max(1, Math.round(r.width()));
            int h = Math.max(1, Math.round(r.height()));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Layout params are reassigned only when the size changed, which avoids a needless
            // relayout.
            if (lp.width != w || lp.height != h) {
                lp.width = w;
                lp.height = h;
                v.setLayoutParams(lp);
            }
            v.setX(r.left);
            v.setY(r.top);
            // While hidden outside edit mode, geometry is updated and any view still shown is
            // faded out the same way as in setHidden.
            if (hidden && !editing) {
                if (v.getVisibility() == View.VISIBLE) fadeOut(v);
                continue;
            }
            v.animate().cancel();
            // In edit mode alpha is at least 0.35, so a tweak alpha of 0.1 shows at 0.35 and a
            // hidden button stays visible to drag.
            v.setAlpha(editing ? Math.max(0.35f, t.hidden ? 0.35f : t.alpha) : t.alpha);
            // A hidden tweak removes the button only outside edit mode.
            v.setVisibility(!editing && t.hidden ? View.GONE : View.VISIBLE);
        }
    }

    View view(String key) { return views.get(key); }

    private float dp(float dp) { return Ui.dp(activity, dp); }

    private final class Tap implements View.OnTouchListener {
        private final String key;

        Tap(String key) { this.key = key; }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            QuickKey button = (QuickKey) v;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    button.setPressedLook(true);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Returning true on down keeps the up or cancel event coming to this listener.
                    return true;
                case MotionEvent.ACTION_UP: {
                    button.setPressedLook(false);
                    // Coordinates are view-local, so letting go outside the button's bounds drops
                    // the tap.
                    boolean inside = ev.getX() >= 0 && ev.getY() >= 0
                            && ev.getX() <= v.getWidth() && ev.getY() <= v.getHeight();
                    // The flags are read at release, so entering edit mode or hiding during a
                    // press also blocks the tap.
                    if (!editing && !hidden && inside) {
                        listener.tapped(key, button);
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    button.setPressedLook(false);
                    return true;
                default:
                    return true;
            }
        }
    }
}
