package net.dramevan.mobile.game;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/** The list of CLEO scripts the game found; tapping one starts it. */
final class CleoPicker {

    private final Activity activity;
    private final FrameLayout parent;
    private final Consumer<String> start;
    private FrameLayout scrim;

    CleoPicker(Activity activity, FrameLayout parent, Consumer<String> start) {
        this.activity = activity;
        this.parent = parent;
        this.start = start;
    }

    boolean onBack() {
        if (scrim == null) return false;
        close();
        return true;
    }

    void close() {
        View v = scrim;
        if (v == null) return;
        scrim = null;
        v.animate().cancel();
        v.animate().alpha(0f).setDuration(120).withEndAction(() -> parent.removeView(v)).start();
    }

    /** Script file names, such as "speed.csi"; shown without the suffix. */
    void show(List<String> scripts) {
        if (scrim != null || scripts.isEmpty()) return;
        scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(Ui.SCRIM);
        scrim.setClickable(true);
        scrim.setOnClickListener(v -> close());
        L10n.panel(scrim);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.glass(dp(20), dp(1)));
        card.setClipToOutline(true);
        card.setElevation(dp(12));
        card.setClickable(true);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPaddingRelative(dp(20), dp(12), dp(12), dp(6));
        View bar = new View(activity);
        bar.setBackground(Ui.accent(dp(2)));
        head.addView(bar, new LinearLayout.LayoutParams(dp(4), dp(20)));
        TextView title = Ui.text(activity, L10n.p(activity, R.plurals.mods_cleo_scripts,
            scripts.size(), scripts.size()), 17, Ui.TEXT, Ui.BOLD);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tp.setMarginStart(dp(12));
        head.addView(title, tp);
        IconButton close = new IconButton(activity, 1, false);
        close.setOnClickListener(v -> close());
        head.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        card.addView(head);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(10), 0, dp(10), dp(12));
        for (String file : scripts) {
            String name = file.toLowerCase(Locale.ROOT).endsWith(".csi")
                ? file.substring(0, file.length() - 4) : file;
            TextView row = Ui.text(activity, name, 15, Ui.TEXT, Ui.BOLD);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            row.setBackground(Ui.pressable(Ui.rounded(0x0AFFFFFF, dp(12)), dp(12)));
            row.setOnClickListener(v -> {
                close();
                start.accept(file);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(6);
            rows.addView(row, lp);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        int w = activity.getResources().getDisplayMetrics().widthPixels;
        scrim.setPadding(dp(12), dp(12), dp(12), dp(12));
        scrim.addView(card, new FrameLayout.LayoutParams(Math.min(dp(420), Math.round(w * 0.9f)), -2, Gravity.CENTER));
        parent.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(140).start();
    }

    private int dp(float v) {
        return Ui.dp(activity, v);
    }
}
