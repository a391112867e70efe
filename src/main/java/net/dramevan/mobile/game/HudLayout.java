package net.dramevan.mobile.game;

import android.content.SharedPreferences;

/** The player's placement of the HUD that lives in the "urp_ui" preferences. */
final class HudLayout {
    private HudLayout() {}

    /** Forgets where the key group was moved and how it was scaled, so KeyColumn places it anew. */
    static void reset(SharedPreferences prefs) {
        // One edit removes all three keys together, and apply() commits it without waiting on the
        // disk.
        prefs.edit().remove("keys_x").remove("keys_y").remove("keys_scale").apply();
    }
}
