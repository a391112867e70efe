package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The chat readout itself — a {@link TextView} showing the newest N lines bottom-aligned, with
 * two behaviours:
 *
 * <ul>
 *   <li>It <b>fades out</b> after {@link ChatStyle#hideSeconds} of silence.</li>
 *   <li>It <b>scrolls back</b>: a drag walks the history, a "latest" pill jumps home, and 8 s
 *       after you stop, it follows again.</li>
 * </ul>
 *
 * <p>An open scroll-back view never fades: {@link #fadeOut()} does nothing while
 * {@code offset > 0}.
 *
 * <p>It all runs on the UI thread.
 */
final class ChatLog {

    /**
     * After the last drag or cancel, a scrolled-back view returns to the newest line once this
     * much time has passed.
     */
    private static final long BACK_TO_NEWEST_MS = 8000L;
    static final int DEFAULT_LINES = 10;
    static final int MAX_KEPT = 500;
    static final int MAX_LINES = 20;
    static final int MIN_LINES = 5;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most MAX_KEPT lines, so the deepest scroll-back is MAX_KEPT minus the visible line
     * count.
     */
    private final ChatHistory<CharSequence> lines = new ChatHistory<>(MAX_KEPT);
    /**
     * Locale.US keeps the digits in the stamp Latin under every device locale.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
    private final ChatText text;
    /** Host for the text. See {@link ChatBox}. */
    private final FrameLayout box;
    private final TextView pill;

    private ChatStyle style = ChatStyle.defaults();
    /** Lines scrolled back from the newest. 0 = following live. */
    private int offset;
    /** New lines that arrived while the user was reading back, for the "N new" pill. */
    private int unseen;
    /** The log has been hidden for inactivity. */
    private boolean faded;
    private boolean timestamps;
    private Runnable onTap;

    private final Runnable backToNewest = this::scrollToNewest;
    private final Runnable fade = this::fadeOut;

    ChatLog(Activity activity, float textSp) {
        this.activity = activity;
        text = new ChatText(activity);
        box = new ChatBox(activity, text);
        // Lines laid out above the box's top must not paint over whatever sits above the chat.
        box.setClipChildren(true);

        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        // A touch of extra spacing between lines.
        text.setLineSpacing(dp(1), 1.0f);
        text.setTypeface(Ui.BOLD);

        // Bottom-anchored: shorter logs sit at the bottom of the box.
        box.addView(text, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Runs once here because setStyle only reapplies the edge when the edge mode changes.
        applyEdge();

        // The "N new" return-to-live pill. Only shown off-newest.
        pill = Ui.text(activity, "", 11, 0xFFFFFFFF, Ui.BOLD);
        pill.setPadding(dp(10), dp(4), dp(10), dp(4));
        pill.setBackground(Ui.pressable(Ui.accent(dp(12)), dp(12)));
        pill.setElevation(dp(4));
        pill.setVisibility(View.GONE);
        pill.setOnClickListener(v -> scrollToNewest());
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        pillLp.rightMargin = dp(4);
        pillLp.bottomMargin = dp(2);
        box.addView(pill, pillLp);

        box.setOnTouchListener(new Scroller());
    }

    /** The widget to add to the overlay. */
    View view() {
        return box;
    }

    // ----- appearance ----------------------------------------------------------------------

    /** Live size change — text scales but line count is unchanged. */
    void setTextSize(float sp) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // The line height follows the text size, so the box height has to be worked out again for
        // the same line count.
        setLines(style.lines);
    }

    void setStyle(ChatStyle s) {
        ChatStyle old = style;
        style = s;
        // The size is also set when the view reports no size yet, so the first style always takes
        // effect even when its textSp equals the old one.
        if (old.textSp != s.textSp || text.getTextSize() <= 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.textSp);
        }
        // Only touch the glyph paint when the mode actually changes.
        if (old.edge != s.edge) {
            applyEdge();
        }
        // Padding only goes with a visible background, so a transparent log sits flush with the
        // box edge.
        int pad = s.background > 0 ? dp(4) : 0;
        text.setPadding(pad, 0, pad, 0);
        // No background drawable at all when the opacity is 0.
        text.setBackground(s.background > 0
                ? Ui.rounded(s.backgroundArgb(), dp(6)) : null);
        // Height follows the chosen line count.
        setLines(s.lines);
        wake();
    }

    ChatStyle style() {
        return style;
    }

    /**
     * Apply the glyph edge. The outline goes through {@link ChatText}'s second
     * {@link StaticLayout}; the shadow mode uses {@code setShadowLayer}.
     */
    private void applyEdge() {
        text.setOutline(style.edge == ChatStyle.EDGE_OUTLINE ? dp(2.2f) : 0f);
        // The shadow is only set in the shadow mode; the other two clear it.
        if (style.edge == ChatStyle.EDGE_SHADOW) {
            text.setShadowLayer(dp(2.5f), 0f, dp(0.5f), 0xF2000000);
        } else {
            text.setShadowLayer(0f, 0f, 0f, 0);
        }
    }

    /** Runs when the readout is tapped. */
    void setOnTap(Runnable r) {
        onTap = r;
    }

    int lines() {
        return style.lines;
    }

    /** Pixels one line needs at the current size. */
    int lineHeight() {
        return text.getLineHeight();
    }

    /** The window height needed to show {@code lines} lines at the current size. */
    int heightFor(int lines) {
        // The extra 2 dp leaves room for the extra line spacing. For example, 10 lines at 20 px
        // each give 200 px plus 2 dp.
        return lines * lineHeight() + dp(2);
    }

    /**
     * Resize the readout to {@code count} lines, clamped to the allowed range, and store the
     * count in the style.
     */
    void setLines(int count) {
        // Clamps to the ChatStyle range, not to this class's MIN_LINES and MAX_LINES constants.
        count = Math.max(ChatStyle.MIN_LINES, Math.min(ChatStyle.MAX_LINES, count));
        if (count != style.lines) {
            style = style.withLines(count);
        }
        android.widget.FrameLayout.LayoutParams lp =
                (android.widget.FrameLayout.LayoutParams) box.getLayoutParams();
        // The height is only written when it changes, so repeated calls do not trigger extra
        // layout passes; with no layout params yet the box keeps its size until it is attached.
        if (lp != null && lp.height != heightFor(count)) {
            lp.height = heightFor(count);
            box.setLayoutParams(lp);
        }
        render();
    }

    /** Live width change. */
    void setWidth(int px) {
        android.widget.FrameLayout.LayoutParams lp =
                (android.widget.FrameLayout.LayoutParams) box.getLayoutParams();
        if (lp != null && lp.width != px) {
            lp.width = px;
            box.setLayoutParams(lp);
        }
    }

    /** Live width, from the layout params when they hold one, else the measured width. */
    int width() {
        android.widget.FrameLayout.LayoutParams lp =
                (android.widget.FrameLayout.LayoutParams) box.getLayoutParams();
        return lp != null && lp.width > 0 ? lp.width : box.getWidth();
    }

    /** Live on-screen rectangle. */
    RectF bounds() {
        android.widget.FrameLayout.LayoutParams lp =
                (android.widget.FrameLayout.LayoutParams) box.getLayoutParams();
        // Uses the height from the layout params while the box has not been measured yet, so
        // callers get a real rectangle before the first layout.
        float h = lp != null && lp.height > 0 ? lp.height : box.getHeight();
        return new RectF(box.getX(), box.getY(), box.getX() + width(), box.getY() + h);
    }

    void setTimestamps(boolean on) {
        if (timestamps != on) {
            timestamps = on;
            render();
        }
    }

    boolean timestamps() {
        return timestamps;
    }

    // ----- history -------------------------------------------------------------------------

    ChatHistory<CharSequence> history() {
        return lines;
    }

    /**
     * Append one already-composed line; its styling is kept across redraws.
     */
    void add(CharSequence styled) {
        // The plain-text copy is stored next to the styled one, and the arrival time is kept for
        // the timestamp prefix.
        lines.add(new ChatHistory.Line<>(styled, styled.toString(), System.currentTimeMillis()));

        // A new line arriving while reading back keeps the view where it is, and the pill tells
        // you there is more below. At offset 0 we are following anyway.
        if (offset > 0) {
            // This keeps the same lines on screen as the window slides, but stops at the oldest
            // line once the history is full. For example, at offset 3, a new line moves it to 4.
            offset = Math.min(offset + 1, maxOffset());
            unseen++;
        }
        render();
        wake();
    }

    /** The line as it is drawn, timestamp included. */
    CharSequence shown(ChatHistory.Line<CharSequence> line, boolean withStamp) {
        if (!withStamp) {
            return line.shown;
        }
        SpannableStringBuilder b = new SpannableStringBuilder();
        // The clock is not thread-safe. This is fine here only because everything runs on the UI
        // thread.
        b.append('[').append(clock.format(new Date(line.time))).append("] ");
        // The colour span covers only the stamp and its brackets, so the line's own spans keep
        // their colours.
        b.setSpan(new ForegroundColorSpan(STAMP_COLOR), 0, b.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.append(line.shown);
        return b;
    }

    static final int STAMP_COLOR = 0xFFB4BCCB;

    /** How far back you can scroll: everything off the top of the window. */
    private int maxOffset() {
        // For example, 30 kept lines with 10 shown allow scrolling back 20 lines. With fewer lines
        // than the window, it returns 0.
        return Math.max(0, lines.size() - style.lines);
    }

    // ----- scrolling -----------------------------------------------------------------------

    /**
     * Scroll back by {@code d} lines (positive = back in time, negative = toward newest).
     */
    private void scrollBy(int d) {
        int target = Math.max(0, Math.min(maxOffset(), offset + d));
        if (target == offset) {
            return;
        }
        offset = target;
        // Reaching the newest line by dragging counts as having seen everything, so the pill goes
        // away.
        if (offset == 0) {
            unseen = 0;
        }
        render();
    }

    void scrollToNewest() {
        // Cancels the pending auto-return, so a tap on the pill and the timer cannot both run.
        handler.removeCallbacks(backToNewest);
        if (offset != 0 || unseen != 0) {
            offset = 0;
            unseen = 0;
            render();
        }
        wake();
    }

    // ----- idle fade -----------------------------------------------------------------------

    /**
     * Note activity: cancel any pending fade, restore a faded log and start the idle countdown.
     */
    void wake() {
        handler.removeCallbacks(fade);
        // Only a faded log animates back in, so frequent wakes do not restart the alpha animation.
        if (faded) {
            faded = false;
            text.animate().cancel();
            text.animate().alpha(1f).setDuration(150).start();
        }
        if (style.hideSeconds > 0) {
            // The value is multiplied as a long, so seconds never overflow when turned into
            // milliseconds.
            handler.postDelayed(fade, style.hideSeconds * 1000L);
        }
    }

    /** Hold the log visible: shown, with no fade pending. */
    void hold() {
        wake();
        // wake may have just queued a fade, so it is removed again to keep the log on screen.
        handler.removeCallbacks(fade);
    }

    /** Has the log been hidden for inactivity? */
    boolean isFaded() {
        return faded;
    }

    private void fadeOut() {
        // Never fade while hide-for-inactivity is off, or while the user is reading back.
        if (style.hideSeconds <= 0 || offset > 0) {
            return;
        }
        faded = true;
        text.animate().cancel();
        text.animate().alpha(0f).setDuration(400).start();
    }

    // ----- drawing -------------------------------------------------------------------------

    /** Show the window of lines ending {@code offset} lines before the newest, and the pill. */
    private void render() {
        // The window ends offset lines before the newest. At offset 0 it shows the last
        // style.lines lines.
        int end = lines.size() - offset;
        SpannableStringBuilder b = new SpannableStringBuilder();
        // The start is clamped at 0, so a short history shows every line.
        for (int i = Math.max(0, end - style.lines); i < end; i++) {
            if (b.length() > 0) {
                b.append('\n');
            }
            b.append(shown(lines.get(i), timestamps));
        }
        text.setText(b);
        if (offset > 0) {
            pill.setText(unseen > 0
                    ? L10n.p(activity, R.plurals.game_chat_new, unseen, unseen)
                    : L10n.s(activity, R.string.game_chat_latest));
            pill.setVisibility(View.VISIBLE);
        } else {
            pill.setVisibility(View.GONE);
        }
    }

    private int dp(float value) {
        return Ui.dp(activity, value);
    }

    private final class Scroller implements View.OnTouchListener {
        /** Pixels dragged past slop before it counts as a scroll rather than a tap. */
        private final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        private float downY, lastY, carry;
        private boolean dragged;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Touches pass through while faded, above the text, or when there is nothing
                    // to show.
                    if (faded || e.getY() < box.getHeight() - Math.min(box.getHeight(), text.getHeight())
                            || lines.isEmpty()) {
                        return false;
                    }
                    downY = lastY = e.getY();
                    carry = 0;
                    dragged = false;
                    // Holding the log still while a finger is on it: no countdown under the scroll.
                    handler.removeCallbacks(backToNewest);
                    handler.removeCallbacks(fade);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    if (!dragged && Math.abs(e.getY() - downY) > slop) {
                        dragged = true;
                        // Re-anchor at the crossing, so the slop distance is not scrolled in one jump.
                        lastY = e.getY();
                    }
                    if (dragged) {
                        carry += e.getY() - lastY;
                        lastY = e.getY();
                        // Guarded against a zero line height, so the loops below always end.
                        int lh = Math.max(1, lineHeight());
                        // Leftover motion is kept in carry, so slow drags still add up to whole
                        // lines.
                        while (carry >= lh) {
                            scrollBy(1); // dragging down reveals older lines
                            carry -= lh;
                        }
                        while (carry <= -lh) {
                            scrollBy(-1);
                            carry += lh;
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    // A press that never moved past the slop counts as a tap.
                    if (!dragged && onTap != null) {
                        onTap.run();
                    }
                    // Put the countdowns back only once the finger is lifted.
                    if (offset > 0) {
                        handler.postDelayed(backToNewest, BACK_TO_NEWEST_MS);
                    }
                    wake();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Same restore as UP.
                    if (offset > 0) {
                        handler.postDelayed(backToNewest, BACK_TO_NEWEST_MS);
                    }
                    wake();
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Hosts the bottom-anchored text, measures it at the box's inner width with unbounded
     * height, and clips any lines pushed above its top.
     */
    private static final class ChatBox extends FrameLayout {
        private final TextView text;

        ChatBox(Context c, TextView text) {
            super(c);
            this.text = text;
        }

        /**
         * Hide history that sits above the box's top: when the text is positioned above y=0, the
         * clip starts at the first line whose top is inside the box. Otherwise no clip.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            Layout layout = text.getLayout();
            Rect clip = null;
            // A clip is only needed when the bottom-anchored text is taller than the box and
            // sticks out above its top.
            if (layout != null && text.getTop() < 0) {
                int rowTop = text.getTop() + text.getTotalPaddingTop();
                for (int i = 0, n = layout.getLineCount(); i < n; i++) {
                    // The clip starts at a line top, so no line is ever shown cut in half at the
                    // top edge.
                    if (rowTop + layout.getLineTop(i) >= 0) {
                        clip = new Rect(0, rowTop + layout.getLineTop(i), getWidth(), getHeight());
                        break;
                    }
                }
            }
            // A null clip clears any clip left from an earlier layout.
            setClipBounds(clip);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            if (text.getVisibility() == View.GONE) {
                return;
            }
            int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            // An unspecified height lets the text grow past the box. Gravity.BOTTOM then pushes
            // the older lines above the top, where onLayout clips them.
            text.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    /**
     * The glyph stroke: a second static layout drawn BEHIND the body.
     *
     * <p>Rebuilt only when the text or the wrap width change.
     */
    static final class ChatText extends TextView {
        private float outline;
        private StaticLayout stroke;
        private CharSequence strokedFor;
        private int strokedWidth;

        ChatText(Context c) {
            super(c);
        }

        void setOutline(float px) {
            if (outline != px) {
                outline = px;
                stroke = null;
                invalidate();
            }
        }

        boolean hasOutline() {
            return outline > 0f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Layout layout = getLayout();
            if (outline > 0f && layout != null && getText().length() > 0) {
                CharSequence text = getText();
                // The check is by identity, because setText gives a new object whenever render
                // runs. This means the stroke is rebuilt only when the text or the wrap width
                // changes.
                if (stroke == null || strokedFor != text || strokedWidth != layout.getWidth()) {
                    TextPaint p = new TextPaint(getPaint());
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(outline);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    p.setColor(0xF2000000); // dark edge
                    // Without this, the stroke would copy the body's shadow when both are set.
                    p.clearShadowLayer();   // stroke the glyphs only, not a shadow
                    String s = text.toString();
                    // The stroke is built from plain text, so spans such as colour are dropped and
                    // it is drawn in a single dark colour. Every layout setting copied from the
                    // body must match, or the stroke would wrap and sit out of line with the
                    // glyphs.
                    stroke = StaticLayout.Builder.obtain(s, 0, s.length(), p, layout.getWidth())
                            .setAlignment(layout.getAlignment())
                            .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                            .setIncludePad(getIncludeFontPadding())
                            .setBreakStrategy(getBreakStrategy())
                            .setHyphenationFrequency(getHyphenationFrequency())
                            .build();
                    strokedFor = text;
                    strokedWidth = layout.getWidth();
                }
                canvas.save();
                // The stroke is moved into the padded text area, where super.onDraw draws the body
                // layout.
                canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
                stroke.draw(canvas);
                canvas.restore();
            }
            // The body is drawn last, so the stroke only shows around the glyph edges.
            super.onDraw(canvas);
        }
    }
}
