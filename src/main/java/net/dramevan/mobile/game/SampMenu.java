/*
 * Builds a floating SA-MP style menu card over the game from a flat array of string fields. The
 * card has a title with a close button, an optional column-heading row and a scrollable list of
 * rows. Positions given on a 640×448 grid are mapped to screen pixels, and the card is kept inside
 * its parent. Tapping a row, the close button or BACK first tears the card down, then reports
 * through Answer. By default Answer forwards to GameHost natives. The fields holder, card and
 * menuId hold the one open menu, and a new show() replaces it.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * Меню SA-MP, нарисованное поверх игры.
 */
final class SampMenu {
    private static final String TAG = "urphost";
    /** Шкала координат меню SA-MP (640×448). */
    private static final float CANVAS_W = 640f;
    private static final float CANVAS_H = 448f;

    /** Куда уходит выбор строки или выход из меню. */
    interface Answer {
        void select(int row);
        void exit();
    }

    private final Activity activity;
    private final FrameLayout parent;
    /**
     * A missing native method throws UnsatisfiedLinkError, which is caught and logged, so the
     * choice is dropped and no error propagates.
     */
    private Answer answer = new Answer() {
        @Override public void select(int row) {
            try { GameHost.nativeSampMenuSelect(row); } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Menu natives missing", e);
            }
        }
        @Override public void exit() {
            try { GameHost.nativeSampMenuExit(); } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Menu natives missing", e);
            }
        }
    };
    private FrameLayout holder;
    private LinearLayout card;
    /**
     * The value -1 means no menu is open. show() sets it and hide() compares against it.
     */
    private int menuId = -1;

    SampMenu(Activity a, FrameLayout f) { activity = a; parent = f; }

    void setAnswer(Answer a) { answer = a; }
    /**
     * holder is nulled at the start of close(), so this reports false while the fade-out is still
     * running.
     */
    boolean isShowing() { return holder != null; }

    /**
     * Returns false when there is no card or no part of it is visible. Otherwise it tests the
     * rounded raw touch point against the card's global visible rectangle.
     */
    boolean contains(MotionEvent e) {
        if (card == null) return false;
        Rect r = new Rect();
        if (!card.getGlobalVisibleRect(r)) return false;
        return r.contains(Math.round(e.getRawX()), Math.round(e.getRawY()));
    }

    /** BACK закрывает меню и сообщает о выходе. */
    boolean onBack() {
        if (holder == null) return false;
        exit();
        return true;
    }

    /**
     * A negative id closes whatever is open. Any other id closes only a matching menu, so with
     * menuId 3 a hide(5) does nothing.
     */
    void hide(int id) { if (id < 0 || id == menuId) close(); }

    void close() {
        final FrameLayout h = holder;
        if (h == null) return;
        // The state is reset before the animation, and the old view is kept in h for removal when
        // the fade ends. A show() during the fade then builds a new holder that this removal does
        // not touch.
        holder = null; card = null; menuId = -1;
        h.animate().cancel();
        h.animate().alpha(0f).setDuration(120)
            .withEndAction(() -> parent.removeView(h)).start();
    }

    private void exit() {
        // close() runs before the callback, so a callback that opens a new menu is not closed by
        // this one.
        close();
        answer.exit();
    }

    private void pick(int row) {
        close();
        answer.select(row);
    }

    /**
     * Показывает меню. {@code fields}: [1] id, [2] флаг ('0' — ни одна строка не
     * выбирается), [3] заголовок, [4] x, [5] y, [6] headerW, [7] colW, [8] число колонок
     * ("2" — две), [9] и [10] подписи колонок, [11] rowFlags, [12…] строки.
     * {@code rowFlags} — по символу на строку ('0' = не выбирается); строки без
     * символа выбираемы.
     */
    void show(String[] fields) {
        int id = parseInt(field(fields, 1), -1);
        // Only an exact "0" disables selection. A missing field reads as "", so the menu stays
        // interactive.
        boolean interactive = !"0".equals(field(fields, 2));
        String header = field(fields, 3);
        float x = parseFloat(field(fields, 4));
        float y = parseFloat(field(fields, 5));
        float headerW = parseFloat(field(fields, 6));
        float colW = parseFloat(field(fields, 7));
        boolean columns2 = "2".equals(field(fields, 8));
        String head2a = field(fields, 9);
        String head2b = field(fields, 10);
        String flags = field(fields, 11);
        // Rows are the fields from index 12 on. Math.max gives zero rows when fewer than 12 fields
        // arrive.
        String[][] rows = new String[Math.max(0, fields.length - 12)][];
        for (int i = 12; i < fields.length; i++) {
            // Колонки строки разделены символом 0x1E.
            String[] p = fields[i].split("\u001e", -1);
            rows[i - 12] = new String[]{p[0], p.length > 1 ? p[1] : ""};
        }
        // colW is zeroed for single-column menus, so it adds nothing to the width calculation.
        show(id, interactive, header, x, y, headerW, columns2 ? colW : 0f, columns2, head2a, head2b, flags, rows);
    }

    void show(int id, boolean interactive, String header,
              float x, float y, float headerW, float colW, boolean columns2, String head2a, String head2b,
              String flags, String[][] rows) {
        // A menu that is already open is removed at once, with no fade, before the new one is
        // built.
        if (holder != null) { FrameLayout old = holder; holder = null; parent.removeView(old); }
        menuId = id;

        holder = new FrameLayout(activity);
        holder.setClipChildren(false);
        int padding = dp(12);
        holder.setPadding(padding, padding, padding, padding);

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.rounded(0xF5101319, dp(18), dp(1), Ui.GLASS_BORDER));
        // Clipping to the rounded background keeps row highlights inside the card's corners.
        card.setClipToOutline(true);
        card.setElevation(dp(12));
        // Being clickable lets the card take touches that land between or around rows.
        card.setClickable(true);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), dp(10), dp(8), dp(8));
        View accent = new View(activity);
        accent.setBackground(Ui.accent(dp(2)));
        head.addView(accent, new LinearLayout.LayoutParams(dp(4), dp(18)));
        // Заголовок — единственный растущий элемент шапки.
        TextView title = Ui.text(activity, header.isEmpty() ? L10n.s(activity, R.string.game_samp_menu) : header,
            16f, Ui.TEXT, Ui.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = dp(10);
        head.addView(title, tlp);
        IconButton stop = new IconButton(activity, IconButton.CLOSE, false);
        stop.setOnClickListener(v -> exit());
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(34), dp(34));
        slp.leftMargin = dp(8);
        head.addView(stop, slp);
        card.addView(head);

        // The heading row is shown only if a heading is non-blank. The second heading counts only
        // in two-column mode.
        if (!head2a.trim().isEmpty() || (columns2 && !head2b.trim().isEmpty())) {
            LinearLayout cols = row(head2a, columns2 ? head2b : null, headerW, colW, Ui.TEXT_MUTED, true);
            cols.setPadding(dp(20), dp(2), dp(20), dp(6));
            card.addView(cols);
        }
        View hr = new View(activity);
        hr.setBackgroundColor(0x1AFFFFFF);
        card.addView(hr, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(6), dp(4), dp(6), dp(6));

        for (int i = 0; i < rows.length; i++) {
            // Строка выбираема, если меню активно и её флаг не '0'; без флага — выбираема.
            boolean selectable = interactive && (i >= flags.length() || flags.charAt(i) != '0');
            String[] cell = rows[i];
            LinearLayout r = row(cell[0], columns2 ? cell[1] : null, headerW, colW,
                selectable ? Ui.TEXT : Ui.TEXT_MUTED, false);
            r.setPadding(dp(14), dp(11), dp(14), dp(11));
            // Even rows get a faint stripe, odd rows are transparent.
            int bg = i % 2 == 0 ? 0x0DFFFFFF : 0x00000000;
            if (selectable) {
                r.setBackground(Ui.pressable(Ui.rounded(bg, dp(10)), dp(10)));
                final int index = i;
                r.setOnClickListener(v -> pick(index));
            } else {
                r.setBackground(Ui.rounded(bg, dp(10)));
                // Rows that cannot be picked are dimmed and get no click listener.
                r.setAlpha(0.55f);
            }
            body.addView(r, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Прокручиваемый список строк.
        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(true);
        sv.addView(body);
        // Zero height with weight 1 gives the list the space left under the header, so long lists
        // scroll inside the card.
        card.addView(sv, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int sw = dm.widthPixels, sh = dm.heightPixels;

        // Ширина плашки — из ширин колонок SA-MP, зажатая между минимумом и максимумом.
        float mw = headerW + (columns2 ? colW : 0f);
        // For example, headerW 160 + colW 120 = 280, and on a 1920 px screen 280/640×1920 = 840
        // px. The clamp then applies. If minW exceeds maxW on a narrow screen, minW wins.
        int wantW = Math.round(mw / CANVAS_W * sw);
        int minW = dp(columns2 ? 300 : 240);
        int maxW = Math.min(dp(columns2 ? 460 : 380), sw - padding * 2);
        wantW = Math.max(minW, Math.min(wantW, maxW));

        // Позиция меню из координат SA-MP в пиксели экрана.
        float cx = x / CANVAS_W * sw;
        float cy = y / CANVAS_H * sh;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            wantW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        holder.addView(card, lp);
        // The card's size is only known after layout, so placement is redone on every layout
        // change.
        card.addOnLayoutChangeListener((v, l, t, r, b, o1, o2, o3, o4) -> place(v, cx, cy));

        parent.addView(holder, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.setAlpha(0f);
        holder.animate().alpha(1f).setDuration(140).start();
    }

    /** Ставит карточку в точку (x, y), но не даёт ей вылезти за пределы родителя. */
    private void place(View card, float x, float y) {
        // The parent is the holder. It is null once the card has been detached.
        View canvas = (View) card.getParent();
        if (canvas == null) return;
        // Left padding stands for every edge, since holder padding is the same dp(12) on all
        // sides.
        float pad = canvas.getPaddingLeft();
        // When the card is larger than the canvas, maxX falls below pad and the outer max pins the
        // card at pad.
        float maxX = canvas.getWidth() - pad - card.getWidth();
        float maxY = canvas.getHeight() - pad - card.getHeight();
        card.setX(Math.max(pad, Math.min(x, maxX)));
        card.setY(Math.max(pad, Math.min(y, maxY)));
    }

    private LinearLayout row(String col1, String col2, float headerW, float colW, int color, boolean head) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView labelCell = cell(col1, color, head, Gravity.START, false);
        r.addView(labelCell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
            col2 == null ? 1f : Math.max(1f, headerW)));
        if (col2 != null) {
            // Only body rows in the normal text colour get the accent colour in their value
            // column. Headings and muted rows keep the colour passed in.
            TextView valueCell = cell(col2, !head && color == Ui.TEXT ? 0xFFA9B6FF : color, head,
                Gravity.END, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.max(1f, colW));
            lp.leftMargin = dp(10);
            r.addView(valueCell, lp);
        }
        return r;
    }

    private TextView cell(String text, int color, boolean head, int gravity, boolean strong) {
        TextView t = Ui.text(activity, text, head ? 11f : 15f,
            color,
            head || strong ? Ui.BOLD : Ui.MEDIUM);
        if (head) { t.setAllCaps(true); t.setLetterSpacing(0.08f); }
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(gravity);
        return t;
    }

    /**
     * Absent fields read as "", which sends the parsers to their fallbacks.
     */
    private static String field(String[] p, int i) { return i < p.length ? p[i] : ""; }

    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static float parseFloat(String s) {
        try {
            float v = Float.parseFloat(s.trim());
            // NaN and infinity map to 0, which keeps the layout maths finite.
            return Float.isNaN(v) || Float.isInfinite(v) ? 0f : v;
        } catch (NumberFormatException e) { return 0f; }
    }

    private int dp(float v) { return Ui.dp(activity, v); }
}
