package net.dramevan.mobile.game;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/** The list of CLEO scripts the game found; tapping one starts it. */
final class CleoPicker {

    private final Activity activity;
    private final Sheet sheet;
    private final Consumer<String> start;

    CleoPicker(Activity activity, FrameLayout parent, Consumer<String> start) {
        this.activity = activity;
        this.sheet = new Sheet(activity, parent);
        this.start = start;
    }

    boolean onBack() {
        return sheet.onBack();
    }

    void close() {
        sheet.close();
    }

    /** Script file names, such as "speed.csi"; shown without the suffix. */
    void show(List<String> scripts) {
        if (sheet.isShowing() || scripts.isEmpty()) return;
        LinearLayout card = sheet.begin(this::close);
        LinearLayout head = sheet.header(20, 6, Ui.text(activity, L10n.p(activity, R.plurals.mods_cleo_scripts,
            scripts.size(), scripts.size()), 17, Ui.TEXT, Ui.BOLD));
        sheet.addClose(head, 0, this::close);
        card.addView(head);

        LinearLayout rows = sheet.addRows(card, 10);
        for (String file : scripts) {
            TextView row = Ui.text(activity, scriptName(file), 15, Ui.TEXT, Ui.BOLD);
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
        sheet.attach(card, 420, 0.9f, -2);
    }

    private int dp(float v) {
        return Ui.dp(activity, v);
    }

    /**
     * The script's name without its 4-character ".csi" suffix, in any letter case: "Speed.CSI"
     * is shown as "Speed".
     */
    static String scriptName(String file) {
        return file.toLowerCase(Locale.ROOT).endsWith(".csi") ? file.substring(0, file.length() - 4) : file;
    }
}
