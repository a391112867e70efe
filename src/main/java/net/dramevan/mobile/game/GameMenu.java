/*
 * Builds a modal in-game menu as a full-screen dimmed overlay on the given parent. The overlay
 * holds a centred card with a nick and server header, a close button and a scrollable grid of
 * tiles. The scrim field is the only state and doubles as the open flag: show builds the overlay
 * only when it is null, and close clears it before fading the view out. Every tile except Resume
 * goes through then, so the menu is already closing when the matching Actions callback runs.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * Игровое меню поверх экрана. Каждое действие отдаётся наружу через {@link Actions},
 * сам виджет только показывает и закрывает меню.
 */
final class GameMenu {

    /**
     * Callbacks the host supplies. The menu never does these jobs itself; each tile except Resume
     * is wired to exactly one of them.
     */
    interface Actions {
        void reconnect();
        void map();
        void players();
        void chatHistory();
        void settings();
        void gameSettings();
        void layout();
        /** Прислать отчёт о проблеме. */
        void sendReport();
        /** Выйти в лаунчер. */
        void showLauncher();
        void exitToLauncher();
    }

    private final Activity activity;
    private final FrameLayout parent;
    private final Actions actions;
    /**
     * Overlay currently on screen, or null when closed. It is nulled in close at once, while the
     * view itself stays in parent until its fade-out ends.
     */
    private FrameLayout scrim;

    GameMenu(Activity activity, FrameLayout parent, Actions actions) {
        this.activity = activity;
        this.parent = parent;
        this.actions = actions;
    }

    boolean isShowing() { return scrim != null; }

    /** Назад закрывает меню, если оно открыто. */
    boolean onBack() {
        // Returning false while closed lets the caller handle Back itself.
        if (scrim == null) return false;
        close();
        return true;
    }

    /**
     * The field is cleared before the 120 ms fade, so isShowing is false and show can build a
     * fresh overlay at once. The old view is captured in v and removed only in the end action.
     * Cancelling first stops a still-running fade-in from fighting the fade-out. A second call
     * while closed does nothing.
     */
    void close() {
        final View v = scrim;
        if (v == null) return;
        scrim = null;
        v.animate().cancel();
        v.animate().alpha(0f).setDuration(120).withEndAction(() -> parent.removeView(v)).start();
    }

    /** server — подзаголовок карточки наверху. */
    void show(String nick, String server) {
        // Repeated calls while open are ignored, so overlays never stack.
        if (scrim != null) return;
        scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(Ui.SCRIM);
        // A clickable scrim consumes touches so they don't reach the game view behind it, and any
        // tap outside the card closes the menu.
        scrim.setClickable(true);
        scrim.setOnClickListener(v -> close());
        L10n.panel(scrim);

        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.glass(dp(20), dp(1)));
        card.setClipToOutline(true);
        card.setElevation(dp(12));
        card.setClickable(true);   // чтобы тап по карточке не проваливался в скрим и не закрывал меню

        final LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPaddingRelative(dp(20), dp(12), dp(12), dp(10));

        final View bar = new View(activity);
        bar.setBackground(Ui.accent(dp(2)));
        head.addView(bar, new LinearLayout.LayoutParams(dp(4), dp(32)));

        final LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        // A null or empty nick falls back to the fixed title; a null server gives an empty
        // subtitle.
        final TextView title = Ui.text(activity, (nick != null && !nick.isEmpty())
                ? nick : "Unity Roleplay", 17, Ui.TEXT, Ui.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        titles.addView(title);
        final TextView sub = Ui.text(activity, server == null ? "" : server, 12, Ui.TEXT_2, Ui.MEDIUM);
        sub.setSingleLine(true);
        sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titles.addView(sub);
        // Width 0 with weight 1 gives the titles whatever space the bar and close button leave. A
        // long nick is therefore ellipsized instead of pushing the button off the card.
        final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tp.setMarginStart(dp(12));
        head.addView(titles, tp);

        final IconButton close = new IconButton(activity, IconButton.CLOSE, false);
        close.setOnClickListener(v -> close());
        head.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        card.addView(head);

        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(10), 0, dp(10), dp(12));
        // Four rows: three of three tiles and a last row of two, which makes each of its tiles
        // half the card wide.
        body.addView(row(
                item(R.string.game_menu_resume, R.string.game_menu_resume_sub,
                        Ui.SUNSET, this::close),
                item(R.string.game_menu_map, R.string.game_menu_map_sub, Ui.TEXT, () -> then(actions::map)),
                item(R.string.game_menu_players, R.string.game_menu_players_sub, Ui.TEXT, () -> then(actions::players))));
        body.addView(row(
                item(R.string.game_menu_chat, R.string.game_menu_chat_sub, Ui.TEXT, () -> then(actions::chatHistory)),
                item(R.string.game_menu_settings, R.string.game_menu_settings_sub, Ui.TEXT, () -> then(actions::settings)),
                item(R.string.game_menu_move_hud, R.string.game_menu_move_hud_sub, Ui.TEXT, () -> then(actions::layout))));
        body.addView(row(
                item(R.string.game_menu_game_settings, R.string.game_menu_game_settings_sub, Ui.TEXT,
                        () -> then(actions::gameSettings)),
                item(R.string.game_menu_reconnect, R.string.game_menu_reconnect_sub, Ui.TEXT,
                        () -> then(actions::reconnect)),
                item(R.string.game_menu_report, R.string.game_menu_report_sub, Ui.TEXT,
                        () -> then(actions::sendReport))));
        // «В лаунчер» и «Отключиться» — последним рядом, отключение алым.
        body.addView(row(
                item(R.string.game_menu_launcher, R.string.game_menu_launcher_sub, Ui.TEXT,
                        () -> then(actions::showLauncher)),
                item(R.string.game_menu_disconnect, R.string.game_menu_disconnect_sub, Ui.DANGER,
                        () -> then(actions::exitToLauncher))));
        // Lets the rows scroll when the card is taller than the screen, for example in landscape.
        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        // The card takes the smaller of dp(640) and 92% of the screen width. On a 1080 px wide
        // screen, 0.92 × 1080 = 993.6, which rounds to 994 px, unless dp(640) is smaller.
        final int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        scrim.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Карточка не шире 640dp и 92% ширины экрана.
        scrim.addView(card, new FrameLayout.LayoutParams(
                Math.min(dp(640), Math.round(screenW * 0.92f)), -2, Gravity.CENTER));
        parent.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        // The overlay starts transparent and fades in over 140 ms. Meanwhile the card grows from
        // 96% to full size over 160 ms.
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(140).start();
        card.setScaleX(0.96f); card.setScaleY(0.96f);
        card.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
    }

    /** Закрыть меню, затем выполнить действие. */
    private void then(Runnable action) {
        // Closing first means isShowing is already false when the action runs. The action runs
        // during the fade-out, not after it.
        close();
        action.run();
    }

    private View item(int title, int sub, int titleColor, Runnable action) {
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(8), dp(14), dp(8));
        row.setBackground(Ui.pressable(Ui.rounded(0x0AFFFFFF, dp(12)), dp(12)));
        final TextView t = Ui.text(activity, L10n.s(activity, title), 15, titleColor, Ui.BOLD);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(t);
        final TextView s = Ui.text(activity, L10n.s(activity, sub), 12, Ui.TEXT_MUTED, Ui.MEDIUM);
        s.setSingleLine(true);
        s.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(s);
        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * Splits the row evenly. Each cell gets width 0 and weight 1, and every cell after the first
     * gets an 8dp start gap. Three cells each take a third of the width left after the two gaps.
     */
    private LinearLayout row(View... cells) {
        final LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < cells.length; i++) {
            final LinearLayout.LayoutParams lp = cell(0);
            if (i > 0) lp.setMarginStart(dp(8));
            cells[i].setLayoutParams(lp);
            r.addView(cells[i]);
        }
        return r;
    }

    /**
     * Only ever called with 0 here, so width comes from the weight. The top margin spaces the rows
     * 8dp apart.
     */
    private LinearLayout.LayoutParams cell(int width) {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.topMargin = dp(8);
        return lp;
    }

    private int dp(float dp) { return Ui.dp(activity, dp); }
}
