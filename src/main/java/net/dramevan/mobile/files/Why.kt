package net.dramevan.mobile.files

import android.content.Context

import net.dramevan.mobile.L10n

/**
 * The file name is always passed first, ahead of any args, in the string's format arguments.
 */
data class Why(
    val id: Int,
    val args: List<String> = emptyList(),
) {
    /** Needs resources, so it can only be called where there are some to hand. */
    fun text(context: Context, name: String): String =
        L10n.s(context, id, *(listOf(name) + args).toTypedArray())
}
