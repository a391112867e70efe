package net.dramevan.mobile.files

import java.io.File

/** One diagnosed condition, shown to the user through [title]/[detail]. */
data class Finding(
    val area: Area,
    val severity: Severity,
    val title: String,          // human sentence: what's wrong
    val detail: String = "",    // where/how many
    val fix: Fix = Fix.NONE,
    val files: List<File> = emptyList(),
    val mods: List<String> = emptyList(),
) {
    /**
     * PLAY_STORE needs the user to act outside the app, so it is never offered as an in-app fix,
     * and OK findings never are.
     */
    val fixable: Boolean get() = severity != Severity.OK && fix != Fix.NONE && fix != Fix.PLAY_STORE
}
