package net.dramevan.mobile.ui.screens

import android.content.Context
import net.dramevan.mobile.files.FileDoctor

/**
 * Suspend half of [FilesCard]'s usage read: the total bytes over all categories. Failures
 * resolve to null rather than 0, so a card that can't read the usage doesn't claim "0 B".
 */
internal suspend fun totalUsage(context: Context): Long? =
    runCatching { FileDoctor.usage(context).sumOf { it.bytes } }.getOrNull()
