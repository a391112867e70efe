/*
 * Suspending block for withContext that forwards to SoundAccess.needsGrant with the stored
 * context.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context

import kotlinx.coroutines.CoroutineScope

import net.dramevan.mobile.SoundAccess

/**
 * Asks [SoundAccess] whether a grant is needed.
 */
internal class NeedsGrantCheck(private val context: Context) : suspend (CoroutineScope) -> Boolean {
    /**
     * Runs on whatever dispatcher the caller's withContext chose.
     */
    override suspend fun invoke(p1: CoroutineScope) = SoundAccess.needsGrant(context)
}
