/*
 * Draws one of four stroked glyphs centred on a round button. The background is fixed in the
 * constructor: the accent fill when primary, a faint white fill otherwise. setIcon can swap the
 * glyph later and repaints only on a real change. onDraw rebuilds one reused Path on every frame
 * and scales it to the shorter side, so the icon stays centred and in proportion in a view that
 * isn't square.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * A round button with a drawn glyph: 0 send, 1 close, 2 up, 3 down. A primary button sits on the
 * accent colour, the others on a faint glass fill.
 */
final class IconButton extends View {
    static final int SEND = 0, CLOSE = 1, UP = 2, DOWN = 3;

    private final boolean primary;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int glyph;

    IconButton(Context context, int glyph, boolean primary) {
        super(context);
        this.glyph = glyph;
        this.primary = primary;
        // A 100 dp radius is well over half of the 36 and 40 dp sizes the editor gives these
        // buttons.
        float round = Ui.dp(context, 100);
        setBackground(Ui.pressable(primary ? Ui.accent(round) : Ui.rounded(0x14FFFFFF, round), round));
        setClickable(true);
        setFocusable(true);
        // The paint only strokes, with round caps and joins, so every glyph is an outline with
        // soft ends.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Callers name the up and down buttons themselves.
        if (glyph == SEND) setContentDescription(L10n.s(context, R.string.card_send));
        if (glyph == CLOSE) setContentDescription(L10n.s(context, R.string.close));
    }

    void setIcon(int glyph) {
        // An unchanged glyph skips the redraw.
        if (this.glyph == glyph) return;
        this.glyph = glyph;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // u is 17% of the shorter side. For a 40 px view, u = 6.8 px and the stroke is 2.8 px.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, u = size * 0.17f;
        paint.setColor(primary ? 0xFFFFFFFF : Ui.TEXT);
        // The width never drops below 1 px, so a tiny view still shows its glyph.
        paint.setStrokeWidth(Math.max(1f, size * 0.07f));
        // The Path is reused across frames, so it must be cleared before each glyph.
        path.reset();
        switch (glyph) {
            case SEND:
                path.moveTo(cx - u, cy);
                path.lineTo(cx + u, cy);
                // The two strokes from just right of the centre meet at the tip (cx + u), making
                // the right-pointing arrowhead.
                path.moveTo(cx + u * 0.1f, cy - u * 0.9f);
                path.lineTo(cx + u, cy);
                path.lineTo(cx + u * 0.1f, cy + u * 0.9f);
                break;
            case CLOSE:
                path.moveTo(cx - u * 0.8f, cy - u * 0.8f);
                path.lineTo(cx + u * 0.8f, cy + u * 0.8f);
                path.moveTo(cx + u * 0.8f, cy - u * 0.8f);
                path.lineTo(cx - u * 0.8f, cy + u * 0.8f);
                break;
            default:
                // A chevron pointing up (2) or down (3).
                float d = glyph == UP ? 1 : -1;
                path.moveTo(cx - u, cy + d * u * 0.5f);
                path.lineTo(cx, cy - d * u * 0.5f);
                path.lineTo(cx + u, cy + d * u * 0.5f);
                break;
        }
        canvas.drawPath(path, paint);
    }
}
