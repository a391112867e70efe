/*
 * Builds and shows one modal overlay at a time inside the host FrameLayout for server prompts: a
 * message box, a text or password input, or a plain or tab-separated list with an optional header
 * row. show() first dismisses any open dialog, then builds the header, the content and the footer
 * buttons, and adds a full-screen scrim that fades and scales in. The scrim field doubles as the
 * "is open" marker that the other methods check. Button taps, row taps, keyboard Done, the back
 * key and onBack() all go through finish(), which reports once through Answer.respond. close() on
 * its own removes the dialog without reporting. Titles, bodies and cells go through the Colorizer,
 * while button labels have their colour tags stripped.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

final class ServerDialog {
    /**
     * Receives the dialog id, whether it was confirmed, the chosen row index (-1 when no row was
     * picked; a list's own OK button reports 0) and the typed text ("" when there is no field).
     */
    interface Answer {
        void respond(int id, boolean ok, int sel, String value);
    }
    /**
     * Turns raw text with inline colour markup into styled text, with base as the default colour.
     */
    interface Colorizer {
        CharSequence color(String s, int base);
    }
    /**
     * Style codes for show(): 2, 4 and 5 build a row list and 1 and 3 add an input field; any
     * other value, including 0, gives a plain message box.
     */
    static final int STYLE_MSGBOX = 0, STYLE_INPUT = 1, STYLE_LIST = 2,
            STYLE_PASSWORD = 3, STYLE_TABLIST = 4, STYLE_TABLIST_HEADERS = 5;

    private final Activity activity;
    private final FrameLayout parent;
    private final Colorizer colors;

    /**
     * Non-null exactly while a dialog is open; it is the root view added to parent.
     */
    private FrameLayout scrim;
    private EditText field;
    /**
     * -1 means nothing to report, and finish() skips the callback for any negative id, so show()
     * with a negative id never answers.
     */
    private int id = -1;
    private Answer answer;
    private boolean list;
    private boolean hasCancel;

    ServerDialog(Activity activity, FrameLayout parent, Colorizer colors) {
        this.activity = activity;
        this.parent = parent;
        this.colors = colors;
    }

    boolean isShowing() { return scrim != null; }

    /**
     * State is cleared before the fade so isShowing() turns false at once and a following show()
     * can build a new scrim while the old one fades out; the captured reference lets the end
     * action remove only the old view.
     */
    void close() {
        if (scrim == null) return;
        // hideKeyboard() needs scrim's window token, so it has to run before scrim is nulled.
        hideKeyboard();
        FrameLayout dying = scrim;
        scrim = null;
        field = null;
        id = -1;
        // Stops a fade-in that may still be running, so the fade-out starts from the current
        // alpha.
        dying.animate().cancel();
        dying.animate().alpha(0f).setDuration(120L)
                .withEndAction(() -> parent.removeView(dying)).start();
    }

    /**
     * Returns true when it consumed the back press by cancelling the dialog, which reports
     * ok=false and sel=-1.
     */
    boolean onBack() {
        if (scrim == null) return false;
        finish(false, -1);
        return true;
    }

    void show(int id, int style, String header, String leftBtn, String rightBtn,
              String body, Answer answer) {
        // Any dialog still open is removed without its callback firing; only the new id and answer
        // will be reported.
        close();
        this.id = id;
        this.answer = answer;
        this.list = style == STYLE_LIST || style == STYLE_TABLIST
                || style == STYLE_TABLIST_HEADERS;
        boolean needsInput = style == STYLE_INPUT || style == STYLE_PASSWORD;

        scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(Ui.SCRIM);
        scrim.setClickable(true);                  // no swallowed-through touches
        scrim.setFocusable(true);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Ui.glass(Ui.dp(activity, 20), Ui.dp(activity, 1)));
        box.setClipToOutline(true);
        box.setElevation(Ui.dp(activity, 12));

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(20), dp(16), dp(20), dp(12));
        View tab = new View(activity);
        tab.setBackground(Ui.accent(dp(2)));
        head.addView(tab, new LinearLayout.LayoutParams(dp(4), dp(20)));
        TextView title = Ui.text(activity, colors.color(header, Ui.TEXT), 17, Ui.TEXT, Ui.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleLp.leftMargin = dp(12);
        head.addView(title, titleLp);
        box.addView(head);
        box.addView(divider());

        View content;
        if (list) {
            content = buildList(style, body);
        } else {
            LinearLayout pad = new LinearLayout(activity);
            pad.setOrientation(LinearLayout.VERTICAL);
            pad.setPadding(dp(20), dp(14), dp(20), dp(needsInput ? 10 : 8));
            if (!body.isEmpty()) {
                // Tabs become four spaces because plain message text has no columns.
                TextView msg = Ui.text(activity,
                        colors.color(body.replace("\t", "    "), Ui.TEXT_2), 14,
                        Ui.TEXT_2, Typeface.DEFAULT);
                msg.setLineSpacing(dp(3), 1f);
                msg.setIncludeFontPadding(true);
                pad.addView(msg);
            }
            ScrollView sv = new ScrollView(activity);
            sv.setVerticalScrollBarEnabled(true);
            sv.addView(pad);
            content = sv;
        }
        // Height 0 with weight 1 gives the content whatever height is left in the box after the
        // header and footer.
        box.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout foot = new LinearLayout(activity);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // Both labels lose their {RRGGBB} tags; an empty right label means no cancel button at
        // all.
        String ok = strip(leftBtn), cancel = strip(rightBtn);
        hasCancel = !cancel.isEmpty();
        if (hasCancel) {
            TextView b = button(cancel, false);
            b.setOnClickListener(v -> finish(false, -1));
            foot.addView(b, buttonLp());
        }
        // Message and input dialogs always get a confirm button, using the localized OK text when
        // the left label is empty. List dialogs only get one when the server named it, since
        // tapping a row already confirms.
        if (!list || ok.length() > 0) {
            TextView b = button(ok.isEmpty() ? L10n.s(activity, R.string.game_dialog_ok) : ok, true);
            b.setOnClickListener(v -> finish(true, list ? 0 : -1));
            LinearLayout.LayoutParams lp = buttonLp();
            lp.leftMargin = dp(10);
            foot.addView(b, lp);
        }

        // In input dialogs the field and the buttons share one row under the content; otherwise
        // the buttons sit alone at the bottom.
        if (needsInput) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(20), dp(4), dp(16), dp(16));
            row.addView(buildField(style == STYLE_PASSWORD),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl.leftMargin = dp(12);
            row.addView(foot, fl);
            box.addView(row);
        } else {
            foot.setPadding(dp(16), dp(8), dp(16), dp(16));
            box.addView(foot);
        }

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // For example, on an 800 px wide screen at density 2, dp(520) is 1040 and 0.92 × 800 is
        // 736, so the box is 736 px wide.
        int width = Math.min(dp(list ? 600 : 520), Math.round(dm.widthPixels * 0.92f));
        int margin = dp(12);
        // a dialog with a keyboard sits high so the field clears it.
        int bottomMargin = needsInput ? Math.round(dm.heightPixels * 0.42f) : margin;
        // For example, a 2000 px tall screen gives an input dialog 840 px of bottom padding, while
        // other dialogs get dp(12).
        scrim.setPadding(margin, margin, margin, bottomMargin);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                needsInput ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : Gravity.CENTER);
        scrim.addView(box, lp);
        parent.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        // The scrim fades from 0 to 1 over 140 ms while the box grows from 96% to full size over
        // 160 ms.
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(140L).start();
        box.setScaleX(0.96f);
        box.setScaleY(0.96f);
        box.animate().scaleX(1f).scaleY(1f).setDuration(160L).start();

        // close() nulled field, so it is non-null here only if buildField ran during this show().
        if (field != null) {
            field.requestFocus();
            // The keyboard is requested after a short delay, and field is checked again because
            // the dialog may have closed in the meantime.
            field.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && field != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }, 120L);
        }
    }

    /**
     * Returns "" for dialogs without an input field.
     */
    String typed() {
        return field != null ? field.getText().toString() : "";
    }

    /**
     * The scrim check makes a second tap after closing do nothing, so each dialog reports at most
     * once. id, the text and the callback are read before close(), because close() resets id and
     * field.
     */
    private void finish(boolean ok, int sel) {
        if (scrim == null) return;
        int reportId = id;
        String value = typed();
        Answer cb = answer;
        close();
        if (cb != null && reportId >= 0) cb.respond(reportId, ok, sel, value);
    }

    // --- tab lists -------------------------------------------------------

    private View buildList(int style, String body) {
        // Splits body into one row per line. In the headers style, the first line becomes a fixed
        // header above the scrolling rows and is not counted as a row. For example,
        // "A\tB\nx\t1\ny\t2\n" gives the header A|B, row x as index 0 and row y as index 1, and
        // the empty piece after the final newline is dropped.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(8), dp(6), dp(8), dp(6));

        // A limit of -1 keeps empty pieces, so blank lines in the middle stay as rows; only a
        // final empty piece is skipped below.
        String[] lines = body.split("\n", -1);
        int first = 0;
        if (style == STYLE_TABLIST_HEADERS && lines.length > 0) {
            LinearLayout head = row(lines[0], true, Ui.TEXT_MUTED);
            head.setPadding(dp(20), dp(10), dp(20), dp(8));
            root.addView(head);
            root.addView(divider());
            first = 1;
        }

        int rowIndex = 0;
        for (int i = first; i < lines.length; i++) {
            if (i == lines.length - 1 && lines[i].isEmpty()) continue; // trailing newline
            // Each row's index is captured for its click handler, so taps report the position
            // among shown rows, not the line number in body.
            int index = rowIndex++;
            LinearLayout line = row(lines[i], style != STYLE_LIST, Ui.TEXT);
            line.setPadding(dp(14), dp(13), dp(14), dp(13));
            // alternate per row
            line.setBackground(Ui.pressable(
                    Ui.rounded(index % 2 == 0 ? 0x0dffffff : 0, dp(12)), dp(12)));
            line.setOnClickListener(v -> finish(true, index));
            rows.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }

        ScrollView sv = new ScrollView(activity);
        sv.addView(rows);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    // header cells are muted small-caps, rows keep the client's column colors.
    private LinearLayout row(String raw, boolean tabs, int color) {
        // Lays out one line as cells in a horizontal row; the first cell is weighted wider and the
        // later cells are end-aligned.
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // Plain lists keep the whole line as one cell, while tab styles split it into columns,
        // keeping empty cells because of the -1 limit.
        String[] cells = tabs ? raw.split("\t", -1) : new String[]{raw};
        // A row counts as a header only by its colour, so a normal row passed TEXT_MUTED would be
        // styled as a header too.
        boolean header = color == Ui.TEXT_MUTED;
        for (int i = 0; i < cells.length; i++) {
            TextView cell = Ui.text(activity,
                    colors.color(cells[i], color), header ? 12 : 15, color,
                    header ? Ui.BOLD : i == 0 ? Ui.MEDIUM : Typeface.DEFAULT);
            if (header) {
                cell.setAllCaps(true);
                cell.setLetterSpacing(0.08f);
            }
            // Plain-list cells and multi-column cells stay on one line, while a tab-style line
            // with no tab may wrap.
            cell.setSingleLine(!tabs || cells.length > 1);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            if (i > 0) cell.setGravity(Gravity.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, i == 0 ? 1.6f : 1f);
            if (i > 0) lp.leftMargin = dp(10);
            line.addView(cell, lp);
        }
        return line;
    }

    // --- pieces ----------------------------------------------------------

    private View buildField(boolean password) {
        // Creates the EditText and stores it in field, where typed() and show()'s focus step read
        // it. The FrameLayout wrapper lets the password reveal toggle sit on top of the field.
        FrameLayout fr = new FrameLayout(activity);
        field = new EditText(activity);
        field.setSingleLine(true);
        field.setTextColor(Ui.TEXT);
        field.setHintTextColor(Ui.TEXT_MUTED);
        field.setTextSize(15 * Ui.textScale());
        field.setHint(password ? L10n.s(activity, R.string.game_dialog_password)
                : L10n.s(activity, R.string.game_dialog_type_here));
        // the reveal toggle paints over the text, so end padding reserves its strip.
        field.setPadding(dp(16), dp(12), dp(password ? 72 : 16), dp(12));
        field.setBackground(Ui.rounded(Ui.SURFACE_HIGHER, dp(14), dp(1), Ui.OUTLINE));
        // focus thickens the outline and gives it the accent colour.
        field.setOnFocusChangeListener((v, has) -> v.setBackground(Ui.rounded(
                Ui.SURFACE_HIGHER, dp(14), dp(has ? 2 : 1), has ? Ui.SUNSET : Ui.OUTLINE)));
        field.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        field.setTypeface(Typeface.DEFAULT);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Keyboard Done, or an Enter key-down, confirms with sel -1 and the typed text.
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                finish(true, -1);
                return true;
            }
            return false;
        });
        // Back released while the field has focus cancels the dialog, the same as onBack().
        field.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                finish(false, -1);
                return true;
            }
            return false;
        });
        fr.addView(field, new FrameLayout.LayoutParams(-1, -2));

        if (password) {
            TextView reveal = Ui.text(activity, L10n.s(activity, R.string.game_dialog_show), 12, Ui.SUNSET, Ui.BOLD);
            reveal.setLetterSpacing(0.08f);
            reveal.setPadding(dp(12), dp(10), dp(12), dp(10));
            EditText input = field;
            reveal.setOnClickListener(v -> {
                // Only the variation bits are compared, so the class bits do not affect whether
                // the text is currently hidden.
                boolean hidden = (input.getInputType() & InputType.TYPE_MASK_VARIATION)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                // The selection end is saved before the input type changes and restored
                // afterwards, clamped to 0..length.
                int at = input.getSelectionEnd();
                input.setInputType(InputType.TYPE_CLASS_TEXT
                        | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                input.setSelection(Math.max(0, Math.min(at, input.length())));
                // Setting a password input type can change the typeface, so the default is set
                // again, as was done after the first setInputType.
                input.setTypeface(Typeface.DEFAULT);
                reveal.setText(L10n.s(activity,
                        hidden ? R.string.game_dialog_hide : R.string.game_dialog_show));
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.END);
            lp.rightMargin = dp(6);
            fr.addView(reveal, lp);
        }
        return fr;
    }

    /**
     * The primary button has white text on the accent background; the secondary one has muted text
     * on a translucent, outlined background.
     */
    private TextView button(String label, boolean primary) {
        TextView b = Ui.text(activity, label, 14,
                primary ? 0xffffffff : Ui.TEXT_2, Ui.BOLD);
        b.setAllCaps(true);
        b.setLetterSpacing(0.06f);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);   // "CANCEL" must not wrap
        b.setMinWidth(dp(96));
        b.setPadding(dp(20), dp(12), dp(20), dp(12));
        b.setBackground(Ui.pressable(primary ? Ui.accent(dp(14))
                : Ui.rounded(0x14ffffff, dp(14), dp(1), Ui.GLASS_BORDER), dp(14)));
        return b;
    }

    private LinearLayout.LayoutParams buttonLp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View divider() {
        View v = new View(activity);
        v.setBackgroundColor(0x1affffff);
        // Half a dp tall, but never less than 1 px.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
        return v;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && scrim != null) imm.hideSoftInputFromWindow(scrim.getWindowToken(), 0);
    }

    // drops {RRGGBB} colour tags from button labels.
    private static String strip(String text) {
        // For example, "{FF0000}Yes " becomes "Yes"; tags with other than six hex digits are kept.
        return text.replaceAll("\\{[0-9A-Fa-f]{6}\\}", "").trim();
    }

    private int dp(float v) { return Ui.dp(activity, v); }
}
