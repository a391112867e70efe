package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Supplier;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

// The killfeed: a column of recent kills (killer, reason chip, victim), by
// default at the top right of the screen. It moves aside when the engine
// reports text drawn where it would stand.
final class KillFeed {

    // How long a kill hangs around, and how many at once.
    private static final long SHOW_MS = 12_000L;
    /**
     * Older lines are dropped from the top once more than this many are shown, so the newest
     * always stays at the bottom of the column.
     */
    static final int MAX_LINES = 5;

    // Reason ids the server sends that are not kills by a weapon.
    private static final int REASON_SUICIDE = 255;
    /**
     * 200 and 201 are join and leave notices rather than deaths; chip() gives them their own
     * colours and reasonRes() their own strings.
     */
    private static final int REASON_CONNECT = 200;
    private static final int REASON_DISCONNECT = 201;

    // Tag of the placeholder lines shown in the layout editor.
    private static final String SAMPLE = "sample";

    private final Activity activity;
    private final FrameLayout parent;
    private final LinearLayout column;
    private final SharedPreferences prefs;
    /**
     * Runs on the main looper, so the fade, watch and re-place callbacks all touch views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Supplies engine text areas as groups of four screen fractions (left, top, right, bottom);
     * may be null, in which case the feed never dodges.
     */
    private final Supplier<float[]> areas;
    /**
     * While true, place() and the watch loop do nothing and fades are postponed, so the editor
     * controls the position.
     */
    private boolean editing;

    KillFeed(Activity activity, FrameLayout parent, Supplier<float[]> areas) {
        this.activity = activity;
        this.parent = parent;
        this.areas = areas;
        prefs = activity.getSharedPreferences("urp_ui", Activity.MODE_PRIVATE);

        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Lines are right-aligned; the feed takes no clicks or focus, so
        // touches pass through to what lies below.
        column.setGravity(Gravity.END);
        column.setClickable(false);
        column.setFocusable(false);
        parent.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        // Re-place only when the column's size actually changes, not on
        // every layout pass.
        column.addOnLayoutChangeListener((v, pl, pt, pr, pb, ol, ot, orr, ob) -> {
            // placedOnce is false until the first place(), so the first size change snaps into
            // position and later ones animate.
            if (pr - pl != orr - ol || pb - pt != ob - ot) place(placedOnce);
        });
    }

    // A "kill" packet: fields 1..5 are killer, killer colour, victim,
    // victim colour and reason; colours are RGBA hex.
    void add(String[] fields) {
        // Index 0 is skipped; missing fields become "", so a short packet with neither name is
        // dropped by the other add(). A bad reason parses to -1 and shows the generic "killed"
        // chip.
        add(field(fields, 1), rgba(field(fields, 2)),
                field(fields, 3), rgba(field(fields, 4)), parseInt(field(fields, 5)));
    }

    void add(String killer, int colorKiller, String victim, int colorVictim, int reason) {
        // A line with neither name would show only a chip, so it is not added at all.
        if (killer.isEmpty() && victim.isEmpty()) return;

        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBackground(Ui.rounded(0xA6080A10, dp(13), Math.max(1, dp(0.5f)), 0x1FFFFFFF));

        if (!killer.isEmpty()) line.addView(name(killer, colorKiller));
        TextView chip = chip(reason);
        LinearLayout.LayoutParams chipLp = wrap();
        // Without a killer the chip is the first child, so it needs no gap on its left.
        chipLp.leftMargin = killer.isEmpty() ? 0 : dp(7);
        chipLp.rightMargin = dp(7);
        line.addView(chip, chipLp);
        if (!victim.isEmpty()) line.addView(name(victim, colorVictim));

        // Without a killer the line starts with the reason chip, so it gets
        // less padding on the left.
        line.setPadding(killer.isEmpty() ? dp(4) : dp(10), dp(3), dp(10), dp(3));
        LinearLayout.LayoutParams lp = wrap();
        lp.topMargin = dp(3);
        lp.gravity = Gravity.END;
        column.addView(line, lp);
        while (column.getChildCount() > MAX_LINES) column.removeViewAt(0);

        // Starts faded and 16dp to the right so the line slides in; the animation ends at alpha 1
        // and no offset.
        line.setAlpha(0);
        line.setTranslationX(dp(16));
        line.animate().alpha(1).translationX(0).setDuration(180).start();
        fadeLater(line);
        // Restarts the watch loop, which stops by itself once the column is empty.
        startWatching();
    }

    private void fadeLater(View line) {
        handler.postDelayed(() -> {
            // Lines stay while the layout editor is open; try again later.
            if (editing) {
                // Re-posts for a full SHOW_MS, so a line gets at least that long again after the
                // editor closes.
                fadeLater(line);
                return;
            }
            line.animate().alpha(0).setDuration(600)
                    .withEndAction(() -> column.removeView(line)).start();
        }, SHOW_MS);
    }

    void clear() {
        // Drops every pending fade and watch tick together; the next add() starts watching again.
        handler.removeCallbacksAndMessages(null);
        column.removeAllViews();
    }

    // The stock spot in pixels: right edge and top of the column. A saved
    // fraction of the screen wins over the default.
    private float[] usual() {
        int width = parent.getWidth(), height = parent.getHeight();
        float right = prefs.getFloat("kills_right", -1f),
                top = prefs.getFloat("kills_top", -1f);
        // A saved value of -1 (none saved) falls back to 14dp in from the right edge. Example: on
        // a 2000px wide screen a saved 0.9 puts the right edge at 1800px.
        float px = right >= 0 ? right * width : width - dp(14);
        // With no saved top, the default is DEFAULT_TOP of the height, e.g. 0.30 * 1000 = 300px.
        float py = top >= 0 ? top * height : height * DEFAULT_TOP;
        return new float[] {px, py};
    }

    // Moves the column to the nearest spot not covered by engine text.
    void place(boolean animateMove) {
        int width = parent.getWidth(), height = parent.getHeight();
        // Before the parent is laid out its size is 0, so the spot cannot be worked out; the
        // layout listener calls again once the size changes.
        if (width <= 0 || height <= 0 || editing) return;

        float w = column.getWidth(), h = column.getHeight();
        if (w <= 0 || h <= 0) { // not measured yet
            // AT_MOST bounds the first measure by the screen, so the column is never sized larger
            // than the parent.
            column.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            w = column.getMeasuredWidth();
            h = column.getMeasuredHeight();
        }

        float[] usual = usual();
        float[] occupied = KillFeedSpot.toPixels(textDrawAreas(), width, height);
        float[] spot = KillFeedSpot.place(width, height, w, h, usual[0], usual[1],
                occupied, dp(6), dp(8), height * BOTTOM_LIMIT);
        // Set even when the move below is skipped, so later size changes animate.
        placedOnce = true;

        // Already there (within a pixel and a half): leave it alone.
        if (Math.abs(column.getX() - spot[0]) < 1.5f
                && Math.abs(column.getY() - spot[1]) < 1.5f) return;

        // Cancels an earlier move still in progress, so the two do not fight over x and y.
        column.animate().cancel();
        // An empty column is invisible, so it jumps at once instead of animating.
        if (animateMove && column.getChildCount() > 0) {
            column.animate().x(spot[0]).y(spot[1]).setDuration(180).start();
        } else {
            column.setX(spot[0]);
            column.setY(spot[1]);
        }
    }

    private static final long WATCH_MS = 400;
    private boolean placedOnce;

    // The areas of text the engine draws, as screen fractions; null when
    // unavailable or when the call fails.
    private float[] textDrawAreas() {
        try {
            return areas != null ? areas.get() : null;
        } catch (RuntimeException | UnsatisfiedLinkError ignored) {
            return null;
        }
    }

    // While lines are shown, re-check the spot every WATCH_MS.
    private void startWatching() {
        // Removing first keeps a single tick chain, however many kills arrive in a row.
        handler.removeCallbacks(watch);
        handler.post(watch);
    }

    private final Runnable watch = this::watchTick;

    private void watchTick() {
        // The loop stops when the feed empties or editing starts; startWatching() begins it again.
        if (column.getChildCount() == 0 || editing) return;
        place(true);
        handler.postDelayed(watch, WATCH_MS);
    }

    // The column's current bounds in pixels, for the layout editor.
    RectF bounds() {
        float x = column.getX(), y = column.getY();
        return new RectF(x, y, x + column.getWidth(), y + column.getHeight());
    }

    // Edit mode on: stop watching, add sample lines if the feed is empty
    // and move to the stock spot. Off: remove the samples, re-place and
    // watch again.
    void setEditing(boolean on) {
        if (editing == on) return;
        if (on) {
            handler.removeCallbacks(watch);
            editing = true;
            if (column.getChildCount() == 0) {
                // Placeholder names are added only to an empty column, so the editor shows a
                // realistic size.
                sample("Marcus_Reed", 0xFF33CCFF, "Tony_Vercetti", 0xFFFF7A1A, 24);
                sample("Officer_Diaz", 0xFF5B7BFF, "Lena_Marsh", 0xFF2EE59D, 31);
            }
            // Show every line at full strength while editing.
            for (int i = 0; i < column.getChildCount(); i++) {
                column.getChildAt(i).animate().cancel();
                column.getChildAt(i).setAlpha(1);
            }
            // The stock spot is the right edge, so subtract the width once
            // the column has been laid out.
            column.post(() -> {
                float[] stock = usual();
                moveTo(stock[0] - column.getWidth(), stock[1]);
            });
        } else {
            editing = false;
            // Counts down so removing a sample does not shift the index of lines still to be
            // checked.
            for (int i = column.getChildCount() - 1; i >= 0; i--) {
                if (SAMPLE.equals(column.getChildAt(i).getTag())) {
                    column.removeViewAt(i);
                }
            }
            // place() did nothing while editing; catch up now
            place(false);
            startWatching();
        }
    }

    private void sample(String killer, int colorKiller, String victim, int colorVictim,
                        int reason) {
        add(killer, colorKiller, victim, colorVictim, reason);
        // add() appends at the end, so the last child is the line just built.
        View last = column.getChildAt(column.getChildCount() - 1);
        last.setTag(SAMPLE);
        last.animate().cancel();
        last.setAlpha(1);
        last.setTranslationX(0);
    }

    // Moves the column to the given left/top, clamped to the screen.
    void moveTo(float x, float y) {
        int width = parent.getWidth(), height = parent.getHeight();
        column.animate().cancel();
        // The inner min keeps the right and bottom edges on screen, the outer max the left and
        // top; if the column is wider than the screen it is pinned at 0.
        column.setX(Math.max(0, Math.min(width - column.getWidth(), x)));
        column.setY(Math.max(0, Math.min(height - column.getHeight(), y)));
    }

    void save() {
        int width = parent.getWidth(), height = parent.getHeight();
        // Avoids dividing by zero before the parent is laid out.
        if (width <= 0 || height <= 0) return;
        RectF box = bounds();
        // The right edge and top, as fractions of the screen
        prefs.edit()
                .putFloat("kills_right", box.right / width)
                .putFloat("kills_top", box.top / height)
                .apply();
    }

    void resetPlace() {
        place(false);
    }

    // How many lines are shown.
    int lines() {
        return column.getChildCount();
    }

    private TextView name(String name, int color) {
        TextView nameView = Ui.text(activity, name, 12, Scoreboard.readable(color), Ui.BOLD);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setMaxWidth(dp(150));
        // Shadow for readability against the bright world
        nameView.setShadowLayer(dp(1.5f), 0, dp(0.5f), 0xCC000000);
        return nameView;
    }

    private TextView chip(int reason) {
        TextView chip = Ui.text(activity, reasonName(activity, reason).toUpperCase(Locale.ROOT),
                9.5f, Ui.TEXT, Ui.BLACK);
        chip.setLetterSpacing(0.06f);
        chip.setSingleLine(true);
        chip.setPadding(dp(7), dp(3), dp(7), dp(3));
        int accent, stroke;
        if (reason == REASON_CONNECT) {
            // Same hue as Ui.ONLINE, with alpha replaced by 0x33 for a faint fill.
            accent = (Ui.ONLINE & 0x00FFFFFF) | 0x33000000;
            stroke = Ui.ONLINE;
        } else if (reason == REASON_DISCONNECT) {
            accent = 0x26FFFFFF;
            stroke = Ui.TEXT_2;
        } else if (reason == REASON_SUICIDE || (reason >= 47 && reason <= 54)) {
            accent = (Ui.DANGER & 0x00FFFFFF) | 0x33000000;
            // The outline is the danger colour adjusted to be readable against black at a 9.0
            // contrast level.
            stroke = AccessColors.readable(Ui.DANGER, 0xFF000000, 9.0);
        } else {
            accent = 0x406F82FF;
            stroke = Ui.SUNSET_GOLD;
        }
        chip.setTextColor(stroke);
        chip.setBackground(Ui.rounded(accent, dp(8)));
        return chip;
    }

    static String reasonName(Context context, int reason) {
        return L10n.s(context, reasonRes(reason));
    }

    // The string resource for a reason id.
    static int reasonRes(int reason) {
        switch (reason) {
            case 0: return R.string.game_kill_fist;
            case 1:
                return R.string.game_kill_knuckles;
            case 2:
                return R.string.game_kill_golf_club;
            case 3:
                return R.string.game_kill_nightstick;
            case 4:
                return R.string.game_kill_knife;
            case 5:
                return R.string.game_kill_bat;
            case 6:
                return R.string.game_kill_shovel;
            case 7:
                return R.string.game_kill_pool_cue;
            case 8:
                return R.string.game_kill_katana;
            case 9:
                return R.string.game_kill_chainsaw;
            case 10:
            case 11:
                return R.string.game_kill_dildo;
            case 12:
            case 13:
                return R.string.game_kill_vibrator;
            case 14:
                return R.string.game_kill_flowers;
            case 15:
                return R.string.game_kill_cane;
            case 16:
                return R.string.game_kill_grenade;
            case 17:
                return R.string.game_kill_tear_gas;
            case 18:
                return R.string.game_kill_molotov;
            case 22:
                return R.string.game_kill_colt_45;
            case 23:
                return R.string.game_kill_silenced;
            case 24:
                return R.string.game_kill_deagle;
            case 25:
                return R.string.game_kill_shotgun;
            case 26:
                return R.string.game_kill_sawn_off;
            case 27:
                return R.string.game_kill_combat_sg;
            case 28:
                return R.string.game_kill_uzi;
            case 29:
                return R.string.game_kill_mp5;
            case 30:
                return R.string.game_kill_ak_47;
            case 31:
                return R.string.game_kill_m4;
            case 32:
                return R.string.game_kill_tec_9;
            case 33:
                return R.string.game_kill_rifle;
            case 34:
                return R.string.game_kill_sniper;
            case 35:
                return R.string.game_kill_rpg;
            case 36:
                return R.string.game_kill_heat_seeker;
            case 37:
                return R.string.game_kill_flamethrower;
            case 38:
                return R.string.game_kill_minigun;
            case 39:
                return R.string.game_kill_satchel;
            case 40:
                return R.string.game_kill_detonator;
            case 41:
                return R.string.game_kill_spray_can;
            case 42:
                return R.string.game_kill_extinguisher;
            case 43:
                return R.string.game_kill_camera;
            case 44:
            case 45:
                return R.string.game_kill_goggles;
            case 46:
                return R.string.game_kill_parachute;
            case 47: return R.string.game_kill_pistol;
            case 49:
                return R.string.game_kill_vehicle;
            case 50:
                return R.string.game_kill_heli_blades;
            case 51:
                return R.string.game_kill_explosion;
            case 53:
                return R.string.game_kill_drowned;
            case 54:
                return R.string.game_kill_fall;
            case REASON_CONNECT:
                return R.string.game_kill_joined;
            case REASON_DISCONNECT:
                return R.string.game_kill_left;
            case REASON_SUICIDE:
                return R.string.game_kill_suicide;
            // Any id not listed, including -1 from a bad packet, falls back to the generic
            // "killed".
            default: return R.string.game_kill_killed;
        }
    }

    static final float DEFAULT_TOP = 0.30f; // default top, as a fraction of the screen height

    // How far down the feed may be moved when it dodges text, as a fraction
    // of the screen height.
    static final float BOTTOM_LIMIT = 0.80f;

    private static int rgba(String hex) {
        try {
            // Parsed as long because 8 hex digits overflow int. Example: "FF000080" becomes
            // 0xFFFF0000 once alpha is dropped and set opaque.
            long value = Long.parseLong(hex, 16); // RRGGBBAA
            return (int) ((value >> 8) & 0xFFFFFF) | 0xFF000000;
        } catch (NumberFormatException e) {
            // A bad or empty colour shows the name in white.
            return 0xFFFFFFFF;
        }
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        return Ui.dp(activity, value);
    }
}
