/*
 * Builds a full-screen view tree (backdrop, glow, logo, titles and a spinner with a status line)
 * and overlays it on the activity when show() is called. show() then starts a polling loop on the
 * main-thread handler. Each tick reads the native load state and status text, updates the label
 * and its colour, and reschedules itself until hide() runs. hide() is the single exit: it cancels
 * polling, runs onGone once, then fades the cover out. readySince and gone are shared between
 * ticks and hide(). Callers construct, call show(), and call stop() when the activity goes away.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The loading screen: a full-screen cover shown while the engine comes up and the player
 * joins.
 *
 * Polls the native load state ~4×/s and stays up until it reports 2 or more, then fades out.
 * Never blocks play for long: once the load state has moved past 0, the cover drops anyway
 * after {@link #GIVE_UP_MS}. A connection failure ("Disconnected...", "Can't...", "...refused")
 * is shown in the danger colour.
 */
final class LoadingCover {
    private static final String TAG = "urphost";

    private static final long POLL_MS = 250L;
    private static final long GIVE_UP_MS = 20_000L;

    private final Activity activity;
    private final Runnable onGone;
    private final FrameLayout root;
    private final TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long readySince; // when a non-zero load state was first seen (0 = not yet)
    private boolean gone;

    LoadingCover(Activity activity, Runnable onGone) {
        this.activity = activity;
        this.onGone = onGone;

        root = new FrameLayout(activity);
        // A dark vertical backdrop.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF0A0C11, 0xFF0F1118, 0xFF2A1420 }));
        // Together with setFocusable, this makes the root consume input while visible, so nothing
        // underneath reacts until hide() makes it GONE.
        root.setClickable(true); // swallow taps meant for what is behind us
        root.setFocusable(true);
        L10n.panel(root);

        // A radial glow from the bottom centre.
        View halo = new View(activity);
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[] { 0x556F82FF, 0x222A45FF, 0x00000000 });
        // dp(320) converts to pixels, so the glow radius scales with screen density.
        glow.setGradientRadius(dp(320));
        // Centre (0.5, 1.0) puts the radial origin at the middle of the bottom edge, matching the
        // bottom-anchored text block.
        glow.setGradientCenter(0.5f, 1.0f);
        halo.setBackground(glow);
        root.addView(halo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout center = new LinearLayout(activity);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);

        // A 52×52 dp tile with 15 dp rounded corners and a diagonal gradient behind centred text.
        TextView logo = Ui.text(activity, "URP", 17, 0xFF0A0C11, Ui.BLACK);
        logo.setGravity(Gravity.CENTER);
        GradientDrawable logoBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFFA9B6FF, 0xFF6F82FF, 0xFF2A45FF });
        logoBg.setCornerRadius(dp(15));
        logo.setBackground(logoBg);
        center.addView(logo, new LinearLayout.LayoutParams(dp(52), dp(52)));

        TextView title = Ui.text(activity, "UNITY ROLEPLAY", 24, Ui.TEXT, Ui.BLACK);
        title.setLetterSpacing(0.16f);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(12);
        center.addView(title, titleLp);

        TextView subtitle = Ui.text(activity, "SAN ANDREAS MULTIPLAYER  ·  MOBILE", 11, Ui.TEXT_MUTED, Ui.BOLD);
        subtitle.setLetterSpacing(0.2f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(6);
        center.addView(subtitle, subLp);

        LinearLayout statusRow = new LinearLayout(activity);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        // The custom Spinner animates itself and sits at 20×20 dp to the left of the status text.
        statusRow.addView(new Spinner(activity), new LinearLayout.LayoutParams(dp(20), dp(20)));
        status = Ui.text(activity, "", 14, Ui.TEXT_2, Ui.MEDIUM);
        // Single line keeps the row height fixed when a long native status string arrives.
        status.setSingleLine(true);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.setMarginStart(dp(10));
        statusRow.addView(status, statusLp);
        LinearLayout.LayoutParams statusRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusRowLp.topMargin = dp(18);
        center.addView(statusRow, statusRowLp);

        // The text block is anchored to the bottom centre, 28 dp above the bottom edge, rather
        // than to the screen centre.
        FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        centerLp.bottomMargin = dp(28);
        root.addView(center, centerLp);

        // Shown until the first tick replaces it.
        status.setText(L10n.s(activity, R.string.game_loading));
    }

    /**
     * Adds the cover on top of the activity's existing content instead of replacing it.
     */
    void show() {
        activity.addContentView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // post() runs the first tick on a later main-loop pass, not inside show().
        handler.post(tick);
    }

    /** Stop polling, e.g. the activity is being destroyed. */
    void stop() {
        // Only cancels pending ticks; it does not set gone or run onGone, and the cover stays
        // attached.
        handler.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            int state;
            String last;
            try {
                // Both native calls sit inside one try, so if either is unlinked the cover hides
                // instead of crashing on the main thread.
                state = GameHost.nativeLoadState();
                last = GameHost.nativeLastStatus();
            } catch (UnsatisfiedLinkError e) {
                // Native lib missing: get out of the way instead of polling into a void.
                Log.e(TAG, "Loading screen natives missing", e);
                hide();
                return;
            }
            // A loaded state ends polling right away, whatever the status text says.
            if (state >= 2) {
                hide();
                return;
            }
            // dead only checks the start or body of the native string; it affects the text shown
            // when state is 0 and the colour in every case.
            final boolean dead = last != null
                    && (last.startsWith("Disconnected") || last.startsWith("Can't") || last.contains("refused"));
            if (state == 0) {
                // While state is 0, native text appears only for a failure; otherwise the generic
                // loading string stays.
                status.setText(dead ? NativeText.status(activity, last) : L10n.s(activity, R.string.game_loading));
            } else {
                // Set only once, so the 20 s window counts from the first non-zero state, not from
                // the latest tick. Example: first seen at 5 000 ms uptime, the cover drops on the
                // first tick after 25 000 ms.
                if (readySince == 0) readySince = SystemClock.uptimeMillis();
                // Any non-empty native status wins over the generic joining string.
                status.setText(last != null && !last.isEmpty()
                        ? NativeText.status(activity, last) : L10n.s(activity, R.string.game_joining));
                // Backstop: never strand the player behind us just because the load signal
                // didn't come.
                if (SystemClock.uptimeMillis() - readySince > GIVE_UP_MS) {
                    hide();
                    return;
                }
            }
            // The colour is reset on every tick, so a status that stops matching the failure
            // prefixes returns to the normal colour.
            status.setTextColor(dead ? Ui.DANGER : Ui.TEXT_2);
            // Reached only when this tick did not hide, so the loop ends as soon as hide() runs.
            handler.postDelayed(this, POLL_MS);
        }
    };

    private void hide() {
        // Makes hide() idempotent, so onGone runs at most once even if it is reached from several
        // branches.
        if (gone) return;
        gone = true;
        handler.removeCallbacks(tick);
        // onGone runs at the start of the 400 ms fade, not when it ends.
        if (onGone != null) onGone.run();
        root.animate().alpha(0f).setDuration(400).withEndAction(new Runnable() {
            // Going GONE after the fade stops the root from swallowing touches and makes isShown()
            // false, which ends the Spinner's redraw loop.
            @Override public void run() { root.setVisibility(View.GONE); }
        }).start();
    }

    /**
     * Density-independent pixels to pixels, truncated toward zero; e.g. on a display with density
     * 2.0, dp(15) gives 30.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                activity.getResources().getDisplayMetrics());
    }

    /** A small gradient spinning arc, drawn instead of a ProgressBar. */
    private static final class Spinner extends View {
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Spinner(Activity activity) {
            super(activity);
            // One stroke width is shared by arc and track, so the arc lies exactly over the faint
            // ring.
            float stroke = Ui.dp(activity, 3);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(stroke);
            arc.setStrokeCap(Paint.Cap.ROUND);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(stroke);
            track.setColor(0x1FFFFFFF);
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float inset = arc.getStrokeWidth();
            // Insetting the oval by the stroke width keeps the thick stroke inside the view
            // bounds.
            box.set(inset, inset, w - inset, h - inset);
            // The sweep is centred in the view, so colour runs from transparent to solid around
            // the circle; it is rebuilt whenever the size changes.
            arc.setShader(new SweepGradient(w / 2f, h / 2f,
                    new int[] { 0x002A45FF, 0xFF2A45FF, 0xFFA9B6FF }, null));
        }

        @Override protected void onDraw(Canvas canvas) {
            // One turn every 900 ms, derived from the clock rather than frame counts. Example:
            // uptime 1 350 gives 450/900 × 360 = 180°.
            float rotation = (SystemClock.uptimeMillis() % 900) / 900f * 360f;
            canvas.drawOval(box, track);
            canvas.save();
            canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
            // A 300° arc leaves a 60° gap, which is what makes the rotation visible.
            canvas.drawArc(box, 0, 300, false, arc);
            canvas.restore();
            // Keeps requesting frames only while the view and its ancestors are visible; once the
            // cover is GONE, drawing stops.
            if (isShown()) postInvalidateOnAnimation();
        }
    }
}
