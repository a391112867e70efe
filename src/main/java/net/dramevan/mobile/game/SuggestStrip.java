/*
 * Shows a horizontally scrolling row of chips with suggestions for a text input, and rebuilds the
 * row after every edit to that input. Each rebuild asks the Source for its current CommandSuggest
 * and history and turns the items returned for a limit of MAX into chips. The strip is hidden
 * whenever nothing comes back. Tapping a chip that has a fill value replaces the input text, and
 * that edit in turn triggers another rebuild.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** Floating chip strip offering command/autocomplete suggestions. */
final class SuggestStrip {

    /**
     * Limit passed to the suggester on each refresh; the strip shows as many chips as the
     * suggester returns for it.
     */
    static final int MAX = 10;

    /**
     * Both methods are called again on every refresh, so a replaced suggester or updated history
     * takes effect on the next edit.
     */
    interface Source {
        CommandSuggest suggest();
        List<String> history();
    }

    private final Activity activity;
    private final EditText input;
    private final Source source;
    private final LinearLayout chips;
    private final HorizontalScrollView scroll;

    SuggestStrip(Activity activity, EditText input, Source source) {
        this.activity = activity;
        this.input = input;
        this.source = source;
        chips = new LinearLayout(activity);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 6),
                Ui.dp(activity, 6), Ui.dp(activity, 6));
        // The scroll view is the view handed out by view(); it starts hidden until a refresh
        // yields items.
        scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackground(Ui.glass(Ui.dp(activity, 18), Ui.dp(activity, 1)));
        scroll.setElevation(Ui.dp(activity, 8));
        // Clips the chip row to the glass background's rounded outline, so chips scrolled to the
        // edge stay inside the corners.
        scroll.setClipToOutline(true);
        scroll.addView(chips);
        scroll.setVisibility(View.GONE);
        // Every change to the input rebuilds the chips, including the text set by fill.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                refresh();
            }
        });
    }

    View view() { return scroll; }

    void refresh() {
        // Chips are rebuilt from scratch each time, so no chip outlives the item it was made for.
        chips.removeAllViews();
        List<CommandSuggest.Item> items = source.suggest().suggest(
                input.getText().toString(), source.history(), MAX);
        for (CommandSuggest.Item item : items) {
            TextView chip = chip(activity, item, v -> fill(input, item));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(activity, 6);
            chips.addView(chip, lp);
        }
        // An empty result hides the strip instead of leaving an empty glass bar. Scrolling back to
        // the start keeps the first chip in view after each rebuild.
        scroll.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        scroll.scrollTo(0, 0);
    }

    /**
     * Only changes visibility; the next refresh, such as on the next edit, can show the strip
     * again.
     */
    void hide() { scroll.setVisibility(View.GONE); }

    /**
     * Items without a fill do nothing. Otherwise the caret moves to the end of the new text, so
     * typing continues from there.
     */
    static void fill(EditText input, CommandSuggest.Item item) {
        if (item.fill == null) return;
        input.setText(item.fill);
        input.setSelection(item.fill.length());
        input.requestFocus();
    }

    static TextView chip(Activity activity, CommandSuggest.Item item, View.OnClickListener click) {
        // The label is capped at 40 characters and the hint at 48, each count including the
        // ellipsis.
        SpannableStringBuilder spans = new SpannableStringBuilder(shorten(item.label, 40));
        String hint = item.hint;
        // A hint that starts with the label followed by a space is cut down to the rest, ignoring
        // case, so label go with hint Go north shows as go followed by north.
        if (hint.toLowerCase(Locale.ROOT).startsWith(item.label.toLowerCase(Locale.ROOT) + " "))
            hint = hint.substring(item.label.length() + 1).trim();
        // The hint is dropped when nothing remains after trimming or when it only repeats the
        // label.
        if (!hint.isEmpty() && !hint.equalsIgnoreCase(item.label)) {
            int start = spans.length();
            spans.append("  ").append(shorten(hint, 48));
            spans.setSpan(new ForegroundColorSpan(Ui.TEXT_MUTED), start, spans.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new RelativeSizeSpan(0.9f), start, spans.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Text colour marks the chip kind: secondary text for items with no fill, the gold accent
        // for history entries, and normal text for other suggestions.
        TextView chip = Ui.text(activity, spans, 12,
                item.fill == null ? Ui.TEXT_2
                        : (item.history ? Ui.SUNSET_GOLD : Ui.TEXT), Ui.BOLD);
        int verticalPad = Ui.dp(activity, 6);
        int horizontalPad = Ui.dp(activity, 12);
        int radius = Ui.dp(activity, 14);
        chip.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
        chip.setSingleLine(true);
        // Chips with no fill get a flat background with no press feedback and no click listener,
        // so they cannot be tapped.
        if (item.fill == null) {
            chip.setBackground(Ui.rounded(0x0affffff, radius));
        } else {
            chip.setBackground(Ui.pressable(
                    item.history ? Ui.rounded(0x266f82ff, radius, Ui.dp(activity, 1), 0x666f82ff)
                            : Ui.rounded(0x14ffffff, radius, Ui.dp(activity, 1), Ui.GLASS_BORDER),
                    radius));
            chip.setOnClickListener(click);
        }
        return chip;
    }

    private static String shorten(String value, int max) {
        // Keeps max-1 characters plus one ellipsis character, so a 45-character label with max 40
        // becomes 39 characters and the ellipsis, 40 in total; strings of max characters or fewer
        // pass unchanged.
        return value.length() > max ? value.substring(0, max - 1) + "…" : value;
    }
}
