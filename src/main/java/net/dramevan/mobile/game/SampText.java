package net.dramevan.mobile.game;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор текста SA-MP: инлайн-теги цвета вида {@code {RRGGBB}}.
 */
public final class SampText {
    private SampText() {}

    /** Фрагмент текста с цветом argb (0xAARRGGBB). */
    public static final class Run {
        public final String text;
        public final int argb;
        Run(String text, int argb) { this.text = text; this.argb = argb; }
    }

    private static final Pattern COLOR_CODE = Pattern.compile("\\{([0-9A-Fa-f]{6})\\}");

    /**
     * Режет строку на цветные куски. Тег `{RRGGBB}` действует со своей позиции
     * до следующего тега; цвет из тега всегда непрозрачный. До первого тега
     * используется {@code plainArgb}.
     */
    public static java.util.List<Run> runs(String text, int plainArgb) {
        java.util.ArrayList<Run> out = new java.util.ArrayList<>();
        // Null text yields an empty list, never null.
        if (text == null) return out;
        Matcher m = COLOR_CODE.matcher(text);
        int at = 0;
        int color = plainArgb;
        while (m.find()) {
            add(out, text.substring(at, m.start()), color);
            // SA-MP tags carry no alpha. Opaque alpha is forced, so a tag also replaces any
            // transparency from plainArgb.
            color = 0xFF000000 | Integer.parseInt(m.group(1), 16);
            at = m.end();
        }
        // Text after the last tag, or the whole string if there are no tags, keeps the current
        // color.
        add(out, text.substring(at), color);
        return out;
    }

    private static void add(java.util.List<Run> runs, String chunk, int color) {
        // Empty pieces are skipped, so adjacent tags or a leading tag produce no empty runs.
        if (!chunk.isEmpty()) runs.add(new Run(chunk, color));
    }

    /** Голый текст без тегов цвета. */
    public static String plain(String text) {
        // Only well-formed six-digit tags are removed; other braces stay in the text.
        return text == null ? "" : COLOR_CODE.matcher(text).replaceAll("");
    }

    /**
     * Разбирает шестнадцатеричный цвет RRGGBBAA в непрозрачный ARGB; альфа
     * отбрасывается. При ошибке разбора возвращает {@code fallback}.
     */
    public static int parseRgba(String hex, int fallback) {
        try {
            // A long is used because eight hex digits can exceed the int range.
            long rgba = Long.parseLong(hex.trim(), 16);
            // Example: "FF8800AA" → shift drops AA → 0xFFFF8800.
            return 0xFF000000 | (int) ((rgba >> 8) & 0xFFFFFF);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
