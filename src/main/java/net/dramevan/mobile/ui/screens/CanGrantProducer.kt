/*
 * Body for a Compose produceState call that publishes one Boolean from the sound import state.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.dramevan.mobile.SoundImporter

/**
 * Produces true only when the sounds are missing and a grant is needed.
 */
internal class CanGrantProducer(
    private val sound: State<SoundImporter.State>,
    private val context: Context,
) : suspend (ProduceStateScope<Boolean>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Boolean>) {
        // && short-circuits: the grant check runs on Dispatchers.IO only for Missing, and other
        // states yield false without it.
        scope.value = sound.value is SoundImporter.State.Missing &&
                withContext(Dispatchers.IO, NeedsGrantCheck(context))
    }
}
