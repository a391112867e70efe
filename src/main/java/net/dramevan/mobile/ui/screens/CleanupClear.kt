package net.dramevan.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.files.FileDoctor
import net.dramevan.mobile.files.humanBytes

/**
 * Clear one category off the main thread, note the outcome (the error, or what was freed), then
 * bump [refresh] so usage is read again.
 */
suspend fun runCleanup(
    context: Context,
    category: FileDoctor.Category,
    note: MutableState<String?>,
    refresh: MutableIntState,
) {
    // The error or success string is read here before usage is reloaded, and the freed figure
    // comes from the category passed in.
    val error = withContext(Dispatchers.IO) { clearCategory(context, category) }
    note.value = error ?: L10n.s(
        context,
        R.string.files_cleared,
        category.title,
        humanBytes(category.bytes),
    )
    // Only the change in value matters to readers, so incrementing works even after the same
    // category is cleared twice.
    refresh.intValue++
}
