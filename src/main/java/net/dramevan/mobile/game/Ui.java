/*
 * Holds the host screen's shared look: a colour palette, three typefaces and a text scale, plus
 * factories that build rounded, gradient, glass and pressable backgrounds and scaled text views.
 * applyAccess rewrites the non-final colours and the scale in place. Every factory reads those
 * fields when it is called, so only views built after applyAccess pick up the new values. All of
 * this state is static and shared across the process.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shared styling and tiny view factories for the host screen.
 */
final class Ui {

    // Core palette.
    static final int BG = 0xff0a0c11;
    static final int SURFACE = 0xff12151d;
    static final int SURFACE_HIGH = 0xff1a1e29;
    static final int SURFACE_HIGHER = 0xff232838;
    static final int SUNSET = 0xff6f82ff;
    static final int SUNSET_GOLD = 0xffa9b6ff;
    static final int SUNSET_HOT = 0xff2a45ff;
    static final int TEXT = 0xfff2f4f8;
    // Access settings can switch the companion colours to readable variants.
    static int TEXT_2 = 0xff9aa3b5;      // secondary text
    static int TEXT_MUTED = 0xff647086;
    static int ONLINE = 0xff2ee59d;
    static int WARN = 0xffffc145;
    static int DANGER = 0xffff5a5f;
    static int SCRIM = 0x99000000;
    static int OUTLINE = 0xff2c3244;
    // Translucent fill for floating panels.
    static int GLASS = 0xe6101319;
    static int GLASS_BORDER = 0x33ffffff;   // hairline edge

    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    static final Typeface BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL);

    // One switch scales every dynamically-created label the host builds.
    private static float textScale = 1f;

    private Ui() {}

    /** Read colour choices and restyle the shared palette for this process. */
    static void applyAccess(AccessSettings settings) {
        // menuScale becomes the multiplier text() applies to every font size; above 1 it also
        // makes text() build GrowText labels.
        textScale = settings.menuScale();
        int mode = settings.colourMode;
        ONLINE = AccessColors.good(mode);
        WARN = AccessColors.warn(mode);
        DANGER = AccessColors.bad(mode);
        boolean strong = settings.highContrast;
        // Each of these six colours takes one of two values, and the values used when high
        // contrast is off equal the field initializers, so turning it off restores the defaults.
        TEXT_2 = strong ? 0xffcdd3de : 0xff9aa3b5;
        TEXT_MUTED = strong ? 0xffa8b1c2 : 0xff647086;
        OUTLINE = strong ? 0xff5c6682 : 0xff2c3244;
        GLASS = strong ? 0xfa0b0d12 : 0xe6101319;
        GLASS_BORDER = strong ? 0x8cffffff : 0x33ffffff;
        SCRIM = strong ? 0xb8000000 : 0x99000000;
    }

    static float textScale() { return textScale; }

    /**
     * Converts dp to whole pixels with rounding: 6 dp at a density of 2.625 gives 15.75, which
     * rounds to 16.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    static GradientDrawable rounded(int color, float radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    /**
     * Same shape as the two-argument form, with an outline stroke added.
     */
    static GradientDrawable rounded(int color, float radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable drawable = rounded(color, radiusPx);
        drawable.setStroke(strokeWidthPx, strokeColor);
        return drawable;
    }

    /**
     * Left-to-right gradient between the two sunset accent colours.
     */
    static GradientDrawable accent(float radiusPx) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{SUNSET, SUNSET_HOT});
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    // Translucent "glass" fill with a hairline border.
    static GradientDrawable glass(float radiusPx, int strokeWidthPx) {
        // Reads GLASS and GLASS_BORDER at call time, so panels made before applyAccess keep their
        // old colours.
        return rounded(GLASS, radiusPx, strokeWidthPx, GLASS_BORDER);
    }

    // Navigable control with a visible press response: a brighter glass
    // overlay while held.
    static Drawable pressable(android.graphics.drawable.Drawable content, float radiusPx) {
        // Overlay colour of the ripple shown while the control is pressed.
        android.content.res.ColorStateList overlay = android.content.res.ColorStateList.valueOf(
                0x33ffffff);
        // The rounded mask only bounds the ripple to the content's rounded shape; its colour is
        // not drawn.
        return new android.graphics.drawable.RippleDrawable(overlay, content,
                rounded(0xffffffff, radiusPx));
    }

    static TextView text(Context context, CharSequence value, float sizeSp, int color,
            Typeface typeface) {
        // Enlarged text gets labels that grow instead of clipping.
        TextView textView = textScale > 1f
                ? new GrowText(context) : new TextView(context);
        textView.setText(value);
        // The scale is applied to the size once at creation; later changes to textScale do not
        // resize existing labels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp * textScale);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    /**
     * Grows a leaf label's width instead of letting fixed-height or parent
     * budgets clip enlarged text. Only single-line labels grow; capped at 1.8x.
     */
    static final class GrowText extends TextView {
        GrowText(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Ellipsized labels already truncate, so they keep the width and height from the first
            // measure.
            if (getEllipsize() != null) return;
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Widening applies only when the parent forced an exact width.
            if (android.view.View.MeasureSpec.getMode(widthMeasureSpec)
                    == android.view.View.MeasureSpec.EXACTLY) {
                CharSequence content = getText();
                String value = content == null ? "" : content.toString();
                // Counts as a single line when the text is non-empty, has no line break, and is
                // either one word after trimming or limited to one line.
                boolean single = !value.isEmpty() && value.indexOf('\n') < 0
                        && (value.trim().indexOf(' ') < 0 || getMaxLines() == 1);
                if (single) {
                    int needed = (int) Math.ceil(android.text.Layout.getDesiredWidth(
                            content, getPaint())) + getCompoundPaddingLeft()
                            + getCompoundPaddingRight();
                    // Widening is capped at 1.8 times the given width: with a width of 100,
                    // needing 150 gives 150 and needing 200 gives 180.
                    if (needed > width) width = Math.min(needed, Math.round(width * 1.8f));
                }
            }
            // Re-measures with the final exact width and an unspecified height, so the text can
            // wrap at that width; the larger of the two heights is kept.
            if (android.view.View.MeasureSpec.getMode(heightMeasureSpec)
                    == android.view.View.MeasureSpec.EXACTLY || width != getMeasuredWidth()) {
                int hSpec = android.view.View.MeasureSpec.makeMeasureSpec(
                        width, android.view.View.MeasureSpec.EXACTLY);
                int vSpec = android.view.View.MeasureSpec.makeMeasureSpec(
                        0, android.view.View.MeasureSpec.UNSPECIFIED);
                super.onMeasure(hSpec, vSpec);
                height = Math.max(height, getMeasuredHeight());
            }
            // Reports the possibly widened width and the possibly larger height, either of which
            // can exceed the parent's exact specs.
            setMeasuredDimension(width, height);
        }
    }
}
