/*
 * Shows a bar over the game for stepping an object's values and sends every change to native code
 * through GameHost. editObject and editToy copy the array they are given and call open. The
 * array's length, 6 or 9, sets how many modes the bar offers. values, mode and shown are the state
 * that setMode, show and step share. pick shows a separate picking bar; both pick and open call
 * close first, so only one bar is up at a time. finish and stopPicking tell the native side and
 * then close.
 */
package net.dramevan.mobile.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Editing an object the server handed over: a bar at the bottom moves, turns and (for an
 * attached object) sizes it along X, Y and Z. Every step is sent to the game at once, so the
 * object moves in the world; the tick saves, the cross cancels. While the server asks the player
 * to pick an object, a small bar offers to stop picking.
 */
final class ObjectEditor {
    private static final String TAG = "urphost";
    /** Move, turn and size, with the step of one tap on each. */
    private static final String[] MODES = {"↔", "⟳", "⤢"};
    /**
     * Indexed by mode: 0.05 per tap to move or size, 2.5 per tap to turn.
     */
    private static final float[] STEPS = {0.05f, 2.5f, 0.05f};
    private static final String[] AXES = {"X", "Y", "Z"};
    /**
     * Holding a key gives its first repeat after 350 ms, then one step every 80 ms, about 12 a
     * second.
     */
    private static final long REPEAT_DELAY_MS = 350, REPEAT_MS = 80;

    private final Activity activity;
    private final FrameLayout parent;
    /**
     * The main looper runs repeat steps on the same thread as the touch handling and the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while the edit bar is on screen; isEditing and onBack test it.
     */
    private LinearLayout bar;
    private LinearLayout picking;
    /** 6 values for an object (position, rotation), 9 for an attached one (offset, rotation, scale). */
    private float[] values;
    /**
     * Chooses which triple of values the axis row shows and steps: index mode * 3 + axis.
     */
    private int mode;
    private LinearLayout modeRow;
    private final TextView[] shown = new TextView[3];
    /**
     * The latest hold's self-reposting runnable, kept so ACTION_UP can remove it.
     */
    private Runnable repeat;

    ObjectEditor(Activity activity, FrameLayout parent) {
        this.activity = activity;
        this.parent = parent;
    }

    boolean isEditing() {
        return bar != null;
    }

    /** A world object (the player's own when playerObject) at its position and rotation. */
    void editObject(boolean playerObject, int objectId, int model, float[] posRot) {
        Log.i(TAG, "editing " + (playerObject ? "player " : "") + "object " + objectId + " model " + model);
        // The clone keeps later steps from writing into the caller's array.
        open(posRot.clone());
    }

    /** An object attached to the player: offset, rotation and scale. */
    void editToy(int index, int model, int bone, float[] offRotScale) {
        Log.i(TAG, "editing attached object " + index + " model " + model + " on bone " + bone);
        open(offRotScale.clone());
    }

    /** The server wants the player to tap an object in the world. */
    void pick() {
        close();
        picking = new LinearLayout(activity);
        picking.setOrientation(LinearLayout.HORIZONTAL);
        picking.setGravity(Gravity.CENTER_VERTICAL);
        picking.setBackground(Ui.glass(dp(22), dp(1)));
        picking.setPadding(dp(16), dp(6), dp(6), dp(6));
        picking.addView(Ui.text(activity, "◎", 18, Ui.TEXT, Ui.BOLD));
        IconButton stop = new IconButton(activity, IconButton.CLOSE, false);
        stop.setOnClickListener(v -> stopPicking());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(36), dp(36));
        lp.setMarginStart(dp(12));
        picking.addView(stop, lp);
        // -2 is WRAP_CONTENT for both sides.
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        at.topMargin = dp(12);
        parent.addView(picking, at);
    }

    private void stopPicking() {
        try {
            GameHost.nativeEditStopPicking();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Edit natives missing", e);
        }
        close();
    }

    boolean onBack() {
        // An open edit bar takes Back before picking does; false lets the caller handle Back
        // itself.
        if (bar != null) {
            finish(false);
            return true;
        }
        if (picking != null) {
            stopPicking();
            return true;
        }
        return false;
    }

    /** Takes the editor off screen; the game has ended the edit, or the session stops. */
    void close() {
        // The null token removes every pending callback, which ends any held stepper's repeat.
        handler.removeCallbacksAndMessages(null);
        if (bar != null) parent.removeView(bar);
        if (picking != null) parent.removeView(picking);
        // Once bar is null, step ignores any late call.
        bar = null;
        picking = null;
    }

    private void finish(boolean save) {
        try {
            GameHost.nativeEditFinish(save);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Edit natives missing", e);
        }
        close();
    }

    private void open(float[] start) {
        close();
        values = start;
        mode = 0;
        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(Ui.glass(dp(20), dp(1)));
        bar.setElevation(dp(12));
        bar.setClickable(true);
        bar.setPadding(dp(12), dp(10), dp(12), dp(10));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        modeRow = new LinearLayout(activity);
        // Only an attached object (9 values) can be sized.
        for (int m = 0; m < values.length / 3; m++) {
            int which = m;
            TextView chip = Ui.text(activity, MODES[m], 18, Ui.TEXT, Ui.BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setOnClickListener(v -> setMode(which));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(52), dp(36));
            lp.setMarginEnd(dp(6));
            modeRow.addView(chip, lp);
        }
        // The weighted row takes the free width and pushes cancel and save to the end.
        top.addView(modeRow, new LinearLayout.LayoutParams(0, -2, 1f));
        IconButton cancel = new IconButton(activity, IconButton.CLOSE, false);
        cancel.setOnClickListener(v -> finish(false));
        top.addView(cancel, new LinearLayout.LayoutParams(dp(40), dp(40)));
        IconButton save = new IconButton(activity, IconButton.SEND, true);
        save.setOnClickListener(v -> finish(true));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(40), dp(40));
        sp.setMarginStart(dp(8));
        top.addView(save, sp);
        bar.addView(top);

        LinearLayout axes = new LinearLayout(activity);
        axes.setOrientation(LinearLayout.HORIZONTAL);
        for (int a = 0; a < 3; a++) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.addView(Ui.text(activity, AXES[a], 13, Ui.TEXT_MUTED, Ui.BOLD));
            cell.addView(stepper("−", a, -1), new LinearLayout.LayoutParams(dp(40), dp(40)));
            shown[a] = Ui.text(activity, "", 13, Ui.TEXT, Ui.MEDIUM);
            shown[a].setGravity(Gravity.CENTER);
            cell.addView(shown[a], new LinearLayout.LayoutParams(0, -2, 1f));
            cell.addView(stepper("+", a, 1), new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.topMargin = dp(8);
            if (a > 0) lp.setMarginStart(dp(10));
            axes.addView(cell, lp);
        }
        bar.addView(axes);
        // Paints the chips and fills the labels, so it must come after modeRow and shown are
        // built.
        setMode(0);

        // Width is the smaller of 600 dp and 94% of the screen. At a density of 2.75 on a 1080 px
        // screen, 600 dp is 1650 px and 94% is 1015 px, so 1015 px is used.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(Math.min(dp(600), Math.round(w * 0.94f)), -2,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        at.bottomMargin = dp(12);
        parent.addView(bar, at);
    }

    private void setMode(int m) {
        mode = m;
        for (int i = 0; i < modeRow.getChildCount(); i++) {
            modeRow.getChildAt(i).setBackground(Ui.pressable(i == m ? Ui.accent(dp(12))
                : Ui.rounded(0x14FFFFFF, dp(12)), dp(12)));
        }
        show();
    }

    private void show() {
        for (int a = 0; a < 3; a++) {
            // Angles get one decimal and a degree sign, the rest two decimals. In mode 1, axis Y
            // reads values[4].
            shown[a].setText(String.format(Locale.US, mode == 1 ? "%.1f°" : "%.2f", values[mode * 3 + a]));
        }
    }

    /** A − or + key: one step per tap, repeating while held. */
    @SuppressLint("ClickableViewAccessibility")
    private View stepper(String sign, int axis, int dir) {
        TextView key = Ui.text(activity, sign, 18, Ui.TEXT, Ui.BOLD);
        key.setGravity(Gravity.CENTER);
        key.setBackground(Ui.pressable(Ui.rounded(0x14FFFFFF, dp(100)), dp(100)));
        // Every action returns true, so the key keeps the whole gesture; pressing is drawn by hand
        // through setPressed.
        key.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    step(axis, dir);
                    // Each press makes a fresh runnable that reposts itself until it is removed.
                    repeat = new Runnable() {
                        @Override public void run() {
                            step(axis, dir);
                            handler.postDelayed(this, REPEAT_MS);
                        }
                    };
                    handler.postDelayed(repeat, REPEAT_DELAY_MS);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    handler.removeCallbacks(repeat);
                    return true;
                default:
                    return true;
            }
        });
        return key;
    }

    private void step(int axis, int dir) {
        if (values == null || bar == null) return;
        // For example, mode 1 on axis Z gives index 5.
        int i = mode * 3 + axis;
        float v = values[i] + dir * STEPS[mode];
        // Angles stay within 0..360, sizes above zero.
        if (mode == 1) v = ((v % 360f) + 360f) % 360f;
        // Sizes floor at one step, so 0.05 − 0.05 stays 0.05.
        if (mode == 2) v = Math.max(STEPS[2], v);
        values[i] = v;
        show();
        try {
            // The full array is sent after every step, as a copy.
            GameHost.nativeEditSet(values.clone());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Edit natives missing", e);
        }
    }

    private int dp(float v) {
        return Ui.dp(activity, v);
    }
}
