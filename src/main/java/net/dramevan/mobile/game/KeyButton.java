package net.dramevan.mobile.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * A round on-screen key. The label is drawn as text; a null label draws the chat bubble, and the
 * tokens "\u0001mic" and "\u0001radio" draw the talk and radio icons. A live key (talking, or
 * the drive-by that can fire) is drawn in the accent colour.
 */
final class KeyButton extends View {
    private static final String MIC = "\u0001mic", RADIO = "\u0001radio";

    private final String label;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private boolean pressed, live;

    KeyButton(Context context, String label) {
        super(context);
        this.label = label;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTypeface(Ui.BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        setContentDescription(label == null ? L10n.s(context, R.string.gctl_key_chat)
            : MIC.equals(label) ? L10n.s(context, R.string.gctl_key_talk)
            : RADIO.equals(label) ? L10n.s(context, R.string.gctl_key_radio) : label);
    }

    void setPressedLook(boolean on) {
        if (pressed == on) return;
        pressed = on;
        invalidate();
    }

    void setLive(boolean on) {
        if (live == on) return;
        live = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f;
        fill.setColor(live ? 0xE66F82FF : pressed ? 0x8CFFFFFF : 0x73000000);
        canvas.drawCircle(cx, cy, r - 1, fill);
        line.setStrokeWidth(Math.max(1f, size * 0.03f));
        line.setColor(live ? Ui.SUNSET_GOLD : 0x66FFFFFF);
        canvas.drawCircle(cx, cy, r - line.getStrokeWidth(), line);
        int ink = pressed && !live ? 0xFF0A0C11 : 0xFFFFFFFF;
        line.setColor(ink);
        line.setStrokeWidth(Math.max(1f, size * 0.06f));
        float u = size * 0.2f;
        if (label == null) {
            // A speech bubble with a tail at its lower left.
            box.set(cx - u * 1.2f, cy - u * 0.9f, cx + u * 1.2f, cy + u * 0.6f);
            canvas.drawRoundRect(box, u * 0.4f, u * 0.4f, line);
            canvas.drawLine(cx - u * 0.6f, cy + u * 0.6f, cx - u * 0.9f, cy + u * 1.1f, line);
        } else if (MIC.equals(label)) {
            box.set(cx - u * 0.45f, cy - u * 1.2f, cx + u * 0.45f, cy + u * 0.3f);
            canvas.drawRoundRect(box, u * 0.45f, u * 0.45f, line);
            box.set(cx - u * 0.85f, cy - u * 0.4f, cx + u * 0.85f, cy + u * 0.75f);
            canvas.drawArc(box, 0, 180, false, line);
            canvas.drawLine(cx, cy + u * 0.75f, cx, cy + u * 1.2f, line);
        } else if (RADIO.equals(label)) {
            // A walkie-talkie: body, grille and antenna.
            box.set(cx - u * 0.7f, cy - u * 0.6f, cx + u * 0.7f, cy + u * 1.2f);
            canvas.drawRoundRect(box, u * 0.25f, u * 0.25f, line);
            canvas.drawLine(cx - u * 0.3f, cy, cx + u * 0.3f, cy, line);
            canvas.drawLine(cx + u * 0.4f, cy - u * 0.6f, cx + u * 0.4f, cy - u * 1.3f, line);
        } else {
            text.setColor(ink);
            text.setTextSize(size * (label.length() <= 2 ? 0.38f : 0.26f));
            // Long labels shrink to fit inside the circle.
            float w = text.measureText(label);
            if (w > size * 0.72f) text.setTextSize(text.getTextSize() * size * 0.72f / w);
            canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2f, text);
        }
    }
}
