package net.dramevan.mobile.ui.screens

import android.content.Context
import net.dramevan.mobile.files.FileDoctor

/**
 * Delete one category's files. Returns an error message, or null on success.
 */
suspend fun clearCategory(context: Context, category: FileDoctor.Category): String? =
    FileDoctor.clear(context, category)
