package net.dramevan.mobile.update

import android.content.Context

/**
 * Whether this build is too old to play, by the minimum version code of the newest release
 * seen, which is remembered so that the gate holds offline too.
 */
object UpdateGate {
    private const val PREFS = "urp_launcher_flags"
    private const val KEY_MIN = "min_version_code"

    /**
     * A build whose code equals the minimum still plays; only a lower one must update.
     */
    fun needed(current: Int, min: Int): Boolean = current < min

    /**
     * 0 until a release has been remembered, so a fresh install is never gated.
     */
    fun remembered(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MIN, 0)

    /**
     * Overwrites rather than keeping the highest minimum seen.
     */
    fun remember(context: Context, min: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_MIN, min).apply()
    }
}
