/*
 * Shows a one-time Home card that offers to turn on potato graphics mode. rememberLowEnd runs the
 * device-tier check once on the IO dispatcher and keeps the result in a top-level cache, so later
 * compositions start with the answer. PotatoSuggestionCard first checks a shared-preferences flag,
 * then the low-end result and the saved graphics config, and shows nothing unless the device is
 * low-end and potato mode is off. Either button sets the flag and updates local state, so the card
 * disappears at once.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.R
import net.dramevan.mobile.game.DeviceTier
import net.dramevan.mobile.game.GraphicsConfig
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * Process-wide cache; it stays null until a detection finishes and is never reset.
 */
private var lowEndCache: Boolean? = null

/**
 * Whether the device is low-end, detected once off the main thread and cached
 * for the process; null until the detection has finished. A failed detection
 * counts as not low-end.
 */
@Composable
fun rememberLowEnd(): Boolean? {
    val context = LocalContext.current.applicationContext
    // With the key Unit, the producer runs once each time this enters composition, and it skips
    // detection when the cache is already filled.
    val low by produceState(lowEndCache, Unit) {
        if (value == null) {
            val isLowEnd = withContext(Dispatchers.IO) {
                runCatching { DeviceTier.lowEnd(DeviceTier.detect(context)) }
                    .getOrDefault(false)
            }
            lowEndCache = isLowEnd
            value = isLowEnd
        }
    }
    return low
}

private const val FLAGS = "urp_launcher_flags"
private const val ASKED = "potato_asked"

/**
 * One-shot Home card suggesting the potato graphics mode on a low-end device
 * where it is not already on; either answer marks it as asked so it never
 * shows again.
 */
@Composable
fun PotatoSuggestionCard() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE) }
    // Kept in Compose state so that done() recomposes and hides the card without reading prefs
    // again.
    var asked by remember { mutableStateOf(prefs.getBoolean(ASKED, false)) }
    if (asked) return

    val lowEnd = rememberLowEnd()
    val dataDir = context.applicationInfo.dataDir
    // Read once per entry into composition; config changes made elsewhere appear only after the
    // card leaves and re-enters composition.
    val alreadyOn = remember { GraphicsConfig.load(dataDir, false).potato }
    // A null result, meaning detection is still running, also hides the card, so it can appear
    // later once the result is true.
    if (lowEnd != true || alreadyOn) return

    fun done() {
        prefs.edit().putBoolean(ASKED, true).apply()
        asked = true
    }

    UrpCard(padding = 16.dp, accent = true) {
        Text(
            stringResource(R.string.home_potato_title),
            style = MaterialTheme.typography.titleMedium,
            color = UrpColors.textPrimary,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.home_potato_body),
            style = MaterialTheme.typography.bodySmall,
            color = UrpColors.textSecondary,
        )
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.End,
            Alignment.Top,
        ) {
            TextButton(::done) { Text(stringResource(R.string.home_potato_no)) }
            TextButton({
                // Loads the config again at click time instead of reusing the snapshot taken when
                // the card was composed.
                GraphicsConfig.load(dataDir, false).withPotato(true).save(dataDir)
                done()
            }) { Text(stringResource(R.string.home_potato_yes)) }
        }
    }
}
