/*
 * Draws one quick-command pill, or the round panel button when the label is null. widthFor lets
 * the layout size the pill before it is drawn. The label and press state live in fields; changing
 * either only invalidates, and onDraw paints the rounded fill, then either three lines or the
 * label, ellipsized to fit.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * A quick-command button: a pill with the command's label, or, with a null label, the round
 * button that opens the commands panel.
 */
final class QuickKey extends View {
    /**
     * Text size in sp; padding and width bounds in dp. widthFor and onDraw both use them.
     */
    private static final float TEXT_SP = 13f, PAD_DP = 14f, MIN_DP = 44f, MAX_DP = 180f;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Made by the same textPaint as widthFor, so the measured width and the drawn text agree.
     */
    private final Paint ink;
    private final RectF box = new RectF();
    private String label;
    private boolean pressed;

    QuickKey(Context context, String label) {
        super(context);
        ink = textPaint(context);
        // Round caps are for the three lines of the panel icon.
        ink.setStrokeCap(Paint.Cap.ROUND);
        setLabel(label);
    }

    void setLabel(String label) {
        this.label = label;
        // The panel button, which has no label, is announced by a fixed localized name.
        setContentDescription(label != null ? label : L10n.s(getContext(), R.string.gctl_key_commands));
        invalidate();
    }

    void setPressedLook(boolean on) {
        // Skips the redraw when the look does not change.
        if (pressed == on) return;
        pressed = on;
        invalidate();
    }

    /** The pill's width for a label, in pixels: the text and its padding, within 44..180 dp. */
    static float widthFor(Context context, String label) {
        // Example: a label 100 dp wide gives 128 dp; an empty or null label gives 28 dp, which is
        // raised to 44 dp.
        float w = textPaint(context).measureText(label == null ? "" : label) + 2 * dp(context, PAD_DP);
        return Math.max(dp(context, MIN_DP), Math.min(dp(context, MAX_DP), w));
    }

    private static Paint textPaint(Context context) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Ui.BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SP * Ui.textScale(),
            context.getResources().getDisplayMetrics()));
        return p;
    }

    private static float dp(Context context, float v) {
        return Ui.dp(context, v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Half the shorter side as the corner radius makes the ends fully round, and a square view
        // becomes a circle.
        float r = Math.min(w, h) / 2f;
        box.set(0, 0, w, h);
        fill.setColor(pressed ? 0xCC6F82FF : 0x8C101319);
        canvas.drawRoundRect(box, r, r, fill);
        ink.setColor(Ui.TEXT);
        float cx = w / 2f, cy = h / 2f;
        if (label == null) {
            // Three lines: the list of commands.
            float u = Math.min(w, h) * 0.2f;
            ink.setStrokeWidth(Math.max(1f, u * 0.3f));
            // Lines at -0.7u, 0 and +0.7u from the centre, each 2u long.
            for (int i = -1; i <= 1; i++) canvas.drawLine(cx - u, cy + i * u * 0.7f, cx + u, cy + i * u * 0.7f, ink);
            return;
        }
        String shown = label;
        // A layout scale can make the pill narrower than the label: the end is cut with an ellipsis.
        float room = w - dp(getContext(), PAD_DP);
        // room keeps half the padding on each side; a narrower pill cuts the label to fit.
        if (ink.measureText(shown) > room) {
            // breakText counts the characters that fit while leaving space for the ellipsis; the
            // count is clamped at 0.
            int n = ink.breakText(shown, true, room - ink.measureText("…"), null);
            shown = shown.substring(0, Math.max(0, n)) + "…";
        }
        // Shifting by half of descent plus ascent centres the glyphs vertically on cy.
        canvas.drawText(shown, cx, cy - (ink.descent() + ink.ascent()) / 2f, ink);
    }
}
