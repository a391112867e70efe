/*
 * Draws lines of colored text chunks into an offscreen ARGB bitmap and returns its pixels as an
 * int array, row by row. The typeface is picked from a synchronized cache, and the horizontal
 * scale is derived from a measured ASCII sample. Before drawing, code points the font cannot show
 * are swapped for their listed replacements. Widths are measured first, so each line can be
 * aligned before any chunk of it is drawn.
 */
package net.dramevan.mobile.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

final class MaterialText {
    /**
     * The 95 printable characters from space (0x20) to tilde (0x7E), used as a width sample.
     */
    static final String ASCII;

    private static final HashMap<String, Typeface> FACES = new HashMap<String, Typeface>();

    static {
        StringBuilder ascii = new StringBuilder();
        for (char c = 0x20; c < 0x007f; ++c)
            ascii.append(c);
        ASCII = ascii.toString();
    }

    private MaterialText() {
    }

    static native void nativeSetup();

    /**
     * Style bits combine into the cache key, so bold italic "serif" is stored as "serif/3";
     * synchronized because the HashMap is shared.
     */
    static synchronized Typeface face(String family, boolean bold, boolean italic) {
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        String key = family + "/" + style;
        Typeface typeface = FACES.get(key);
        if (typeface == null) {
            typeface = Typeface.create(family, style);
            FACES.put(key, typeface);
        }
        return typeface;
    }

    /**
     * The `!(x > 0f)` tests also reject NaN. For example, fontScale 50, size 20 and a sample width
     * of 800 give 1000 / 800 = 1.25; results are clamped to 0.75 through 1.33.
     */
    static float widthScale(Paint paint, float fontScale, float size) {
        if (!(fontScale > 0f) || !(size > 0f))
            return 1f;
        float width = paint.measureText(ASCII);
        if (!(width > 0f))
            return 1f;
        return Math.max(0.75f, Math.min(1.33f, fontScale * size / width));
    }

    static int[] render(int width, int height, String family, boolean bold,
            boolean italic, float size, float lineHeight, float baseline,
            float underline, float fontScale, int align, int transparent,
            String[] chunks, int[] colors, int[] lines, int lines_count,
            int[] substitutions) {
        // Sizes outside 1 to 1024 pixels on either side get null, the same as a failed render.
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024)
            return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(transparent);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTypeface(face(family, bold, italic));
            paint.setTextSize(size);
            paint.setTextScaleX(widthScale(paint, fontScale, size));
            if (bold && !paint.getTypeface().isBold())
                paint.setFakeBoldText(true);
            String[] texts = new String[chunks.length];
            for (int i = 0; i < chunks.length; ++i)
                texts[i] = plainer(paint, chunks[i], substitutions);
            float[] chunk_widths = new float[chunks.length];
            // At least one slot, so a lines_count of zero still allocates a valid array.
            float[] line_widths = new float[Math.max(1, lines_count)];
            for (int i = 0; i < texts.length; ++i) {
                float chunk_width = paint.measureText(texts[i]);
                chunk_widths[i] = chunk_width;
                int line = lines[i];
                // A line index outside the array adds nothing to any line's width.
                if (line >= 0 && line < line_widths.length)
                    line_widths[line] += chunk_width;
            }
            // Starting at -1 makes the first chunk set x through the alignment branch.
            int line = -1;
            float x = 0f;
            for (int i = 0; i < texts.length; ++i) {
                if (lines[i] != line) {
                    line = lines[i];
                    float line_width = line >= 0 && line < line_widths.length ? line_widths[line] : 0f;
                    // align 1 centers the line, 2 right-aligns it, and any other value starts it
                    // at 0.
                    if (align == 1)
                        x = (width - line_width) / 2f;
                    else if (align == 2)
                        x = width - line_width;
                    else
                        x = 0f;
                }
                paint.setColor(colors[i]);
                canvas.drawText(texts[i], x, line * lineHeight + baseline + underline, paint);
                x += chunk_widths[i];
            }
            int[] result = new int[width * height];
            bitmap.getPixels(result, 0, width, 0, 0, width, height);
            // The pixels were already copied out, so the bitmap's memory is released before
            // returning.
            bitmap.recycle();
            return result;
        } catch (RuntimeException ignored) {
            return null;
        } catch (OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * substitutions holds pairs, each code point followed by its replacement; only the first
     * matching pair counts. A replacement is used only when it is nonzero and the paint has no
     * glyph for the original. The builder is created only at the first swap, seeded with the text
     * before it, so an unchanged string is returned as is.
     */
    static String plainer(Paint paint, String text, int[] substitutions) {
        if (substitutions == null || substitutions.length < 2)
            return text;
        StringBuilder result = null;
        for (int i = 0; i < text.length();) {
            int code = text.codePointAt(i);
            int count = Character.charCount(code);
            int match = 0;
            for (int j = 0; j + 1 < substitutions.length; j += 2) {
                if (substitutions[j] == code) {
                    match = substitutions[j + 1];
                    break;
                }
            }
            if (match != 0 && !paint.hasGlyph(new String(Character.toChars(code)))) {
                if (result == null)
                    result = new StringBuilder(text.substring(0, i));
                result.appendCodePoint(match);
            } else if (result != null) {
                result.appendCodePoint(code);
            }
            i += count;
        }
        return result == null ? text : result.toString();
    }
}
