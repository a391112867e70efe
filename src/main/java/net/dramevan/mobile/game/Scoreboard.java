/*
 * Shows the player list in a card built from Sheet's parts. toggle opens it and asks the native
 * side for scores; update stores whatever the game sends and redraws. render does nothing while
 * the card is closed, so data that arrives earlier is kept and drawn when the card opens. Each row
 * reports a click for its player id to the native side and then closes the card.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The player list: id, name in the player's colour, score and ping. The game sends it on request
 * (TAB, or Players in the menu); tapping a player reports the click to the server.
 */
final class Scoreboard {
    private static final String TAG = "urphost";

    /** One row: the player's id, score and ping, colour and name. */
    static final class Player {
        final int id, score, ping, argb;
        final String name;

        Player(int id, int score, int ping, int argb, String name) {
            this.id = id;
            this.score = score;
            this.ping = ping;
            this.argb = argb;
            this.name = name;
        }
    }

    private final Activity activity;
    private final Sheet sheet;
    private String server = "";
    /**
     * -1 until the game sends a count; when it is negative, render shows the number of rows
     * instead.
     */
    private int count = -1;
    /**
     * update keeps the caller's list as given.
     */
    private List<Player> players = new ArrayList<>();
    /**
     * Built by show; render runs only while the sheet is showing, so they exist whenever it uses
     * them.
     */
    private TextView title, sub;
    private LinearLayout rows;

    Scoreboard(Activity activity, FrameLayout parent) {
        this.activity = activity;
        this.sheet = new Sheet(activity, parent);
    }

    /**
     * A player colour made readable on the dark panels: fully opaque, since servers often send
     * a zero alpha to hide map markers, and lightened until it stands out.
     */
    static int readable(int argb) {
        return AccessColors.readable(0xFF000000 | argb, Ui.SURFACE, 4.5);
    }

    boolean isShowing() {
        return sheet.isShowing();
    }

    boolean onBack() {
        return sheet.onBack();
    }

    void toggle() {
        if (sheet.isShowing()) close();
        else show();
    }

    /** The server's name, the number of players online (negative: count the rows) and the rows. */
    void update(String server, int count, List<Player> players) {
        this.server = server == null ? "" : server;
        this.count = count;
        this.players = players;
        render();
    }

    private void show() {
        // The request goes out before the card is built, and its reply arrives through update. If
        // the native method cannot be linked, the error is logged and the card opens anyway.
        try {
            GameHost.nativeRequestScores();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Score natives missing", e);
        }
        // Built from Sheet's parts rather than Sheet.show, because the title and subtitle must
        // change on each update.
        LinearLayout card = sheet.begin(this::close);
        title = Ui.text(activity, "", 17, Ui.TEXT, Ui.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        sub = Ui.text(activity, "", 12, Ui.TEXT_MUTED, Ui.MEDIUM);
        LinearLayout head = sheet.header(28, 6, title, sub);
        sheet.addClose(head, 0, this::close);
        card.addView(head);
        rows = sheet.addRows(card, 10);
        // At most 560 dp or 90% of the screen wide; -2 is WRAP_CONTENT for the height.
        sheet.attach(card, 560, 0.9f, -2);
        render();
    }

    private void render() {
        // While the card is closed, updates are only stored.
        if (!sheet.isShowing()) return;
        // An empty name after SampText.plain falls back to the players heading.
        String name = SampText.plain(server).trim();
        title.setText(name.isEmpty() ? L10n.s(activity, R.string.game_menu_players) : name);
        // Example: a count of 12 with 3 rows shows 12, and a count of -1 with 3 rows shows 3.
        sub.setText(L10n.s(activity, R.string.game_menu_players) + " · " + (count >= 0 ? count : players.size()));
        rows.removeAllViews();
        for (Player p : players) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.setBackground(Ui.pressable(Ui.rounded(0x0AFFFFFF, dp(10)), dp(10)));
            TextView id = Ui.text(activity, Integer.toString(p.id), 13, Ui.TEXT_MUTED, Ui.MEDIUM);
            row.addView(id, new LinearLayout.LayoutParams(dp(40), -2));
            TextView nick = Ui.text(activity, p.name, 14, readable(p.argb), Ui.BOLD);
            nick.setSingleLine(true);
            nick.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(nick, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView score = Ui.text(activity, Integer.toString(p.score), 13, Ui.TEXT, Ui.BOLD);
            score.setGravity(Gravity.END);
            row.addView(score, new LinearLayout.LayoutParams(dp(56), -2));
            // A ping above 250 ms uses the danger colour, above 120 the warning colour, and
            // otherwise the secondary text colour.
            TextView ping = Ui.text(activity, L10n.s(activity, R.string.game_readout_ms, Integer.toString(p.ping)),
                13, p.ping > 250 ? Ui.DANGER : p.ping > 120 ? Ui.WARN : Ui.TEXT_2, Ui.MEDIUM);
            ping.setGravity(Gravity.END);
            row.addView(ping, new LinearLayout.LayoutParams(dp(64), -2));
            // A tap reports the player's id and closes the list, whether or not the native call
            // links.
            row.setOnClickListener(v -> {
                try {
                    GameHost.nativeClickPlayer(p.id);
                } catch (UnsatisfiedLinkError e) {
                    Log.e(TAG, "Score natives missing", e);
                }
                close();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(4);
            rows.addView(row, lp);
        }
    }

    void close() {
        sheet.close();
    }

    private int dp(float v) {
        return Ui.dp(activity, v);
    }
}
