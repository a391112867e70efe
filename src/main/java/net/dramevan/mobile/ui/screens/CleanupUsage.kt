package net.dramevan.mobile.ui.screens

import android.content.Context
import net.dramevan.mobile.files.FileDoctor

/**
 * Each category's on-device usage. This is the CLEANUP page's usage read.
 */
suspend fun loadCleanupUsage(context: Context): List<FileDoctor.Category> =
    FileDoctor.usage(context)
